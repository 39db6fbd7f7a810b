// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.OfflinePlayer;

/** A group of entries sharing a prefix and suffix. */
public interface Team {
    String getName() throws IllegalStateException;

    String getPrefix() throws IllegalStateException;

    void setPrefix(String prefix) throws IllegalStateException, IllegalArgumentException;

    String getSuffix() throws IllegalStateException;

    void setSuffix(String suffix) throws IllegalStateException, IllegalArgumentException;

    void addEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    boolean hasEntry(String entry) throws IllegalArgumentException, IllegalStateException;

    Set<String> getEntries() throws IllegalStateException;

    boolean removeEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    @Deprecated
    void addPlayer(OfflinePlayer player) throws IllegalStateException, IllegalArgumentException;

    @Deprecated
    boolean hasPlayer(OfflinePlayer player) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;
}
