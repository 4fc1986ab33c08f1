// Stand-in for the Bukkit API: whoever sends a command.
package org.bukkit.command;

public interface CommandSender {

	String getName();

	boolean hasPermission(String permission);

	boolean isOp();

	void sendMessage(String message);
}
