// Stand-in for the family push server that the app's PushService talks to; loopback only, for the console start and tests.
package ru.garrato.familyassistant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves push endpoints on a loopback port that the system picks. /events streams, as Server-Sent
 * Events, each posted frame for the bearer token's user whose id is above Last-Event-ID. It adds a
 * recipient object to each JSON object frame that lacks one, sends a keep-alive comment after 15
 * seconds without frames, and ends when the token is revoked or the server stops. /ack records
 * deliveryId values. /fcm stores tokens, or drops them on DELETE, and answers 503 to the next
 * failFcm count of registrations. All state is held in memory under the instance lock, and post,
 * revoke and stop wake waiting streams.
 */
public final class PushServerStandIn {
    private record Frame(long id, String userId, String event, String data) {}

    private final Map<String, String> users = new HashMap<>();
    private final List<Frame> frames = new ArrayList<>();
    private final Map<String, List<String>> acks = new HashMap<>();
    private final Map<String, List<String>> fcm = new HashMap<>();
    private long lastId;
    private int fcmFailures;
    private boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/events", this::events);
        server.createContext("/ack", this::ack);
        server.createContext("/fcm", this::fcm);
        server.start();
        running = true;
        InetSocketAddress bound = server.getAddress();
        String host = bound.getAddress().getHostAddress();
        if (bound.getAddress() instanceof Inet6Address) host = "[" + host + "]";
        return "http://" + host + ":" + bound.getPort();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            running = false;
            notifyAll();
            s = server;
        }
        if (s != null) s.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public synchronized void addUser(String userId, String token) { users.put(token, userId); }

    public synchronized void revoke(String token) {
        users.remove(token);
        notifyAll();
    }

    public synchronized String post(String userId, String event, String dataJson) {
        frames.add(new Frame(++lastId, userId, event, dataJson));
        notifyAll();
        return String.valueOf(lastId);
    }

    public synchronized List<String> acks(String userId) { return new ArrayList<>(acks.getOrDefault(userId, List.of())); }

    public synchronized List<String> fcmTokens(String userId) { return new ArrayList<>(fcm.getOrDefault(userId, List.of())); }

    public synchronized void failFcm(int n) { fcmFailures = n; }

    private synchronized String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7).trim()) : null;
    }

    private static String field(HttpExchange ex, String name) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Addresses a frame without a recipient to the connected session, as the real server does. */
    private static String address(String data, String recipient) {
        String body = data.trim();
        if (!body.startsWith("{") || body.contains("\"recipient\"")) return data;
        String rest = body.substring(1).trim();
        return "{" + recipient + (rest.equals("}") ? "" : ",") + rest;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private void events(HttpExchange ex) throws IOException {
        String userId = user(ex);
        if (userId == null) { reply(ex, 401, null); return; }
        String token = ex.getRequestHeaders().getFirst("Authorization").substring(7).trim();
        long cursor;
        try {
            cursor = Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("Last-Event-ID")).trim());
        } catch (NumberFormatException e) {
            cursor = 0;
        }
        String recipient = "\"recipient\":{\"userId\":" + quote(userId)
            + ",\"deviceId\":" + quote(ex.getRequestHeaders().getFirst("X-Device-Id"))
            + ",\"generation\":" + quote(ex.getRequestHeaders().getFirst("X-Session-Generation")) + "}";
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.flush();
            while (true) {
                StringBuilder chunk = new StringBuilder();
                synchronized (this) {
                    if (!running || !userId.equals(users.get(token))) return;
                    for (Frame f : frames) {
                        if (f.id > cursor && f.userId.equals(userId)) {
                            chunk.append("id: ").append(f.id).append("\nevent: ").append(f.event)
                                .append("\ndata: ").append(address(f.data, recipient).replace("\n", "\ndata: ")).append("\n\n");
                            cursor = f.id;
                        }
                    }
                    if (chunk.length() == 0) {
                        try {
                            wait(15_000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        chunk.append(": keep-alive\n\n"); // lets a client that stopped listening notice
                    }
                }
                out.write(chunk.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // client went away
        }
    }

    private void ack(HttpExchange ex) throws IOException {
        String userId = user(ex);
        if (userId == null) { reply(ex, 401, null); return; }
        String id = field(ex, "deliveryId");
        synchronized (this) { acks.computeIfAbsent(userId, k -> new ArrayList<>()).add(id); }
        reply(ex, 204, null);
    }

    private void fcm(HttpExchange ex) throws IOException {
        String userId = user(ex);
        if (userId == null) { reply(ex, 401, null); return; }
        if ("DELETE".equals(ex.getRequestMethod())) {
            synchronized (this) { fcm.remove(userId); }
            reply(ex, 204, null);
            return;
        }
        String token = field(ex, "token");
        boolean fail;
        synchronized (this) {
            fail = fcmFailures > 0;
            if (fail) fcmFailures--;
            else fcm.computeIfAbsent(userId, k -> new ArrayList<>()).add(token);
        }
        if (fail) reply(ex, 503, null);
        else reply(ex, 200, "{}");
    }
}
