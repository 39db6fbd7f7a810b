// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.command;

/** The console or a player. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
