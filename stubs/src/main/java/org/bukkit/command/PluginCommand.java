// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command from a plugin.yml; the server creates it, the plugin sets its handlers. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
