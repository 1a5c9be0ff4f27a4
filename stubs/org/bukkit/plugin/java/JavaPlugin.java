// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** What the server's plug-in loader hands over before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder; this.logger = logger;
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public final Server getServer() { return server; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final String getName() { return meta.getName(); }

    public final PluginMeta getPluginMeta() { return meta; }

    public final File getDataFolder() { return dataFolder; }

    /**
     * Only the bare name is looked up; Bukkit also tries the plug-in's name, a colon, then the
     * name.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Bukkit also sets the jar's config.yml as defaults; here a key absent from the data
        // folder's file has none.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies config.yml out of the plug-in's resources when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
