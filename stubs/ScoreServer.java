// A stand-in for Underground Racer's online score server, which can't be had: it is not the real
// service, only a small local one that answers the forms RaceCanvas.run posts, so that the game's
// score submission can be run and tested. It keeps everything in memory and prints in place of SMS.
// Run it with: java stubs/ScoreServer.java [port]   (default 8087, the port in the JAD's url)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> passwords = new HashMap<>(); // phone -> password sent by "SMS"
    static final Map<String, String> players = new HashMap<>();   // phone -> player id
    static final Map<String, Integer> best = new HashMap<>();     // player id -> best score

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = answer(form(body)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Score server stand-in listening on localhost:" + port);
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static synchronized String answer(Map<String, String> f) {
        String phone = f.get("pn");
        if (f.containsKey("sc")) {
            // mode 3: a score from a player id handed out here; the answer is the player's rank
            String id = f.get("uid");
            if (id == null || !players.containsValue(id)) {
                return "0";
            }
            int score;
            try {
                score = Integer.parseInt(f.get("sc"));
            } catch (NumberFormatException e) {
                return "0";
            }
            best.merge(id, score, Math::max);
            int mine = best.get(id);
            int rank = 1;
            for (int other : best.values()) {
                if (other > mine) {
                    rank++;
                }
            }
            return String.valueOf(rank);
        }
        if (f.containsKey("pw")) {
            // mode 2: the password sent to that phone gives the phone's player id
            String sent = passwords.get(phone);
            if (sent == null || !sent.equals(f.get("pw"))) {
                return "0";
            }
            players.putIfAbsent(phone, "p" + (players.size() + 1000));
            return "1|" + players.get(phone);
        }
        if (phone != null && phone.matches("[0-9]+")) {
            // mode 1: a password "sent by SMS", printed here instead
            String password = String.valueOf(1000 + random.nextInt(9000));
            passwords.put(phone, password);
            System.out.println("SMS to " + phone + ": your password is " + password);
            return "1";
        }
        return "0";
    }
}
