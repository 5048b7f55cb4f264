/*
 * Holds the data a placeholder lookup may read: an optional player, an optional koth and fixed
 * string values, all set through a fluent builder.
 */
package com.dorledex.placeholder;

import com.dorledex.model.Koth;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PlaceholderContext {
    private final Player player;
    private final Koth koth;
    private final Map<String, String> values;

    /**
     * Map.copyOf takes an unmodifiable snapshot, so later builder calls never change a context
     * that is already built.
     */
    private PlaceholderContext(Player player, Koth koth, Map<String, String> values) {
        this.player = player;
        this.koth = koth;
        this.values = Map.copyOf(values);
    }

    /**
     * Player and koth are both null here, so resolvers must handle null for either.
     */
    public static PlaceholderContext empty() {
        return new PlaceholderContext(null, null, Map.of());
    }

    public static PlaceholderContext of(Player player) {
        return builder().player(player).build();
    }

    public static PlaceholderContext of(Koth koth) {
        return builder().koth(koth).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Player player() {
        return player;
    }

    public Koth koth() {
        return koth;
    }

    public Map<String, String> values() {
        return values;
    }

    public static final class Builder {
        private Player player;
        private Koth koth;
        private final Map<String, String> values = new HashMap<>();

        public Builder player(Player player) {
            this.player = player;
            return this;
        }

        public Builder koth(Koth koth) {
            this.koth = koth;
            return this;
        }

        /**
         * Pairs with a null key or value are dropped, which also keeps Map.copyOf from throwing.
         * Values are stored as String.valueOf text, so 5 becomes "5". A repeated key keeps the
         * last value.
         */
        public Builder value(String key, Object value) {
            if (key != null && value != null) {
                this.values.put(key, String.valueOf(value));
            }

            return this;
        }

        public PlaceholderContext build() {
            return new PlaceholderContext(this.player, this.koth, this.values);
        }
    }
}
