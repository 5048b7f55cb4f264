/*
 * Defines a named team source that can report whether it is available and resolve players to
 * identities.
 */
package com.dorledex.team;

import org.bukkit.entity.Player;

public interface TeamProvider {
    String id();

    boolean available();

    TeamIdentity resolve(Player player);
}
