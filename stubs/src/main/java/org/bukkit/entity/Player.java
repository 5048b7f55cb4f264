// Stand-in for the Paper API (not the real server): an online player.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Declares only a small part of Bukkit's Player methods.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    Locale locale();

    void giveExp(int amount);

    void setFlying(boolean value);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendBlockChange(Location location, BlockData data);

    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);

    void showEntity(Plugin plugin, Entity entity);
}
