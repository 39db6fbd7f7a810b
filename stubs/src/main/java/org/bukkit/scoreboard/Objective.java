// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplayName(String displayName) throws IllegalStateException, IllegalArgumentException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;
}
