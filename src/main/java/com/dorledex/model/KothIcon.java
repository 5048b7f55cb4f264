/*
 * Describes a KOTH icon and converts it to and from a Bukkit configuration section. fromSection
 * falls back to BEACON for a missing section or material. write sets unused options to null, which
 * removes those keys from the section.
 */
package com.dorledex.model;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public record KothIcon(Material material, int customModelData, String texture, boolean glow) {

    public static KothIcon defaults() {
        return new KothIcon(Material.BEACON, 0, "", true);
    }

    public static KothIcon fromSection(ConfigurationSection section) {
        if (section == null) {
            return defaults();
        }
        // matchMaterial returns null for an unknown name such as "NOT_A_BLOCK", so the value falls
        // back to BEACON below.
        Material material = Material.matchMaterial(section.getString("material", "BEACON"));
        return new KothIcon(
                material == null ? Material.BEACON : material,
                section.getInt("custom-model-data", 0),
                section.getString("texture", ""),
                section.getBoolean("glow", false)
        );
    }

    public void write(ConfigurationSection section) {
        section.set("material", material.name());
        section.set("custom-model-data", customModelData <= 0 ? null : customModelData);
        section.set("texture", texture == null || texture.isBlank() ? null : texture);
        section.set("glow", glow);
    }
}
