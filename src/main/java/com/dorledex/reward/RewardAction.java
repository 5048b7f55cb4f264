/*
 * Applies one reward to a player for a koth, given a text argument.
 */
package com.dorledex.reward;

import com.dorledex.model.Koth;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface RewardAction {
    void execute(Player player, Koth koth, String argument);
}
