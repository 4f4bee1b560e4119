/*
 * Stand-in for the app's web host, which can't be reached here: a small HTTP
 * server that serves the RSS feeds, lecture audio and test pages under
 * stubs/media/ on localhost. Used by the tests only; run main() to try it by hand.
 */
package net.rendavo.dourous.salehalmaghamsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StubMediaServer {

    private final HttpServer server;
    private final Path root;

    private StubMediaServer(HttpServer server, File mediaDir) throws IOException {
        this.server = server;
        this.root = mediaDir.getCanonicalFile().toPath();
        server.createContext("/", this::handle);
    }

    public static StubMediaServer start(int port, File mediaDir) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        StubMediaServer stub = new StubMediaServer(HttpServer.create(address, 0), mediaDir);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static int defaultPort() {
        return Integer.getInteger("stub.media.port", 8765);
    }

    public static File mediaDir() {
        return new File(System.getProperty("user.dir"), "stubs/media");
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml")) return "application/rss+xml";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = resolve(exchange.getRequestURI());
            if (file == null) {
                byte[] body = "Not found\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
                return;
            }
            long length = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    /** The regular file under the media folder named by the URI path, or null. */
    private Path resolve(URI uri) throws IOException {
        String path = uri.getPath();
        if (path == null || path.contains("\0")) return null;
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
        file = file.toRealPath();
        return file.startsWith(root) ? file : null;
    }

    public static void main(String[] args) throws Exception {
        StubMediaServer stub = start(defaultPort(), mediaDir());
        System.out.println("Stub media server on http://localhost:" + stub.getPort() + "/ serving " + mediaDir());
        Thread.currentThread().join();
    }
}
