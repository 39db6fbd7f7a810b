package com.zallara.miniboardx.web;

import com.zallara.miniboardx.util.JavaCompat;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request: path, method, headers, cookies, query and a body read once. Also holds the small
 * JSON field readers the handlers use instead of a JSON library.
 */
public final class WebRequest {
    private final HttpExchange exchange;
    private String body;

    public WebRequest(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String cookie(String name) {
        String header = header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    public String queryParam(String name) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? null : parse(query).get(name);
    }

    public String remoteAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * The body as UTF-8, kept for later calls. A body over maxBytes is refused.
     */
    public String readBody(int maxBytes) throws IOException {
        if (body != null) return body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            if (out.size() + read > maxBytes) throw new IOException("Request body is larger than " + maxBytes + " bytes");
            out.write(buffer, 0, read);
        }
        body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return body;
    }

    /**
     * The fields of a URL-encoded form body; the first of a repeated field wins.
     */
    public Map<String, String> form(String body) {
        return JavaCompat.isBlank(body) ? new LinkedHashMap<String, String>() : parse(body.trim());
    }

    /**
     * The string value of "key" in a JSON object, escapes decoded, or null when the key is absent
     * or its value is not a string.
     */
    public static String jsonString(String body, String key) {
        if (body == null) return null;
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"").matcher(body);
        if (!matcher.find()) return null;
        StringBuilder out = new StringBuilder();
        for (int i = matcher.end(); i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') return out.toString();
            if (c != '\\' || i + 1 >= body.length()) {
                out.append(c);
                continue;
            }
            char escape = body.charAt(++i);
            switch (escape) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: out.append(escape); break;
            }
        }
        return null;
    }

    public static boolean jsonBoolean(String body, String key, boolean fallback) {
        if (body == null) return fallback;
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(true|false)\\b").matcher(body);
        return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : fallback;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!fields.containsKey(name)) fields.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException ex) {
            return text;
        }
    }
}
