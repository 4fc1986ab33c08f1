// Stand-in for the Bukkit API: the item types the plug-in names, and AIR for an empty slot.
package org.bukkit;

public enum Material {
	AIR, SKULL_ITEM, DOUBLE_PLANT, COMMAND, PAPER, RED_MUSHROOM, SPONGE, STAINED_GLASS_PANE
}
