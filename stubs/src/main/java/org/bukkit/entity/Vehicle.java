// Stand-in for the Paper API (not the real server): a vehicle.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
