// Stand-in for the Paper API (not the real server): entity types (a subset).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, TEXT_DISPLAY, ARROW, MINECART, PIG, ZOMBIE
}
