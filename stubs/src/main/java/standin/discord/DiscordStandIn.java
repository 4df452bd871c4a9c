/*
 * The REST routes send no rate-limit headers and never answer 429, unlike Discord, so a client's
 * rate-limit handling is never exercised here.
 */
package standin.discord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Discord, which can't be had here: one guild with one text channel and one bot user
 * whose token is TOKEN. REST answers on 127.0.0.1:443 (discord.com) and the gateway on
 * 127.0.0.2:443 (gateway.discord.gg, Java-WebSocket behind the JDK's TLS), over TLS with the certificate the build writes beside this
 * class (stubs/target/discord.p12). Messages live in memory; each thing received is printed as one
 * line. Console: "/status" sends a slash-command interaction from a guild member, "delete ID"
 * deletes a message as a user would.
 */
public final class DiscordStandIn {

    static final String BOT_ID = "100000000000000001";
    static final String USER_ID = "100000000000000002";
    static final String COMMAND_ID = "100000000000000003";

    /** Every line the stand-in printed. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    /** The channel's messages by id. */
    public final Map<String, JSONObject> messages = new ConcurrentHashMap<>();

    private final String token;
    private final String guildId;
    private final String channelId;
    private final AtomicLong ids = new AtomicLong(200000000000000000L);
    private final AtomicInteger sequence = new AtomicInteger();
    private final HttpsServer rest;
    private final WebSocketServer gateway;
    private final ServerSocket gatewayTls;

    public DiscordStandIn(String token, String guildId, String channelId) throws Exception {
        this.token = token;
        this.guildId = guildId;
        this.channelId = channelId;
        SSLContext ssl = sslContext();
        rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        rest.start();
        gateway = new Gateway();
        gateway.setReuseAddr(true);
        gateway.start();
        gatewayTls = tlsFront(ssl);
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(args[0], args[1], args[2]);
        discord.print("Discord stand-in: guild " + args[1] + ", channel " + args[2] + ". Type /status or delete ID.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("/status")) discord.sendStatusCommand();
            else if (line.startsWith("delete ")) discord.deleteMessage(line.substring(7).strip());
        }
    }

    public void stop() throws InterruptedException, IOException {
        rest.stop(0);
        gatewayTls.close();
        gateway.stop(1000);
    }

    /** A guild member uses /status: an INTERACTION_CREATE goes to every connected bot session. */
    public void sendStatusCommand() {
        JSONObject interaction = new JSONObject()
                .put("id", String.valueOf(ids.incrementAndGet())).put("token", UUID.randomUUID().toString())
                .put("type", 2).put("version", 1).put("application_id", BOT_ID)
                .put("guild_id", guildId).put("channel_id", channelId)
                .put("channel", new JSONObject().put("id", channelId).put("type", 0))
                .put("member", member(USER_ID, "Member", false))
                .put("data", new JSONObject().put("id", COMMAND_ID).put("name", "status").put("type", 1));
        print("/status used by Member");
        gateway.broadcast(dispatch("INTERACTION_CREATE", interaction));
    }

    /** A user deletes a message of the channel. */
    public void deleteMessage(String id) {
        // Unlike Discord, no MESSAGE_DELETE goes out on the gateway, so the bot finds out only
        // when its next edit or delete of this id gets 404 Unknown Message.
        print(messages.remove(id) == null ? "no message " + id : "message " + id + " deleted by a user");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        if (!path.startsWith("interactions/") && !("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            print("refused " + method + " " + path + ": wrong token");
            reply(exchange, 401, new JSONObject().put("message", "401: Unauthorized").put("code", 0));
        } else if (method.equals("GET") && path.equals("users/@me")) {
            print("login: bot StatusBot");
            reply(exchange, 200, user(BOT_ID, "StatusBot", true));
        } else if (method.equals("PUT") && parts.length == 3 && parts[2].equals("commands")) {
            JSONArray commands = new JSONArray(body);
            for (int i = 0; i < commands.length(); i++) {
                // Every registered command gets the same id, unlike Discord, which gives each
                // command its own; /status interactions also carry that id.
                commands.getJSONObject(i).put("id", COMMAND_ID).put("application_id", BOT_ID).put("version", COMMAND_ID);
                print("command registered: /" + commands.getJSONObject(i).getString("name"));
            }
            reply(exchange, 200, commands);
        } else if (parts[0].equals("channels") && !parts[1].equals(channelId)) {
            reply(exchange, 404, new JSONObject().put("message", "Unknown Channel").put("code", 10003));
        } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("messages")) {
            // An empty body is stored as a message with blank content, unlike Discord, which
            // refuses a message with no content, embeds or files with a 400.
            JSONObject message = message(String.valueOf(ids.incrementAndGet()), new JSONObject(body));
            messages.put(message.getString("id"), message);
            print("message " + message.getString("id") + " posted: " + describe(message));
            reply(exchange, 200, message);
        } else if (parts.length == 4 && parts[2].equals("messages") && !messages.containsKey(parts[3])) {
            print("message " + parts[3] + " not found for " + method);
            reply(exchange, 404, new JSONObject().put("message", "Unknown Message").put("code", 10008));
        } else if (method.equals("PATCH") && parts.length == 4) {
            // The edit replaces the whole message: fields missing from the body become empty and
            // the creation timestamp is reset, unlike Discord, which keeps unsent fields and the
            // first timestamp.
            JSONObject message = message(parts[3], new JSONObject(body)).put("edited_timestamp", OffsetDateTime.now().toString());
            messages.put(parts[3], message);
            print("message " + parts[3] + " edited: " + describe(message));
            reply(exchange, 200, message);
        } else if (method.equals("DELETE") && parts.length == 4) {
            messages.remove(parts[3]);
            print("message " + parts[3] + " deleted");
            reply(exchange, 204, null);
        } else if (method.equals("POST") && parts[0].equals("interactions")) {
            // Any POST under interactions/ is taken as a reply to /status, and neither the
            // interaction id nor its token is checked, unlike Discord, which answers 404 for an
            // unknown interaction.
            print("reply to /status: " + describe(new JSONObject(body).getJSONObject("data")));
            reply(exchange, 204, null);
        } else {
            print("unknown route " + method + " " + path);
            reply(exchange, 404, new JSONObject().put("message", "404: Not Found").put("code", 0));
        }
    }

    private void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        if (json != null) exchange.getResponseBody().write(bytes);
    }

    /** A message of the channel written by the bot, holding the content and embeds that were sent. */
    private JSONObject message(String id, JSONObject sent) {
        JSONArray embeds = sent.optJSONArray("embeds", new JSONArray());
        embeds.forEach(embed -> ((JSONObject) embed).put("type", "rich"));
        return new JSONObject().put("id", id).put("type", 0).put("channel_id", channelId).put("guild_id", guildId)
                .put("author", user(BOT_ID, "StatusBot", true)).put("content", sent.optString("content"))
                .put("embeds", embeds).put("timestamp", OffsetDateTime.now().toString())
                .put("mentions", new JSONArray()).put("mention_roles", new JSONArray());
    }

    /** One line for the first embed: title | description | field: value ... | #colour. */
    private static String describe(JSONObject message) {
        JSONArray embeds = message.optJSONArray("embeds", new JSONArray());
        if (embeds.isEmpty()) return message.optString("content");
        JSONObject embed = embeds.getJSONObject(0);
        StringBuilder line = new StringBuilder(embed.optString("title"));
        if (embed.has("description")) line.append(" | ").append(embed.getString("description"));
        JSONArray fields = embed.optJSONArray("fields", new JSONArray());
        for (int i = 0; i < fields.length(); i++) {
            line.append(" | ").append(fields.getJSONObject(i).getString("name")).append(": ")
                    .append(fields.getJSONObject(i).getString("value"));
        }
        if (embed.has("footer")) line.append(" | footer: ").append(embed.getJSONObject("footer").optString("text"));
        return line.append(String.format(" | #%06X", embed.optInt("color"))).toString();
    }

    private static JSONObject user(String id, String name, boolean bot) {
        return new JSONObject().put("id", id).put("username", name).put("discriminator", "0").put("bot", bot);
    }

    private static JSONObject member(String id, String name, boolean bot) {
        return new JSONObject().put("user", user(id, name, bot)).put("roles", new JSONArray())
                .put("joined_at", OffsetDateTime.now().toString());
    }

    private String dispatch(String type, JSONObject data) {
        // One counter serves every session, so after a broadcast each connected bot sees the same
        // s value and numbers can skip within a session, unlike Discord, where each session counts
        // its own dispatches from 1.
        return new JSONObject().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString();
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private static SSLContext sslContext() throws Exception {
        File classes = new File(DiscordStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(classes.getParentFile(), "discord.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * The JDK's TLS on 127.0.0.2:443 in front of the plain gateway on 127.0.0.2:80, with a pair of
     * byte pipes a connection: Java-WebSocket's own TLS channel at times loses the upgrade request
     * that comes with the end of the handshake.
     */
    private static ServerSocket tlsFront(SSLContext ssl) throws IOException {
        ServerSocket front = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
        daemon(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    Socket plain = new Socket("127.0.0.2", 80);
                    daemon(() -> pipe(client, plain));
                    daemon(() -> pipe(plain, client));
                } catch (IOException closed) {
                    // The stand-in stopped, or one connection failed; the loop test tells which.
                }
            }
        });
        return front;
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ended) {
            // The other direction closed the sockets.
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "Gateway TLS");
        thread.setDaemon(true);
        thread.start();
    }

    /** The gateway: HELLO, IDENTIFY answered with READY and GUILD_CREATE, heartbeats, presence updates. */
    private final class Gateway extends WebSocketServer {
        Gateway() {
            super(new InetSocketAddress("127.0.0.2", 80));
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.send(new JSONObject().put("op", 10).put("d", new JSONObject().put("heartbeat_interval", 41250)).toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject payload = new JSONObject(text);
            switch (payload.getInt("op")) {
                case 1 -> socket.send("{\"op\":11}");
                case 2 -> identify(socket, payload.getJSONObject("d"));
                case 3 -> printPresence(payload.getJSONObject("d"));
                // Resume (op 6) and any other op are only printed and get no answer, unlike
                // Discord, which answers a resume with RESUMED or an invalid-session op 9.
                default -> print("gateway op " + payload.getInt("op") + " ignored");
            }
        }

        private void identify(WebSocket socket, JSONObject identify) {
            // The intents field is not read, unlike Discord, which closes with 4013 or 4014 for
            // invalid or disallowed intents, so each dispatch reaches the bot whatever it asked
            // for.
            if (!token.equals(identify.getString("token"))) {
                print("gateway refused: wrong token");
                socket.close(4004, "Authentication failed.");
                return;
            }
            print("gateway: bot identified");
            if (identify.has("presence")) printPresence(identify.getJSONObject("presence"));
            socket.send(dispatch("READY", new JSONObject().put("v", 10).put("session_id", UUID.randomUUID().toString())
                    .put("user", user(BOT_ID, "StatusBot", true)).put("private_channels", new JSONArray())
                    .put("application", new JSONObject().put("id", BOT_ID))
                    .put("guilds", new JSONArray().put(new JSONObject().put("id", guildId).put("unavailable", true)))));
            JSONObject everyone = new JSONObject().put("id", guildId).put("name", "@everyone").put("position", 0)
                    .put("color", 0).put("permissions", "8");
            JSONObject channel = new JSONObject().put("id", channelId).put("type", 0).put("name", "status")
                    .put("position", 0).put("guild_id", guildId).put("permission_overwrites", new JSONArray());
            socket.send(dispatch("GUILD_CREATE", new JSONObject().put("id", guildId).put("name", "Stand-in guild")
                    .put("owner_id", USER_ID).put("member_count", 2).put("afk_timeout", 60).put("unavailable", false)
                    .put("roles", new JSONArray().put(everyone)).put("channels", new JSONArray().put(channel))
                    .put("members", new JSONArray().put(member(BOT_ID, "StatusBot", true)).put(member(USER_ID, "Member", false)))
                    .put("threads", new JSONArray()).put("guild_scheduled_events", new JSONArray())
                    .put("emojis", new JSONArray()).put("voice_states", new JSONArray())));
        }

        private void printPresence(JSONObject presence) {
            JSONArray activities = presence.optJSONArray("activities", new JSONArray());
            print("presence: " + presence.optString("status") + (activities.isEmpty() ? ""
                    : ", playing " + activities.getJSONObject(0).optString("name")));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            print("gateway closed: " + code);
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            print("gateway error: " + error);
        }

        @Override
        public void onStart() {
        }
    }
}
