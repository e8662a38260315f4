/*
 * Stand-in for the promo server, which can't be had here: it listens on 127.0.0.1, answers every
 * GET with the config read from the JSON file that it is given, and takes the visits that
 * LLPromoFetchManager posts. See README.md.
 *
 * Run: java stubs/promoserver/PromoServer.java CONFIG.json PORT
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoServer implements HttpHandler {
    /** Each visit's body, in the order received. */
    public final List<String> visits = new CopyOnWriteArrayList<>();

    private final Path configFile;
    private final HttpServer server;

    public PromoServer(Path configFile, int port) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String app = exchange.getRequestHeaders().getFirst("authorization");
        byte[] answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            String visit = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            visits.add(visit);
            System.out.println("Promo server: visit " + visit + " from " + app);
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            System.out.println("Promo server: config for " + app + ", " + exchange.getRequestURI().getQuery());
            answer = Files.readAllBytes(configFile);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        PromoServer server = new PromoServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Promo server on " + server.url());
    }
}
