package com.quarivex.milo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Milo server, which can't be had here: state in memory, served over HTTPS on
 * 127.0.0.1:443 with the build's keystore (the test JVM's trust store), reached as updates.example
 * and admin.updates.example through the build's hosts file. It serves the update check, the APK
 * downloads and the app's API (pair, sync, support-*). It mints pairing codes as the desktop shows
 * them; a pairing is unpaid (no access) until a test's own call to entitle gives it an end date.
 */
public final class MiloServer {
    static MiloServer running;
    public final Map<String, JSONObject> pairings = new ConcurrentHashMap<>();
    final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    JSONObject release;
    final SecureRandom random = new SecureRandom();

    /** Starts the one server of this JVM, or hands out the one already running. */
    public static synchronized MiloServer start() throws Exception {
        if (running != null) return running;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        MiloServer milo = new MiloServer();
        server.createContext("/", milo::serve);
        server.start();
        return running = milo;
    }

    void serve(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath(); int code = 200; byte[] out;
        try {
            if (path.equals("/android-update.php")) out = (release == null ? new JSONObject() : new JSONObject().put("release", release)).toString().getBytes(StandardCharsets.UTF_8);
            else if (path.startsWith("/downloads/") && downloads.containsKey(path)) out = downloads.get(path);
            else if (path.equals("/milo-api.php") && x.getRequestMethod().equals("POST")) {
                try (InputStream in = x.getRequestBody()) { out = handle(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8); }
                catch (IllegalArgumentException e) { code = 400; out = new JSONObject().put("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8); }
            } else { code = 404; out = "{}".getBytes(StandardCharsets.UTF_8); }
        } catch (Exception e) { code = 500; out = "{\"error\":\"The Milo server failed. Please try again.\"}".getBytes(StandardCharsets.UTF_8); }
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    String hex(int bytes) { StringBuilder s = new StringBuilder(); for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256))); return s.toString(); }
    long seconds() { return System.currentTimeMillis() / 1000; }

    /** A new pairing as the desktop creates it; returns the code it shows, pairId.secret. */
    public String mint() throws Exception {
        String id = hex(16), secret = hex(16);
        pairings.put(id, new JSONObject().put("secret", secret).put("reminders", new JSONObject()).put("routineRev", 0).put("ops", new JSONArray())
                .put("care_events", new JSONArray()).put("until", 0).put("tickets", new JSONArray()));
        return id + "." + secret;
    }
    /** Test only: the pairing's paid access ends at until (ms). */
    public void entitle(String pairId, long until) throws Exception { pairings.get(pairId).put("until", until); }
    /** Test only: offers release (null: none) and serves bytes at its url's path. */
    public void publish(JSONObject release, byte[] bytes) throws Exception {
        this.release = release;
        if (release != null) downloads.put(new java.net.URI(release.getString("url")).getPath(), bytes);
    }

    /** One API request, as any device of a pairing sends it; a refusal throws with its message. */
    public synchronized JSONObject handle(JSONObject q) throws Exception {
        String action = q.optString("action");
        JSONObject p = pairings.get(q.optString("pair"));
        if (p == null || !p.getString("secret").equals(q.optString("secret")))
            throw new IllegalArgumentException(action.equals("pair") ? "That pairing code is not known. Check the code on your desktop." : "This phone is not paired with Milo. Pair it again from your desktop.");
        switch (action) {
            case "pair": return new JSONObject().put("ok", true);
            case "sync": return sync(p, q);
            case "support-list": return list(p, q.optInt("page", 1));
            case "support-create": return create(p, q);
            case "support-detail": return detail(ticket(p, q.optString("id")), q.optLong("before", Long.MAX_VALUE));
            case "support-reply": return reply(ticket(p, q.optString("id")), q);
            default: throw new IllegalArgumentException("Unknown request.");
        }
    }

