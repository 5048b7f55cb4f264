/*
 * Holds one menu button's configuration: the slots it fills, its item look, an optional
 * permission, and string action lists keyed by name.
 */
package com.dorledex.menu;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public record MenuButton(
        String id,
        List<Integer> slots,
        Material material,
        String title,
        List<String> lore,
        int amount,
        int customModelData,
        boolean glow,
        String texture,
        String permission,
        Map<String, List<String>> actions
) {
}
