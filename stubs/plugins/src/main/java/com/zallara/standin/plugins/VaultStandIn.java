// Stand-in for the Vault plugin, for the stand-in server: it registers a permission service with the
// server's ServicesManager that answers each player's primary group from plugins/Vault/groups.yml
// ("players:" player name -> group).
package com.zallara.standin.plugins;

import java.io.File;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "groups.yml"));
        getServer().getServicesManager().register(Permission.class, new GroupsPermission(groups), this, ServicePriority.Normal);
    }

    /** Public, as plugins call it by reflection on its own class. */
    public static final class GroupsPermission extends Permission {
        private final YamlConfiguration groups;

        GroupsPermission(YamlConfiguration groups) {
            this.groups = groups;
        }

        @Override
        public String getPrimaryGroup(Player player) {
            return groups.getString("players." + player.getName(), null);
        }
    }
}
