// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean isBanned();
}
