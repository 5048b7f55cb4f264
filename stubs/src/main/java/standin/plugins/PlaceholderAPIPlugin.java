// Stand-in for PlaceholderAPI (not the real plugin): the plugin, with the console command papi <player> <text>.
package standin.plugins;

import java.util.Arrays;
import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        registerCommand("papi", "Shows a text with its placeholders replaced for a player.", List.of(), (source, args) -> source.getSender().sendMessage(Component.text(
                args.length < 2 ? "Usage: papi <player> <text>" : PlaceholderAPI.setPlaceholders(Bukkit.getPlayer(Names.id(args[0])), String.join(" ", Arrays.copyOfRange(args, 1, args.length))))));
    }
}
