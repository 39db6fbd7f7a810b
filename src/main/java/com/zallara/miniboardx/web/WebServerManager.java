/*
 * Runs the plugin's built-in HTTP web editor: it starts and stops a JDK HttpServer, routes each
 * request to a static page or a JSON API handler, and checks login sessions and CSRF tokens before
 * any protected route runs. Requests arrive in handle, go through route and then routeApi, and
 * every outcome is written back through WebResponse. Handlers act on the plugin through its
 * config, database, data, board and scheduler managers, and reads of live server state are moved
 * onto the main thread with callSync. Config changes queue a plugin reload through scheduleReload,
 * which may also restart this web server.
 */
package com.zallara.miniboardx.web;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.board.BoardLayout;
import com.zallara.miniboardx.board.BoardLine;
import com.zallara.miniboardx.board.RenderContext;
import com.zallara.miniboardx.config.ValidationResult;
import com.zallara.miniboardx.database.AuditLogEntry;
import com.zallara.miniboardx.database.PlayerPreference;
import com.zallara.miniboardx.util.ColorUtil;
import com.zallara.miniboardx.util.JavaCompat;
import com.zallara.miniboardx.util.LineUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;

/**
 * Holds the server, its worker pool and the session store, all replaced together on each start;
 * the lifecycle methods are synchronized so start, stop and restart cannot interleave.
 */
public final class WebServerManager {
    /**
     * Cookie name used by login to set the token, by logout to clear it, and by session and CSRF
     * checks to read it back.
     */
    private static final String SESSION_COOKIE = "MBXSESSION";
    private final MiniBoardXPlugin plugin;
    /**
     * Null whenever the web editor is stopped; isRunning and statusText read only this field to
     * report state.
     */
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Recreated on every successful start, so tokens issued before a restart are no longer found
     * and those users must log in again.
     */
    private WebSessionManager sessions;

