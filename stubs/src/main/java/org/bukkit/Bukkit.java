// Stand-in for the Bukkit API: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {

	static Server server;

	public static Server getServer(){
		return server;
	}

	public static Inventory createInventory(Object owner, int size, String title){
		return new Inventory(size, title);
	}

	public static Collection<Player> getOnlinePlayers(){
		return server.getOnlinePlayers();
	}

	public static Server getScheduler(){
		return server;
	}
}
