// Stand-in for the Paper API (not the real server): a dropped item entity.
package org.bukkit.entity;

public interface Item extends Entity {
}
