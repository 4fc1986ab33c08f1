// Stand-in for the Bukkit API: head variants in data-value order, so PLAYER has ordinal 3.
package org.bukkit;

public enum SkullType {
	SKELETON, WITHER, ZOMBIE, PLAYER
}
