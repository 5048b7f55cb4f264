// Stand-in for the Paper API (not the real server): keyed registries (only sounds).
package org.bukkit;

public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = SoundImpl.BY_KEY::get;

    T get(NamespacedKey key);
}
