/*
 * Resolves each player to a solo team identity built from the player's UUID and name, and always
 * reports itself as available.
 */
package com.dorledex.team;

import org.bukkit.entity.Player;

public final class IndividualTeamProvider implements TeamProvider {
    @Override
    public String id() {
        return "individual";
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public TeamIdentity resolve(Player player) {
        return TeamIdentity.individual(player.getUniqueId().toString(), player.getName());
    }
}
