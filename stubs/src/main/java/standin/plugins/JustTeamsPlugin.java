// Stand-in for justTeams (not the real plugin): a team for each player, set with the console command team <player> <team|none>.
package standin.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class JustTeamsPlugin extends JavaPlugin {
    private final TeamManager teams = new TeamManager();

    @Override
    public void onEnable() {
        registerCommand("team", "Puts a player in a team (none: in no team).", List.of(), (source, args) -> source.getSender().sendMessage(Component.text(
                args.length < 2 ? "Usage: team <player> <team|none>" : teams.set(Names.id(args[0]), args[1]) == null ? args[0] + " is in no team" : args[0] + " is in team " + args[1])));
    }

    public TeamManager getTeamManager() {
        return teams;
    }

    public static final class TeamManager {
        private final Map<String, Team> byName = new HashMap<>();
        private final Map<UUID, Team> byPlayer = new HashMap<>();

        Team set(UUID player, String name) {
            if (name.equalsIgnoreCase("none")) {
                byPlayer.remove(player);
                return null;
            }
            Team team = byName.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Team(byName.size() + 1, name));
            byPlayer.put(player, team);
            return team;
        }

        public Team getPlayerTeamCached(UUID player) {
            return byPlayer.get(player);
        }

        public Team getPlayerTeam(UUID player) {
            return byPlayer.get(player);
        }

        // The real plugin loads from its database; here every team is in memory.
        public Team loadPlayerTeam(Player player) {
            return byPlayer.get(player.getUniqueId());
        }
    }

    public static final class Team {
        private final int id;
        private final String name;

        Team(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTag() {
            return "&b" + getPlainTag();
        }

        public String getPlainTag() {
            return name.toUpperCase(Locale.ROOT);
        }

        public String getPlainName() {
            return name;
        }
    }
}
