// Stand-in for the Bukkit API: runs the commands handed to it.
package org.bukkit.command;

public interface CommandExecutor {

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
