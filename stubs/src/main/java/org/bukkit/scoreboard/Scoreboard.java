// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.scoreboard;

import java.util.Set;

/** A set of objectives, scores and teams that players can be shown. */
public interface Scoreboard {
    @Deprecated
    Objective registerNewObjective(String name, String criteria) throws IllegalArgumentException;

    @Deprecated
    Objective registerNewObjective(String name, String criteria, String displayName) throws IllegalArgumentException;

    Objective getObjective(DisplaySlot slot) throws IllegalArgumentException;

    Team registerNewTeam(String name) throws IllegalArgumentException;

    Team getTeam(String teamName) throws IllegalArgumentException;

    Set<Team> getTeams();

    Set<String> getEntries();

    Set<Score> getScores(String entry) throws IllegalArgumentException;

    void resetScores(String entry) throws IllegalArgumentException;
}
