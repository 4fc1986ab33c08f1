// Stand-in for the Bukkit API: a titled chest inventory of numbered slots.
package org.bukkit.inventory;

import org.bukkit.Material;

public class Inventory {

	private final String title;
	private final ItemStack[] items;

	public Inventory(int size, String title){
		this.title = title;
		this.items = new ItemStack[size];
	}

	public String getName(){
		return title;
	}

	public int getSize(){
		return items.length;
	}

	/** An empty slot holds AIR. */
	public ItemStack getItem(int slot){
		return items[slot] == null ? new ItemStack(Material.AIR) : items[slot];
	}

	public void setItem(int slot, ItemStack item){
		items[slot] = item;
	}
}
