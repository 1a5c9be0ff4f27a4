// Stand-in for CMI, which no registry serves: the plug-in with the API members that ValvoDex calls, its users and its ban commands.
package com.Zrips.CMI.Containers;

import java.util.UUID;

public class CMIUser {
    private final UUID uuid;
    private String name;
    private String banReason;
    private long bannedUntil;

    public CMIUser(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isBanned() { return banReason != null && System.currentTimeMillis() < bannedUntil; }

    public String getBanReason() { return banReason; }

    /** Until Long.MAX_VALUE for a permanent ban. */
    public void ban(String reason, long until) {
        banReason = reason; bannedUntil = until;
    }
}
