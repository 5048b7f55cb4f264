package com.dorledex.util;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/**
 * Resolves configured Minecraft sound keys.
 *
 * <p>Accepts namespaced sound keys such as {@code entity.hostile.death} as well as
 * enum-style values (including underscores).</p>
 */
public final class SoundResolver {
    private SoundResolver() {
    }

    /**
     * Resolves a sound from an enum name, a namespaced key, or a bare Minecraft sound key.
     */
    public static Sound resolve(String configured) {
        if (configured == null || configured.isBlank()) {
            return null;
        }

        String value = configured.trim();
        Sound enumSound = enumSound(value);
        if (enumSound != null) {
            return enumSound;
        }

        String key = value.toLowerCase(Locale.ROOT).replace(' ', '_');
        Sound sound = registrySound(key);
        if (sound != null) {
            return sound;
        }

        return registrySound(key.replace('_', '.'));
    }

    private static Sound enumSound(String value) {
        String enumName = value.toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_');
        try {
            return Sound.valueOf(enumName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Sound registrySound(String key) {
        NamespacedKey namespacedKey = NamespacedKey.fromString(key);
        if (namespacedKey == null) {
            namespacedKey = NamespacedKey.minecraft(key);
        }
        return Registry.SOUNDS.get(namespacedKey);
    }
}
