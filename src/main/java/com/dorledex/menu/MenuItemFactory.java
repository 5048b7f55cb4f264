/*
 * Turns a MenuButton into an ItemStack for one player, either from a chosen material or by copying
 * a given item, then fills its name and lore through TextService with the placeholder context.
 * Every item flag is hidden, and the item is tagged with the menu id and button id in its
 * persistent data. buttonId reads that button tag back, so an item can be matched to its button.
 * Custom model data and glint are set by reflection and skipped without error when this ItemMeta
 * has no such setter.
 */
package com.dorledex.menu;

import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderContext;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class MenuItemFactory {

    private final Plugin plugin;
    private final TextService textService;
    private final NamespacedKey menuKey;
    private final NamespacedKey buttonKey;

    public MenuItemFactory(Plugin plugin, TextService textService) {
        this.plugin = plugin;
        this.textService = textService;
        // Both keys are namespaced to the plugin; build writes them and buttonId reads buttonKey,
        // so these names must stay the same.
        this.menuKey = new NamespacedKey(plugin, "menu_id");
        this.buttonKey = new NamespacedKey(plugin, "button_id");
    }

    public ItemStack build(Player player, String menuId, MenuButton button, PlaceholderContext context) {
        // A non-blank texture forces a player head so the meta becomes a SkullMeta and the texture
        // can be applied below.
        Material material = button.texture() != null && !button.texture().isBlank()
                ? Material.PLAYER_HEAD
                : button.material();
        // A null material falls back to stone and the amount is raised to at least 1, so amount 0
        // gives a stack of 1.
        ItemStack item = new ItemStack(material == null ? Material.STONE : material, Math.max(1, button.amount()));
        applyMeta(player, menuId, button, context, item);
        return item;
    }

    public ItemStack build(Player player, String menuId, MenuButton button, PlaceholderContext context, ItemStack baseItem) {
        // A null or air base item falls back to the material-based build above.
        if (baseItem == null || baseItem.getType().isAir()) {
            return build(player, menuId, button, context);
        }
        ItemStack item = baseItem.clone();
        // Clamps the amount to between 1 and the item's max stack size, e.g. amount 100 on a
        // 64-stack item gives 64, and amount 0 gives 1.
        item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), button.amount())));
        applyMeta(player, menuId, button, context, item);
        return item;
    }

    private void applyMeta(Player player, String menuId, MenuButton button, PlaceholderContext context, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta are left unchanged, with no name, lore or tags.
        if (meta == null) {
            return;
        }
        meta.displayName(textService.component(player, button.title(), context));
        List<String> lore = button.lore() == null ? List.of() : button.lore();
        meta.lore(textService.components(player, lore, context));
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(menuKey, PersistentDataType.STRING, menuId);
        meta.getPersistentDataContainer().set(buttonKey, PersistentDataType.STRING, button.id());
        applyCustomModelData(meta, button.customModelData());
        applyGlow(meta, button.glow());

        // The texture is applied only when the meta is a SkullMeta, which holds for a textured
        // button or a head used as the base item.
        if (meta instanceof SkullMeta skullMeta) {
            TextureUtil.applyTexture(skullMeta, button.texture());
        }

        item.setItemMeta(meta);
    }

    /**
     * Returns null for an item without meta or without the button tag.
     */
    public String buttonId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(buttonKey, PersistentDataType.STRING);
    }

    private void applyCustomModelData(ItemMeta meta, int customModelData) {
        // Zero or negative means no custom model data is set.
        if (customModelData <= 0) {
            return;
        }
        try {
            // Looks up a setter that takes a boxed Integer; if the lookup or call fails, the item
            // is kept without model data.
            Method method = meta.getClass().getMethod("setCustomModelData", Integer.class);
            method.invoke(meta, customModelData);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void applyGlow(ItemMeta meta, boolean glow) {
        if (!glow) {
            return;
        }
        try {
            // Same reflective pattern as for model data: a missing glint setter leaves the item
            // without glint.
            Method method = meta.getClass().getMethod("setEnchantmentGlintOverride", Boolean.class);
            method.invoke(meta, Boolean.TRUE);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
