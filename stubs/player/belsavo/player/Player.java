// Stand-in for the Belsavo player, a device on the network: not a rebuild of it, only a plain HTTP
// server on 127.0.0.1 that keeps a play state and a queue of tracks, so that the remote's code can
// run against it. GET /api/v1/getstate answers the state, /api/v1/commands/?cmd=... changes it and
// /albumart/<n> answers an image for track n. Its socket.io side answers getState with pushState.
package belsavo.player;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Player {
    /** Side of the square album art, in pixels. */
    public static final int ART_SIZE = 1024;

    private final HttpServer http;
    private SocketIOServer socket;
    private final List<String[]> queue;
    private int track = 0;
    private String status = "stop";
    private int volume = 50;

    /** Each track is {title, artist, album}. */
    public Player(int port, List<String[]> tracks) throws IOException {
        queue = new ArrayList<>(tracks);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1/getstate", exchange -> reply(exchange, 200, "application/json", state().toString().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/api/v1/commands/", this::command);
        http.createContext("/albumart/", this::albumart);
    }

    public void start() {
        http.start();
    }

    /**
     * Starts the socket.io side on the port: getState answers pushState with the state, then an
     * ack with it when the emit asks for one.
     */
    public void startSocket(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        socket = new SocketIOServer(config);
        socket.addEventListener("getState", Object.class, (client, data, ack) -> {
            Map<?, ?> state = new ObjectMapper().readValue(state().toString(), Map.class);
            client.sendEvent("pushState", state);
            if (ack.isAckRequested()) {
                ack.sendAckData(state);
            }
        });
        socket.start();
    }

    public void stop() {
        http.stop(0);
        if (socket != null) {
            socket.stop();
        }
    }

    /** The port it listens on, the one it was given or the one picked for port 0. */
    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        state.addProperty("status", status);
        if (!queue.isEmpty()) {
            String[] current = queue.get(track);
            state.addProperty("title", current[0]);
            state.addProperty("artist", current[1]);
            state.addProperty("album", current[2]);
            state.addProperty("albumart", "/albumart/" + track);
        }
        state.addProperty("volume", volume);
        return state;
    }

    private synchronized boolean apply(String cmd, String step) {
        switch (cmd) {
            case "play":
            case "pause":
            case "stop":
                status = cmd;
                return true;
            case "next":
                track = Math.min(track + 1, Math.max(queue.size() - 1, 0));
                return true;
            case "prev":
                track = Math.max(track - 1, 0);
                return true;
            case "volume":
                if ("plus".equals(step)) {
                    volume = Math.min(volume + 10, 100);
                } else if ("minus".equals(step)) {
                    volume = Math.max(volume - 10, 0);
                } else {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    private void command(HttpExchange exchange) throws IOException {
        String cmd = "";
        String step = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("cmd")) {
                cmd = kv.length > 1 ? kv[1] : "";
            } else if (kv[0].equals("volume") && kv.length > 1) {
                step = kv[1];
            }
        }
        if (apply(cmd, step)) {
            reply(exchange, 200, "application/json", state().toString().getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 400, "text/plain", ("Unknown command " + cmd).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void albumart(HttpExchange exchange) throws IOException {
        int n;
        try {
            n = Integer.parseInt(exchange.getRequestURI().getPath().substring("/albumart/".length()));
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n < 0 || n >= queue.size()) {
            reply(exchange, 404, "text/plain", "No such track".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // One solid colour per track, so each track's art tells itself apart.
        BufferedImage image = new BufferedImage(ART_SIZE, ART_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(n / (float) queue.size(), 0.6f, 0.8f));
        graphics.fillRect(0, 0, ART_SIZE, ART_SIZE);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the HTTP port, the socket.io port, then each track as "title|artist|album". */
    public static void main(String[] args) throws IOException {
        List<String[]> tracks = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            tracks.add((args[i] + "||").split("\\|", -1));
        }
        Player player = new Player(Integer.parseInt(args[0]), tracks);
        player.start();
        player.startSocket(Integer.parseInt(args[1]));
        System.out.println("Stand-in player on 127.0.0.1:" + args[0] + ", socket.io on " + args[1] + ", with " + tracks.size() + " tracks");
    }
}
