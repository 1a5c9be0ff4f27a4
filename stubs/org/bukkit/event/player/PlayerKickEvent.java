// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private final Component kickReason;
    private Component leaveMessage;
    private boolean cancelled;

    public PlayerKickEvent(Player playerKicked, Component kickReason, Component leaveMessage) {
        super(playerKicked);
        this.kickReason = kickReason; this.leaveMessage = leaveMessage;
    }

    public Component reason() { return kickReason; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