    /**
     * Takes a device's changed reminders (last writer wins), events, status and routine, and
     * returns the pairing's state. A routine is applied when it was based on the current revision,
     * or was applied already (a retry); otherwise the server keeps its own.
     */
    JSONObject sync(JSONObject p, JSONObject q) throws Exception {
        JSONObject reminders = p.getJSONObject("reminders"), sent = q.optJSONObject("reminders"), routine = q.optJSONObject("routine");
        if (sent != null) for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) { String key = keys.next(); reminders.put(key, sent.get(key)); }
        JSONArray events = q.optJSONArray("events");
        if (events != null) for (int i = 0; i < events.length(); i++) p.getJSONArray("care_events").put(events.get(i));
        if (q.has("status")) p.put("status", q.getJSONObject("status"));
        boolean applied = false;
        if (routine != null) {
            JSONArray ops = p.getJSONArray("ops");
            for (int i = 0; i < ops.length(); i++) if (ops.getString(i).equals(routine.optString("opId"))) applied = true;
            if (!applied && routine.optLong("baseRev") == p.getLong("routineRev")) {
                p.put("hours", routine.getJSONObject("value")).put("routineRev", p.getLong("routineRev") + 1); ops.put(routine.optString("opId")); applied = true;
            }
        }
        return new JSONObject().put("reminders", reminders).put("hours", p.optJSONObject("hours")).put("routineRev", p.getLong("routineRev")).put("applied", applied)
                .put("care_events", p.getJSONArray("care_events")).put("until", p.getLong("until"));
    }

    static final int PAGE = 10;
    JSONObject ticket(JSONObject p, String id) throws Exception {
        JSONArray tickets = p.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) if (tickets.getJSONObject(i).getString("id").equals(id)) return tickets.getJSONObject(i);
        throw new IllegalArgumentException("That ticket was not found.");
    }
    /** Newest first, a page at a time. */
    JSONObject list(JSONObject p, int page) throws Exception {
        JSONArray tickets = p.getJSONArray("tickets"), out = new JSONArray();
        for (int i = tickets.length() - 1 - (Math.max(1, page) - 1) * PAGE, n = 0; i >= 0 && n < PAGE; i--, n++) {
            JSONObject t = tickets.getJSONObject(i);
            out.put(new JSONObject().put("id", t.get("id")).put("subject", t.get("subject")).put("status", t.get("status")).put("updated_at", t.get("updated_at")));
        }
        return new JSONObject().put("tickets", out);
    }
    JSONObject create(JSONObject p, JSONObject q) throws Exception {
        JSONArray tickets = p.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) if (tickets.getJSONObject(i).getString("request_id").equals(q.optString("request_id"))) return new JSONObject().put("ticket", new JSONObject().put("id", tickets.getJSONObject(i).get("id")));
        String subject = q.optString("subject").trim(), message = q.optString("message").trim();
        if (subject.length() < 3 || message.length() < 10) throw new IllegalArgumentException("Enter a subject and at least 10 characters describing the request.");
        JSONObject t = new JSONObject().put("id", hex(16)).put("request_id", q.optString("request_id")).put("subject", subject).put("status", "open")
                .put("category", q.optString("category")).put("priority", q.optString("priority")).put("updated_at", seconds()).put("messages", new JSONArray());
        tickets.put(t); reply(t, q);
        return new JSONObject().put("ticket", new JSONObject().put("id", t.get("id")));
    }
    /**
     * Messages are numbered in order; before is such a number (Long.MAX_VALUE for the newest), and
     * older_before is the number to ask with for the page before this one, or null.
     */
    JSONObject detail(JSONObject t, long before) throws Exception {
        JSONArray messages = t.getJSONArray("messages"), out = new JSONArray();
        int end = (int) Math.min(messages.length(), Math.max(0, before)), from = Math.max(0, end - PAGE);
        for (int i = from; i < end; i++) out.put(messages.get(i));
        return new JSONObject().put("ticket", new JSONObject().put("subject", t.get("subject")).put("status", t.get("status"))).put("messages", out)
                .put("older_before", from > 0 ? (Object) from : JSONObject.NULL);
    }
    /** A repeated request_id adds nothing. */
    JSONObject reply(JSONObject t, JSONObject q) throws Exception {
        JSONArray messages = t.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).optString("request_id").equals(q.optString("request_id"))) return new JSONObject().put("ok", true);
        if (q.optString("message").trim().isEmpty()) throw new IllegalArgumentException("Write a message first.");
        messages.put(new JSONObject().put("author", "you").put("message", q.optString("message").trim()).put("created_at", seconds()).put("request_id", q.optString("request_id")));
        t.put("updated_at", seconds());
        return new JSONObject().put("ok", true);
    }
}
