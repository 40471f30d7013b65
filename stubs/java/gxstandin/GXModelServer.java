/*
 * Stand-in for the server that publishes GX models, which can't be had here: it serves the static
 * files of a folder (stubs/gx by default) on 127.0.0.1, the index page ws/index at /ws.
 */
package gxstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GXModelServer {

    private GXModelServer() {
    }

    /**
     * Arguments: the port (default 8380, 0 for any free one) and the folder to serve (default
     * stubs/gx).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
        File root = new File(args.length > 1 ? args[1] : "stubs/gx");
        HttpServer server = start(port, root);
        System.out.println("GX model stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/ws serving " + root);
    }

    public static HttpServer start(int port, File root) throws IOException {
        final File base = root.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, base));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(base, path.equals("/ws") ? "ws/index" : path).getCanonicalFile();
        boolean found = file.isFile() && file.getPath().startsWith(base.getPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : ("not found: " + path).getBytes("UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
