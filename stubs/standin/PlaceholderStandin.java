// Stand-in for the PlaceholderAPI plug-in, which no registry serves: its expansions are kept by the stub of
// me.clip.placeholderapi.PlaceholderAPI; its command: "papi parse NAME TEXT".
package standin;

import java.util.Arrays;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

final class PlaceholderStandin extends JavaPlugin implements CommandExecutor {

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equals("parse")) {
            sender.sendMessage("[PlaceholderAPI] Usage: papi parse <player> <text>");
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String parsed = PlaceholderAPI.setPlaceholders(((StandinServer) getServer()).offlinePlayer(args[1]), text);
        // Colour codes are shown with '&', as they are typed, rather than applied.
        sender.sendMessage("[PlaceholderAPI] " + parsed.replace('§', '&'));
        return true;
    }
}
