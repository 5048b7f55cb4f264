// Stand-in for the Paper API (not the real server): an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isDead();

    void remove();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean isInsideVehicle();

    boolean leaveVehicle();

    List<Entity> getPassengers();

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);
}
