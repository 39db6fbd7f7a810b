// Stand-in server: the scoreboards (public classes with public methods, as the plugin reaches them by reflection).
// Below Minecraft 1.13 a team refuses a prefix or suffix over 16 characters, as those servers do.
package com.zallara.standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboards implements ScoreboardManager {
    /** The longest team prefix or suffix this version takes. */
    private final int teamPartLimit;
    private final Board main;

    StandInScoreboards(int teamPartLimit) {
        this.teamPartLimit = teamPartLimit;
        this.main = new Board(teamPartLimit);
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board(teamPartLimit);
    }

    public static final class Board implements Scoreboard {
        private final List<Obj> objectives = new ArrayList<Obj>();
        private final Map<DisplaySlot, Obj> slots = new EnumMap<DisplaySlot, Obj>(DisplaySlot.class);
        private final Map<String, BoardTeam> teams = new LinkedHashMap<String, BoardTeam>();
        private final int teamPartLimit;

        private Board(int teamPartLimit) {
            this.teamPartLimit = teamPartLimit;
        }

        @Override
        @Deprecated
        public Objective registerNewObjective(String name, String criteria) {
            return registerNewObjective(name, criteria, name);
        }

        @Override
        @Deprecated
        public Objective registerNewObjective(String name, String criteria, String displayName) {
            // A second objective with a name already in use is simply added here; Bukkit throws
            // IllegalArgumentException for it.
            Obj objective = new Obj(this, displayName);
            objectives.add(objective);
            return objective;
        }

        @Override
        public Team registerNewTeam(String name) {
            BoardTeam team = new BoardTeam(this, name);
            // Registering a name already in use replaces the old team here; Bukkit throws
            // IllegalArgumentException instead.
            teams.put(name, team);
            return team;
        }

        @Override
        public Team getTeam(String teamName) {
            return teams.get(teamName);
        }

        @Override
        public void resetScores(String entry) {
            for (Obj objective : objectives) {
                objective.scores.remove(entry);
            }
        }

        /** The sidebar title, then up to 15 rows (team prefix + entry + suffix) by score, highest first; null if none. */
        List<String> sidebar() {
            Obj sidebar = slots.get(DisplaySlot.SIDEBAR);
            if (sidebar == null) {
                return null;
            }
            final Map<String, Integer> scores = sidebar.scores;
            List<String> entries = new ArrayList<String>(scores.keySet());
            entries.sort((a, b) -> scores.get(a).equals(scores.get(b)) ? a.compareTo(b) : Integer.compare(scores.get(b), scores.get(a)));
            List<String> rows = new ArrayList<String>();
            rows.add(sidebar.displayName);
            for (String entry : entries.subList(0, Math.min(15, entries.size()))) {
                String row = entry;
                for (BoardTeam team : teams.values()) {
                    if (team.entries.contains(entry)) {
                        row = team.prefix + entry + team.suffix;
                        break;
                    }
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public static final class Obj implements Objective {
        private final Board board;
        private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
        private String displayName;

        private Obj(Board board, String displayName) {
            this.board = board;
            this.displayName = displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            board.slots.values().remove(this);
            if (slot != null) {
                board.slots.put(slot, this);
            }
        }

        @Override
        public Score getScore(String entry) {
            return score -> scores.put(entry, score);
        }

        @Override
        public void numberFormat(NumberFormat format) {
            // The console's sidebar shows no score numbers, so there is nothing to hide.
        }

        @Override
        public void unregister() {
            board.objectives.remove(this);
            board.slots.values().remove(this);
        }
    }

    public static final class BoardTeam implements Team {
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<String>();
        private String prefix = "";
        private String suffix = "";

        private BoardTeam(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        @Override
        public void setPrefix(String prefix) {
            this.prefix = checked(prefix);
        }

        @Override
        public void setSuffix(String suffix) {
            this.suffix = checked(suffix);
        }

        private String checked(String part) {
            // A null prefix or suffix throws NullPointerException here, where Bukkit throws
            // IllegalArgumentException.
            if (part.length() > board.teamPartLimit) {
                throw new IllegalArgumentException("A team prefix or suffix takes at most " + board.teamPartLimit + " characters");
            }
            return part;
        }

        @Override
        public void addEntry(String entry) {
            // An entry already on another team of this board stays there too here, and sidebar
            // rows use the first such team; on a real server, joining a team removes the entry
            // from its old one.
            entries.add(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        @Override
        @Deprecated
        public void addPlayer(OfflinePlayer player) {
            addEntry(player.getName());
        }

        @Override
        @Deprecated
        public boolean hasPlayer(OfflinePlayer player) {
            return hasEntry(player.getName());
        }

        @Override
        public void unregister() {
            // An unregistered team still works here; Bukkit's team methods throw
            // IllegalStateException once it is unregistered.
            board.teams.remove(name);
        }
    }
}
