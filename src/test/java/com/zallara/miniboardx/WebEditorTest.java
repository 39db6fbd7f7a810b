/*
 * Drives the web editor's HTTP API as a browser would: each test starts a server in a fresh
 * temporary folder, logs in, and then checks both the replies and what changed on the server, such
 * as the config file, backups, the audit log and players' boards. `call` is the only method that
 * talks HTTP, and `post`, `get` and `login` build on it. The session cookie and CSRF token are
 * kept in fields between calls, so within a test every request after `login()` carries them, and
 * any request made before it carries neither.
 */
package com.zallara.miniboardx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.miniboardx.web.WebRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web editor's jobs over HTTP against the plugin on the stand-in server. */
class WebEditorTest {
    /**
     * A new empty folder for each test, used by `start()` as the server's root.
     */
    @TempDir
    Path root;

    private TestServer server;
    /**
     * The `MBXSESSION=value` pair from the last non-empty session cookie, sent on every later
     * call; `call` never sets it back to null.
     */
    private String cookie;
    /**
     * Sent as `X-CSRF-Token` whenever it is not null; a test clears it to check that a POST
     * without it is refused.
     */
    private String csrf;

    /**
     * Lowers `max-login-attempts` from 5 to 2 before starting, so the lockout test reaches 429
     * after only two refused logins.
     */
    private TestServer start() throws IOException {
        server = new TestServer(root);
        server.editConfig("max-login-attempts: 5", "max-login-attempts: 2");
        return server.start();
    }

