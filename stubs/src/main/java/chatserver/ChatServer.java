/*
 * Chat server replacement: the chat core's REST API over the JDK's HttpServer and its real-time
 * events over Socket.IO (netty-socketio), on loopback. Communities and swags are seeded from
 * data.json; users, groups, messages, user swags, device settings and images live in memory.
 * Run as a program, each typed line "event {json}" is sent to all clients.
 */
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ChatServer {
    public static final int API_PORT = 8480;
    public static final int SOCKET_PORT = 8481;
    private static final String HOST = "127.0.0.1";
    private static final int PAGE_SIZE = 20;

    private final Map<String, JsonObject> communities = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> swags = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> groups = new ConcurrentHashMap<>();
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    public final Map<String, List<JsonObject>> userSwags = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> deviceSettings = new ConcurrentHashMap<>();
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final int apiPort;
    private final int socketPort;
    private HttpServer http;
    private SocketIOServer socket;

    public ChatServer(int apiPort, int socketPort) {
        this.apiPort = apiPort;
        this.socketPort = socketPort;
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : API_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : SOCKET_PORT);
        server.start();
        System.out.println("chat server: REST http://" + HOST + ":" + server.apiPort + "/, Socket.IO http://"
                + HOST + ":" + server.socketPort + " (type: event {json})");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] parts = line.trim().split("\\s+", 2);
            if (!parts[0].isEmpty()) {
                server.sendToAll(parts[0], parts.length > 1 ? JsonParser.parseString(parts[1]).getAsJsonObject()
                        : new JsonObject());
            }
        }
    }

    public void start() throws IOException {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                ChatServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement community : data.getAsJsonArray("communities")) {
            communities.put(id(community.getAsJsonObject()), community.getAsJsonObject());
        }
        for (JsonElement swag : data.getAsJsonArray("swags")) {
            swags.put(id(swag.getAsJsonObject()), swag.getAsJsonObject());
        }
        BufferedImage discussion = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        discussion.getGraphics().fillRect(0, 0, 320, 240);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(discussion, "png", png);
        images.put("discussion", png.toByteArray());

        http = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error(String.valueOf(e.getMessage())));
            }
        });
        http.start();

        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addConnectListener(client -> {
            if (!communities.containsKey(String.valueOf(client.getHandshakeData().getSingleUrlParam("community_id")))) {
                client.disconnect();
            }
        });
        socket.addEventListener("join:group", Map.class, (client, group, ack) -> client.joinRoom(groupId(group)));
        socket.addEventListener("leave:group", Map.class, (client, group, ack) -> client.leaveRoom(groupId(group)));
        socket.start();
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    /** Sends an event with a JSON object to every connected client, as another user would. */
    public void sendToAll(String event, JsonObject data) throws IOException {
        socket.getBroadcastOperations().sendEvent(event, mapper.readTree(data.toString()));
    }

    /** How many clients are in a group's room. */
    public int clientsIn(String groupId) {
        return socket.getRoomOperations(groupId).getClients().size();
    }

    private static String groupId(Map<?, ?> data) {
        return String.valueOf(((Map<?, ?>) data.get("group")).get("_id"));
    }

    private static String id(JsonObject object) {
        return object.get("_id").getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static JsonObject list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject list = new JsonObject();
        list.add("results", array);
        return list;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());

        if (path[0].equals("images") && path.length > 1) {
            String key = path.length > 2 ? path[1] + "/" + path[2] : path[1];
            if (method.equals("PUT")) {
                images.put(key, body);
                reply(exchange, 201, new JsonObject());
            } else if (images.containsKey(key)) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, images.get(key).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(images.get(key));
                }
            } else {
                reply(exchange, 404, error("No image " + key));
            }
            return;
        }

        JsonObject community = communities.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Api-Key")));
        if (community == null) {
            reply(exchange, 404, error("Unknown API key"));
            return;
        }
        JsonObject json = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                .getAsJsonObject() : new JsonObject();
        String route = method + " " + path[0] + (path.length > 1 ? "/" + (path.length > 2 ? "*/" + path[2] : "*") : "");

        switch (route) {
        case "GET community": {
            JsonObject reply = community.deepCopy();
            reply.addProperty("discussion_url", "http://" + HOST + ":" + apiPort + community.get("discussion_url")
                    .getAsString());
            reply(exchange, 200, reply);
            break;
        }
        case "POST users": {
            JsonObject user = new JsonObject();
            user.addProperty("_id", newId());
            user.addProperty("username", json.get("username").getAsString());
            user.addProperty("device_id", exchange.getRequestHeaders().getFirst("X-Device-Id"));
            user.addProperty("_create_date", System.currentTimeMillis());
            user.addProperty("status", 0);
            user.add("groups", new JsonArray());
            users.put(id(user), user);
            reply(exchange, 201, user);
            break;
        }
        case "POST groups": {
            JsonObject group = new JsonObject();
            group.addProperty("_id", newId());
            for (String field : new String[] {"name", "alt_id", "content_summary", "content_url", "created_by"}) {
                if (json.has(field)) {
                    group.add(field, json.get(field));
                }
            }
            group.addProperty("public", true);
            group.addProperty("_create_date", System.currentTimeMillis());
            group.addProperty("_last_message_date", System.currentTimeMillis());
            group.addProperty("member_count", 1);
            group.addProperty("messages_count", 0);
            groups.put(id(group), group);
            reply(exchange, 201, group);
            break;
        }
        case "GET alt_groups/*": {
            String altId = URLDecoder.decode(path[1], "UTF-8");
            for (JsonObject group : groups.values()) {
                if (group.has("alt_id") && altId.equals(group.get("alt_id").getAsString())) {
                    reply(exchange, 200, group);
                    return;
                }
            }
            reply(exchange, 404, error("No group for alt id " + altId));
            break;
        }
        case "POST groups/*/messages":
        case "GET groups/*/messages": {
            JsonObject group = groups.get(path[1]);
            if (group == null) {
                reply(exchange, 404, error("No group " + path[1]));
            } else if (method.equals("POST")) {
                reply(exchange, 201, postMessage(group, json));
            } else {
                long before = query.containsKey("before") ? Long.parseLong(query.get("before")) : Long.MAX_VALUE;
                List<JsonObject> older = new ArrayList<>();
                for (JsonObject message : messages) {
                    if (message.get("group").getAsString().equals(path[1])
                            && message.get("_create_date").getAsLong() < before) {
                        older.add(message);
                    }
                }
                reply(exchange, 200, list(older.subList(Math.max(0, older.size() - PAGE_SIZE), older.size())));
            }
            break;
        }
        case "PUT device_settings": {
            json.addProperty("device_id", exchange.getRequestHeaders().getFirst("X-Device-Id"));
            deviceSettings.put(json.get("device_id").getAsString(), json);
            reply(exchange, 200, json);
            break;
        }
        case "GET swags": {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject swag : swags.values()) {
                if ((!query.containsKey("status") || swag.get("status").getAsString().equals(query.get("status")))
                        && (!query.containsKey("type") || swag.get("type").getAsString().equals(query.get("type")))) {
                    found.add(swag);
                }
            }
            reply(exchange, 200, list(found));
            break;
        }
        case "GET users/*/swags":
        case "POST users/*/swags": {
            if (!users.containsKey(path[1])) {
                reply(exchange, 404, error("No user " + path[1]));
            } else if (method.equals("GET")) {
                reply(exchange, 200, list(userSwags.getOrDefault(path[1], new ArrayList<JsonObject>())));
            } else if (!json.has("swag") || json.get("swag").isJsonNull() || !swags.containsKey(json.get("swag")
                    .getAsString())) {
                reply(exchange, 404, error("No swag " + json.get("swag")));
            } else {
                JsonObject userSwag = new JsonObject();
                userSwag.addProperty("_id", newId());
                userSwag.add("swag", swags.get(json.get("swag").getAsString()));
                userSwag.add("quantity", json.get("quantity"));
                userSwag.add("expires", json.get("expires"));
                userSwags.computeIfAbsent(path[1], key -> new CopyOnWriteArrayList<JsonObject>()).add(userSwag);
                reply(exchange, 201, userSwag);
            }
            break;
        }
        default:
            reply(exchange, 404, error("No route " + method + " " + exchange.getRequestURI().getPath()));
        }
    }

    private JsonObject postMessage(JsonObject group, JsonObject json) throws IOException {
        JsonObject user = users.get(json.get("created_by").getAsString());
        JsonObject createdBy = new JsonObject();
        createdBy.addProperty("_id", json.get("created_by").getAsString());
        createdBy.addProperty("username", user != null ? user.get("username").getAsString() : "");
        long now = System.currentTimeMillis();
        JsonObject message = new JsonObject();
        message.addProperty("_id", newId());
        message.addProperty("group", id(group));
        message.add("content", json.get("content"));
        message.add("created_by", createdBy);
        message.addProperty("_create_date", now);
        messages.add(message);
        group.addProperty("_last_message_date", now);
        group.addProperty("messages_count", group.get("messages_count").getAsInt() + 1);
        socket.getRoomOperations(id(group)).sendEvent("message", mapper.readTree(message.toString()));
        return message;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
