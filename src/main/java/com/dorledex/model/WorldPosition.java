/*
 * Position stored by world name plus coordinates and view angles, convertible to and from a Bukkit
 * Location and a config section; toLocation returns null while the named world is not loaded.
 */
package com.dorledex.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public record WorldPosition(String worldName, double x, double y, double z, float yaw, float pitch) {

    public static WorldPosition from(Location location) {
        // The location must have a world.
        return new WorldPosition(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public static WorldPosition fromSection(ConfigurationSection section) {
        // No section or no world key gives null; missing coordinates and angles read as 0.
        if (section == null || section.getString("world") == null) {
            return null;
        }
        return new WorldPosition(section.getString("world"), section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    public void write(ConfigurationSection section) {
        section.set("world", worldName);
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
        // Angles are written as doubles and cast back to float by fromSection.
        section.set("yaw", (double) yaw);
        section.set("pitch", (double) pitch);
    }

    public Location toLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }
}
