// Stand-in plumbing shared by the supplier stand-in servers: an HTTP server on 127.0.0.1 at a free port, request and reply I/O.
package host;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

abstract class SupplierServer {

    private static final List<SupplierServer> RUNNING = new ArrayList<>();

    private final HttpServer server;

    SupplierServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    static synchronized <T extends SupplierServer> T started(T s) {
        ((SupplierServer) s).server.start();
        RUNNING.add(s);
        return s;
    }

    static synchronized void stopAll() {
        RUNNING.forEach(s -> s.server.stop(0));
        RUNNING.clear();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    abstract void handle(HttpExchange ex) throws IOException;

    static String body(HttpExchange ex) throws IOException {
        return IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
    }

    /** The JSON reply shape {success, code, message, data} of the yzf and qxy stand-ins. */
    static JSONObject reply(boolean success, String code, String message, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("success", success);
        r.put("code", code);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
