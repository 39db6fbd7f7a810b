// Stand-in for Vault's permission service type (no registry serves Vault's API), in the stand-in Vault
// plugin: only the call MiniBoardX makes.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {
    /** The player's primary group, or null when there is none. */
    public abstract String getPrimaryGroup(Player player);
}
