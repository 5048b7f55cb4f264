// Stand-in for UltimateClans (not the real plugin): a clan for each player, set with the console command clan <player> <clan|none>.
package standin.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.java.JavaPlugin;

public final class UltimateClansPlugin extends JavaPlugin {
    private final PlayerAPI players = new PlayerAPI();

    @Override
    public void onEnable() {
        registerCommand("clan", "Puts a player in a clan (none: in no clan).", List.of(), (source, args) -> source.getSender().sendMessage(Component.text(
                args.length < 2 ? "Usage: clan <player> <clan|none>" : players.set(Names.id(args[0]), args[1]) == null ? args[0] + " is in no clan" : args[0] + " is in clan " + args[1])));
    }

    public PlayerAPI getPlayerAPI() {
        return players;
    }

    public static final class PlayerAPI {
        private final Map<String, Clan> byTag = new HashMap<>();
        private final Map<UUID, Clan> byPlayer = new HashMap<>();

        Clan set(UUID player, String tag) {
            if (tag.equalsIgnoreCase("none")) {
                byPlayer.remove(player);
                return null;
            }
            Clan clan = byTag.computeIfAbsent(tag.toLowerCase(Locale.ROOT), key -> new Clan(byTag.size() + 1, tag));
            byPlayer.put(player, clan);
            return clan;
        }

        public Optional<Clan> getPlayerClan(UUID player) {
            return Optional.ofNullable(byPlayer.get(player));
        }
    }

    public static final class Clan {
        private final int id;
        private final String tag;

        Clan(int id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        public int getId() {
            return id;
        }

        public String getTag() {
            return "&6" + tag;
        }

        public String getTagNoColor() {
            return tag;
        }

        public String getDesc() {
            return "Clan " + tag;
        }
    }
}
