/*
 * Routes a web page's file-choose and download requests through the system document picker,
 * keeping at most one request pending at a time. Both choose and download first cancel any earlier
 * request, then record the owning page and start a picker under a fresh request code held in
 * expected. The activity hands the picker's answer to result, which accepts only that code. Chosen
 * content URIs go back to the WebView callback, or the download is copied into the picked document
 * on a background thread. cancel resets the shared state and answers a pending chooser callback
 * with null, so the page is not left waiting.
 */
package app.pane.accounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

final class PageFiles {
    final MainActivity host;
    private BrowserSession.Page owner;
    /**
     * Incremented before each use, so the first request code is 501 and every later picker gets a
     * new code that an older, stale result cannot match.
     */
    private int sequence = 500;
    /**
     * Zero means nothing is pending, and result then ignores every answer.
     */
    private int expected;
    private ValueCallback<Uri[]> chooser;
    private String downloadUrl;
    private String userAgent;

    PageFiles(MainActivity host) {
        this.host = host;
    }

    void choose(BrowserSession.Page owner, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Clearing first answers any earlier chooser callback with null before it is replaced.
        cancel();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String accept : params.getAcceptTypes()) {
            if (accept == null) continue;
            // An accept entry may be a comma-separated list such as "image/png,.pdf"; only parts
            // containing a slash are kept, so extension-only parts are dropped, and the set
            // removes duplicates while keeping order.
            for (String part : accept.split(",")) {
                if (part.trim().contains("/")) values.add(part.trim());
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(values.size() == 1 ? values.iterator().next() : "*/*");
        if (values.size() > 1)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, values.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        this.owner = owner;
        chooser = callback;
        expected = ++sequence;
        try {
            host.startActivityForResult(intent, expected);
        } catch (ActivityNotFoundException exception) {
            // cancel answers the just-stored callback with null, so the page still gets a reply
            // when no picker exists.
            cancel();
            host.note("No file picker is available.");
        }
    }

    void download(BrowserSession.Page owner, String url, String userAgent, String disposition, String type) {
        if (!BrowserSession.https(url)) {
            host.note("This file needs a direct HTTPS download link.");
            return;
        }
        cancel();
        // Backslashes, slashes and control characters become underscores.
        String name = URLUtil.guessFileName(url, disposition, type).replaceAll("[\\\\/\\p{Cntrl}]", "_");
        // Keeps the last 180 characters so the extension survives; a 200-character name loses its
        // first 20.
        if (name.length() > 180) name = name.substring(name.length() - 180);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(type != null && type.contains("/") ? type : "application/octet-stream")
        .putExtra(Intent.EXTRA_TITLE, name);
        this.owner = owner;
        downloadUrl = url;
        this.userAgent = userAgent;
        expected = ++sequence;
        try {
            host.startActivityForResult(intent, expected);
        } catch (ActivityNotFoundException exception) {
            cancel();
            host.note("No file picker is available.");
        }
    }

    /**
     * Only clears when this page owns the pending request, so closing one page does not cancel
     * another's picker.
     */
    void cancel(BrowserSession.Page page) {
        if (owner == page) cancel();
    }

    void cancel() {
        // The callback is captured and invoked last, after every field is reset.
        ValueCallback<Uri[]> pending = chooser;
        owner = null;
        chooser = null;
        downloadUrl = null;
        expected = 0;
        if (pending != null) pending.onReceiveValue(null);
    }

    void result(int request, int result, Intent intent) {
        if (request != expected || expected == 0) return;
        // A dismissed picker, a missing reply or an owner that is no longer the active page all
        // end the request; cancel answers a chooser with null.
        if (result != Activity.RESULT_OK || intent == null || !host.isActivePage(owner)) {
            cancel();
            return;
        }
        if (chooser != null) {
            List<Uri> uris = new ArrayList<>();
            // Multiple selections arrive as ClipData; a single pick arrives only through getData.
            ClipData clip = intent.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++)
                add(uris, clip.getItemAt(i).getUri());
            else
                add(uris, intent.getData());
            // Detaching the callback before cancel stops cancel from answering it with null; it
            // then gets the collected URIs, or null when none were usable.
            ValueCallback<Uri[]> pending = chooser;
            chooser = null;
            cancel();
            pending.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            return;
        }
        if (downloadUrl == null) return;
        Uri target = intent.getData();
        // Only a content URI can be opened through the content resolver as the save target.
        if (target == null || !"content".equals(target.getScheme())) {
            cancel();
            return;
        }
        // These values are copied into locals because cancel clears the fields the thread would
        // otherwise read.
        String url = downloadUrl;
        String agent = userAgent;
        CookieManager cookies = owner.cookies;
        Context context = host.getApplicationContext();
        cancel();
        host.note("Saving file…");
        new Thread(() -> {
            String message;
            try {
                save(context, url, agent, cookies, target);
                message = "File saved.";
            } catch (Exception exception) {
                // On any failure the partly written document is deleted; an error while deleting
                // is ignored.
                try {
                    DocumentsContract.deleteDocument(context.getContentResolver(), target);
                } catch (Exception ignored) {
                }
                message = "Download interrupted. Try again from the website.";
            }
            String done = message;
            // The outcome note is posted back to the UI thread.
            host.runOnUiThread(() -> host.note(done));
        }, "pane-download").start();
    }

    private static void add(List<Uri> values, Uri uri) {
        // Only content URIs are kept, and a URI already collected is skipped.
        if (uri != null && "content".equals(uri.getScheme()) && !values.contains(uri)) values.add(uri);
    }

    private static void save(Context context, String source, String userAgent,
                             CookieManager cookies, Uri destination) throws IOException {
        String current = source;
        // Follows up to six redirects (seven requests) by hand so every hop stays on HTTPS.
        for (int i = 0; i < 7; i++) {
            if (!BrowserSession.https(current)) throw new IOException("Insecure location");
            HttpsURLConnection connection = (HttpsURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                // Automatic redirects are off so each Location is checked for HTTPS at the top of
                // the next pass.
                connection.setInstanceFollowRedirects(false);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                // Cookies are only sent while still on the original host.
                if (Account.host(source).equals(Account.host(current))) {
                    String header = cookies.getCookie(current);
                    if (header != null) connection.setRequestProperty("Cookie", header);
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx reply without Location is not followed and fails the status check below.
                if (status >= 300 && status < 400 && location != null) {
                    // A relative Location is resolved against the current URL, so a path-only
                    // value keeps the current scheme and host.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("Download unavailable");
                try (InputStream input = connection.getInputStream()) {
                    // Mode "wt" truncates the document, so earlier content is overwritten rather
                    // than appended to.
                    try (OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException("Document unavailable");
                        byte[] buffer = new byte[32768];
                        long copied = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            copied += read;
                        }
                        // A length of -1 means the server declared none; otherwise a short copy
                        // counts as a failed download.
                        long declared = connection.getContentLengthLong();
                        if (declared >= 0 && copied != declared) throw new IOException("Incomplete file");
                    }
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }
}
