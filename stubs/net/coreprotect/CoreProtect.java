// Stand-in for CoreProtect, which no registry serves: the plug-in that ValvoDex looks up, with the API members it calls.
package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() { return api; }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(api, this);
    }
}
