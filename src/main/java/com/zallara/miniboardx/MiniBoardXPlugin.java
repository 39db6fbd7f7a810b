/*
 * Bukkit entry point that builds the plugin's managers in a fixed order on enable, hooks the
 * command and the join/quit listener, and shuts the managers down on disable. The config is loaded
 * first and the scheduler adapter is created before any manager schedules work, because
 * BoardManager reads both through the getters. reloadMiniBoardX reruns the load steps on the same
 * manager instances rather than creating new ones. Other classes reach every manager only through
 * the getters at the bottom.
 */
package com.zallara.miniboardx;

import com.zallara.miniboardx.board.BoardManager;
import com.zallara.miniboardx.command.MiniBoardXCommand;
import com.zallara.miniboardx.compat.CompatibilityManager;
import com.zallara.miniboardx.config.ConfigManager;
import com.zallara.miniboardx.config.DataManager;
import com.zallara.miniboardx.database.DatabaseManager;
import com.zallara.miniboardx.message.MessageManager;
import com.zallara.miniboardx.placeholder.PlaceholderManager;
import com.zallara.miniboardx.scheduler.SchedulerAdapter;
import com.zallara.miniboardx.scheduler.SchedulerFactory;
import com.zallara.miniboardx.web.WebServerManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MiniBoardXPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private SchedulerAdapter schedulerAdapter;
    private CompatibilityManager compatibilityManager;
    private DatabaseManager databaseManager;
    private DataManager dataManager;
    private MessageManager messageManager;
    private PlaceholderManager placeholderManager;
    private BoardManager boardManager;
    private WebServerManager webServerManager;

    @Override
    public void onEnable() {
        this.configManager = new ConfigManager(this);
        // A failed load does not stop startup: every manager is still built, and only scoreboard
        // rendering is held back further down.
        boolean configOk = this.configManager.load();
        this.schedulerAdapter = SchedulerFactory.create(this);
        this.compatibilityManager = new CompatibilityManager(this);
        this.compatibilityManager.detect();
        this.messageManager = new MessageManager(this);
        this.messageManager.load();
        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.initialize();
        this.dataManager = new DataManager(this);
        this.dataManager.load();
        this.placeholderManager = new PlaceholderManager(this);
        this.placeholderManager.hook();
        this.boardManager = new BoardManager(this);
        // The listener is registered even when rendering is not started, and onJoin calls the data
        // manager, which is why DataManager is loaded before this line.
        getServer().getPluginManager().registerEvents(this.boardManager, this);
        this.webServerManager = new WebServerManager(this);

        MiniBoardXCommand command = new MiniBoardXCommand(this);
        PluginCommand pluginCommand = getCommand("miniboardx");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } else {
            // A missing command entry is only logged; the plugin keeps running without the
            // command.
            getLogger().severe("Command miniboardx is missing from plugin.yml.");
        }

        // Rendering starts only when the config loaded and the scoreboard is enabled; a valid
        // config with the scoreboard turned off stays silent.
        if (configOk && this.configManager.isScoreboardEnabled()) {
            this.boardManager.start();
        } else if (!configOk) {
            getLogger().warning("Scoreboard rendering is disabled until config.yml is fixed.");
        }
        // The web server depends only on webEnabled, so it can start even when the config load
        // reported a problem.
        if (this.configManager.webEnabled()) {
            this.webServerManager.start();
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped partway, leaving later
        // managers unset.
        if (this.boardManager != null) {
            // With no config manager the player scoreboards are reset by default (true is passed).
            this.boardManager.stop(this.configManager == null || this.configManager.resetPlayerScoreboardOnDisable());
        }
        if (this.schedulerAdapter != null) {
            this.schedulerAdapter.cancelAll();
        }
        if (this.webServerManager != null) {
            this.webServerManager.stop();
        }
        // Data is saved before the database is closed.
        if (this.dataManager != null) {
            this.dataManager.save();
        }
        if (this.databaseManager != null) {
            this.databaseManager.close();
        }
    }

    /**
     * Reloads messages, config, database, data and placeholders, then restarts or stops the board;
     * the web server is touched only when restartWeb is true. Returns whether config.yml loaded,
     * and it expects onEnable to have set configManager.
     */
    public boolean reloadMiniBoardX(boolean restartWeb) {
        if (this.messageManager != null) {
            this.messageManager.load();
        }
        boolean configOk = this.configManager.load();
        if (this.databaseManager != null) {
            this.databaseManager.initialize();
        }
        if (this.dataManager != null) {
            this.dataManager.load();
        }
        if (this.placeholderManager != null) {
            this.placeholderManager.hook();
        }
        if (this.boardManager != null) {
            if (configOk && this.configManager.isScoreboardEnabled()) {
                // start() cancels any running timer first, so repeated reloads replace the timer
                // instead of adding another.
                this.boardManager.start();
                this.boardManager.refreshAll();
            } else {
                // false is passed here, so player scoreboards are not reset, unlike the default
                // used on disable.
                this.boardManager.stop(false);
            }
        }
        if (restartWeb && this.webServerManager != null) {
            if (this.configManager.webEnabled()) {
                this.webServerManager.restart();
            } else {
                this.webServerManager.stop();
            }
        }
        return configOk;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SchedulerAdapter getSchedulerAdapter() {
        return schedulerAdapter;
    }

    public CompatibilityManager getCompatibilityManager() {
        return compatibilityManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    public BoardManager getBoardManager() {
        return boardManager;
    }

    public WebServerManager getWebServerManager() {
        return webServerManager;
    }
}
