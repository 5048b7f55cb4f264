// Stand-in server (not Paper): a flat world (STONE below y=64, AIR above) with changed blocks kept in a map.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private static final BlockData STONE = new StandInBlockData(Material.STONE);
    private static final BlockData AIR = new StandInBlockData(Material.AIR);
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<List<Integer>, BlockData> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID is derived from the name, so two worlds with the same name share it, whereas
        // Bukkit keeps a world's UUID in its saved data.
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return id;
    }

    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    BlockData data(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 64 ? STONE : AIR);
    }

    void set(int x, int y, int z, BlockData data) {
        blocks.put(List.of(x, y, z), data);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item drops at the exact location, without the random offset Bukkit adds.
        StandInItem entity = new StandInItem(server, location, item.clone());
        server.entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != TextDisplay.class) {
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        }
        T entity = type.cast(new StandInTextDisplay(server, location));
        if (function != null) {
            function.accept(entity);
        }
        server.entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
