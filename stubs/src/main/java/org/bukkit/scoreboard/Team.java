// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scoreboard;

import org.bukkit.OfflinePlayer;

public interface Team {
    void setPrefix(String prefix) throws IllegalStateException, IllegalArgumentException;

    void setSuffix(String suffix) throws IllegalStateException, IllegalArgumentException;

    void addEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    boolean hasEntry(String entry) throws IllegalArgumentException, IllegalStateException;

    @Deprecated
    void addPlayer(OfflinePlayer player) throws IllegalStateException, IllegalArgumentException;

    @Deprecated
    boolean hasPlayer(OfflinePlayer player) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;
}
