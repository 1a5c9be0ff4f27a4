// Stand-in for PlaceholderAPI, which no registry serves: only the members that ValvoDex or the stand-in server call.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
