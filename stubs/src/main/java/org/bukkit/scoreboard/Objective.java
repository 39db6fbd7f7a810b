// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.scoreboard;

/** A named set of scores, shown in a display slot. */
public interface Objective {
    String getName() throws IllegalStateException;

    String getDisplayName() throws IllegalStateException;

    void setDisplayName(String displayName) throws IllegalStateException, IllegalArgumentException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    DisplaySlot getDisplaySlot() throws IllegalStateException;

    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;
}
