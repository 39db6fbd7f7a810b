// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.scoreboard;

/** One entry's score in one objective. */
public interface Score {
    String getEntry();

    int getScore() throws IllegalStateException;

    void setScore(int score) throws IllegalStateException;
}
