/*
 * Sends complete HTTP responses on a JDK HttpExchange. Each public helper except commonHeaders
 * picks a content type and hands a string body to send. send sets the UTF-8 Content-Type, sends
 * the status with the exact byte length, writes the bytes and closes the exchange. json first
 * turns its map into JSON text through writeJson and writeString. send fixes the headers, so any
 * extra header, such as those from commonHeaders or the Location and Content-Disposition set here,
 * must be on the exchange before the sending call.
 */
package com.zallara.miniboardx.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes complete responses: each sets the exact length, writes the body and closes the exchange.
 */
public final class WebResponse {
    private WebResponse() {}

    /**
     * Only sets headers and writes nothing. It has to run before one of the sending helpers,
     * because once send has sent the headers, later changes no longer reach the client.
     */
    public static void commonHeaders(HttpExchange exchange) {
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("X-Frame-Options", "DENY");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("Cache-Control", "no-store");
    }

    public static void json(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        // 256 is only the starting capacity; the builder grows for larger bodies.
        StringBuilder out = new StringBuilder(256);
        writeJson(out, body);
        send(exchange, status, "application/json", out.toString());
    }

    public static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain", body);
    }

    public static void html(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html", body);
    }

    public static void css(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/css", body);
    }

    public static void js(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/javascript", body);
    }

    public static void redirect(HttpExchange exchange, String location) throws IOException {
        // Set before send because send commits the headers. The empty body then goes out with no
        // body stream at all.
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    /**
     * The callers pass plain file names: config.yml or a checked backup name.
     */
    public static void download(HttpExchange exchange, String fileName, String content) throws IOException {
        // The name is put between the quotes exactly as passed.
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        send(exchange, 200, "application/x-yaml", content);
    }

    /**
     * An empty body is announced with -1, because the JDK server reads a length of 0 as chunked.
     */
    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        try {
            // The charset is added to every type, so css sends "text/css; charset=utf-8".
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
            // The length is counted in UTF-8 bytes, not chars. "●" is one char but three bytes, so
            // announcing body.length() would cut the body short.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            // The body stream is opened only when there are bytes. With a length of -1 the
            // exchange carries no body.
            if (bytes.length > 0) {
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(bytes);
                }
            }
        } finally {
            // Closing in finally releases the exchange even when sending the headers or writing
            // fails.
            exchange.close();
        }
    }

    /**
     * Maps become objects and iterables arrays; numbers and booleans stay literal; anything else
     * is written as its text.
     */
    private static void writeJson(StringBuilder out, Object value) {
        // null goes out as the bare word null through StringBuilder.append. Booleans and numbers
        // are written through their toString, so 3.5 becomes 3.5.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            // Entries come in the map's own iteration order. The separator is empty for the first
            // entry, so {"a":1,"b":2} has no leading comma.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                // Keys are always quoted strings, so an Integer key 7 is written as "7" and a null
                // key as "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            String separator = "";
            // A list of 1 and "x" becomes [1,"x"]. Each item is written recursively, so nested
            // maps and lists work too.
            for (Object item : (Iterable<?>) value) {
                out.append(separator);
                writeJson(out, item);
                separator = ",";
            }
            out.append(']');
        } else {
            // Any other object is quoted through its toString, for example a UUID or an enum
            // constant.
            writeString(out, String.valueOf(value));
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Escapes the quote and backslash with a backslash, so a"b becomes "a\"b".
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
