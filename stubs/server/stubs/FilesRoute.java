// Part of the server stand-in (StubServer): serves the files of its folder by path, with Range
// support for resumed downloads, a folder as the list of its names, and 404 for what it lacks.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

class FilesRoute implements HttpHandler {
    private final StubServer server;

    FilesRoute(StubServer server) { this.server = server; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Sends the file at [path] below the root folder. */
    void serve(HttpExchange ex, String path) throws IOException {
        File file = new File(server.root, path).getCanonicalFile();
        String[] names = file.isDirectory() ? file.list() : null;
        if (names != null && file.toPath().startsWith(server.root.getCanonicalFile().toPath())) {
            // A folder answers with its entries' names, one a line, as a plain index page.
            Arrays.sort(names);
            StubServer.send(ex, 200, String.join("\n", names).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            return;
        }
        if (!file.toPath().startsWith(server.root.getCanonicalFile().toPath()) || !file.isFile()) {
            StubServer.send(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            long from = Long.parseLong(range.substring(6).split("-")[0]);
            if (from >= bytes.length) { StubServer.send(ex, 416, ""); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            StubServer.send(ex, 206, Arrays.copyOfRange(bytes, (int) from, bytes.length), "application/octet-stream");
            return;
        }
        StubServer.send(ex, 200, bytes, "application/octet-stream");
    }
}
