// Stand-in for the backend services (JDK HTTP server on 127.0.0.1, a free port): answers POST /<service> with
// the file <data>/server/<service>.json, and 404 where there is none. start() gives its url.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    /** The last request body each service got, by service name. */
    public final Map<String, String> received = new ConcurrentHashMap<>();
    /** How many requests each service got, by service name. */
    public final Map<String, Integer> count = new ConcurrentHashMap<>();
    private HttpServer server;

    public String start() throws IOException {
        final File dir = new File(System.getProperty("tour.standin.data", "stubs/data"), "server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String service = exchange.getRequestURI().getPath().substring(1);
            received.put(service, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            count.merge(service, 1, Integer::sum);
            File file = new File(dir, service + ".json");
            boolean found = "POST".equals(exchange.getRequestMethod()) && file.isFile();
            byte[] reply = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
