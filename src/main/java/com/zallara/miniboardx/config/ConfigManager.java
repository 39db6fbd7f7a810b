/*
 * Owns the plugin's config.yml on disk and the parsed copy that the rest of the plugin reads.
 * load() parses the file, fills in keys that older layouts lack, validates the result with
 * ConfigValidator and, only on success, swaps in the new configuration and a BoardLayout built
 * from it. The web-facing operations (saveRawYaml, restoreBackup, resetToDefault, applyPreset)
 * each write the file and then call load(), so the in-memory state always comes from a fresh
 * reload rather than straight from the text they were given. Timestamped copies go into a backups
 * folder, which is trimmed to the newest keep-last files after each copy. Every public method is
 * synchronized on the instance, so getters never see a half-finished reload. Most getters read the
 * loaded configuration without a null check, so load() must have run once before they are called.
 */
package com.zallara.miniboardx.config;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.board.BoardLayout;
import com.zallara.miniboardx.util.JavaCompat;
import com.zallara.miniboardx.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    private final MiniBoardXPlugin plugin;
    private final File configFile;
    private final File backupFolder;
    /**
     * One validator instance is shared by load and the raw-YAML checks, so web edits and reloads
     * are judged by the same rules.
     */
    private final ConfigValidator validator = new ConfigValidator();

    /**
     * Last configuration installed by load. It is null until the first load; after that, a failed
     * reload keeps the previous value instead of the rejected one.
     */
    private FileConfiguration config;
    private BoardLayout layout;
    /**
     * True only while the most recent load passed both parsing and validation; isScoreboardEnabled
     * uses it to switch the board off.
     */
    private boolean valid;
    /**
     * Null before any load and an empty string after a successful one; otherwise it holds the
     * parse message or the validator's errors joined with "; ".
     */
    private String lastError;
    /**
     * Replaced as a whole by each load that gets past parsing, including loads that then fail
     * validation; the getters hand out copies.
     */
    private List<String> lastWarnings = JavaCompat.list();
    private List<String> lastInfo = JavaCompat.list();
    /**
     * lastReloadTime is set only when load succeeds, while lastSaveTime is set whenever this class
     * writes config.yml itself, just before the follow-up reload.
     */
    private Instant lastReloadTime;
    private Instant lastSaveTime;

    public ConfigManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
        // Both paths hang off the plugin data folder; the backups folder is only created when
        // backupConfig first needs it.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        this.backupFolder = new File(plugin.getDataFolder(), "backups");
    }

    /**
     * Returns true only if the file parsed and validated. On false, the previously accepted config
     * and layout stay in place, or minimal fallbacks are installed if nothing was loaded before.
     * The order of steps matters: the default file is written first so there is something to read,
     * and migration runs before validation so that newly added keys are present when they are
     * checked.
     */
    public synchronized boolean load() {
        ensureDefaultConfig();
        YamlConfiguration candidate = new YamlConfiguration();

        try {
            candidate.load(configFile);
        } catch (Exception ex) {
            valid = false;
            lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            // Only the very first load installs a fallback; later failures leave the last accepted
            // config untouched, so callers keep reading its values.
            if (config == null) {
                config = YamlConfiguration.loadConfiguration(configFile);
            }
            if (layout == null) {
                // Fallback layout built from fixed arguments and an empty line list, so getLayout
                // is not null after a failed first load.
                layout = new BoardLayout(false, 40, JavaCompat.list("&cMiniBoardX"), JavaCompat.list());
            }
            plugin.getLogger().severe("MiniBoardX config validation failed: " + lastError);
            return false;
        }

        // migrateIfNeeded changes only the in-memory candidate, and this save keeps the file in
        // step with it. A failed save is only logged; the migrated values are still used for this
        // load.
        boolean configUpdated = migrateIfNeeded(candidate);
        if (configUpdated) {
            try {
                candidate.save(configFile);
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not save migrated config.yml: " + ex.getMessage());
            }
        }

        ValidationResult result = validator.validate(candidate);
        // Warnings and info are stored even when validation fails, so the web snapshot can show
        // them next to the error.
        this.lastWarnings = result.warnings();
        this.lastInfo = result.info();
        if (!result.valid()) {
            this.valid = false;
            this.lastError = String.join("; ", result.errors());
            if (config == null) {
                // On a first load that fails validation, the rejected candidate becomes config so
                // getters have values to read, while valid stays false.
                config = candidate;
            }
            if (layout == null) {
                layout = new BoardLayout(false, 40, JavaCompat.list("&cMiniBoardX"), JavaCompat.list());
            }
            plugin.getLogger().severe("MiniBoardX config validation failed: " + lastError);
            return false;
        }

        // Warnings are only logged for a config that is accepted.
        for (String warning : lastWarnings) {
            plugin.getLogger().warning("MiniBoardX config warning: " + warning);
        }

        // The swap happens only after every check has passed, so a rejected file never replaces a
        // working layout.
        this.config = candidate;
        this.layout = BoardLayout.fromConfig(candidate);
        this.valid = true;
        this.lastError = "";
        this.lastReloadTime = Instant.now();
        return true;
    }

    /**
     * Validates the submitted text before anything touches disk; a parse error or a rule error
     * throws InvalidConfigurationException, which leaves both the file and the backups unchanged.
     * The text is validated as submitted, before migration, whereas load migrates it afterwards
     * and may save extra keys. Returns whatever the follow-up load reports.
     */
    public synchronized boolean saveRawYaml(String yaml) throws IOException, InvalidConfigurationException {
        Objects.requireNonNull(yaml, "yaml");
        YamlConfiguration candidate = new YamlConfiguration();
        candidate.loadFromString(yaml);

        ValidationResult validation = validator.validate(candidate);
        if (!validation.valid()) {
            throw new InvalidConfigurationException(String.join("; ", validation.errors()));
        }

        // Whether to take a backup is decided by the currently loaded config, not by the submitted
        // text.
        if (backupBeforeWebSave()) {
            backupConfig();
        }

        // The submitted text is written as-is rather than re-serialized from the parsed candidate.
        JavaCompat.writeString(configFile.toPath(), yaml, StandardCharsets.UTF_8);
        lastSaveTime = Instant.now();
        return load();
    }

    /**
     * Backs up the current file, overwrites it with the config.yml bundled with the plugin, then
     * reloads. If the bundled resource is missing, the IOException comes after the backup has
     * already been taken, and the live file is left unchanged.
     */
    public synchronized boolean resetToDefault() throws IOException {
        backupConfig();
        try (InputStream stream = plugin.getResource("config.yml")) {
            if (stream == null) {
                throw new IOException("Default config.yml resource is missing");
            }
            Files.copy(stream, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return load();
    }

    /**
     * Dry run for the editor that never writes anything or changes state. It returns only the
     * validator's error list; a parse failure becomes a one-element list holding the exception
     * message, or the class name when there is no message.
     */
    public synchronized List<String> validateRawYaml(String yaml) {
        try {
            YamlConfiguration candidate = new YamlConfiguration();
            candidate.loadFromString(yaml);
            return validator.validate(candidate).errors();
        } catch (Exception ex) {
            return JavaCompat.list(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    /**
     * Like validateRawYaml, but keeps the full result with its warnings and info. On a parse
     * failure it returns a fresh result with the message passed to error under the label yaml;
     * restoreBackup relies on this to treat parse failures and rule failures alike.
     */
    public synchronized ValidationResult validateRawYamlDetailed(String yaml) {
        ValidationResult result = new ValidationResult();
        try {
            YamlConfiguration candidate = new YamlConfiguration();
            candidate.loadFromString(yaml);
            return validator.validate(candidate);
        } catch (Exception ex) {
            result.error("yaml", ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            return result;
        }
    }

    /**
     * Recreates the default file first if it was deleted, so the editor receives the default text
     * instead of a missing-file error.
     */
    public synchronized String readRawYaml() throws IOException {
        ensureDefaultConfig();
        return JavaCompat.readString(configFile.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Builds the nested map shown by the web panel; LinkedHashMap keeps the keys in insertion
     * order. Each section copies a fixed list of keys, so a key that is in the file but not in
     * these lists is not exposed.
     */
    public synchronized Map<String, Object> webSnapshot() {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        try {
            root.put("rawYaml", readRawYaml());
        } catch (IOException ex) {
            // A read failure becomes empty text instead of aborting the whole snapshot.
            root.put("rawYaml", "");
        }
        // Before the first load, the file is read directly so the snapshot still has values to
        // show.
        FileConfiguration cfg = config == null ? YamlConfiguration.loadConfiguration(configFile) : config;
        root.put("valid", valid);
        root.put("lastError", lastError == null ? "" : lastError);
        root.put("warnings", lastWarnings);
        root.put("info", lastInfo);
        root.put("configVersion", cfg.getInt("config-version", ConfigValidator.CURRENT_CONFIG_VERSION));
        root.put("activePreset", activePreset());
        root.put("lastReloadTime", lastReloadTime == null ? "" : lastReloadTime.toString());
        root.put("lastSaveTime", lastSaveTime == null ? "" : lastSaveTime.toString());

        LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
        for (String key : JavaCompat.list("enabled", "language", "update-interval-ticks", "animation-interval-ticks", "join-delay-ticks", "max-line-length", "overflow-mode", "overflow-suffix", "prevent-strikethrough-leak", "hide-score-numbers", "reset-player-scoreboard-on-disable", "use-placeholderapi", "use-luckperms", "use-vault", "fallback-rank")) {
            settings.put(key, cfg.get("settings." + key));
        }
        root.put("settings", settings);

        LinkedHashMap<String, Object> rank = new LinkedHashMap<>();
        for (String key : JavaCompat.list("use-luckperms", "use-vault", "operator-rank", "fallback-rank", "capitalize-group-names", "replace-underscores")) {
            rank.put(key, cfg.get("rank." + key));
        }
        root.put("rank", rank);

        LinkedHashMap<String, Object> animation = new LinkedHashMap<>();
        for (String key : JavaCompat.list("title-interval-ticks", "line-interval-ticks", "smooth-mode", "avoid-critical-line-rotation")) {
            animation.put(key, cfg.get("animation." + key));
        }
        root.put("animation", animation);

        LinkedHashMap<String, Object> compact = new LinkedHashMap<>();
        for (String key : JavaCompat.list("enabled", "max-visible-length", "overflow-mode", "overflow-suffix", "warn-console", "warn-admins", "show-longest-line-in-debug", "protect-strikethrough-leak")) {
            compact.put(key, cfg.get("compact." + key));
        }
        root.put("compact", compact);

        LinkedHashMap<String, Object> web = new LinkedHashMap<>();
        for (String key : JavaCompat.list("enabled", "bind-address", "port", "base-path", "username", "require-login", "session-timeout-minutes", "show-startup-url", "allow-config-download", "allow-live-preview", "max-login-attempts", "login-lockout-minutes", "max-request-body-kb", "csrf-protection", "audit-log", "allow-backup-restore", "password-mode", "show-default-login-hint")) {
            web.put(key, cfg.get("web." + key));
        }
        // Derived flags: the login hint counts as visible when the setting asks for it or when the
        // default password is still in use, even if the setting is off.
        web.put("defaultPassword", isDefaultPassword());
        web.put("defaultLoginHintVisible", webShowDefaultLoginHint() || isDefaultPassword());
        root.put("web", web);

        LinkedHashMap<String, Object> database = new LinkedHashMap<>();
        for (String key : JavaCompat.list("enabled", "type", "fallback-to-yaml")) {
            database.put(key, cfg.get("database." + key));
        }
        // Database status is read from the plugin's database manager at call time, with "not
        // initialized" when the manager does not exist yet.
        database.put("status", plugin.getDatabaseManager() == null ? "not initialized" : plugin.getDatabaseManager().status());
        database.put("connected", plugin.getDatabaseManager() != null && plugin.getDatabaseManager().connected());
        root.put("database", database);

        LinkedHashMap<String, Object> scoreboard = new LinkedHashMap<>();
        String active = cfg.getString("presets.active", "");
        // Lines come from the active preset when it names an existing section, otherwise from
        // scoreboard. Example: presets.active "compact" with a presets.compact section reads
        // presets.compact.lines; a blank value or a missing section reads scoreboard.lines.
        String layoutPath = !active.trim().isEmpty() && cfg.isConfigurationSection("presets." + active) ? "presets." + active : "scoreboard";
        scoreboard.put("enabled", cfg.getBoolean("scoreboard.enabled", true));
        // The default comes from getTitleAnimationIntervalTicks, which reads the loaded config
        // rather than cfg.
        scoreboard.put("titleInterval", cfg.getInt(layoutPath + ".title.interval", getTitleAnimationIntervalTicks()));
        scoreboard.put("titleFrames", cfg.getStringList(layoutPath + ".title.frames"));
        scoreboard.put("lines", cfg.getMapList(layoutPath + ".lines"));
        root.put("scoreboard", scoreboard);
        root.put("presets", presetSnapshot(cfg));
        return root;
    }

    /**
     * Copies the current config.yml to backups/config-<stamp>.yml and then prunes old copies.
     * Because of REPLACE_EXISTING, two backups with the same stamp overwrite each other. Throws if
     * the folder cannot be created; errors from pruning propagate as well.
     */
    public synchronized void backupConfig() throws IOException {
        ensureDefaultConfig();
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            throw new IOException("Could not create backup folder: " + backupFolder.getAbsolutePath());
        }
        File backup = new File(backupFolder, "config-" + TimeUtil.backupStamp() + ".yml");
        Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        pruneBackups();
    }

    public synchronized List<Map<String, Object>> listBackups() throws IOException {
        ensureDefaultConfig();
        if (!backupFolder.exists()) {
            return JavaCompat.list();
        }
        // Only files named config-*.yml count as backups, which is the same filter pruneBackups
        // uses.
        File[] files = backupFolder.listFiles((dir, name) -> name.startsWith("config-") && name.endsWith(".yml"));
        // listFiles returns null on an I/O error or when the path is not a directory; both cases
        // are treated as having no backups.
        if (files == null) {
            return JavaCompat.list();
        }
        List<File> sorted = new ArrayList<>(JavaCompat.list(files));
        // Sorted newest first by modification time. id and name are both the bare file name, which
        // is the form backupFile expects back.
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed());
        List<Map<String, Object>> result = new ArrayList<>();
        for (File file : sorted) {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", file.getName());
            entry.put("name", file.getName());
            entry.put("size", file.length());
            entry.put("lastModified", file.lastModified());
            result.add(entry);
        }
        return result;
    }

    /**
     * Two checks guard the lookup. The first is a quick rejection of path separators and "..". The
     * second is a canonical-path check that the result lies inside the backup folder and is a
     * regular file. Example: "config-a.yml" passes if that file exists, "../config.yml" fails the
     * first check, and a link leading outside the folder fails the second check after
     * canonicalization.
     */
    public synchronized File backupFile(String id) throws IOException {
        if (id == null || id.contains("/") || id.contains("\\") || id.contains("..")) {
            throw new IOException("Invalid backup id");
        }
        File file = new File(backupFolder, id).getCanonicalFile();
        File folder = backupFolder.getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            throw new IOException("Backup does not exist");
        }
        return file;
    }

    /**
     * The content is checked with the detailed validator before the live file is touched, and the
     * current file is backed up before it is overwritten.
     */
    public synchronized boolean restoreBackup(String id) throws IOException, InvalidConfigurationException {
        File backup = backupFile(id);
        String yaml = JavaCompat.readString(backup.toPath(), StandardCharsets.UTF_8);
        ValidationResult validation = validateRawYamlDetailed(yaml);
        if (!validation.valid()) {
            throw new InvalidConfigurationException(String.join("; ", validation.errors()));
        }
        backupConfig();
        // The backup file itself may have been pruned by backupConfig(), so write the content already read
        JavaCompat.writeString(configFile.toPath(), yaml, StandardCharsets.UTF_8);
        lastSaveTime = Instant.now();
        return load();
    }

    /**
     * Goes through backupFile, so only an existing regular file inside the backup folder can be
     * deleted.
     */
    public synchronized void deleteBackup(String id) throws IOException {
        File backup = backupFile(id);
        Files.deleteIfExists(backup.toPath());
    }

    /**
     * Returns the live object, not a copy, and null before the first load; changes made through it
     * are seen by every getter until the next reload.
     */
    public synchronized FileConfiguration getConfig() {
        return config;
    }

    public synchronized BoardLayout getLayout() {
        return layout;
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public synchronized String getLastError() {
        return lastError == null ? "" : lastError;
    }

    /**
     * Copies, so callers cannot alter the stored lists.
     */
    public synchronized List<String> getLastWarnings() {
        return JavaCompat.copyList(lastWarnings);
    }

    public synchronized List<String> getLastInfo() {
        return JavaCompat.copyList(lastInfo);
    }

    public synchronized Instant getLastReloadTime() {
        return lastReloadTime;
    }

    public synchronized Instant getLastSaveTime() {
        return lastSaveTime;
    }

    /**
     * Requires a prior load because config is read directly; a config that failed validation turns
     * the board off through valid, whatever the enabled flags say.
     */
    public synchronized boolean isScoreboardEnabled() {
        return valid && config.getBoolean("settings.enabled", true) && config.getBoolean("scoreboard.enabled", true);
    }

    public synchronized int getUpdateIntervalTicks() {
        // Clamped to at least one tick. Example: 0 or a negative value gives 1; an absent key
        // gives 20.
        return Math.max(1, config.getInt("settings.update-interval-ticks", 20));
    }

    public synchronized int getAnimationIntervalTicks() {
        // Lookup chain: animation.line-interval-ticks, then settings.animation-interval-ticks,
        // then 100, clamped to at least 1. Example: only the settings key set to 60 gives 60;
        // neither key set gives 100.
        return Math.max(1, config.getInt("animation.line-interval-ticks", config.getInt("settings.animation-interval-ticks", 100)));
    }

    public synchronized int getTitleAnimationIntervalTicks() {
        // When the title key is absent, the title interval follows the line interval computed
        // above, so with neither key set both are 100.
        return Math.max(1, config.getInt("animation.title-interval-ticks", getAnimationIntervalTicks()));
    }

    public synchronized int getJoinDelayTicks() {
        // Zero is allowed here, meaning no delay; negative values are raised to 0.
        return Math.max(0, config.getInt("settings.join-delay-ticks", 20));
    }

    public synchronized int getMaxLineLength() {
        // When compact mode is on, its keys take precedence and the length is at least 1;
        // otherwise the settings value may be 0. Example: -5 gives 1 in compact mode and 0 without
        // it.
        if (config.getBoolean("compact.enabled", false)) {
            return Math.max(1, config.getInt("compact.max-visible-length", 30));
        }
        return Math.max(0, config.getInt("settings.max-line-length", 30));
    }

    public synchronized String getOverflowMode() {
        if (config.getBoolean("compact.enabled", false)) {
            // Lower-cased with the root locale so that the result does not depend on the server's
            // default locale, as it would for instance with Turkish dotted and dotless i.
            return config.getString("compact.overflow-mode", "truncate").toLowerCase(Locale.ROOT);
        }
        return config.getString("settings.overflow-mode", "truncate").toLowerCase(Locale.ROOT);
    }

    public synchronized String getOverflowSuffix() {
        // Same precedence as the other overflow getters: compact.* when compact is enabled,
        // settings.* otherwise.
        if (config.getBoolean("compact.enabled", false)) {
            return config.getString("compact.overflow-suffix", "...");
        }
        return config.getString("settings.overflow-suffix", "...");
    }

    public synchronized boolean compactWarnConsole() {
        return config.getBoolean("compact.warn-console", true);
    }

    public synchronized boolean compactWarnAdmins() {
        return config.getBoolean("compact.warn-admins", false);
    }

    public synchronized boolean isTrimEmptyLines() {
        return config.getBoolean("settings.trim-empty-lines", false);
    }

    public synchronized boolean preventStrikethroughLeak() {
        // The two modes use differently named keys for the same setting, both defaulting to true.
        if (config.getBoolean("compact.enabled", false)) {
            return config.getBoolean("compact.protect-strikethrough-leak", true);
        }
        return config.getBoolean("settings.prevent-strikethrough-leak", true);
    }

    public synchronized boolean hideScoreNumbers() {
        return config.getBoolean("settings.hide-score-numbers", true);
    }

    public synchronized boolean resetPlayerScoreboardOnDisable() {
        return config.getBoolean("settings.reset-player-scoreboard-on-disable", true);
    }

    public synchronized boolean usePlaceholderApi() {
        return config.getBoolean("settings.use-placeholderapi", true);
    }

    /**
     * Aliases for the rank.* readers, which prefer the rank keys and fall back to the older
     * settings keys.
     */
    public synchronized boolean useLuckPerms() {
        return rankUseLuckPerms();
    }

    public synchronized boolean useVault() {
        return rankUseVault();
    }

    public synchronized String fallbackRank() {
        // Chain: rank.fallback-rank, then settings.fallback-rank, then "Player". The value
        // SNKA_PLAYER is always reported as "Player", even if it is still stored in the file.
        String rank = config.getString("rank.fallback-rank", config.getString("settings.fallback-rank", "Player"));
        return "SNKA_PLAYER".equals(rank) ? "Player" : rank;
    }

    public synchronized String operatorRank() {
        return config.getString("rank.operator-rank", "OP");
    }

    public synchronized boolean rankUseLuckPerms() {
        // Example: no rank key and settings.use-luckperms false gives false; with neither key
        // present the result is true.
        return config.getBoolean("rank.use-luckperms", config.getBoolean("settings.use-luckperms", true));
    }

    public synchronized boolean rankUseVault() {
        return config.getBoolean("rank.use-vault", config.getBoolean("settings.use-vault", true));
    }

    public synchronized boolean rankCapitalizeGroupNames() {
        return config.getBoolean("rank.capitalize-group-names", true);
    }

    public synchronized boolean rankReplaceUnderscores() {
        return config.getBoolean("rank.replace-underscores", true);
    }

    public synchronized boolean webEnabled() {
        return config.getBoolean("web.enabled", true);
    }

    public synchronized String webBindAddress() {
        return config.getString("web.bind-address", "0.0.0.0");
    }

    public synchronized int webPort() {
        // Clamped into 1..65535. Example: 70000 gives 65535 and 0 gives 1; an absent key gives
        // 6756.
        return Math.max(1, Math.min(65535, config.getInt("web.port", 6756)));
    }

    public synchronized String webUsername() {
        return config.getString("web.username", "admin");
    }

    public synchronized String webPassword() {
        return config.getString("web.password", "");
    }

    public synchronized boolean webRequireLogin() {
        return config.getBoolean("web.require-login", true);
    }

    public synchronized int webMaxLoginAttempts() {
        return Math.max(1, config.getInt("web.max-login-attempts", 5));
    }

    public synchronized int webLoginLockoutMinutes() {
        return Math.max(1, config.getInt("web.login-lockout-minutes", 10));
    }

    public synchronized int webMaxRequestBodyBytes() {
        // The kilobyte value is raised to at least 16 and then converted to bytes. Example: 512
        // gives 524288 and 4 gives 16384.
        return Math.max(16, config.getInt("web.max-request-body-kb", 512)) * 1024;
    }

    public synchronized boolean webCsrfProtection() {
        return config.getBoolean("web.csrf-protection", true);
    }

    public synchronized boolean webAuditLog() {
        return config.getBoolean("web.audit-log", true);
    }

    public synchronized boolean webAllowBackupRestore() {
        return config.getBoolean("web.allow-backup-restore", true);
    }

    public synchronized String webPasswordMode() {
        return config.getString("web.password-mode", "plain");
    }

    public synchronized String webPasswordHash() {
        return config.getString("web.password-hash", "");
    }

    public synchronized int webSessionTimeoutMinutes() {
        return Math.max(1, config.getInt("web.session-timeout-minutes", 60));
    }

    public synchronized boolean webShowStartupUrl() {
        return config.getBoolean("web.show-startup-url", true);
    }

    public synchronized boolean webAllowConfigDownload() {
        return config.getBoolean("web.allow-config-download", true);
    }

    public synchronized boolean webAllowLivePreview() {
        return config.getBoolean("web.allow-live-preview", true);
    }

    public synchronized boolean webShowDefaultLoginHint() {
        return config.getBoolean("web.show-default-login-hint", true);
    }

    public synchronized boolean isDefaultPassword() {
        // A non-blank hash in sha256 mode (case-insensitive) always counts as changed, whatever
        // the plain key holds. In every other case the plain password is compared with the literal
        // default.
        if ("sha256".equalsIgnoreCase(webPasswordMode()) && !webPasswordHash().trim().isEmpty()) {
            return false;
        }
        return "123456".equals(webPassword());
    }

    public synchronized boolean databaseEnabled() {
        return config.getBoolean("database.enabled", true);
    }

    public synchronized String databaseType() {
        return config.getString("database.type", "sqlite");
    }

    public synchronized String sqliteFile() {
        return config.getString("database.sqlite.file", "database.db");
    }

    public synchronized String mysqlHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public synchronized int mysqlPort() {
        // Clamped into 1..65535 like the web port.
        return Math.max(1, Math.min(65535, config.getInt("database.mysql.port", 3306)));
    }

    public synchronized String mysqlDatabase() {
        return config.getString("database.mysql.database", "miniboardx");
    }

    public synchronized String mysqlUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public synchronized String mysqlPassword() {
        return config.getString("database.mysql.password", "");
    }

    public synchronized boolean mysqlUseSsl() {
        return config.getBoolean("database.mysql.use-ssl", false);
    }

    public synchronized boolean databaseFallbackToYaml() {
        return config.getBoolean("database.fallback-to-yaml", true);
    }

    public synchronized boolean backupBeforeWebSave() {
        // backups.enabled gates both backup triggers; each trigger also has its own flag with a
        // different default.
        return config.getBoolean("backups.enabled", true) && config.getBoolean("backups.create-before-web-save", true);
    }

    public synchronized boolean backupBeforeReload() {
        return config.getBoolean("backups.enabled", true) && config.getBoolean("backups.create-before-reload", false);
    }

    public synchronized int backupKeepLast() {
        // Null check needed because pruneBackups can run during the very first load, through the
        // migration backup, before config is assigned; the default of 30 applies then.
        if (config == null) {
            return 30;
        }
        return Math.max(1, config.getInt("backups.keep-last", 30));
    }

    public synchronized int configVersion() {
        // Read without a prior load from places such as webSnapshot, hence the null guard.
        if (config == null) {
            return ConfigValidator.CURRENT_CONFIG_VERSION;
        }
        return config.getInt("config-version", ConfigValidator.CURRENT_CONFIG_VERSION);
    }

    public synchronized String activePreset() {
        // webSnapshot calls this even before the first load, hence the fallback name.
        if (config == null) {
            return "green-yellow";
        }
        return config.getString("presets.active", "green-yellow");
    }

    public synchronized List<String> presetNames() {
        // Requires a prior load. The key "active" (case-insensitive) and any scalar values under
        // presets are skipped, so only real preset sections are listed.
        ConfigurationSection section = config.getConfigurationSection("presets");
        if (section == null) {
            return JavaCompat.list();
        }
        List<String> names = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            if (!"active".equalsIgnoreCase(key) && section.isConfigurationSection(key)) {
                names.add(key);
            }
        }
        return names;
    }

    /**
     * Throws InvalidConfigurationException for a null, blank or unknown name before anything
     * changes. A valid name backs up the file, copies the preset into the scoreboard section,
     * saves, and reloads; the save goes straight from the live config without running the
     * validator first.
     */
    public synchronized boolean applyPreset(String name) throws IOException, InvalidConfigurationException {
        if (name == null || name.trim().isEmpty() || !config.isConfigurationSection("presets." + name)) {
            throw new InvalidConfigurationException("Preset does not exist: " + name);
        }
        backupConfig();
        // The live config is modified before saving, so if save throws, these changes stay in
        // memory while the file on disk keeps its old content.
        config.set("presets.active", name);
        // Title and lines are copied into scoreboard.* so that the main scoreboard section mirrors
        // the chosen preset.
        config.set("scoreboard.title", config.getConfigurationSection("presets." + name + ".title"));
        config.set("scoreboard.lines", config.getList("presets." + name + ".lines"));
        config.save(configFile);
        lastSaveTime = Instant.now();
        return load();
    }

    private void ensureDefaultConfig() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        // saveResource is called only when the file is absent, so an existing config.yml is never
        // overwritten here.
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
        }
    }

    /**
     * Upgrades an older config in place and returns whether anything changed, which tells load to
     * save. A missing config-version counts as 1. The version-gated checks below compare against
     * the number read before it is bumped, so they still see the old version.
     */
    private boolean migrateIfNeeded(YamlConfiguration loaded) {
        int version = loaded.getInt("config-version", 1);
        boolean changed = false;
        if (version < ConfigValidator.CURRENT_CONFIG_VERSION) {
            try {
                // A failed backup only logs a warning; the migration carries on.
                backupConfig();
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not backup config before migration: " + ex.getMessage());
            }
            loaded.set("config-version", ConfigValidator.CURRENT_CONFIG_VERSION);
            changed = true;
        }

        // Example: a version-3 file with port 6987 is moved to 6756, while the same port in a
        // version-5 file is kept; a file without any port gets 6756 regardless of version.
        if (!loaded.contains("web.port") || (version < 5 && loaded.getInt("web.port") == 6987)) {
            loaded.set("web.port", 6756);
            changed = true;
        }
        if (!loaded.contains("web.password")) {
            // A file with no password key gets a random UUID string. An old placeholder in a
            // version below 4 is replaced with the default that isDefaultPassword recognizes.
            loaded.set("web.password", UUID.randomUUID().toString());
            changed = true;
        } else if (version < 4 && "change-me".equals(loaded.getString("web.password", ""))) {
            loaded.set("web.password", "123456");
            changed = true;
        }

        changed |= setMissing(loaded, "web.max-login-attempts", 5);
        changed |= setMissing(loaded, "web.login-lockout-minutes", 10);
        changed |= setMissing(loaded, "web.max-request-body-kb", 512);
        changed |= setMissing(loaded, "web.csrf-protection", true);
        changed |= setMissing(loaded, "web.audit-log", true);
        changed |= setMissing(loaded, "web.allow-backup-restore", true);
        changed |= setMissing(loaded, "web.show-default-login-hint", true);
        // A file lacking compact.enabled gets true here, whereas the getters assume false when the
        // key is absent; after migration the key is present, so compact mode is on for migrated
        // files.
        changed |= setMissing(loaded, "compact.enabled", true);
        // The compact values are seeded from the older settings values, so turning compact on
        // keeps the same length, mode and suffix.
        changed |= setMissing(loaded, "compact.max-visible-length", loaded.getInt("settings.max-line-length", 30));
        changed |= setMissing(loaded, "compact.overflow-mode", loaded.getString("settings.overflow-mode", "truncate"));
        changed |= setMissing(loaded, "compact.overflow-suffix", loaded.getString("settings.overflow-suffix", "..."));
        // The old SNKA_PLAYER value is replaced under settings first, so rank.fallback-rank is
        // seeded from the cleaned value; the second check below catches a rank key that already
        // held the old value.
        if ("SNKA_PLAYER".equals(loaded.getString("settings.fallback-rank", ""))) {
            loaded.set("settings.fallback-rank", "Player");
            changed = true;
        }

        changed |= setMissing(loaded, "rank.use-luckperms", loaded.getBoolean("settings.use-luckperms", true));
        changed |= setMissing(loaded, "rank.use-vault", loaded.getBoolean("settings.use-vault", true));
        changed |= setMissing(loaded, "rank.operator-rank", "OP");
        changed |= setMissing(loaded, "rank.fallback-rank", loaded.getString("settings.fallback-rank", "Player"));
        if ("SNKA_PLAYER".equals(loaded.getString("rank.fallback-rank", ""))) {
            loaded.set("rank.fallback-rank", "Player");
            changed = true;
        }
        changed |= setMissing(loaded, "rank.capitalize-group-names", true);
        changed |= setMissing(loaded, "rank.replace-underscores", true);

        changed |= setMissing(loaded, "animation.title-interval-ticks", 80);
        changed |= setMissing(loaded, "animation.line-interval-ticks", 100);
        changed |= setMissing(loaded, "animation.smooth-mode", true);
        changed |= setMissing(loaded, "animation.avoid-critical-line-rotation", true);
        changed |= setMissing(loaded, "database.enabled", true);
        changed |= setMissing(loaded, "database.type", "sqlite");
        changed |= setMissing(loaded, "database.sqlite.file", "database.db");
        changed |= setMissing(loaded, "database.fallback-to-yaml", true);
        changed |= setMissing(loaded, "backups.enabled", true);
        changed |= setMissing(loaded, "backups.keep-last", 30);
        changed |= setMissing(loaded, "backups.create-before-web-save", true);
        changed |= setMissing(loaded, "backups.create-before-reload", false);

        // Computed before presets.active is filled in, because afterwards the key would always be
        // present and this test could not detect an old default.
        boolean oldDefaultPreset = !loaded.contains("presets.active") || "compact".equalsIgnoreCase(loaded.getString("presets.active", ""));
        changed |= setMissing(loaded, "presets.active", "green-yellow");
        // presets.compact is seeded from whatever scoreboard currently holds, so the existing
        // layout is kept as a selectable preset.
        if (!loaded.isConfigurationSection("presets.compact")) {
            loaded.set("presets.compact.title", loaded.getConfigurationSection("scoreboard.title"));
            loaded.set("presets.compact.lines", loaded.getList("scoreboard.lines"));
            changed = true;
        }
        if (!loaded.isConfigurationSection("presets.green-yellow")) {
            loaded.set("presets.green-yellow.title", greenYellowTitle());
            loaded.set("presets.green-yellow.lines", greenYellowLines());
            changed = true;
        }
        // Files below version 4 that were on the old default, or had no active preset, are
        // switched to green-yellow.
        if (version < 4 && oldDefaultPreset) {
            loaded.set("presets.active", "green-yellow");
            changed = true;
        }
        String active = loaded.getString("presets.active", "green-yellow");
        // Final guarantee: the active preset names an existing section, otherwise it is reset to
        // green-yellow, which the step above seeded when absent.
        if (!loaded.isConfigurationSection("presets." + active)) {
            loaded.set("presets.active", "green-yellow");
            changed = true;
        }
        return changed;
    }

    /**
     * Only absence triggers the write: an existing value is kept even if it has an unexpected
     * type. The return value feeds the changed flag.
     */
    private boolean setMissing(YamlConfiguration loaded, String path, Object value) {
        if (!loaded.contains(path)) {
            loaded.set(path, value);
            return true;
        }
        return false;
    }

    /**
     * Built from plain maps and lists so that set() stores them as nested YAML. The keys interval
     * and frames match what webSnapshot and presetSnapshot read back through title.frames.
     */
    private Map<String, Object> greenYellowTitle() {
        LinkedHashMap<String, Object> title = new LinkedHashMap<>();
        title.put("interval", 80);
        title.put("frames", JavaCompat.list(
                "&a&lMini&e&lBoard&6&lX",
                "&e&lMini&a&lBoard&6&lX",
                "&6&lMini&a&lBoard&e&lX",
                "&a&lNOVA &e&lV2",
                "&e&lNOVA&a&lSERV&6&lV2",
                "&6&lNOVA&e&lSERV&a&lV2"
        ));
        return title;
    }

    /**
     * Twelve static lines followed by one animated line with four frames of duration 100 each.
     * Text in percent signs is stored literally.
     */
    private List<Map<String, Object>> greenYellowLines() {
        return JavaCompat.list(
                staticLine("&8●──────●"),
                staticLine("&a&lPLAYER"),
                staticLine("&7▪ &eNAME &f%player_name%"),
                staticLine("&7▪ &eRANK &f%rank%"),
                staticLine("&8●──────●"),
                staticLine("&a&lSTATS"),
                staticLine("&7▪ &c❤ &f%health%&7/&f%max_health%"),
                staticLine("&7▪ &eLVL &f%level%"),
                staticLine("&7▪ &ePING &f%ping%ms"),
                staticLine("&8●──────●"),
                staticLine("&a&lSERVER"),
                staticLine("&7▪ &eONLINE &f%online%&7/&f%max_players%"),
                animatedLine(100, JavaCompat.list(
                        frame("&8● &eplay.example &8●", 100),
                        frame("&8● &aPlay fair! &8●", 100),
                        frame("&8● &6Welcome &f%player_name% &8●", 100),
                        frame("&8● &aEnjoy your stay &8●", 100)
                ))
        );
    }

    /**
     * Line shape: type "static" with a single text value.
     */
    private Map<String, Object> staticLine(String text) {
        LinkedHashMap<String, Object> line = new LinkedHashMap<>();
        line.put("type", "static");
        line.put("text", text);
        return line;
    }

    /**
     * Line shape: type "animated" with a shared interval and a list of frame maps.
     */
    private Map<String, Object> animatedLine(int interval, List<Map<String, Object>> frames) {
        LinkedHashMap<String, Object> line = new LinkedHashMap<>();
        line.put("type", "animated");
        line.put("interval", interval);
        line.put("frames", frames);
        return line;
    }

    /**
     * Frame shape: text plus its duration.
     */
    private Map<String, Object> frame(String text, int duration) {
        LinkedHashMap<String, Object> frame = new LinkedHashMap<>();
        frame.put("text", text);
        frame.put("duration", duration);
        return frame;
    }

    /**
     * Summarizes each preset section as its name, title frames and line count. lineCount is the
     * size of the map list, so an absent lines key counts as 0. Keys are filtered the same way as
     * in presetNames.
     */
    private Map<String, Object> presetSnapshot(FileConfiguration cfg) {
        LinkedHashMap<String, Object> presets = new LinkedHashMap<>();
        presets.put("active", cfg.getString("presets.active", "green-yellow"));
        List<Map<String, Object>> names = new ArrayList<>();
        ConfigurationSection section = cfg.getConfigurationSection("presets");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!"active".equalsIgnoreCase(key) && section.isConfigurationSection(key)) {
                    LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                    item.put("name", key);
                    item.put("titleFrames", cfg.getStringList("presets." + key + ".title.frames"));
                    item.put("lineCount", cfg.getMapList("presets." + key + ".lines").size());
                    names.add(item);
                }
            }
        }
        presets.put("items", names);
        return presets;
    }

    /**
     * Keeps only the newest keep-last backups by modification time and deletes the rest. Example:
     * keep 30 with 32 files deletes sorted indexes 30 and 31, the two oldest. With keep-last at or
     * above the file count, nothing is deleted.
     */
    private void pruneBackups() throws IOException {
        File[] files = backupFolder.listFiles((dir, name) -> name.startsWith("config-") && name.endsWith(".yml"));
        int keep = backupKeepLast();
        if (files == null || files.length <= keep) {
            return;
        }
        List<File> sorted = new ArrayList<>(JavaCompat.list(files));
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed());
        for (int i = keep; i < sorted.size(); i++) {
            Files.deleteIfExists(sorted.get(i).toPath());
        }
    }
}
