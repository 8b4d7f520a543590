// Test stand-in for the Mail.tm (api.mail.tm) and DuckMail (api.duckmail.sbs) REST APIs:
// a small working HTTPS server with accounts, tokens and inboxes loaded from a JSON data file.
package app.pane.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailServer {
    private static final int PAGE = 30;

    private record Account(String service, String id, String address, String password) {}
    private record Message(String service, String to, String id, JSONObject data, Instant created) {}
    private record Reply(int status, JSONObject body) {}

    private final SecureRandom random = new SecureRandom();
    /** Accounts keyed by service + "|" + lower-case address. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;

    private MailServer(Path data, int port) throws Exception {
        JSONObject root = new JSONObject(Files.readString(data, StandardCharsets.UTF_8));
        JSONArray list = root.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            String service = service(a.getString("service"));
            String address = a.getString("address");
            accounts.put(service + "|" + address.toLowerCase(Locale.ROOT), new Account(service,
                    a.optString("id", newId()), address, a.getString("password")));
        }
        list = root.optJSONArray("messages");
        Set<String> ids = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            String id = list.getJSONObject(i).optString("id", "");
            if (!id.isEmpty() && !ids.add(id)) throw new IllegalArgumentException("Duplicate message id " + id);
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            String id = m.optString("id", "");
            // Messages without an id get a fresh one that clashes with no other id.
            if (id.isEmpty()) do id = newId(); while (!ids.add(id));
            Instant created;
            try { created = Instant.parse(m.optString("createdAt")); }
            catch (DateTimeParseException e) { created = Instant.EPOCH; }
            messages.add(new Message(service(m.getString("service")),
                    m.getString("to").toLowerCase(Locale.ROOT), id, m, created));
        }
        // Newest first; ties keep the file's order.
        messages.sort(Comparator.comparing(Message::created).reversed());

        char[] password = System.getProperty("pane.stub.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Path.of(System.getProperty("pane.stub.keystore", "target/stub-tls.p12")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "mail-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving data on port (0 picks a free one). */
    public static MailServer start(Path data, int port) {
        try { return new MailServer(data, port); }
        catch (Exception e) { throw new IllegalStateException("Mail stand-in failed to start", e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String service(String key) {
        if (!"mailtm".equals(key) && !"duckmail".equals(key))
            throw new IllegalArgumentException("Unknown service " + key);
        return key;
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) { reply = route(exchange); }
        } catch (JSONException e) {
            reply = answer(400, error("Malformed request body"));
        } catch (RuntimeException e) {
            reply = answer(500, error(String.valueOf(e)));
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("message", message); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static Reply answer(int status, JSONObject body) { return new Reply(status, body); }

    /** Answers one request; called with the server's lock held. */
    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String service = host.equals("api.mail.tm") ? "mailtm"
                : host.equals("api.duckmail.sbs") ? "duckmail" : null;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (service == null) return answer(404, error("Unknown host"));
        // Tokens here are random opaque strings that never expire, while the real services issue
        // JWTs.
        if (method.equals("POST") && path.equals("/token")) return token(service, body(exchange));
        // Any address is accepted here, with no check against the service's domain list, and the
        // reply holds only id and address rather than the full account object the real APIs
        // return.
        if (method.equals("POST") && path.equals("/accounts")) return register(service, body(exchange));
        // Routes such as /domains, /me and deleting or marking messages, which the real APIs
        // offer, all answer 404 here.
        if (!method.equals("GET") || !(path.equals("/messages") || path.startsWith("/messages/")))
            return answer(404, error("Not Found"));

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth != null && auth.startsWith("Bearer ")
                ? tokens.get(auth.substring(7).trim()) : null;
        if (account == null || !account.service().equals(service))
            return answer(401, error("Invalid JWT Token"));
        List<Message> inbox = new ArrayList<>();
        for (Message m : messages)
            if (m.service().equals(service) && m.to().equalsIgnoreCase(account.address())) inbox.add(m);

        if (path.equals("/messages")) {
            int page = 1;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (!pair.startsWith("page=")) continue;
                try { page = Integer.parseInt(pair.substring(5)); }
                catch (NumberFormatException e) { page = 0; }
            }
            if (page < 1) return answer(400, error("Invalid page"));
            JSONArray members = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(inbox.size(), page * PAGE); i++) {
                Message m = inbox.get(i);
                // Each list entry carries only id, from, subject, createdAt and intro; the real
                // APIs also send fields such as to, seen and hasAttachments.
                members.put(new JSONObject().put("id", m.id()).put("from", from(m))
                        .put("subject", m.data().optString("subject", ""))
                        .put("createdAt", m.data().optString("createdAt", ""))
                        .put("intro", intro(m)));
            }
            return answer(200, new JSONObject().put("hydra:member", members)
                    .put("hydra:totalItems", inbox.size()));
        }
        String id = URLDecoder.decode(path.substring("/messages/".length()).replace("+", "%2B"),
                StandardCharsets.UTF_8);
        for (Message m : inbox) {
            if (!m.id().equals(id)) continue;
            // Fields the real APIs include, such as cc, bcc, seen and attachments, are left out
            // here.
            return answer(200, new JSONObject().put("id", m.id()).put("from", from(m))
                    .put("to", new JSONArray().put(new JSONObject().put("address", account.address()).put("name", "")))
                    .put("subject", m.data().optString("subject", ""))
                    .put("intro", intro(m))
                    .put("text", m.data().optString("text", ""))
                    .put("html", html(m))
                    .put("createdAt", m.data().optString("createdAt", "")));
        }
        return answer(404, error("Not Found"));
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private Reply token(String service, JSONObject body) throws JSONException {
        Account account = accounts.get(service + "|"
                + body.optString("address", "").toLowerCase(Locale.ROOT));
        if (account == null || !account.password().equals(body.optString("password", null)))
            return answer(401, error("Invalid credentials."));
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, account);
        return answer(200, new JSONObject().put("token", token).put("id", account.id()));
    }

    private Reply register(String service, JSONObject body) throws JSONException {
        String address = body.optString("address", "");
        String password = body.optString("password", "");
        if (address.isEmpty() || password.isEmpty() || body.isNull("address") || body.isNull("password"))
            return answer(400, error("address and password are required"));
        String key = service + "|" + address.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key))
            return answer(422, error("address: This value is already used."));
        Account account = new Account(service, newId(), address, password);
        accounts.put(key, account);
        return answer(201, new JSONObject().put("id", account.id()).put("address", address));
    }

    private static JSONObject from(Message m) throws JSONException {
        JSONObject from = m.data().optJSONObject("from");
        return new JSONObject().put("address", from == null ? "" : from.optString("address", ""))
                .put("name", from == null ? "" : from.optString("name", ""));
    }

    /** Message HTML as a list of parts: the data may hold one string or an array. */
    private static JSONArray html(Message m) {
        Object value = m.data().opt("html");
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray parts = new JSONArray();
        if (value instanceof String) parts.put(value);
        return parts;
    }

    /** The first 120 characters of the text, or of the HTML with tags removed. */
    private static String intro(Message m) {
        String text = m.data().optString("text", "");
        if (text.trim().isEmpty()) {
            StringBuilder markup = new StringBuilder();
            JSONArray parts = html(m);
            for (int i = 0; i < parts.length(); i++) markup.append(parts.optString(i)).append(' ');
            text = markup.toString().replaceAll("<[^>]*>", " ");
        }
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > 120 ? text.substring(0, 120) : text;
    }

    /** args: data file, optional port (default 443). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: MailServer <data.json> [port]");
            System.exit(2);
        }
        MailServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Mail stand-in listening on port " + server.port()
                + " (api.mail.tm, api.duckmail.sbs)");
        Thread.currentThread().join();
    }
}
