// Stand-in for the Paper API (not the real server): a stack of items with optional meta; YAML (de)serialisable.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInItemMeta.forType(type);
    }

    /**
     * This stub always returns true and makes no applicability check, where Bukkit returns false
     * when the meta does not apply to the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        StandInItemMeta m = (StandInItemMeta) itemMeta;
        meta = m == null || m.isEmpty() ? null : m.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && i.amount == amount && isSimilar(i);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta.serialize()) + "}";
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        ItemStack item = new ItemStack(type == null ? Material.AIR : type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        StandInItemMeta meta = StandInItemMeta.forType(item.type);
        if (meta != null && map.get("meta") instanceof Map<?, ?> values) {
            meta.deserialize(values);
            item.setItemMeta(meta);
        }
        return item;
    }
}
