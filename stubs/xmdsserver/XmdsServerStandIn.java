/*
 * Stand-in for the CMS's XMDS service, which lies outside the project. It serves the files of a
 * folder, whole or by chunk, keeps the screenshots and status updates it receives in the folder's
 * "received" subfolder (screenshot-N.jpg, status-N.json), and answers the version query.
 * Start: mvn -q compile, then java -cp target/classes xmdsserver.XmdsServerStandIn <folder> [port]
 * and point XmdsConfig.xmdsUrl at the address it prints.
 *
 * Calls (see client.XmdsClient): ?what gives the version; every other call needs a hardwareKey.
 * ?getFile&fileId=X&chunkOffset=O&chunkSize=S serves the file named X, or else the one whose name
 * before the first dot is X (media 12 is 12.png); ?getDependency&path=P&... serves the file at
 * path P in the folder. No chunkSize (or 0) serves the rest of the file; an offset at or past
 * its end gives an empty answer. ?submitScreenShot and ?notifyStatus keep the POSTed body.
 * Errors are answered with a status of 400 or more and the reason as the body.
 */
package xmdsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class XmdsServerStandIn {
    /**
     * The XMDS version this stand-in speaks.
     */
    public static final int VERSION = 7;

    /**
     * Starts the stand-in on localhost over the folder; port 0 picks a free one.
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        String call = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            if (call == null) {
                call = key;
            }
            params.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if ("what".equals(call)) {
            send(exchange, 200, String.valueOf(VERSION).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = params.get("hardwareKey");
        // Any non-empty hardware key passes here, whereas the CMS answers only displays it has
        // registered and authorised.
        if (key == null || key.isEmpty()) {
            error(exchange, 403, "No hardware key");
            return;
        }
        switch (String.valueOf(call)) {
            case "getFile":
                // Any file in the folder is served, whereas the CMS serves a display only the
                // files on that display's required-files list.
                serve(exchange, find(folder, params.get("fileId")), params, params.get("fileId"));
                break;
            case "getDependency": {
                File file = new File(folder, String.valueOf(params.get("path")));
                serve(exchange, file.isFile() ? file : null, params, params.get("path"));
                break;
            }
            case "submitScreenShot":
                keep(exchange, folder, "screenshot", ".jpg", body);
                break;
            case "notifyStatus":
                // The body is only written to disk and never parsed, unlike the CMS, which reads
                // the reported status into the display's record.
                keep(exchange, folder, "status", ".json", body);
                break;
            default:
                error(exchange, 400, "Unknown call " + call);
        }
    }

    /**
     * The folder's file named id, or else the one whose name before the first dot is id.
     */
    private static File find(File folder, String id) {
        File[] files = folder.listFiles(File::isFile);
        if (id == null || files == null) {
            return null;
        }
        for (File file : files) {
            if (file.getName().equals(id)) {
                return file;
            }
        }
        for (File file : files) {
            if (file.getName().split("\\.", 2)[0].equals(id)) {
                return file;
            }
        }
        return null;
    }

    private static void serve(HttpExchange exchange, File file, Map<String, String> params, String name) throws IOException {
        if (file == null) {
            error(exchange, 404, "Unknown file " + name);
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long offset = Long.parseLong(params.getOrDefault("chunkOffset", "0"));
            long size = Long.parseLong(params.getOrDefault("chunkSize", "0"));
            long rest = Math.max(0, in.length() - offset);
            byte[] chunk = new byte[(int) (size > 0 ? Math.min(size, rest) : rest)];
            if (chunk.length > 0) {
                in.seek(offset);
                in.readFully(chunk);
            }
            send(exchange, 200, chunk);
        }
    }

    /**
     * Writes the body to received/prefix-N.suffix, N counting up from 1.
     */
    private static synchronized void keep(HttpExchange exchange, File folder, String prefix, String suffix, byte[] body) throws IOException {
        File received = new File(folder, "received");
        received.mkdirs();
        int n = 1;
        while (new File(received, prefix + "-" + n + suffix).exists()) {
            n++;
        }
        Files.write(new File(received, prefix + "-" + n + suffix).toPath(), body);
        send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int code, String reason) throws IOException {
        send(exchange, code, reason.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells the server there is no body at all.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("XMDS stand-in serving " + folder.getAbsolutePath() + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }
}
