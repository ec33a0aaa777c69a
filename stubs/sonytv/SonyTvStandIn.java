/*
 * Stand-in for a Sony professional TV's local REST API (/sony/system, JSON-RPC), a device outside
 * the project. It answers getNetworkSettings from this machine's real network interfaces, and
 * setPowerStatus / getPowerStatus with the status it was last set to. Calls without the X-Auth-PSK
 * value SonyDevice sends are refused (HTTP 403 and a JSON-RPC error).
 * Start (port 80 needs root): java -cp target/classes sonytv.SonyTvStandIn [port]
 * The player's code calls http://localhost/sony/system, so for it the stand-in must be on port 80.
 */
package sonytv;

import app.sony.SonyRestClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SonyTvStandIn {
    public final HttpServer server;
    /** The power status last set; the TV starts switched on. */
    public volatile boolean powerOn = true;

    private SonyTvStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on localhost; port 0 picks a free one.
     */
    public static SonyTvStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SonyTvStandIn tv = new SonyTvStandIn(server);
        server.createContext("/sony/system", tv::handle);
        server.start();
        return tv;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = field(request, "id", "(\\d+)", "1");
        int status = 200;
        String result;
        if (!SonyRestClient.PSK.equals(exchange.getRequestHeaders().getFirst("X-Auth-PSK"))) {
            status = 403;
            result = "\"error\":[403,\"Forbidden\"]";
        } else {
            switch (field(request, "method", "\"([^\"]*)\"", "")) {
                case "getNetworkSettings":
                    result = "\"result\":[" + networkSettings(field(request, "netif", "\"([^\"]*)\"", "")) + "]";
                    break;
                case "setPowerStatus":
                    String power = field(request, "status", "(true|false)", null);
                    if (power == null) {
                        result = "\"error\":[3,\"Illegal Argument\"]";
                    } else {
                        powerOn = Boolean.parseBoolean(power);
                        result = "\"result\":[]";
                    }
                    break;
                case "getPowerStatus":
                    result = "\"result\":[{\"status\":\"" + (powerOn ? "active" : "standby") + "\"}]";
                    break;
                default:
                    result = "\"error\":[12,\"No Such Method\"]";
            }
        }
        byte[] body = ("{" + result + ",\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The value of a JSON member in the request, read with a pattern for its value.
     */
    private static String field(String json, String name, String valuePattern, String absent) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*" + valuePattern).matcher(json);
        return matcher.find() ? matcher.group(1) : absent;
    }

    /**
     * This machine's interfaces as a JSON array, only the one named when netif is not empty.
     */
    private static String networkSettings(String netif) throws IOException {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!netif.isEmpty() && !netif.equals(nif.getName())) {
                continue;
            }
            StringJoiner mac = new StringJoiner(":");
            byte[] address = nif.getHardwareAddress();
            for (int i = 0; address != null && i < address.length; i++) {
                mac.add(String.format("%02x", address[i]));
            }
            String ipv4 = nif.inetAddresses().filter(a -> a instanceof Inet4Address)
                    .map(InetAddress::getHostAddress).findFirst().orElse("");
            // Each entry carries only netif, hwAddr and ipAddrV4, while the TV's
            // getNetworkSettings answer also gives ipAddrV6, netmask, gateway and dns.
            list.add("{\"netif\":\"" + nif.getName() + "\",\"hwAddr\":\"" + mac + "\",\"ipAddrV4\":\"" + ipv4 + "\"}");
        }
        return list.toString();
    }

    public static void main(String[] args) throws IOException {
        SonyTvStandIn tv = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Sony TV stand-in on http://127.0.0.1:" + tv.server.getAddress().getPort() + "/sony/system");
    }
}
