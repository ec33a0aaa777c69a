/*
 * Stand-in for the licence server, which lies outside the project. It answers every licence
 * check with a refusal and a message: it never grants a licence.
 * Start: java -cp target/classes licenceserver.LicenceServerStandIn [port]
 * then point licence.LicenceManager.licenceServerUrl at the address it prints.
 */
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStandIn {
    public static final String REFUSAL = "This display holds no licence for that code";

    /**
     * Starts the stand-in on localhost; port 0 picks a free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"licensed\":false,\"message\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
