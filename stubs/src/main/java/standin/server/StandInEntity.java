// Stand-in server (not Paper): base of the entities (id, type, location, removal, default visibility).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public abstract class StandInEntity implements Entity {
    final StandInServer server;
    private final UUID id;
    private final EntityType type;
    volatile Location location;
    volatile boolean dead;
    volatile boolean visibleByDefault = true;

    StandInEntity(StandInServer server, UUID id, EntityType type, Location location) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        server.entities.remove(id);
    }

    /**
     * This always returns true, even for a removed entity, whereas Paper refuses to teleport a
     * removed entity or one that carries passengers.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    /**
     * This completes at once, with none of Paper's asynchronous chunk loading.
     */
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    public boolean isInsideVehicle() {
        return false;
    }

    public boolean leaveVehicle() {
        return false;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>();
    }

    public void setPersistent(boolean persistent) {
        // nothing is saved by the stand-in
    }

    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }
}
