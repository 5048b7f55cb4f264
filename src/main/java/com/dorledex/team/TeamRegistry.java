/*
 * Keeps team providers keyed by lowercase id and sends each player lookup to the active one. The
 * individual provider is registered at construction and starts as the active one. It also stands
 * in whenever the active provider is unavailable or returns a null identity.
 */
package com.dorledex.team;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class TeamRegistry {
    private final TeamProvider fallbackProvider = new IndividualTeamProvider();
    private final Map<String, TeamProvider> providers = new ConcurrentHashMap<>();
    private volatile String activeProviderId = fallbackProvider.id();

    public TeamRegistry() {
        register(fallbackProvider);
    }

    public void register(TeamProvider provider) {
        if (provider == null || provider.id() == null || provider.id().isBlank()) {
            throw new IllegalArgumentException("Team provider id is required.");
        }
        // A later provider with the same id, in any letter case, replaces the earlier one.
        providers.put(provider.id().toLowerCase(), provider);
    }

    public Collection<TeamProvider> providers() {
        return providers.values();
    }

    public void activeProvider(String providerId) {
        // Null or unregistered ids are ignored, and the current provider stays active.
        if (providerId != null && providers.containsKey(providerId.toLowerCase())) {
            activeProviderId = providerId.toLowerCase();
        }
    }

    public TeamIdentity resolve(Player player) {
        TeamProvider provider = providers.getOrDefault(activeProviderId, fallbackProvider);
        if (!provider.available()) {
            provider = fallbackProvider;
        }
        TeamIdentity identity = provider.resolve(player);
        return identity == null ? fallbackProvider.resolve(player) : identity;
    }
}
