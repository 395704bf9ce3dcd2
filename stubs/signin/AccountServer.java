/*
 * Stand-in for the app's account server, the sign-in service that AccountService calls (get.php
 * with m=accountCreate, existsEmail, token and Account). It keeps accounts in memory and answers
 * from them in JSON, on the loopback address only.
 *
 * Start: java stubs/signin/AccountServer.java [port]   (default port 18089)
 * The app finds it through the system property donteat.accountUrl, e.g. http://127.0.0.1:18089/
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
    public static final int DEFAULT_PORT = 18089;

    private static final class Account {
        final int id;
        final String pwd;
        final String token;

        Account(int id, String pwd, String token) {
            this.id = id;
            this.pwd = pwd;
            this.token = token;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get.php", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = answer(query(exchange.getRequestURI().getRawQuery()));
        byte[] body = (answer == null ? "unknown method" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The JSON answer to one call, or null for a method this stand-in does not know. */
    private synchronized String answer(Map<String, String> query) {
        String email = query.getOrDefault("email", "");
        String pwd = query.getOrDefault("pwd", "");
        switch (query.getOrDefault("m", "")) {
            case "accountCreate":
                if (email.isEmpty() || pwd.isEmpty() || accounts.containsKey(email)) return quote("");
                Account created = new Account(accounts.size() + 1, pwd, newToken());
                accounts.put(email, created);
                return quote(created.token);
            case "existsEmail":
                return String.valueOf(accounts.containsKey(email));
            case "token":
                Account account = accounts.get(email);
                return quote(account != null && account.pwd.equals(pwd) ? account.token : "0");
            case "Account":
                for (Account known : accounts.values()) {
                    if (known.token.equals(query.get("token"))) return String.valueOf(known.id);
                }
                return "0";
            default:
                return null;
        }
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02x", random.nextInt(256)));
        return token.toString();
    }

    private static String quote(String text) {
        return '"' + text + '"';
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new AccountServer(port).start();
        System.out.println("Account server stand-in on http://127.0.0.1:" + port + "/");
    }
}