    public WebServerManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false without touching a running server when the web editor is disabled in config;
     * otherwise any previous server is stopped first so the port is released before binding again.
     */
    public synchronized boolean start() {
        if (!plugin.getConfigManager().webEnabled()) return false;
        stop();
        try {
            InetSocketAddress address = new InetSocketAddress(plugin.getConfigManager().webBindAddress(), plugin.getConfigManager().webPort());
            // The second argument is the socket backlog: up to 20 pending connections can queue
            // before new ones are refused.
            server = HttpServer.create(address, 20);
            sessions = new WebSessionManager(plugin.getConfigManager().webSessionTimeoutMinutes(), plugin.getConfigManager().webMaxLoginAttempts(), plugin.getConfigManager().webLoginLockoutMinutes());
            server.createContext("/", this::handle);
            // Each request runs on its own cached-pool thread; daemon threads keep the pool from
            // holding the JVM open at shutdown.
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "MiniBoardX-Web");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            logStartup();
            return true;
        } catch (BindException ex) {
            plugin.getLogger().severe("Web editor port " + plugin.getConfigManager().webPort() + " is already in use. Change web.port in config.yml.");
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not start MiniBoardX web editor: " + ex.getMessage());
        }
        server = null;
        return false;
    }

    /**
     * Stops the listener with no grace delay and interrupts worker threads, so requests still in
     * progress can be cut off. Safe to call when already stopped, as both fields are null-checked.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized boolean restart() {
        stop();
        return start();
    }

    /**
     * Hands the restart to the plugin scheduler with a delay of 20 instead of running it here, so
     * the stop inside restart does not run on a web worker thread that shutdownNow would
     * interrupt.
     */
    public void restartLater() {
        plugin.getSchedulerAdapter().runTaskLater(this::restart, 20L);
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /**
     * Checks the config flag before the server, so a disabled editor reads "disabled" even if a
     * server object is still present.
     */
    public synchronized String statusText() {
        if (!plugin.getConfigManager().webEnabled()) return "disabled";
        return server == null ? "offline" : "online at " + plugin.getConfigManager().webBindAddress() + ":" + plugin.getConfigManager().webPort();
    }

    /**
     * Common headers are added before routing so every response, including error responses,
     * carries them. A SecurityException thrown by the session or CSRF checks becomes a 401 or a
     * login redirect; any other exception is logged with the path and answered with a generic 500
     * JSON body.
     */
    private void handle(HttpExchange exchange) {
        WebResponse.commonHeaders(exchange);
        WebRequest request = new WebRequest(exchange);
        try {
            route(request, exchange);
        } catch (SecurityException ex) {
            try {
                // If writing the error response itself fails, the exchange is closed so the
                // connection is not left open.
                sendUnauthorized(request, exchange);
            } catch (IOException ioException) {
                exchange.close();
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Web request failed for " + request.path() + ": " + ex.getMessage());
            try {
                WebResponse.json(exchange, 500, JavaCompat.map("success", false, "error", "Internal server error"));
            } catch (IOException ignored) {
                exchange.close();
            }
        }
    }

    /**
     * Public routes are matched first: the login POST, the two static assets, the login page and
     * the root. Everything after them passes through requireSession, which throws and so ends
     * routing for unauthenticated callers.
     */
    private void route(WebRequest request, HttpExchange exchange) throws IOException {
        String path = request.path();
        if (path.equals("/api/login") && request.method().equals("POST")) {
            apiLogin(request, exchange);
            return;
        }
        if (path.equals("/assets/style.css")) {
            serveResource(exchange, "web/assets/style.css", "css");
            return;
        }
        if (path.equals("/assets/app.js")) {
            serveResource(exchange, "web/assets/app.js", "js");
            return;
        }
        if (path.equals("/login")) {
            // Someone who already has a valid session is sent straight to the dashboard instead of
            // seeing the login form again.
            if (currentSession(request) != null) {
                WebResponse.redirect(exchange, "/dashboard");
            } else {
                serveResource(exchange, "web/login.html", "html");
            }
            return;
        }
        if (path.equals("/")) {
            WebResponse.redirect(exchange, currentSession(request) == null ? "/login" : "/dashboard");
            return;
        }

        // From here on a session exists; when login is disabled in config this is the synthetic
        // session built in currentSession.
        WebSessionManager.Session session = requireSession(request);
        if (path.startsWith("/api/")) {
            routeApi(request, exchange, session);
            return;
        }

        // Page routes only serve bundled HTML; any other path gets a plain-text 404.
        switch (path) {
            case "/dashboard": serveResource(exchange, "web/dashboard.html", "html"); break;
            case "/editor": serveResource(exchange, "web/editor.html", "html"); break;
            case "/settings": serveResource(exchange, "web/settings.html", "html"); break;
            case "/database": serveResource(exchange, "web/database.html", "html"); break;
            case "/players": serveResource(exchange, "web/players.html", "html"); break;
            case "/audit": serveResource(exchange, "web/audit.html", "html"); break;
            case "/backups": serveResource(exchange, "web/backups.html", "html"); break;
            case "/compatibility": serveResource(exchange, "web/compatibility.html", "html"); break;
            case "/about": serveResource(exchange, "web/about.html", "html"); break;
            case "/raw": serveResource(exchange, "web/raw.html", "html"); break;
            case "/preview": serveResource(exchange, "web/preview.html", "html"); break;
            default: WebResponse.text(exchange, 404, "Not found"); break;
        }
    }

    /**
     * Every POST except logout must carry a valid CSRF header, checked before dispatch; GET routes
     * are not checked here.
     */
    private void routeApi(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        String path = request.path();
        // Logout is exempt so a client whose CSRF token no longer matches can still clear its
        // cookie.
        if (request.method().equals("POST") && !path.equals("/api/logout")) {
            requireCsrf(request);
        }
        switch (path) {
            case "/api/logout": apiLogout(request, exchange); break;
            case "/api/status": WebResponse.json(exchange, 200, statusSnapshot(session)); break;
            // GET returns the current config snapshot and POST saves it; any other method gets
            // 405.
            case "/api/config": {
                if (request.method().equals("GET")) {
                    WebResponse.json(exchange, 200, plugin.getConfigManager().webSnapshot());
                } else if (request.method().equals("POST")) {
                    apiSaveConfig(request, exchange);
                } else {
                    WebResponse.text(exchange, 405, "Method not allowed");
                }
                break;
            }
            case "/api/config/validate": apiValidateConfig(request, exchange); break;
            case "/api/reset-default": {
                if (!request.method().equals("POST")) { WebResponse.text(exchange, 405, "Method not allowed"); return; }
                apiResetDefault(request, exchange);
                break;
            }
            case "/api/reload": {
                if (!request.method().equals("POST")) { WebResponse.text(exchange, 405, "Method not allowed"); return; }
                // The audit entry is written before the reload is queued; the response only
                // confirms queuing, not that the reload finished.
                plugin.getDatabaseManager().audit(session.username(), "reload", request.remoteAddress(), "Reload queued from web");
                scheduleReload(false);
                WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", "Reload queued"));
                break;
            }
            case "/api/players": WebResponse.json(exchange, 200, playersSnapshot(request)); break;
            case "/api/player/toggle": apiTogglePlayer(request, exchange, session); break;
            case "/api/audit": WebResponse.json(exchange, 200, auditSnapshot()); break;
            case "/api/backups": WebResponse.json(exchange, 200, JavaCompat.map("success", true, "backups", plugin.getConfigManager().listBackups())); break;
            case "/api/backups/create": {
                if (!request.method().equals("POST")) { WebResponse.text(exchange, 405, "Method not allowed"); return; }
                apiCreateBackup(request, exchange, session);
                break;
            }
            case "/api/backups/restore": apiRestoreBackup(request, exchange, session); break;
            case "/api/backups/delete": apiDeleteBackup(request, exchange, session); break;
            // Theme and preset routes share one handler each, so both names return and apply the
            // same data.
            case "/api/themes":
            case "/api/presets": WebResponse.json(exchange, 200, presetsSnapshot()); break;
            case "/api/theme/apply":
            case "/api/preset/apply": apiApplyPreset(request, exchange, session); break;
            case "/api/placeholders": WebResponse.json(exchange, 200, placeholdersSnapshot()); break;
            case "/api/preview": {
                // Preview is allowed only when live preview is enabled in config, otherwise 403.
                if (!plugin.getConfigManager().webAllowLivePreview()) {
                    WebResponse.json(exchange, 403, JavaCompat.map("success", false, "error", "Live preview is disabled"));
                    return;
                }
                WebResponse.json(exchange, 200, previewSnapshot());
                break;
            }
            case "/api/compatibility": WebResponse.json(exchange, 200, compatibilitySnapshot()); break;
            case "/api/download/config": {
                // Downloads of config and of backups share the same config flag.
                if (!plugin.getConfigManager().webAllowConfigDownload()) {
                    WebResponse.json(exchange, 403, JavaCompat.map("success", false, "error", "Config download is disabled"));
                    return;
                }
                WebResponse.download(exchange, "config.yml", plugin.getConfigManager().readRawYaml());
                break;
            }
            case "/api/download/backup": {
                if (!plugin.getConfigManager().webAllowConfigDownload()) {
                    WebResponse.json(exchange, 403, JavaCompat.map("success", false, "error", "Config download is disabled"));
                    return;
                }
                String id = request.queryParam("id");
                // The id is checked by isBackupName before it is used to build a file path, so
                // only a single file name inside the backup folder can be read.
                if (!isBackupName(id)) {
                    WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", "Invalid backup id"));
                    return;
                }
                WebResponse.download(exchange, id, JavaCompat.readString(plugin.getConfigManager().backupFile(id).toPath(), StandardCharsets.UTF_8));
                break;
            }
            default: WebResponse.text(exchange, 404, "Not found"); break;
        }
    }

    /**
     * Login attempts are limited per remote address: once canAttemptLogin refuses, the request
     * gets 429 before the body is even read. A success resets that address's failure count and a
     * failure adds to it.
     */
    private void apiLogin(WebRequest request, HttpExchange exchange) throws IOException {
        String remote = request.remoteAddress();
        // The session store is created here if the server was never started, so login still has a
        // place to keep sessions.
        if (sessions == null) {
            sessions = new WebSessionManager(plugin.getConfigManager().webSessionTimeoutMinutes(), plugin.getConfigManager().webMaxLoginAttempts(), plugin.getConfigManager().webLoginLockoutMinutes());
        }
        if (!sessions.canAttemptLogin(remote)) {
            WebResponse.json(exchange, 429, JavaCompat.map("success", false, "error", "Too many failed attempts. Try again later."));
            return;
        }
        // Credentials are read from a body of at most 8192 bytes. JSON fields are tried first and
        // form fields fill in whatever JSON lacked, so either encoding works; a missing field
        // becomes the empty string.
        String body = request.readBody(8192);
        Map<String, String> form = request.form(body);
        String username = WebRequest.jsonString(body, "username");
        String password = WebRequest.jsonString(body, "password");
        if (username == null) username = form.getOrDefault("username", "");
        if (password == null) password = form.getOrDefault("password", "");

        if (authenticate(username, password)) {
            sessions.recordSuccess(remote);
            WebSessionManager.Session session = sessions.createSession(username);
            // Max-Age is the session timeout in seconds, for example a 30-minute timeout gives 30
            // × 60 = 1800. HttpOnly keeps scripts from reading the token.
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.token() + "; Path=/; HttpOnly; SameSite=Lax; Max-Age=" + (plugin.getConfigManager().webSessionTimeoutMinutes() * 60L));
            plugin.getDatabaseManager().audit(username, "login_success", remote, "Web login succeeded");
            // The CSRF token is returned in the body so the client can send it back in the
            // X-CSRF-Token header on later POSTs.
            WebResponse.json(exchange, 200, JavaCompat.map("success", true, "csrf", session.csrfToken()));
        } else {
            sessions.recordFailure(remote);
            plugin.getDatabaseManager().audit(username == null ? "" : username, "login_failed", remote, "Web login failed");
            WebResponse.json(exchange, 401, JavaCompat.map("success", false, "error", "Invalid username or password"));
        }
    }

    /**
     * Removes the server-side session if one exists, then expires the cookie with Max-Age=0; the
     * reply is success even when there was no cookie.
     */
    private void apiLogout(WebRequest request, HttpExchange exchange) throws IOException {
        String token = request.cookie(SESSION_COOKIE);
        if (sessions != null) sessions.remove(token);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; HttpOnly; SameSite=Lax; Max-Age=0");
        WebResponse.json(exchange, 200, JavaCompat.map("success", true));
    }

    /**
     * The action comes from the query string first and then from the JSON body. "reset" needs no
     * payload and restores defaults; "validate" checks the YAML without saving; anything else
     * saves it.
     */
    private void apiSaveConfig(WebRequest request, HttpExchange exchange) throws IOException {
        String body = request.readBody(plugin.getConfigManager().webMaxRequestBodyBytes());
        String action = request.queryParam("action");
        if (action == null) action = WebRequest.jsonString(body, "action");
        if ("reset".equalsIgnoreCase(action)) {
            plugin.getConfigManager().resetToDefault();
            scheduleReload(true);
            WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", "Default config restored"));
            return;
        }
        // The YAML payload is looked up as a JSON field, then a form field, and finally as the raw
        // body when it starts with "settings:", which allows a plain YAML upload.
        String yaml = WebRequest.jsonString(body, "yaml");
        if (yaml == null) yaml = request.form(body).get("yaml");
        if (yaml == null && body.trim().startsWith("settings:")) yaml = body;
        if (yaml == null) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", "Missing yaml payload"));
            return;
        }
        if ("validate".equalsIgnoreCase(action)) {
            ValidationResult result = plugin.getConfigManager().validateRawYamlDetailed(yaml);
            WebResponse.json(exchange, 200, JavaCompat.map("success", result.valid(), "errors", result.errors(), "warnings", result.warnings()));
            return;
        }
        try {
            plugin.getConfigManager().saveRawYaml(yaml);
            // The JSON "reload" field decides whether to reload; when it is absent, a query
            // parameter reload=true is used as the default.
            boolean reload = WebRequest.jsonBoolean(body, "reload", "true".equalsIgnoreCase(request.queryParam("reload")));
            if (reload) scheduleReload(true);
            plugin.getDatabaseManager().audit(currentActor(request), "config_save", request.remoteAddress(), reload ? "Saved config and queued reload" : "Saved config");
            WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", reload ? "Saved and reload queued" : "Saved"));
        } catch (InvalidConfigurationException ex) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", ex.getMessage()));
        }
    }

    private void apiValidateConfig(WebRequest request, HttpExchange exchange) throws IOException {
        String body = request.readBody(plugin.getConfigManager().webMaxRequestBodyBytes());
        String yaml = WebRequest.jsonString(body, "yaml");
        if (yaml == null) yaml = request.form(body).get("yaml");
        // A request with no YAML is validated as an empty document instead of being rejected, so
        // the client always gets an errors and warnings result.
        ValidationResult result = plugin.getConfigManager().validateRawYamlDetailed(yaml == null ? "" : yaml);
        WebResponse.json(exchange, 200, JavaCompat.map("success", result.valid(), "errors", result.errors(), "warnings", result.warnings()));
    }

    /**
     * Passing true to scheduleReload also restarts the web server after the reload, which clears
     * all current sessions.
     */
    private void apiResetDefault(WebRequest request, HttpExchange exchange) throws IOException {
        plugin.getConfigManager().resetToDefault();
        plugin.getDatabaseManager().audit(currentActor(request), "reset_default", request.remoteAddress(), "Restored default config");
        scheduleReload(true);
        WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", "Default config restored"));
    }

    /**
     * Returns the refreshed backup list so the client can redraw without a second request.
     */
    private void apiCreateBackup(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        plugin.getConfigManager().backupConfig();
        plugin.getDatabaseManager().audit(session.username(), "backup_create", request.remoteAddress(), "Created config backup");
        WebResponse.json(exchange, 200, JavaCompat.map("success", true, "backups", plugin.getConfigManager().listBackups()));
    }

    /**
     * Restore has its own config flag. The reload flag defaults to true when the body leaves it
     * out, and the id goes through the same file-name check as downloads.
     */
    private void apiRestoreBackup(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        if (!plugin.getConfigManager().webAllowBackupRestore()) {
            WebResponse.json(exchange, 403, JavaCompat.map("success", false, "error", "Backup restore is disabled"));
            return;
        }
        String body = request.readBody(8192);
        String id = WebRequest.jsonString(body, "id");
        boolean reload = WebRequest.jsonBoolean(body, "reload", true);
        if (!isBackupName(id)) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", "Invalid backup id"));
            return;
        }
        try {
            plugin.getConfigManager().restoreBackup(id);
            plugin.getDatabaseManager().audit(session.username(), "backup_restore", request.remoteAddress(), id);
            if (reload) scheduleReload(true);
            WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", "Backup restored"));
        } catch (InvalidConfigurationException ex) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", ex.getMessage()));
        }
    }

    /**
     * Delete checks the id with isBackupName before touching the file, then returns the new list.
     */
    private void apiDeleteBackup(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        String body = request.readBody(8192);
        String id = WebRequest.jsonString(body, "id");
        if (!isBackupName(id)) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", "Invalid backup id"));
            return;
        }
        plugin.getConfigManager().deleteBackup(id);
        plugin.getDatabaseManager().audit(session.username(), "backup_delete", request.remoteAddress(), id);
        WebResponse.json(exchange, 200, JavaCompat.map("success", true, "backups", plugin.getConfigManager().listBackups()));
    }

    private void apiApplyPreset(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        String body = request.readBody(8192);
        String name = WebRequest.jsonString(body, "name");
        try {
            plugin.getConfigManager().applyPreset(name);
            // String.valueOf writes the word "null" to the audit log when no name was sent.
            plugin.getDatabaseManager().audit(session.username(), "preset_apply", request.remoteAddress(), String.valueOf(name));
            scheduleReload(true);
            WebResponse.json(exchange, 200, JavaCompat.map("success", true, "message", "Preset applied"));
        } catch (InvalidConfigurationException ex) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", ex.getMessage()));
        }
    }

    /**
     * Stores the preference even for players who are offline, with an empty name. For an online
     * player the board change runs on that player's scheduler task, because board updates must not
     * run on a web thread.
     */
    private void apiTogglePlayer(WebRequest request, HttpExchange exchange, WebSessionManager.Session session) throws IOException {
        String body = request.readBody(8192);
        String uuidText = WebRequest.jsonString(body, "uuid");
        boolean enabled = WebRequest.jsonBoolean(body, "enabled", true);
        try {
            // A uuid string that is not valid UUID text makes fromString throw
            // IllegalArgumentException, which becomes the 400 below.
            UUID uuid = UUID.fromString(uuidText);
            // The player lookup runs on the main thread through callSync; null covers both an
            // offline player and a timed-out lookup.
            Player player = callSync(() -> Bukkit.getPlayer(uuid), null);
            String name = player == null ? "" : player.getName();
            plugin.getDataManager().setScoreboardEnabled(uuid, name, enabled);
            if (player != null) {
                plugin.getSchedulerAdapter().runPlayerTask(player, () -> {
                    if (enabled) plugin.getBoardManager().refreshBoard(player);
                    else plugin.getBoardManager().removeBoard(player, true);
                });
            }
            plugin.getDatabaseManager().audit(session.username(), "player_toggle", request.remoteAddress(), uuid + " -> " + enabled);
            WebResponse.json(exchange, 200, JavaCompat.map("success", true));
        } catch (IllegalArgumentException ex) {
            WebResponse.json(exchange, 400, JavaCompat.map("success", false, "error", "Invalid player UUID"));
        }
    }

    /**
     * Builds an ordered map so keys serialize in a stable order. Live server values go through
     * callSync with fallbacks such as "unknown" or 0, so a busy main thread delays the reply by at
     * most the callSync timeout.
     */
    private Map<String, Object> statusSnapshot(WebSessionManager.Session session) {
        LinkedHashMap<String, Object> status = new LinkedHashMap<>();
        status.put("success", true);
        // The CSRF token is handed back here too, so a page loaded with an existing cookie can
        // still get its token without logging in again.
        status.put("csrf", session == null ? "" : session.csrfToken());
        status.put("pluginVersion", plugin.getDescription().getVersion());
        status.put("serverVersion", callSync(() -> plugin.getServer().getVersion(), "unknown"));
        status.put("javaVersion", System.getProperty("java.version"));
        status.put("playersOnline", callSync(() -> Bukkit.getOnlinePlayers().size(), 0));
        status.put("maxPlayers", callSync(Bukkit::getMaxPlayers, 0));
        status.put("activeBoards", callSync(() -> plugin.getBoardManager().getBoardCount(), 0));
        status.put("scoreboardEnabled", plugin.getConfigManager().isScoreboardEnabled());
        status.put("placeholderApi", plugin.getPlaceholderManager().isPlaceholderApiHooked());
        status.put("luckPerms", plugin.getPlaceholderManager().isLuckPermsHooked());
        status.put("vault", plugin.getPlaceholderManager().isVaultHooked());
        status.put("webBindAddress", plugin.getConfigManager().webBindAddress());
        status.put("webPort", plugin.getConfigManager().webPort());
        status.put("webRunning", isRunning());
        status.put("platformMode", plugin.getCompatibilityManager().platform());
        status.put("minecraftVersion", plugin.getCompatibilityManager().serverVersion().display());
        status.put("schedulerMode", plugin.getSchedulerAdapter().mode());
        status.put("databaseType", plugin.getDatabaseManager().type());
        status.put("databaseStatus", plugin.getDatabaseManager().status());
        status.put("databaseConnected", plugin.getDatabaseManager().connected());
        status.put("maxLineLength", plugin.getConfigManager().getMaxLineLength());
        Instant reload = plugin.getConfigManager().getLastReloadTime();
        // Times are written as ISO-8601 text through Instant.toString, or as the empty string when
        // that event has not happened yet.
        status.put("lastReloadTime", reload == null ? "" : reload.toString());
        Instant save = plugin.getConfigManager().getLastSaveTime();
        status.put("lastConfigSaveTime", save == null ? "" : save.toString());
        status.put("defaultPassword", plugin.getConfigManager().isDefaultPassword());
        // The login hint shows when the config asks for it or while the default password is still
        // set, whichever is true.
        status.put("defaultLoginHintVisible", plugin.getConfigManager().webShowDefaultLoginHint() || plugin.getConfigManager().isDefaultPassword());
        status.put("configVersion", plugin.getConfigManager().configVersion());
        status.put("activePreset", plugin.getConfigManager().activePreset());
        return status;
    }

    /**
     * Keys added after putAll replace any same-named keys from the compatibility snapshot, so the
     * live hook and running flags here always win.
     */
    private Map<String, Object> compatibilitySnapshot() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.putAll(plugin.getCompatibilityManager().snapshot());
        result.put("placeholderApi", plugin.getPlaceholderManager().isPlaceholderApiHooked());
        result.put("luckPerms", plugin.getPlaceholderManager().isLuckPermsHooked());
        result.put("vault", plugin.getPlaceholderManager().isVaultHooked());
        result.put("database", plugin.getDatabaseManager().connected());
        result.put("webServer", isRunning());
        return result;
    }

    /**
     * Pulls presets.items out of the config snapshot and copies each map entry with its key
     * converted to a string; entries that are not maps are skipped, and a missing section yields
     * an empty list.
     */
    private Map<String, Object> presetsSnapshot() {
        List<Map<String, Object>> items = new ArrayList<>();
        Object raw = plugin.getConfigManager().webSnapshot().get("presets");
        if (raw instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) raw;
            Object rawItems = map.get("items");
            if (rawItems instanceof Iterable) {
                for (Object item : (Iterable<?>) rawItems) {
                    if (item instanceof Map) {
                        Map<?, ?> preset = (Map<?, ?>) item;
                        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
                        for (Map.Entry<?, ?> entry : preset.entrySet()) out.put(String.valueOf(entry.getKey()), entry.getValue());
                        items.add(out);
                    }
                }
            }
        }
        return JavaCompat.map("success", true, "active", plugin.getConfigManager().activePreset(), "items", items);
    }

    /**
     * A fixed catalogue: built-in tokens are tagged "built-in" and the second group is tagged as
     * examples of PlaceholderAPI tokens.
     */
    private Map<String, Object> placeholdersSnapshot() {
        List<Map<String, Object>> placeholders = new ArrayList<>();
        for (String placeholder : JavaCompat.list(
                "%player_name%", "%player_displayname%", "%player_uuid%", "%health%", "%max_health%",
                "%level%", "%exp%", "%ping%", "%world%", "%gamemode%", "%online%", "%max_players%",
                "%server_name%", "%rank%", "%x%", "%y%", "%z%", "%date%", "%time%", "%server_version%",
                "%java_version%", "%platform%", "%tps%", "%memory_used%", "%memory_max%")) {
            placeholders.add(JavaCompat.map("name", placeholder, "type", "built-in"));
        }
        for (String placeholder : JavaCompat.list("%vault_rank%", "%luckperms_prefix%", "%server_online%", "%player_ping%", "%statistic_hours_played%")) {
            placeholders.add(JavaCompat.map("name", placeholder, "type", "PlaceholderAPI example"));
        }
        return JavaCompat.map("success", true, "placeholders", placeholders);
    }

    /**
     * Online players are marked as seen first, so anyone online appears in the listing even before
     * they have a stored record.
     */
    private Map<String, Object> playersSnapshot(WebRequest request) {
        String search = request.queryParam("search");
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player online : callSync(() -> new ArrayList<>(Bukkit.getOnlinePlayers()), new ArrayList<Player>())) {
            plugin.getDataManager().markSeen(online.getUniqueId(), online.getName());
        }
        // At most 100 stored players are returned; search is passed through as given and may be
        // null when the query lacks it.
        for (PlayerPreference player : plugin.getDataManager().listPlayers(search, 100)) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("uuid", player.uuid().toString());
            item.put("name", player.name());
            item.put("scoreboardEnabled", player.scoreboardEnabled());
            item.put("firstSeen", player.firstSeen());
            item.put("lastSeen", player.lastSeen());
            // Each row makes its own main-thread call to check whether that player is online, so a
            // full page of 100 rows can mean up to 100 such calls.
            item.put("online", callSync(() -> Bukkit.getPlayer(player.uuid()) != null, false));
            players.add(item);
        }
        return JavaCompat.map("success", true, "players", players);
    }

    private Map<String, Object> auditSnapshot() {
        List<Map<String, Object>> entries = new ArrayList<>();
        // At most 100 audit entries are returned, in the order the database manager lists them.
        for (AuditLogEntry entry : plugin.getDatabaseManager().listAudit(100)) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("id", entry.id());
            item.put("timestamp", entry.timestamp());
            item.put("actor", entry.actor());
            item.put("action", entry.action());
            item.put("ip", entry.ip());
            item.put("details", entry.details());
            entries.add(item);
        }
        return JavaCompat.map("success", true, "entries", entries);
    }

    /**
     * Renders the configured layout without a real player, replaces placeholders with sample
     * values, and runs each line through the same length and overflow handling that real boards
     * use.
     */
    private Map<String, Object> previewSnapshot() {
        LinkedHashMap<String, Object> preview = new LinkedHashMap<>();
        BoardLayout layout = plugin.getConfigManager().getLayout();
        // Converts wall-clock time to game ticks at 50 ms per tick, so the preview shows the
        // animation frame of the moment; for example 1,000 ms gives tick 20. The modulo keeps the
        // value within int range before the cast.
        int tick = (int) ((System.currentTimeMillis() / 50L) % Integer.MAX_VALUE);
        RenderContext context = new RenderContext(tick, plugin.getConfigManager().getAnimationIntervalTicks());
        String title = replaceFake(layout.renderTitle(context));
        preview.put("title", title);
        preview.put("titleColored", ColorUtil.colorize(title));
        preview.put("maxLineLength", plugin.getConfigManager().getMaxLineLength());
        List<Map<String, Object>> lines = new ArrayList<>();
        int longest = 0;
        int index = 0;
        for (BoardLine line : layout.lines()) {
            // Disabled lines are skipped and do not use up an index, so index 0 is the first
            // enabled line.
            if (!line.isEnabled()) continue;
            String raw = replaceFake(line.render(null, context));
            LineUtil.RenderedLine rendered = LineUtil.prepare(raw, plugin.getConfigManager().getMaxLineLength(), plugin.getConfigManager().getOverflowMode(), plugin.getConfigManager().getOverflowSuffix(), plugin.getConfigManager().preventStrikethroughLeak());
            // longestLine uses the visible length from before truncation, so it can be larger than
            // maxLineLength.
            longest = Math.max(longest, rendered.originalVisibleLength());
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("index", index++);
            item.put("raw", raw);
            item.put("rendered", rendered.coloredText());
            item.put("plain", ColorUtil.stripColorCodes(rendered.coloredText()));
            item.put("visibleLength", rendered.originalVisibleLength());
            item.put("overLimit", rendered.overLimit());
            item.put("truncated", rendered.truncated());
            lines.add(item);
        }
        preview.put("longestLine", longest);
        preview.put("lines", lines);
        return preview;
    }

    /**
     * Null becomes the empty string. Each token is swapped for a fixed sample value, except the
     * Java version and platform, which are read from the running JVM and the compatibility
     * manager.
     */
    private String replaceFake(String input) {
        return (input == null ? "" : input)
                .replace("%player_name%", "yourusername")
                .replace("%player_displayname%", "yourusername")
                .replace("%player_uuid%", "00000000-0000-0000-0000-000000000000")
                .replace("%health%", "20")
                .replace("%max_health%", "20")
                .replace("%level%", "0")
                .replace("%exp%", "0")
                .replace("%ping%", "4")
                .replace("%world%", "world")
                .replace("%gamemode%", "Survival")
                .replace("%online%", "1")
                .replace("%max_players%", "5")
                .replace("%server_name%", "ExampleServer")
                .replace("%server_version%", "Paper 1.20.4")
                .replace("%java_version%", System.getProperty("java.version"))
                .replace("%platform%", plugin.getCompatibilityManager().platform())
                .replace("%tps%", "20.0")
                .replace("%memory_used%", "256")
                .replace("%memory_max%", "1024")
                .replace("%rank%", "Player")
                .replace("%x%", "0")
                .replace("%y%", "64")
                .replace("%z%", "0")
                .replace("%time%", "12:00:00")
                .replace("%date%", "2026-06-01");
    }

    /**
     * With login disabled, every request gets a synthetic session named "disabled-login" with
     * empty tokens that expires in 60 seconds, so requireSession always passes. Otherwise the
     * cookie is looked up, and null is returned while no session store exists.
     */
    private WebSessionManager.Session currentSession(WebRequest request) {
        if (!plugin.getConfigManager().webRequireLogin()) {
            return new WebSessionManager.Session("disabled-login", "", "", Instant.now().plusSeconds(60));
        }
        return sessions == null ? null : sessions.getSession(request.cookie(SESSION_COOKIE));
    }

    /**
     * Throws instead of returning null so handle can turn the failure into a 401 or a login
     * redirect in one place.
     */
    private WebSessionManager.Session requireSession(WebRequest request) {
        WebSessionManager.Session session = currentSession(request);
        if (session == null) throw new SecurityException("Not authenticated");
        return session;
    }

    /**
     * Skipped when login or CSRF protection is turned off in config. Otherwise the session cookie
     * and the X-CSRF-Token header must match as a pair in the session store.
     */
    private void requireCsrf(WebRequest request) {
        if (!plugin.getConfigManager().webRequireLogin()) return;
        if (!plugin.getConfigManager().webCsrfProtection()) return;
        String token = request.cookie(SESSION_COOKIE);
        String csrf = request.header("X-CSRF-Token");
        if (sessions != null && sessions.validCsrf(token, csrf)) return;
        throw new SecurityException("Invalid CSRF token");
    }

    /**
     * API callers get a JSON 401 they can act on, while browser page requests are redirected to
     * the login page.
     */
    private void sendUnauthorized(WebRequest request, HttpExchange exchange) throws IOException {
        if (request.path().startsWith("/api/")) {
            WebResponse.json(exchange, 401, JavaCompat.map("success", false, "error", "Authentication required"));
        } else {
            WebResponse.redirect(exchange, "/login");
        }
    }

    /**
     * Reads a file bundled in the plugin jar and answers 404 if it is not there. Any type other
     * than "css" or "js" is served as HTML.
     */
    private void serveResource(HttpExchange exchange, String resource, String type) throws IOException {
        try (InputStream stream = plugin.getResource(resource)) {
            if (stream == null) {
                WebResponse.text(exchange, 404, "Missing resource");
                return;
            }
            String body = JavaCompat.readString(stream, StandardCharsets.UTF_8);
            switch (type) {
                case "css": WebResponse.css(exchange, 200, body); break;
                case "js": WebResponse.js(exchange, 200, body); break;
                default: WebResponse.html(exchange, 200, body); break;
            }
        }
    }

    /**
     * The reload runs as a scheduler task instead of on the web thread. When restartWeb is true
     * the web server restart is queued only after the reload has run, so it picks up the new web
     * settings.
     */
    private void scheduleReload(boolean restartWeb) {
        plugin.getSchedulerAdapter().runTask(() -> {
            plugin.reloadMiniBoardX(false);
            if (restartWeb) restartLater();
        });
    }

    // Runs the supplier on the main thread, waiting up to 3 seconds; returns the fallback on any failure.
    private <T> T callSync(Supplier<T> supplier, T fallback) {
        try {
            // When the caller is already on the primary thread the supplier runs directly, because
            // waiting on a task queued for that same thread would never finish and would always
            // hit the timeout.
            if (plugin.getSchedulerAdapter().isPrimaryThread()) return supplier.get();
            CompletableFuture<T> future = new CompletableFuture<>();
            plugin.getSchedulerAdapter().runTask(() -> {
                // Failures inside the supplier are passed to the future, so get throws and the
                // fallback is returned instead of leaving the caller waiting.
                try { future.complete(supplier.get()); } catch (Throwable throwable) { future.completeExceptionally(throwable); }
            });
            // On timeout the fallback is returned, but the queued task may still run later, and
            // its result is then ignored.
            return future.get(3L, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * In sha256 mode with a stored hash set, the submitted password is hashed and compared with
     * the stored hash; in any other case the plain configured password is compared. Requires
     * sessions to be non-null, which apiLogin makes sure of before it calls here.
     */
    private boolean authenticate(String username, String password) {
        String mode = plugin.getConfigManager().webPasswordMode();
        String hash = plugin.getConfigManager().webPasswordHash();
        if ("sha256".equalsIgnoreCase(mode) && !hash.trim().isEmpty()) {
            return sessions.authenticate(plugin.getConfigManager().webUsername(), hash, username, sha256(password));
        }
        return sessions.authenticate(plugin.getConfigManager().webUsername(), plugin.getConfigManager().webPassword(), username, password);
    }

    /**
     * Accepts only a single path segment. For example "backup-1.yml" passes, while "../config.yml"
     * fails on its slash, and "." and ".." are rejected outright.
     */
    private static boolean isBackupName(String id) {
        if (id == null || id.isEmpty() || id.equals(".") || id.equals("..")) return false;
        return id.indexOf('/') < 0 && id.indexOf('\\') < 0 && id.indexOf('\0') < 0;
    }

    private String currentActor(WebRequest request) {
        WebSessionManager.Session session = currentSession(request);
        return session == null ? "unknown" : session.username();
    }

    /**
     * Produces lowercase hex, two characters per byte, so 32 digest bytes give 64 characters to
     * compare with the stored hash. Null is hashed as the empty string, and a digest failure
     * returns the empty string.
     */
    private String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Logs the bind address plus local and network URLs only when the config enables it, and warns
     * when the server listens on all interfaces or the default password is still in use.
     */
    private void logStartup() {
        if (!plugin.getConfigManager().webShowStartupUrl()) return;
        String port = String.valueOf(plugin.getConfigManager().webPort());
        plugin.getLogger().info("Web editor started on " + plugin.getConfigManager().webBindAddress() + ":" + port);
        plugin.getLogger().info("Local URL: http://localhost:" + port);
        plugin.getLogger().info("Network URL: http://" + detectNetworkAddress() + ":" + port);
        if ("0.0.0.0".equals(plugin.getConfigManager().webBindAddress())) {
            plugin.getLogger().warning("WARNING: Web editor is bound to 0.0.0.0. Change the default password and firewall this port if exposed publicly.");
        }
        if (plugin.getConfigManager().isDefaultPassword()) {
            plugin.getLogger().warning("[MiniBoardX] WARNING: Web editor is still using the default password 123456. Change it in config.yml or from the web panel.");
        }
    }

    /**
     * Uses the host's resolved local address, which may not be the one clients can reach. If the
     * lookup fails, the literal text "server-ip" is printed in its place.
     */
    private String detectNetworkAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ignored) {
            return "server-ip";
        }
    }
}
