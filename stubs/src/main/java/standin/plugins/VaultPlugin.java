// Stand-in for Vault (not the real plugin): an Economy in the ServicesManager keeping balances in memory; console command balance <player>.
package standin.plugins;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        registerCommand("balance", "Shows a player's balance.", List.of(), (source, args) -> source.getSender().sendMessage(Component.text(
                args.length < 1 ? "Usage: balance <player>" : String.format(Locale.ROOT, "%s: %.2f", args[0], balances.getOrDefault(Names.id(args[0]), 0D)))));
    }

    /**
     * Vault's depositPlayer returns an EconomyResponse that tells whether the deposit succeeded;
     * this one returns nothing and always adds the amount.
     */
    @Override
    public void depositPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        Bukkit.getConsoleSender().sendMessage(Component.text(String.format(Locale.ROOT, "[Vault] %.2f deposited to %s, balance %.2f",
                amount, player instanceof Player online ? online.getName() : player.getUniqueId(), balance)));
    }
}
