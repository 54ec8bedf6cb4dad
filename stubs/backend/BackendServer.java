/*
 * Stand-in for the servers at app.booking.example and backend.example, which can't be had here:
 * an HTTPS server on this machine that records what register_push_native.php and
 * diagnostic/diagnostic-log.php receive and answers as a server does. The JVM's settings point
 * both names here (jdk.net.hosts.file) and give it the key for them (javax.net.ssl.keyStore).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

public final class BackendServer {

    /** A request as received: the host it was sent to, its path and its body. */
    public record Request(String host, String path, String body) {
    }

    private static final List<Request> RECEIVED = new ArrayList<>();
    private static HttpsServer server;

    private BackendServer() {
    }

    /** Starts the server on 127.0.0.1:443, once. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/register_push_native.php", BackendServer::handle);
        server.createContext("/diagnostic/diagnostic-log.php", BackendServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            synchronized (RECEIVED) {
                RECEIVED.add(new Request(host, exchange.getRequestURI().getPath(), body));
                RECEIVED.notifyAll();
            }
            status = 200;
        }
        byte[] answer = ("{\"success\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Everything received so far, in order. */
    public static List<Request> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** Waits up to ten seconds for count requests that match, and returns those received. */
    public static List<Request> await(Predicate<Request> match, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (RECEIVED) {
            while (true) {
                List<Request> found = new ArrayList<>();
                for (Request request : RECEIVED) {
                    if (match.test(request)) {
                        found.add(request);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.size() >= count || left <= 0) {
                    return found;
                }
                RECEIVED.wait(left);
            }
        }
    }
}
