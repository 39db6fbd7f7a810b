package com.zallara.miniboardx.util;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.board.PlayerBoard;
import com.zallara.miniboardx.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The lines /mbx debug prints. With no target, a player sender reports on their own board.
 */
public final class DebugUtil {
    private DebugUtil() {}

    public static List<String> collect(MiniBoardXPlugin plugin, CommandSender sender, Player target) {
        List<String> lines = new ArrayList<String>();
        ConfigManager config = plugin.getConfigManager();
        lines.add("&7Config valid: &f" + config.isValid());
        if (!config.getLastError().isEmpty()) lines.add("&7Last error: &c" + config.getLastError());
        for (String warning : config.getLastWarnings()) lines.add("&7Warning: &e" + warning);
        lines.add("&7Active preset: &f" + config.activePreset());
        lines.add("&7Animation tick: &f" + plugin.getBoardManager().getAnimationTick());
        lines.add("&7Title frame: &f" + plugin.getBoardManager().getCurrentTitleFrameIndex());
        lines.add("&7Active boards: &f" + plugin.getBoardManager().getBoardCount());
        lines.add("&7Max line length: &f" + config.getMaxLineLength() + " &7(" + config.getOverflowMode() + ")");
        lines.add("&7Scheduler: &f" + plugin.getSchedulerAdapter().mode());
        Player player = target != null ? target : sender instanceof Player ? (Player) sender : null;
        if (player == null) return lines;
        lines.add("&7Player: &f" + player.getName());
        lines.add("&7Board enabled: &f" + plugin.getDataManager().isScoreboardEnabled(player.getUniqueId()));
        lines.add("&7Rank source: &f" + plugin.getPlaceholderManager().rankSource(player));
        PlayerBoard board = plugin.getBoardManager().getBoard(player.getUniqueId());
        if (board == null) {
            lines.add("&7Board: &fnone");
            return lines;
        }
        lines.add("&7Longest line: &f" + board.getLongestVisibleLength());
        lines.add("&7Lines truncated: &f" + board.wasAnyLineTruncated());
        lines.add("&7Strikethrough risk: &f" + board.hasStrikethroughRisk());
        lines.add("&7Score numbers hidden: &f" + board.areScoreNumbersHidden());
        return lines;
    }
}
