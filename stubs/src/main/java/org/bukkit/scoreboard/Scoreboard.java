// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scoreboard;

public interface Scoreboard {
    @Deprecated
    Objective registerNewObjective(String name, String criteria) throws IllegalArgumentException;

    @Deprecated
    Objective registerNewObjective(String name, String criteria, String displayName) throws IllegalArgumentException;

    Team registerNewTeam(String name) throws IllegalArgumentException;

    Team getTeam(String teamName) throws IllegalArgumentException;

    void resetScores(String entry) throws IllegalArgumentException;
}
