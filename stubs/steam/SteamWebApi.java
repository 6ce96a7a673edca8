/*
 * Stand-in for Steam's Web API, on 127.0.0.1, with the two Workshop methods the mod calls:
 * POST GetCollectionDetails/v1/ and GetPublishedFileDetails/v1/. Every answer is computed from a
 * JSON data file, read again on each request, that maps Workshop ids to their title, description,
 * tags, time_updated and, for a collection, its children in order. An id the file lacks answers
 * result 9. Start: java steam.SteamWebApi PORT DATA.json
 */
package steam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class SteamWebApi {
    private SteamWebApi() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Steam Web API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/, serving " + args[1]);
    }

    /** Serves the data file on the port (0 for a free one) until stopped. */
    public static HttpServer start(final int port, final Path data) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/GetCollectionDetails/v1/", exchange -> answer(exchange, data, "collectiondetails", SteamWebApi::collection));
        server.createContext("/GetPublishedFileDetails/v1/", exchange -> answer(exchange, data, "publishedfiledetails", SteamWebApi::details));
        server.start();
        return server;
    }

    /** One entry per publishedfileids[i] of the form, wrapped in {"response": …}. */
    private static void answer(final HttpExchange exchange, final Path data, final String list, final BiFunction<JsonObject, String, JsonObject> entry) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (final String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        final JsonObject items = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        final JsonArray entries = new JsonArray();
        for (int i = 0; form.containsKey("publishedfileids[" + i + "]"); i++) {
            entries.add(entry.apply(items, form.get("publishedfileids[" + i + "]")));
        }
        final JsonObject response = new JsonObject();
        response.addProperty("result", 1);
        response.addProperty("resultcount", entries.size());
        response.add(list, entries);
        final JsonObject root = new JsonObject();
        root.add("response", response);
        final byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A collection's children with their sortorder; filetype 2 for a child that is itself a collection. */
    private static JsonObject collection(final JsonObject items, final String id) {
        final JsonObject entry = entry(items, id);
        final JsonObject item = items.getAsJsonObject(id);
        if (item != null && item.has("children")) {
            final JsonArray children = new JsonArray();
            for (final JsonElement child : item.getAsJsonArray("children")) {
                final JsonObject known = items.getAsJsonObject(child.getAsString());
                final JsonObject row = new JsonObject();
                row.addProperty("publishedfileid", child.getAsString());
                row.addProperty("sortorder", children.size() + 1);
                row.addProperty("filetype", known != null && known.has("children") ? 2 : 0);
                children.add(row);
            }
            entry.add("children", children);
        }
        return entry;
    }

    private static JsonObject details(final JsonObject items, final String id) {
        final JsonObject entry = entry(items, id);
        final JsonObject item = items.getAsJsonObject(id);
        if (item != null) {
            for (final String key : List.of("title", "description", "time_updated")) {
                if (item.has(key)) {
                    entry.add(key, item.get(key));
                }
            }
            final JsonArray tags = new JsonArray();
            for (final JsonElement tag : item.has("tags") ? item.getAsJsonArray("tags") : new JsonArray()) {
                final JsonObject row = new JsonObject();
                row.add("tag", tag);
                tags.add(row);
            }
            entry.add("tags", tags);
        }
        return entry;
    }

    /** The id with result 1, or 9 when the file lacks it. */
    private static JsonObject entry(final JsonObject items, final String id) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("publishedfileid", id);
        entry.addProperty("result", items.has(id) ? 1 : 9);
        return entry;
    }
}
