// Stand-in for the Paper API (not the real server): the ItemMeta implementation (+ leather, skull, data container).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Data data = new Data();
    private Integer customModelData;
    private Boolean glint;
    Color color;
    PlayerProfile profile;

    public static StandInItemMeta forType(Material type) {
        return switch (type) {
            case AIR -> null;
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> new Leather();
            case PLAYER_HEAD -> new Skull();
            default -> new StandInItemMeta();
        };
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glint = glint;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && data.values.isEmpty() && customModelData == null && glint == null
                && color == null && profile == null;
    }

    private List<Object> state() {
        return Arrays.asList(getClass(), displayName, lore, flags, data.values, customModelData, glint, color, profile);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.state().equals(state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Display name and lore are written as MiniMessage text, whereas Bukkit's item meta stores
     * them as JSON components. The skull profile is never written, so it is lost on a round trip
     * through deserialize.
     */
    public Map<String, Object> serialize() {
        MiniMessage mm = MiniMessage.miniMessage();
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", mm.serialize(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(mm::serialize).toList());
        }
        if (!flags.isEmpty()) {
            map.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (!data.values.isEmpty()) {
            Map<String, Object> pdc = new LinkedHashMap<>();
            data.values.forEach((key, value) -> pdc.put(key.toString(), value));
            map.put("pdc", pdc);
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (glint != null) {
            map.put("enchantment-glint-override", glint);
        }
        if (color != null) {
            map.put("color", color.asRGB());
        }
        return map;
    }

    /**
     * Bukkit builds a new meta from the map, but this stub fills the receiving object and merges
     * the flags and container entries into what it already holds.
     */
    public void deserialize(Map<?, ?> map) {
        MiniMessage mm = MiniMessage.miniMessage();
        if (map.get("display-name") != null) {
            displayName = mm.deserialize(map.get("display-name").toString());
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = lines.stream().map(line -> mm.deserialize(String.valueOf(line))).toList();
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (map.get("pdc") instanceof Map<?, ?> pdc) {
            pdc.forEach((key, value) -> data.values.put(NamespacedKey.fromString(key.toString()), value));
        }
        if (map.get("custom-model-data") instanceof Number n) {
            customModelData = n.intValue();
        }
        if (map.get("enchantment-glint-override") instanceof Boolean b) {
            glint = b;
        }
        if (map.get("color") instanceof Number n) {
            color = Color.fromRGB(n.intValue());
        }
    }

    @Override
    public String toString() {
        return serialize().toString();
    }

    public static class Leather extends StandInItemMeta implements LeatherArmorMeta {
        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }

    public static class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            this.profile = profile;
        }

        public PlayerProfile getPlayerProfile() {
            return profile;
        }
    }

    public static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        /**
         * The value is stored as given, without calling toPrimitive, so a custom
         * PersistentDataType's conversion never runs, unlike Paper.
         */
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        /**
         * A value stored under another type gives null here, while Paper's container throws
         * IllegalArgumentException in that case.
         */
        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }
    }
}
