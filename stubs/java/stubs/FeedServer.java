package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN for the app's servers: the five XMLTV EPG feeds, the live score feed, the league
 * standings feed and the update server (version.json and the APK it names). It serves the files
 * of one folder on 127.0.0.1, gzip-compressed when the request accepts gzip, and answers 404 for
 * a file that is not there.
 *
 * Run: java stubs/java/stubs/FeedServer.java FOLDER PORT [plain]
 */
public class FeedServer {
    /** False serves every file plain, as a server that does not compress would. */
    public static volatile boolean gzip = true;

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (gzip && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write(body);
                }
                body = packed.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        gzip = args.length < 3 || !args[2].equals("plain");
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("FeedServer: http://127.0.0.1:" + args[1] + "/ serves " + args[0]);
    }
}
