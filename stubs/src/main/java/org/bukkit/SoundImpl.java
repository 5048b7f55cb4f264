// Stand-in for the Paper API (not the real server): the known sounds, by key and by enum-style name.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SoundImpl implements Sound {
    static final Map<NamespacedKey, Sound> BY_KEY = new HashMap<>();
    static final Map<String, Sound> BY_NAME = new HashMap<>();

    static {
        // Only the sound keys in this list are known to this stub; the game's sound registry holds
        // many more, and any other key or name has no entry in these maps.
        for (String key : ("entity.experience_orb.pickup ui.button.click block.note_block.pling block.note_block.bell block.note_block.bass"
                + " block.note_block.harp entity.player.levelup entity.ender_dragon.growl block.chest.open block.chest.close entity.villager.no"
                + " entity.villager.yes ui.toast.challenge_complete ui.toast.in entity.wither.spawn block.anvil.land entity.generic.explode"
                + " entity.item.pickup entity.enderman.teleport entity.lightning_bolt.thunder block.beacon.activate block.beacon.deactivate"
                + " entity.firework_rocket.launch entity.arrow.hit_player").split(" ")) {
            SoundImpl sound = new SoundImpl(NamespacedKey.minecraft(key));
            BY_KEY.put(sound.key, sound);
            BY_NAME.put(key.toUpperCase(Locale.ROOT).replace('.', '_'), sound);
        }
    }

    private final NamespacedKey key;

    private SoundImpl(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey();
    }
}
