// Stand-in for the app's backend, which can't be had here: it serves registerUser, updateAppVersion and
// postException from memory. Run: java stubs/ApiServer.java [port=8642] [latestVersionCode=2]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    private static final Map<String, Integer> USER_VERSION_CODES = new HashMap<>();
    private static final List<String> EXCEPTION_REPORTS = new ArrayList<>();
    private static int latestVersionCode = 2;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        latestVersionCode = args.length > 1 ? Integer.parseInt(args[1]) : latestVersionCode;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/api/", ApiServer::handle);
            server.start();
            System.out.println("ApiServer: on port " + port + ", latestVersionCode " + latestVersionCode);
        } catch (BindException e) {
            System.out.println("ApiServer: port " + port + " is taken, so the server already there is used");
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String userId = params.getOrDefault("userId", "");
        int status = 200;
        String answer;
        if (name.equals("registerUser")) {
            userId = "user-" + (USER_VERSION_CODES.size() + 1);
            USER_VERSION_CODES.put(userId, Integer.parseInt(params.get("versionCode")));
            answer = "{\"userId\": \"" + userId + "\"}";
        } else if (name.equals("updateAppVersion") && USER_VERSION_CODES.containsKey(userId)) {
            int versionCode = Integer.parseInt(params.get("versionCode"));
            USER_VERSION_CODES.put(userId, versionCode);
            answer = "{\"hasVersionChanged\": " + (latestVersionCode != versionCode) + ", \"latestVersionCode\": " + latestVersionCode + "}";
        } else if (name.equals("updateAppVersion")) {
            status = 404;
            answer = "{\"error\": \"unknown userId: " + userId.replace("\"", "'") + "\"}";
        } else if (name.equals("postException") && !params.getOrDefault("exceptionDetails", "").isEmpty()) {
            EXCEPTION_REPORTS.add(params.get("exceptionDetails"));
            answer = "{\"saved\": true}";
        } else {
            status = 400;
            answer = "{\"error\": \"" + (name.equals("postException") ? "exceptionDetails is empty" : "unknown call") + "\"}";
        }
        System.out.println("ApiServer: " + name + " " + exchange.getRequestHeaders().keySet().stream()
                .filter(header -> header.startsWith("X-is-")).findFirst().orElse("no edition header")
                + " -> " + status + " " + answer + ", reports: " + EXCEPTION_REPORTS.size());
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
