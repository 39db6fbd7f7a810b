// Stand-in for the LuckPerms plugin, for the stand-in server, over the real LuckPerms API (net.luckperms:api):
// it hands out a LuckPerms instance through LuckPermsProvider.get() that answers from
// plugins/LuckPerms/groups.yml ("players:" player name -> group, "display-names:" group -> display name).
// Only what MiniBoardX calls is answered: a user's primary group and a group's display name, through the user
// and group managers; a player not listed has no user, a group with no display name is not loaded, and every
// other API call is refused.
package com.zallara.standin.plugins;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {
    private YamlConfiguration groups;

    @Override
    public void onEnable() {
        groups = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "groups.yml"));
        Map<String, Function<Object[], Object>> luckPerms = new HashMap<String, Function<Object[], Object>>();
        luckPerms.put("getUserManager", none -> api(UserManager.class, "getUser", args -> user((UUID) args[0])));
        luckPerms.put("getGroupManager", none -> api(GroupManager.class, "getGroup", args -> group((String) args[0])));
        provider("register", api(LuckPerms.class, luckPerms));
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    private User user(UUID id) {
        Player player = Bukkit.getPlayer(id);
        String group = player == null ? null : groups.getString("players." + player.getName(), null);
        return group == null ? null : api(User.class, "getPrimaryGroup", none -> group);
    }

    private Group group(String name) {
        String displayName = groups.getString("display-names." + name, null);
        return displayName == null ? null : api(Group.class, "getDisplayName", none -> displayName);
    }

    private static <T> T api(Class<T> type, String method, Function<Object[], Object> answer) {
        return api(type, Collections.singletonMap(method, answer));
    }

    /** An object of an API interface that answers the named methods and refuses every other. */
    private static <T> T api(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException("The stand-in LuckPerms does not answer " + method.getName());
            }
            return answer.apply(args);
        }));
    }

    /** LuckPermsProvider's register and unregister are package-private: the plugin that implements the API calls them. */
    private static void provider(String name, Object... args) {
        try {
            Method method = LuckPermsProvider.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not " + name + " the LuckPerms API", ex);
        }
    }
}
