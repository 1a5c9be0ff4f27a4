// Stand-in for CMI, which no registry serves: the plug-in with the API members that ValvoDex calls, its users and its ban commands.
package com.Zrips.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.Zrips.CMI.Containers.CMIUser;

import org.bukkit.entity.Player;

public class PlayerManager {
    private final Map<UUID, CMIUser> users = new ConcurrentHashMap<>();

    void add(Player player) {
        users.computeIfAbsent(player.getUniqueId(), CMIUser::new).setName(player.getName());
    }

    public CMIUser getUser(UUID uuid) { return users.get(uuid); }

    public CMIUser getUser(String name) {
        return users.values().stream().filter(user -> user.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