    /**
     * Returns `{status, body, Location header}`, all as strings; the status is not checked here,
     * so tests can assert on refusals such as 400, 401, 405 or 429.
     */
    private String[] call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.webPort + path).openConnection();
        // Redirects are left unfollowed so a redirect's target can be read from `Location`, as
        // `/dashboard` to `/login` is checked without a session.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // From status 400 on, `HttpURLConnection` throws on `getInputStream`, so the error stream
        // is read instead; that stream can be null when there is no body, which the next check
        // allows for.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            in.close();
        }
        String setCookie = connection.getHeaderField("Set-Cookie");
        // A blank `MBXSESSION=;` value does not replace the stored cookie, so a reply that empties
        // the cookie leaves the old one in place.
        if (setCookie != null && setCookie.startsWith("MBXSESSION=") && !setCookie.startsWith("MBXSESSION=;")) {
            // Keeps only `name=value`, dropping attributes such as `Path` that follow the first
            // `;`.
            cookie = setCookie.substring(0, setCookie.indexOf(';'));
        }
        String location = connection.getHeaderField("Location");
        return new String[]{String.valueOf(status), new String(bytes.toByteArray(), StandardCharsets.UTF_8), location};
    }

    /**
     * Fails the test unless the status is 200, with the path and reply body in the message, and
     * returns the body.
     */
    private String post(String path, String json) throws IOException {
        String[] answer = call("POST", path, json);
        assertEquals("200", answer[0], path + " " + answer[1]);
        return answer[1];
    }

    private String get(String path) throws IOException {
        String[] answer = call("GET", path, null);
        assertEquals("200", answer[0], path + " " + answer[1]);
        return answer[1];
    }

    /**
     * Logs in as admin with the password the test config holds and keeps the CSRF token from the
     * reply for later calls.
     */
    private void login() throws IOException {
        String body = post("/api/login", "{\"username\":\"admin\",\"password\":\"123456\"}");
        csrf = WebRequest.jsonString(body, "csrf");
    }

    /** The first string value of that key anywhere in the JSON text. */
    private static String field(String json, String key) {
        // The key is put into the regex as it is, and the value stops at the first quote, so
        // `field("{\"id\":\"b1\"}", "id")` gives `b1`.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String json(String text) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again; for example, `a"b` becomes `"a\"b"`.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Test
    void loginGivesSessionAndCsrfTokenAndRepeatedFailuresLockOut() throws Exception {
        try (TestServer ignored = start()) {
            // Without a session, a page request redirects to `/login` while an API request answers
            // 401.
            assertEquals("/login", call("GET", "/dashboard", null)[2]);
            assertEquals("401", call("GET", "/api/status", null)[0]);
            login();
            assertTrue(get("/dashboard").contains("<html"));
            // The token is set aside and then restored, so only the POST to `/api/reload` goes
            // without it and the logout that follows still succeeds.
            String token = csrf;
            csrf = null;
            assertEquals("401", call("POST", "/api/reload", "{}")[0]);
            csrf = token;
            post("/api/logout", "{}");
            // The stored cookie is still sent here, so this 401 shows that it no longer opens a
            // session after logout.
            assertEquals("401", call("GET", "/api/status", null)[0]);
            assertEquals("401", call("POST", "/api/login", "{\"username\":\"admin\",\"password\":\"nope\"}")[0]);
            assertEquals("401", call("POST", "/api/login", "username=admin&password=nope")[0]);
            // After two refused logins, the limit of 2 set by `start()` is reached, so even the
            // right password now gets 429.
            assertEquals("429", call("POST", "/api/login", "{\"username\":\"admin\",\"password\":\"123456\"}")[0]);
            // A config that lacks the password, or leaves it blank, gives no known or blank login.
            server.editConfig("  password: '123456'\n", "");
            server.restart();
            assertEquals("401", call("POST", "/api/login", "username=admin&password=123456")[0]);
            // `.*` stops at the end of the line, so only the value on the first `  password:` line
            // becomes `''`.
            server.writeConfig(server.config().replaceFirst("  password: .*", "  password: ''"));
            server.restart();
            assertEquals("401", call("POST", "/api/login", "username=admin&password=")[0]);
        }
    }

    @Test
    void dashboardStatusAndReload() throws Exception {
        try (TestServer ignored = start()) {
            login();
            String status = get("/api/status");
            // The status reply carries the same CSRF token that login handed out.
            assertTrue(status.contains("\"pluginVersion\":\"1.0.0\"") && status.contains("\"csrf\":\"" + csrf + "\""), status);
            assertTrue(post("/api/reload", "{}").contains("Reload queued"));
        }
    }

    @Test
    void savedConfigReachesTheBoardAndInvalidConfigIsRefused() throws Exception {
        try (TestServer ignored = start()) {
            login();
            String yaml = WebRequest.jsonString(get("/api/config"), "rawYaml");
            assertTrue(yaml.contains("config-version: 5"));
            // Swapping `type: static` for an unknown type makes a config that validation must
            // refuse.
            String broken = yaml.replace("type: static", "type: sparkly");
            assertTrue(post("/api/config/validate", "{\"yaml\":" + json(broken) + "}").contains("must be static or animated"));
            // With `action=validate` in the query, the answer is still 200 but reports `success`
            // as false.
            assertTrue(post("/api/config?action=validate", "{\"yaml\":" + json(broken) + "}").contains("\"success\":false"));
            String[] refused = call("POST", "/api/config", "{\"yaml\":" + json(broken) + ",\"reload\":true}");
            assertEquals("400", refused[0]);
            // A refused save leaves the config file exactly as it was read.
            assertEquals(yaml, server.config());
            post("/api/config", "{\"yaml\":" + json(yaml.replace("&a&lPLAYER", "&a&lGAMER")) + ",\"reload\":true}");
            // One accepted save leaves exactly one file in the `backups` folder.
            assertEquals(1, server.file("backups").toFile().listFiles().length);
            server.run("join Alice");
            server.ticks(25);
            assertTrue(server.lines("board Alice").contains("GAMER"));
            login();
            assertTrue(get("/api/download/config").contains("GAMER"));
            // A GET to reset is refused with 405, and the next line checks that it left the saved
            // text in place.
            assertEquals("405", call("GET", "/api/reset-default", null)[0]);
            assertTrue(server.config().contains("GAMER"));
            post("/api/reset-default", "{}");
            assertFalse(server.config().contains("GAMER"));
        }
    }

    @Test
    void previewRendersTheActiveLayoutWithSampleValues() throws Exception {
        try (TestServer ignored = start()) {
            login();
            String preview = get("/api/preview");
            assertTrue(preview.contains("\"plain\":\"▪ NAME yourusername\"") && preview.contains("\"maxLineLength\":30"), preview);
        }
    }

    @Test
    void playersAreListedAndToggledOnlineAndOffline() throws Exception {
        try (TestServer ignored = start()) {
            login();
            server.run("join Alice");
            server.ticks(25);
            String players = get("/api/players?search=ali");
            // The player's UUID is read from the list, because the toggle calls take a UUID and
            // not a name.
            String uuid = field(players, "uuid");
            assertTrue(players.contains("\"name\":\"Alice\"") && players.contains("\"online\":true"), players);
            post("/api/player/toggle", "{\"uuid\":\"" + uuid + "\",\"enabled\":false}");
            server.ticks(3);
            assertEquals("(no sidebar)", server.run("board Alice"));
            server.run("quit Alice");
            // Toggling still works after Alice has quit, and the list then reports her board as
            // enabled.
            post("/api/player/toggle", "{\"uuid\":\"" + uuid + "\",\"enabled\":true}");
            assertTrue(get("/api/players").contains("\"scoreboardEnabled\":true"));
            // A `uuid` value that is not a UUID, sent with no `enabled` field, gets 400.
            assertEquals("400", call("POST", "/api/player/toggle", "{\"uuid\":\"nobody\"}")[0]);
        }
    }

    @Test
    void backupsAreCreatedDownloadedRestoredAndDeletedAndAudited() throws Exception {
        try (TestServer ignored = start()) {
            login();
            assertEquals("405", call("GET", "/api/backups/create", null)[0]);
            String created = post("/api/backups/create", "{}");
            String id = field(created, "id");
            assertTrue(get("/api/download/backup?id=" + id).contains("config-version: 5"));
            // An id of `..` is refused with 400.
            assertEquals("400", call("GET", "/api/download/backup?id=..", null)[0]);
            Thread.sleep(1100);
            assertTrue(post("/api/backups/restore", "{\"id\":\"" + id + "\",\"reload\":false}").contains("Backup restored"));
            post("/api/backups/delete", "{\"id\":\"" + id + "\"}");
            assertFalse(get("/api/backups").contains(id));
            String audit = get("/api/audit");
            // By these checks, the audit text lists later actions first: delete, then restore,
            // then create.
            assertTrue(audit.indexOf("backup_delete") < audit.indexOf("backup_restore")
                    && audit.indexOf("backup_restore") < audit.indexOf("backup_create")
                    && audit.contains("login_success"), audit);
        }
    }

    @Test
    void presetIsAppliedToTheBoard() throws Exception {
        try (TestServer ignored = start()) {
            login();
            String presets = get("/api/themes");
            assertTrue(presets.contains("\"active\":\"green-yellow\"") && presets.contains("\"name\":\"compact\""), presets);
            post("/api/preset/apply", "{\"name\":\"compact\"}");
            // Applying a preset name the themes list does not hold gets 400.
            assertEquals("400", call("POST", "/api/preset/apply", "{\"name\":\"missing\"}")[0]);
            server.run("join Alice");
            server.ticks(25);
            assertTrue(server.lines("board Alice").contains("Name: Alice"));
            // The applied preset is saved to the config as the active one, as well as shown on the
            // board.
            assertTrue(server.config().contains("active: compact"));
        }
    }

    @Test
    void placeholdersCompatibilityAndAboutPage() throws Exception {
        try (TestServer ignored = start()) {
            login();
            assertTrue(get("/api/placeholders").contains("\"name\":\"%player_name%\""));
            String compatibility = get("/api/compatibility");
            assertTrue(compatibility.contains("\"scoreboardAdapter\":\"modern\"") && compatibility.contains("\"schedulerAdapter\":\"bukkit\""), compatibility);
            assertTrue(get("/about").contains("/assets/app.js"));
            // The script served to the about page sends the CSRF header, by the check that it
            // contains `X-CSRF-Token`.
            assertTrue(get("/assets/app.js").contains("X-CSRF-Token"));
        }
    }
}
