// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command with a name and aliases. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<String>();

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<String>(aliases);
        return this;
    }
}
