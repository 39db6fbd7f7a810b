// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Objective {
    void setDisplayName(String displayName) throws IllegalStateException, IllegalArgumentException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;

    /** Paper's: how the scores beside the rows are shown. */
    void numberFormat(NumberFormat format);
}
