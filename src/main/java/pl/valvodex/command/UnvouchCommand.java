package pl.valvodex.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import pl.valvodex.ValvoDexPlugin;

/**
 * Revoking a sponsorship is disabled for regular players.
 * Revocation is only possible via admin: /svadmin revoke <player>
 */
public class UnvouchCommand implements CommandExecutor {

    public UnvouchCommand(ValvoDexPlugin plugin, Object ignored) {}

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        sender.sendMessage(Component.text("⛔ Players cannot revoke sponsorships.").color(NamedTextColor.RED));
        sender.sendMessage(Component.text("Only an administrator can do that: /svadmin revoke <player>")
            .color(NamedTextColor.GRAY));
        return true;
    }
}
