/*
 * Talks to a mail service's JSON API through a Transport and stores what it gets in the archive.
 * resumeSetup logs in with the box's stored password, registers the account if the login is
 * refused, then marks the box ready. refresh logs in, walks the paged message list, downloads each
 * message the archive lacks, saves it as plain text, and marks the box synced only if no message
 * failed. explain turns any exception from these calls into a message for the user. Network is the
 * HTTPS transport: it spaces requests apart, follows same-host redirects by hand, caps response
 * size and wraps bare arrays.
 */
package app.pane.accounts;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MailProvider {
    /**
     * Returns the parsed response; callers catch HttpFailure to react to status codes, which
     * Network throws for any non-2xx reply.
     */
    interface Transport {
        JSONObject request(String method, String path, String bearerToken,
                           JSONObject body) throws IOException, JSONException;
    }

    private final MailArchive archive;
    final MailService service;
    private final Transport transport;

    /**
     * Defaults to the MAIL_TM service.
     */
    MailProvider(MailArchive archive, Transport transport) {
        this(archive, MailService.MAIL_TM, transport);
    }

    MailProvider(MailArchive archive, MailService service, Transport transport) {
        this.archive = archive;
        this.service = service;
        this.transport = transport;
    }

    /**
     * Accepts both the "hydra:member" and plain "member" names; if neither is present,
     * getJSONArray throws a JSONException.
     */
    private static JSONArray members(JSONObject page) throws JSONException {
        JSONArray member = page.optJSONArray("hydra:member");
        if (member != null) return member;
        return page.getJSONArray("member");
    }

    /**
     * Checks three signals in order: a next link means more pages; failing that, a total count is
     * compared with items seen so far (total 45 and seen 30 gives true, seen 45 gives false);
     * failing that, the page-size rule below. The "hydra:" total takes priority, and a missing
     * total counts as 0.
     */
    private static boolean hasMore(JSONObject page, int seen) {
        JSONObject view = page.optJSONObject("hydra:view");
        if (view == null) view = page.optJSONObject("view");
        if (view != null && (!view.optString("hydra:next", "").isEmpty()
                || !view.optString("next", "").isEmpty()))
            return true;
        if (page.has("hydra:totalItems") || page.has("totalItems"))
            return seen < page.optInt("hydra:totalItems",
                    page.optInt("totalItems", 0));
        // Without a cursor or a total, a full compact page suggests more pages.
        JSONArray compact = page.optJSONArray("member");
        // A view with no next link, or a page shorter than 30, ends paging.
        return view == null && compact != null && compact.length() >= 30;
    }

    private JSONObject credentials(MailArchive.Box box)
            throws IOException, JSONException, GeneralSecurityException {
        // This is an IllegalArgumentException, not an IOException, so explain gives it the generic
        // message.
        if (box.service != service)
            throw new IllegalArgumentException("Mailbox provider mismatch");
        JSONObject body = new JSONObject();
        body.put("address", box.address);
        body.put("password", archive.password(box));
        return body;
    }

    private String token(JSONObject body) throws IOException, JSONException {
        JSONObject response = transport.request("POST", "/token", null, body);
        String value = response.getString("token");
        // getString returns a JSON null as the text "null", so that counts as missing.
        if (value.isEmpty() || "null".equals(value))
            throw new JSONException("Missing mailbox token");
        return value;
    }

    /**
     * Tries to log in; on 401 or 404 it registers the account and logs in again. Any other
     * failure, including a failed second login, is thrown, and the box is not marked ready.
     */
    void resumeSetup(MailArchive.Box box)
            throws IOException, JSONException, GeneralSecurityException {
        JSONObject body = credentials(box);
        try { token(body); }
        catch (HttpFailure refused) {
            if (refused.status != 401 && refused.status != 404) throw refused;
            // The login was refused, so register the account and log in again.
            JSONObject registration = new JSONObject(body.toString());
            if (service == MailService.DUCK_MAIL)
                registration.put("expiresIn", 0);
            JSONObject created = transport.request("POST", "/accounts", null,
                    registration);
            // The service must echo the same address, ignoring case; a missing address reads as ""
            // and fails this check.
            if (!box.address.equalsIgnoreCase(created.optString("address")))
                throw new IOException("Invalid mailbox response");
            token(body);
        }
        archive.ready(box.id);
    }

    void refresh(MailArchive.Box box)
            throws IOException, JSONException, GeneralSecurityException {
        // Logs in again on every refresh; the token is used only for the requests below.
        String bearer = token(credentials(box));
        int seen = 0, page = 1;
        // Holds the first message ID of each page fetched so far.
        Set<String> pages = new HashSet<>();
        UserMessage backloggedError = null;
        while (true) {
            JSONObject response = transport.request("GET",
                    "/messages?page=" + page, bearer, null);
            JSONArray list = members(response);
            // An empty page ends the scan even when the previous page claimed more.
            if (list.length() == 0) break;
            String firstId = list.getJSONObject(0).getString("id");
            // If a page starts with an ID that already began an earlier page, the listing has
            // shifted or repeated, so the scan stops. This UserMessage is thrown outside the inner
            // try and ends refresh at once.
            if (!pages.add(firstId))
                throw new UserMessage("The inbox changed during refresh. "
                        + "Refresh again to pick up any remaining messages.");

            for (int i = 0; i < list.length(); i++) {
                String id = list.getJSONObject(i).getString("id");
                // Only messages the archive lacks are downloaded, so a repeat refresh costs one
                // list request per page.
                if (!archive.hasLetter(box.id, id)) {
                    try {
                        JSONObject message = transport.request("GET",
                                "/messages/" + Uri.encode(id), bearer, null);
                        if (!id.equals(message.getString("id")))
                            throw new IOException("Message ID changed");
                        save(box.id, id, message);
                    } catch (HttpFailure missing) {
                        // 404 or 410 means the message went away after it was listed, so it is
                        // skipped.
                        if (missing.status != 404 && missing.status != 410) throw missing;
                    } catch (UserMessage unavailable) {
                        // Keep scanning; the last such error is reported at the end.
                        backloggedError = unavailable;
                    }
                }
            }

            // Counts every listed message, saved or skipped, because hasMore compares this count
            // with the service's total.
            seen += list.length();
            if (!hasMore(response, seen)) break;
            page++;
        }
        // A deferred error stops archive.synced, so the box is not recorded as synced while any
        // message is still missing.
        if (backloggedError != null) throw backloggedError;
        archive.synced(box.id);
    }

    /**
     * Builds the stored sender, body, time and subject, with defaults for missing fields. Sender
     * name "Ann" with address "a@x" becomes "Ann <a@x>"; a name equal to the address (ignoring
     * case) or an empty name gives just the address; an empty address gives just the name.
     */
    private void save(long mailbox, String id, JSONObject message) {
        JSONObject sender = message.optJSONObject("from");
        String address = sender == null ? "" : sender.optString("address", "");
        String senderName = sender == null ? "" : sender.optString("name", "");
        String display = senderName.isEmpty() || senderName.equalsIgnoreCase(address)
                ? address : address.isEmpty() ? senderName : senderName + " <" + address + ">";
        // isNull is checked first so a JSON null does not turn into the text "null".
        String body = message.isNull("text") ? "" : message.optString("text", "");
        if (body.trim().isEmpty()) {
            // When the text is blank, the HTML part is used instead. It may be an array of parts,
            // joined with newlines, or a single string, and it is reduced to trimmed plain text.
            JSONArray html = message.optJSONArray("html");
            StringBuilder markup = new StringBuilder();
            if (html != null) {
                for (int i = 0; i < html.length(); i++)
                    markup.append(html.optString(i)).append('\n');
            } else if (!message.isNull("html")) markup.append(message.optString("html"));
            if (markup.length() > 0) body = Html.fromHtml(markup.toString(),
                    Html.FROM_HTML_MODE_COMPACT)
                    .toString().trim();
        }

        long created = 0;
        // A missing createdAt reads as "", which Instant.parse rejects, so the time stays 0.
        try { created = Instant.parse(message.optString("createdAt")).toEpochMilli(); }
        catch (DateTimeParseException ignored) {}
        String subject = message.isNull("subject") ? "" : message.optString("subject");
        archive.saveLetter(mailbox, id, display.isEmpty() ? "Unknown sender" : display,
                subject.isEmpty() ? "(No subject)" : subject, created, body);
    }

    /**
     * Order matters because UserMessage, HttpFailure and EOFException are all IOExceptions and
     * must be matched before the general IOException case. For example, HttpFailure(429, 30) gives
     * "<name> is limiting requests (429). Try again in 30 seconds."
     */
    String explain(Exception error) {
        String provider = service.name;
        // UserMessage text is already written for the user, so it is returned unchanged.
        if (error instanceof UserMessage) return error.getMessage();
        if (error instanceof HttpFailure) {
            HttpFailure failure = (HttpFailure) error;
            int status = failure.status;
            if (status == 401 || status == 403)
                return provider + " declined access (" + status + ").";
            if (status == 404 || status == 410)
                return provider + " couldn’t find the mailbox or resource (" + status + ").";
            if (status == 429) return provider + " is limiting requests (429). "
                    + (failure.retrySeconds > 0 ? "Try again in "
                    + failure.retrySeconds + " seconds." : "Wait before trying again.");
            if (status == 400 || status == 422) return provider + " declined the address details (" + status + ").";
            return provider + " returned HTTP " + status + ".";
        }
        if (error instanceof GeneralSecurityException || error instanceof ProviderException)
            return "Android couldn’t unlock the private mailbox key on this device.";
        if (error instanceof SQLiteException)
            return "Pane couldn’t save to this phone. Check the available storage.";
        if (error instanceof UnknownHostException) return "DNS couldn’t find " + provider + ".";
        if (error instanceof SocketTimeoutException)
            return provider + " took too long to respond.";
        if (error instanceof SSLException)
            return "The secure connection to " + provider + " failed.";
        if (error instanceof ConnectException)
            return "Couldn’t reach " + provider + " from this connection.";
        if (error instanceof JSONException || error instanceof EOFException)
            return provider + " returned an incomplete or unreadable response.";
        if (error instanceof IOException) return "The connection to " + provider + " was interrupted.";
        return "Pane couldn’t complete the mailbox request.";
    }

    /**
     * Carries the HTTP status and the Retry-After seconds, which are 0 when the header is missing.
     */
    static class HttpFailure extends IOException {
        final int status;
        final int retrySeconds;
        HttpFailure(int status) { this(status, 0); }
        HttpFailure(int status, int retrySeconds) {
            super("HTTP " + status);
            this.status = status;
            this.retrySeconds = retrySeconds;
        }
    }

    static class UserMessage extends IOException {
        UserMessage(String message) { super(message); }
    }

    /**
     * Keeps its own previousRequest, so spacing applies per service instance. Each request call
     * makes up to three connections, allowing two redirects.
     */
    static final class Network implements Transport {
        private final MailService service;
        // Requests through this transport are spaced at least 200 ms apart.
        private long previousRequest;

        Network(MailService service) {
            this.service = service;
        }

        @Override
        public JSONObject request(String method, String path, String token,
                                  JSONObject body) throws IOException, JSONException {
            // For example, a request 50 ms after the previous one sleeps 150 ms. The wait is taken
            // once per call, not per redirect.
            long wait = 200 - (SystemClock.elapsedRealtime() - previousRequest);
            if (wait > 0) SystemClock.sleep(wait);
            previousRequest = SystemClock.elapsedRealtime();

            URL target = new URL(service.origin + path);
            for (int attempt = 0; attempt < 3; attempt++) {
                HttpsURLConnection connection =
                        (HttpsURLConnection) target.openConnection();
                try {
                    // Redirects are followed manually below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(14000);
                    connection.setRequestMethod(method);
                    connection.setUseCaches(false);
                    // Only the MAIL_TM service is also offered the ld+json type.
                    connection.setRequestProperty("Accept",
                            service == MailService.MAIL_TM
                                    ? "application/ld+json, application/json"
                                    : "application/json");
                    connection.setRequestProperty("User-Agent", "Pane/1.2 Android");
                    if (token != null)
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    if (body != null) {
                        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        // A fixed length makes the connection send the body with a Content-Length
                        // instead of buffering or chunking it.
                        connection.setFixedLengthStreamingMode(data.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(data);
                        }
                    }

                    int status = connection.getResponseCode();
                    // 307 and 308 are followed for any method and keep the method and body,
                    // because the next attempt rebuilds the whole request. 301 to 303 are followed
                    // only for GET. A redirect with no Location falls through and fails as an
                    // HttpFailure.
                    if ((status == 307 || status == 308
                            || ("GET".equals(method)
                            && (status == 301 || status == 302 || status == 303)))
                            && connection.getHeaderField("Location") != null) {
                        String next = connection.getHeaderField("Location");
                        // A relative Location is resolved against the current target.
                        URL redirect = new URL(target, next);
                        // Follow only the same transport origin; reattach the
                        // current Authorization header manually.
                        if (!"https".equals(redirect.getProtocol())
                                || !redirect.getHost().equalsIgnoreCase(target.getHost())
                                || redirect.getUserInfo() != null
                                || redirect.getPort() != target.getPort())
                            throw new HttpFailure(status);
                        // The next attempt goes to this URL; after three connections the loop ends
                        // with "Too many redirects".
                        target = redirect;
                        continue;
                    }
                    if (status < 200 || status >= 300)
                        throw new HttpFailure(status, Math.max(0,
                                connection.getHeaderFieldInt("Retry-After", 0)));

                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // Cap the buffered response size.
                            if (raw.size() + read > 12_582_912)
                                throw new UserMessage("The response is too large to save on this phone.");
                            raw.write(chunk, 0, read);
                        }
                        // An empty body becomes an empty object; token() then fails its getString
                        // with a JSONException.
                        if (raw.size() == 0) return new JSONObject();
                        Object value = new JSONTokener(raw.toString("UTF-8")).nextValue();
                        if (value instanceof JSONObject) return (JSONObject) value;
                        if (value instanceof JSONArray)
                            // Wrap bare collection responses under "member".
                            return new JSONObject().put("member", value);
                        // Any scalar top-level value, such as a bare string or number, is
                        // rejected.
                        throw new JSONException("Expected a collection or object");
                    }
                } finally {
                    // Each attempt's connection is released before a redirect retry or return.
                    connection.disconnect();
                }
            }
            throw new IOException("Too many redirects");
        }
    }
}
