/*
 * Stand-in for the operator's SMS gateway, which can't be reached here (not the real service).
 * POST /token (form username, password) answers a new token; POST /sms (form msisdn, message,
 * header "Authorization: Bearer <token>") answers 200 and takes one from the credit, 402 when
 * the credit is spent, 403 when started "inactive", 401 for a wrong login or token.
 * Start: java stubs/SmsGateway.java PORT USERNAME PASSWORD CREDIT [inactive]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SmsGateway {

    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;
    private int credit;

    public SmsGateway(int port, String username, String password, int credit, boolean inactive) throws IOException {
        this.credit = credit;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> form = form(exchange);
            if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
                reply(exchange, 401, "");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, token);
        });
        server.createContext("/sms", exchange -> {
            Map<String, String> form = form(exchange);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                reply(exchange, 401, "");
            } else if (inactive) {
                reply(exchange, 403, "");
            } else if (this.credit <= 0) {
                reply(exchange, 402, "");
            } else {
                this.credit--;
                String sms = form.get("msisdn") + ";" + form.get("message");
                sent.add(sms);
                System.out.println(sms);
                reply(exchange, 200, "");
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]),
                args.length > 4 && args[4].equals("inactive"));
        System.out.println("SmsGateway stand-in listening on port " + gateway.port());
    }
}
