// Stand-in for Vault (not the real plugin): the economy service, with the one member DorleDex calls (the real one returns an EconomyResponse).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    void depositPlayer(OfflinePlayer player, double amount);
}
