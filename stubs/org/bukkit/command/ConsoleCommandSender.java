// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
