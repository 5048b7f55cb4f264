/*
 * Sets a skull's skin from a texture string. The string is either a direct http(s) URL or a Base64
 * text whose decoded content holds a quoted "url" field. Any input that yields no usable URL
 * leaves the meta untouched.
 */
package com.dorledex.menu;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

final class TextureUtil {

    /**
     * Captures the first quoted value after a "url" key, allowing whitespace around the colon.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private TextureUtil() {
    }

    static void applyTexture(SkullMeta meta, String texture) {
        if (texture == null || texture.isBlank()) {
            return;
        }
        String url = texture;
        if (!texture.startsWith("http://") && !texture.startsWith("https://")) {
            url = decodeTextureUrl(texture);
        }
        if (url == null || url.isBlank()) {
            return;
        }

        try {
            // The profile UUID is derived from the URL bytes, so the same texture always gets the
            // same id.
            PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
            profile.getTextures().setSkin(URI.create(url).toURL());
            meta.setPlayerProfile(profile);
        } catch (MalformedURLException | IllegalArgumentException ignored) {
        }
    }

    private static String decodeTextureUrl(String texture) {
        try {
            // Invalid Base64 throws IllegalArgumentException, which returns null so applyTexture
            // stops early.
            String decoded = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
            Matcher matcher = URL_PATTERN.matcher(decoded);
            return matcher.find() ? matcher.group(1) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
