// Stand-in for the Paper API (not the real server): a sound (interface, as in Paper 1.21.3+).
package org.bukkit;

public interface Sound extends Keyed {
    static Sound valueOf(String name) {
        Sound sound = SoundImpl.BY_NAME.get(name);
        if (sound == null) {
            throw new IllegalArgumentException("No sound named " + name);
        }
        return sound;
    }
}
