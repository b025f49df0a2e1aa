/*
 * Stand-in for the app's REST server, which can't be reached here: an HTTP server on loopback that
 * answers POST .../app/rest/mobile/init with {"code": "..."}: a known code gets 200 and its
 * tenant's AppConfig from tenants.json beside this file, an unknown one 404, a body without a code
 * 400. The app is pointed at it with the system property dmgo.api.url (see ApiClient).
 */
package restserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RestServer implements AutoCloseable {

    public static final String PATH = "/app/rest/mobile/";
    public static final String URL_PROPERTY = "dmgo.api.url";

    private final HttpServer server;
    private final JsonObject tenants;

    private RestServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(RestServer.class.getResourceAsStream("tenants.json"),
                StandardCharsets.UTF_8)) {
            tenants = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH + "init", this::init);
        server.start();
    }

    /** Serves on the given port (0: a free one). */
    public static RestServer start(int port) throws IOException {
        return new RestServer(port);
    }

    /** The base URL to give the app. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void init(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("POST only"));
            return;
        }
        JsonElement code = null;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(reader);
            if (body.isJsonObject()) {
                code = body.getAsJsonObject().get("code");
            }
        } catch (JsonParseException | IllegalStateException e) {
            code = null;
        }
        if (code == null || !code.isJsonPrimitive() || code.getAsString().trim().isEmpty()) {
            reply(exchange, 400, error("code missing"));
        } else if (!tenants.has(code.getAsString())) {
            reply(exchange, 404, error("code not found"));
        } else {
            reply(exchange, 200, tenants.get(code.getAsString()).getAsJsonObject());
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
