/*
 * Stand-in for the app's API server, which is not to be had here. It answers the app's GETs from
 * JSON files under DIR, read again on each request, and 404 where no file is:
 *   app_config                  -> DIR/app_config.json
 *   app_settings                -> DIR/app_settings.json
 *   member_info                 -> DIR/member_info.json
 *   point_info?member_number=N  -> DIR/point_info/N.json
 * Start: java stubs/ApiServer.java PORT DIR (the app's api_base_url names port 18080)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            if (name.equals("point_info") && query != null && query.startsWith("member_number=")) {
                name += "/" + query.substring("member_number=".length());
            }
            Path file = dir.resolve(name + ".json");
            boolean found = name.matches("app_config|app_settings|member_info|point_info/\\w+") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
