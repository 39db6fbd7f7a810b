// Stand-in for a real server: the scoreboards of the stand-in server (public classes, as plugins reach them by reflection).
package com.zallara.standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Gives the main scoreboard and new ones; the nested classes are the scoreboard objects. */
public final class StandInScoreboards implements ScoreboardManager {
    private final Board main = new Board();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board();
    }

    private static void notNull(Object value, String what) {
        if (value == null) {
            throw new IllegalArgumentException(what + " cannot be null");
        }
    }

    /** A scoreboard: objectives by name and display slot, and teams. */
    public static final class Board implements Scoreboard {
        private final Map<String, Obj> objectives = new LinkedHashMap<String, Obj>();
        private final Map<DisplaySlot, Obj> slots = new EnumMap<DisplaySlot, Obj>(DisplaySlot.class);
        private final Map<String, BoardTeam> teams = new LinkedHashMap<String, BoardTeam>();

        @Override
        @Deprecated
        public Objective registerNewObjective(String name, String criteria) {
            return registerNewObjective(name, criteria, name);
        }

        @Override
        @Deprecated
        public Objective registerNewObjective(String name, String criteria, String displayName) {
            notNull(name, "Objective name");
            notNull(criteria, "Criteria");
            notNull(displayName, "Display name");
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            }
            Obj objective = new Obj(this, name, displayName);
            objectives.put(name, objective);
            return objective;
        }

        @Override
        public Objective getObjective(DisplaySlot slot) {
            notNull(slot, "Display slot");
            return slots.get(slot);
        }

        @Override
        public Team registerNewTeam(String name) {
            notNull(name, "Team name");
            if (teams.containsKey(name)) {
                throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            }
            BoardTeam team = new BoardTeam(this, name);
            teams.put(name, team);
            return team;
        }

        @Override
        public Team getTeam(String teamName) {
            notNull(teamName, "Team name");
            return teams.get(teamName);
        }

        @Override
        public Set<Team> getTeams() {
            return new LinkedHashSet<Team>(teams.values());
        }

        @Override
        public Set<String> getEntries() {
            Set<String> entries = new LinkedHashSet<String>();
            for (Obj objective : objectives.values()) {
                entries.addAll(objective.scores.keySet());
            }
            return entries;
        }

        @Override
        public Set<Score> getScores(String entry) {
            notNull(entry, "Entry");
            Set<Score> scores = new LinkedHashSet<Score>();
            for (Obj objective : objectives.values()) {
                if (objective.scores.containsKey(entry)) {
                    scores.add(new EntryScore(objective, entry));
                }
            }
            return scores;
        }

        @Override
        public void resetScores(String entry) {
            notNull(entry, "Entry");
            for (Obj objective : objectives.values()) {
                objective.scores.remove(entry);
            }
        }

        /** The team an entry belongs to, or null. */
        public Team getEntryTeam(String entry) {
            notNull(entry, "Entry");
            for (BoardTeam team : teams.values()) {
                if (team.entries.contains(entry)) {
                    return team;
                }
            }
            return null;
        }

        /** The rows of the sidebar, top to bottom: score descending, then entry. */
        List<String> sidebarEntries(Objective objective) {
            final Map<String, Integer> scores = ((Obj) objective).scores;
            List<String> entries = new ArrayList<String>(scores.keySet());
            java.util.Collections.sort(entries, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int byScore = Integer.compare(scores.get(b), scores.get(a));
                    return byScore != 0 ? byScore : a.compareTo(b);
                }
            });
            return entries.size() > 15 ? entries.subList(0, 15) : entries;
        }
    }

    /** An objective of a scoreboard. */
    public static final class Obj implements Objective {
        private final Board board;
        private final String name;
        private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
        private String displayName;
        private DisplaySlot slot;
        private boolean registered = true;

        private Obj(Board board, String name, String displayName) {
            this.board = board;
            this.name = name;
            this.displayName = displayName;
        }

        private void check() {
            if (!registered) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public String getDisplayName() {
            check();
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            notNull(displayName, "Display name");
            check();
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            if (this.slot != null) {
                board.slots.remove(this.slot);
            }
            if (slot != null) {
                Obj previous = board.slots.put(slot, this);
                if (previous != null && previous != this) {
                    previous.slot = null;
                }
            }
            this.slot = slot;
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            check();
            return slot;
        }

        @Override
        public Score getScore(String entry) {
            notNull(entry, "Entry");
            check();
            return new EntryScore(this, entry);
        }

        @Override
        public void unregister() {
            check();
            registered = false;
            board.objectives.remove(name);
            if (slot != null) {
                board.slots.remove(slot);
                slot = null;
            }
        }
    }

    /** One entry's score in one objective. */
    public static final class EntryScore implements Score {
        private final Obj objective;
        private final String entry;

        private EntryScore(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        @Override
        public String getEntry() {
            return entry;
        }

        @Override
        public int getScore() {
            objective.check();
            Integer value = objective.scores.get(entry);
            return value == null ? 0 : value;
        }

        @Override
        public void setScore(int score) {
            objective.check();
            objective.scores.put(entry, score);
        }
    }

    /** A team of a scoreboard. */
    public static final class BoardTeam implements Team {
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<String>();
        private String prefix = "";
        private String suffix = "";
        private boolean registered = true;

        private BoardTeam(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        private void check() {
            if (!registered) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public String getPrefix() {
            check();
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            notNull(prefix, "Prefix");
            check();
            this.prefix = prefix;
        }

        @Override
        public String getSuffix() {
            check();
            return suffix;
        }

        @Override
        public void setSuffix(String suffix) {
            notNull(suffix, "Suffix");
            check();
            this.suffix = suffix;
        }

        @Override
        public void addEntry(String entry) {
            notNull(entry, "Entry");
            check();
            for (BoardTeam other : board.teams.values()) {
                other.entries.remove(entry);
            }
            entries.add(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            notNull(entry, "Entry");
            check();
            return entries.contains(entry);
        }

        @Override
        public Set<String> getEntries() {
            check();
            return new LinkedHashSet<String>(entries);
        }

        @Override
        public boolean removeEntry(String entry) {
            notNull(entry, "Entry");
            check();
            return entries.remove(entry);
        }

        @Override
        @Deprecated
        public void addPlayer(OfflinePlayer player) {
            notNull(player, "OfflinePlayer");
            addEntry(player.getName());
        }

        @Override
        @Deprecated
        public boolean hasPlayer(OfflinePlayer player) {
            notNull(player, "OfflinePlayer");
            return hasEntry(player.getName());
        }

        @Override
        public void unregister() {
            check();
            registered = false;
            board.teams.remove(name);
        }
    }
}
