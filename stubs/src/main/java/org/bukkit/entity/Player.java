// Stand-in for the Bukkit API: an online player of the stand-in server. What it is sent is
// printed after its name and kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender {

	private final Server server;
	private final String name;
	private final boolean op;
	private final Set<String> permissions;
	private final List<String> received = new ArrayList<String>();
	private Location location;
	private Inventory openInventory;

	public Player(Server server, String name, Location location, boolean op, Set<String> permissions){
		this.server = server;
		this.name = name;
		this.location = location;
		this.op = op;
		this.permissions = permissions;
	}

	@Override
	public String getName(){
		return name;
	}

	@Override
	public boolean hasPermission(String permission){
		return op || permissions.contains(permission);
	}

	@Override
	public boolean isOp(){
		return op;
	}

	@Override
	public void sendMessage(String message){
		received.add(message);
		server.print(name + ": " + message);
	}

	/** Chat JSON, as a FancyMessage hands it over. */
	public void sendJsonMessage(String json){
		sendMessage(json);
	}

	public List<String> getReceived(){
		return received;
	}

	public Location getLocation(){
		return location;
	}

	public boolean teleport(Location location){
		this.location = location;
		server.print(name + " is now at " + location);
		return true;
	}

	public Inventory getOpenInventory(){
		return openInventory;
	}

	public void openInventory(Inventory inventory){
		openInventory = inventory;
	}

	public void closeInventory(){
		openInventory = null;
	}

	/** Text that starts with "/" runs as this player's command; anything else is said in chat. */
	public void chat(String text){
		server.chat(this, text);
	}
}
