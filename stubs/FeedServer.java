/*
 * Stand-in for the weather service's feed server, which can't be reached here. It serves the files
 * of a folder by the request's URL path, also for requests in proxy form ("GET http://host/path"),
 * so the app keeps its own URLs and reaches it through http.proxyHost/http.proxyPort; a path it
 * doesn't hold gets 404. Run: java stubs/FeedServer.java PORT FOLDER
 */
package feedstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {

    /** Starts serving folder on 127.0.0.1:port (0 takes a free port). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Feed server on 127.0.0.1:" + args[0] + ", serving " + args[1]);
    }
}
