// Stand-in for the orders API server, which can't be had here: a small working replacement that
// keeps orders in memory, per artist. Run: java stubs/OrdersStub.java PORT TOKEN
//   GET  /artists/{artistId}/orders  the artist's pending orders, a JSON array of objects with an "id"
//   POST /artists/{artistId}/orders  adds the order in the body (a JSON object with an "id")
// A request without "Authorization: Bearer TOKEN" answers 401. It listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrdersStub {
    private static final Pattern PATH = Pattern.compile("/artists/([^/]+)/orders/?");
    private static final Map<String, List<String>> ORDERS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (!path.matches()) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                List<String> orders = ORDERS.computeIfAbsent(path.group(1), k -> new ArrayList<>());
                synchronized (orders) {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        String order = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                        orders.add(order);
                        send(exchange, 201, order);
                    } else {
                        send(exchange, 200, "[" + String.join(",", orders) + "]");
                    }
                }
            }
        });
        server.start();
        System.out.println("orders stub listening on 127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
