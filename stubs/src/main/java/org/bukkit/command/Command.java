// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.command;

public abstract class Command {
    protected Command(String name) {
    }
}
