// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player joins. */
public class PlayerJoinEvent extends PlayerEvent {
    private String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage;
    }
}
