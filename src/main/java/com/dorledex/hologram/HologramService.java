/*
 * Shows a text hologram above each Koth, either with its own TextDisplay entities or through the
 * AxoHologram hook, whose YAML files it writes under the hook's folder. For the internal provider,
 * per-Koth YAML files are parsed into cached definitions; show() spawns one display per line, and
 * update() rewrites their text in place, respawning the set when the line count changes or an
 * entity is gone. When any line holds a per-player placeholder, each viewer in the world gets a
 * private set instead, tracked in a nested map. Entity spawning and edits run through the plugin
 * scheduler, so map entries appear only once those tasks run. remove() and shutdown() despawn what
 * the maps still track.
 */
package com.dorledex.hologram;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hook.AxoHologramHook;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;

public final class HologramService {
	/**
	 * Matches a percent-wrapped token with no whitespace or percent sign inside, such as "%abc%";
	 * "50% and 60%" does not match because of the spaces.
	 */
	private static final Pattern PERCENT_PLACEHOLDER = Pattern.compile("%[^%\\s]+%");

	private final Plugin plugin;
	private final ConfigManager configManager;
	private final TextService textService;
	private final PluginScheduler scheduler;
	private final AxoHologramHook axoHologramHook;

	/**
	 * Koth id to the UUIDs of its shared displays, in line order from top to bottom.
	 */
	private final Map<String, List<UUID>> internalDisplays = new ConcurrentHashMap<>();
	/**
	 * Koth id to viewer UUID to that viewer's private display UUIDs; an empty inner map means
	 * viewer-scoped mode is on but nothing has spawned yet.
	 */
	private final Map<String, Map<UUID, List<UUID>>> internalViewerDisplays = new ConcurrentHashMap<>();
	/**
	 * Koth id to the viewers whose spawn task is scheduled but has not yet run, so repeated
	 * updates don't queue duplicate spawns.
	 */
	private final Map<String, Set<UUID>> pendingViewerSpawns = new ConcurrentHashMap<>();
	/**
	 * Cache of parsed internal definitions; AxoHologram mode never fills it.
	 */
	private final Map<String, HologramDefinition> definitions = new ConcurrentHashMap<>();

	/**
	 * Limits the missing-provider warning to once; only the bulk reload resets it.
	 */
	private boolean missingProviderWarned;

	public HologramService(
			Plugin plugin,
			ConfigManager configManager,
			TextService textService,
			PluginScheduler scheduler,
			AxoHologramHook axoHologramHook
	) {
		this.plugin = plugin;
		this.configManager = configManager;
		this.textService = textService;
		this.scheduler = scheduler;
		this.axoHologramHook = axoHologramHook;
	}

	/**
	 * Clears every cached definition, then re-reads or creates the config of each given Koth; it
	 * neither spawns nor removes displays.
	 */
	public void reload(Collection<Koth> koths) {
		ensureFolder();
		ensureAxoHologramFolder();
		definitions.clear();
		missingProviderWarned = false;

		for (Koth koth : koths) {
			ensureConfig(koth);
		}
	}

	/**
	 * Respawns only when this Koth has tracked internal displays, so a hidden hologram stays
	 * hidden after reload.
	 */
	public void reload(Koth koth) {
		definitions.remove(koth.id());
		ensureConfig(koth);

		if (internalDisplays.containsKey(koth.id()) || internalViewerDisplays.containsKey(koth.id())) {
			show(koth);
		}
	}

	public void ensureConfig(Koth koth) {
		if (koth == null) {
			return;
		}

		// In AxoHologram mode, only the hook's file is created or migrated and no definition is
		// cached.
		if (useAxoHologram()) {
			ensureAxoHologramConfig(koth);
			return;
		}

		File file = file(koth.id());

		if (!file.exists()) {
			saveDefault(koth, file);
		}

		// Writing the default first means loadDefinition always has a file to read.
		definitions.put(koth.id(), loadDefinition(koth));
	}

	public void deleteConfig(String id) {
		if (id == null || id.isBlank()) {
			return;
		}

		// Files are named by the lower-case id, so the same form is used to find them here.
		String normalized = id.toLowerCase(Locale.ROOT);

		// The AxoHologram copy is deleted whenever the hook exists, even when another provider is
		// configured.
		if (axoHologramHook != null) {
			String axoId = axoHologramId(normalized);
			axoHologramHook.deleteHologram(axoId);

			File axoFile = axoHologramFile(axoId);

			if (axoFile.exists() && !axoFile.delete()) {
				configManager.logger().warning("Could not delete AxoHologram file: " + axoFile);
			}
		}

		remove(normalized);
		definitions.remove(normalized);

		File file = file(normalized);

		if (file.exists() && !file.delete()) {
			configManager.logger().warning("Could not delete hologram file: " + file);
		}
	}

	public void move(Koth koth, Location location) {
		if (koth == null || location == null || location.getWorld() == null) {
			return;
		}

		if (useAxoHologram()) {
			ensureAxoHologramConfig(koth);

			String axoId = axoHologramId(koth);
			File file = axoHologramFile(axoId);
			YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

			// Clearing the old section first drops any stale keys before the new coordinates are
			// written.
			yaml.set("location", null);
			writeAxoLocation(yaml, location);
			save(file, yaml);

			// The hook re-reads the saved file before teleporting, so both agree on the new
			// position.
			axoHologramHook.reloadHologram(axoId);
			axoHologramHook.teleportHologram(axoId, location);
			axoHologramHook.showHologram(axoId);
			return;
		}

		ensureConfig(koth);

		File file = file(koth.id());
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

		// Same clearing as the AxoHologram branch, so no key from the old position section
		// survives.
		yaml.set("location", null);
		WorldPosition.from(location).write(yaml.createSection("location"));
		save(file, yaml);

		// Re-parses the file so show() uses the new location rather than the cached one.
		definitions.put(koth.id(), loadDefinition(koth));
		show(koth);
	}

	public void show(Koth koth) {
		if (useAxoHologram()) {
			showAxoHologram(koth);
			return;
		}

		// When useInternal() is false, the internal displays are removed and nothing is spawned.
		if (!useInternal()) {
			remove(koth);
			return;
		}

		HologramDefinition definition = definition(koth);

		if (!definition.enabled()) {
			remove(koth);
			return;
		}

		List<String> lines = definition.lines();

		if (lines.isEmpty()) {
			remove(koth);
			return;
		}

		// Clears any earlier entities before spawning, so repeated show() calls don't stack
		// displays.
		remove(koth);

		// The configured location wins; the Koth center is used only when the file has no
		// location, and nothing shows when neither resolves to a loaded world.
		Location base = definition.location() == null
				? null
				: definition.location().toLocation();

		if (base == null && koth.center() != null) {
			base = koth.center().toLocation();
		}

		if (base == null || base.getWorld() == null) {
			return;
		}

		// For example, the default lines contain "<next_start_local_time>", so a default hologram
		// always takes the per-viewer path.
		if (requiresViewerContext(lines)) {
			remove(koth.id());
			showViewerScoped(koth, definition, base, lines);
			return;
		}

		// The deferred task gets its own copy of the base location to offset from.
		Location anchor = base.clone();

		// The ids are stored only when this task runs, so until then the Koth has no entry in
		// internalDisplays.
		scheduler.runAtLocation(base, () -> {
			List<UUID> ids = new ArrayList<>();
			double spacing = definition.lineSpacing();

			for (int index = 0; index < lines.size(); index++) {
				int lineIndex = index;

				// Lines stack downward: with 0.28 spacing, the third line (index 2) sits 0.56
				// blocks below the anchor.
				Location location = anchor.clone().add(0.0D, -(lineIndex * spacing), 0.0D);

				// The consumer configures the entity before it is added; non-persistent means it
				// is not saved with the chunk, so a restart leaves no leftovers.
				TextDisplay display = anchor.getWorld().spawn(location, TextDisplay.class, entity -> {
					entity.setPersistent(false);
					entity.setBillboard(Display.Billboard.CENTER);
					entity.setSeeThrough(true);

					// Shared lines are rendered for the console sender with a context holding only
					// the Koth, since no single player applies.
					entity.text(
							textService.component(
									Bukkit.getConsoleSender(),
									lines.get(lineIndex),
									PlaceholderContext.of(koth)
							)
					);
				});

				ids.add(display.getUniqueId());
			}

			internalDisplays.put(koth.id(), ids);
		});
	}

	public void update(Koth koth) {
		// The AxoHologram provider gets no per-call refresh; its text interval is written into its
		// file when that file is created.
		if (useAxoHologram()) {
			return;
		}

		if (!useInternal()) {
			remove(koth);
			return;
		}

		HologramDefinition definition = definition(koth);

		if (!definition.enabled()) {
			remove(koth);
			return;
		}

		List<String> lines = definition.lines();

		// This path refreshes per-viewer displays and drops any shared ones.
		if (requiresViewerContext(lines)) {
			updateViewerScoped(koth, definition);
			return;
		}

		// Switching from per-viewer to shared lines discards the private displays first.
		removeViewerScoped(koth.id());

		List<UUID> ids = internalDisplays.get(koth.id());

		// Nothing tracked yet, so fall back to a full spawn.
		if (ids == null || ids.isEmpty()) {
			show(koth);
			return;
		}

		// A changed line count cannot be patched in place; show() respawns the whole set.
		if (ids.size() != lines.size()) {
			show(koth);
			return;
		}

		for (int index = 0; index < Math.min(ids.size(), lines.size()); index++) {
			UUID id = ids.get(index);
			String line = lines.get(index);
			Entity entity = Bukkit.getEntity(id);

			// The entity is unloaded or gone, so the whole set is rebuilt; updates already
			// scheduled for earlier lines still run on their old entities.
			if (!(entity instanceof TextDisplay display)) {
				show(koth);
				return;
			}

			// Text changes run on the entity's own scheduler task rather than the caller's thread.
			scheduler.runEntity(display, () -> display.text(
					textService.component(Bukkit.getConsoleSender(), line, PlaceholderContext.of(koth))
			));
		}
	}

	public void remove(Koth koth) {
		if (koth == null) {
			return;
		}

		// AxoHologram holograms are only hidden here; their file and the hook's hologram stay
		// until deleteConfig.
		if (useAxoHologram()) {
			axoHologramHook.hideHologram(axoHologramId(koth));
			return;
		}

		remove(koth.id());
	}

	/**
	 * Clears both modes, since a Koth may hold shared or per-viewer displays depending on its
	 * current lines.
	 */
	private void remove(String kothId) {
		removeCommonDisplays(kothId);
		removeViewerScoped(kothId);
	}

	private void removeCommonDisplays(String kothId) {
		List<UUID> ids = internalDisplays.remove(kothId);

		if (ids == null) {
			return;
		}

		removeEntities(ids);
	}

	private void removeViewerScoped(String kothId) {
		// Dropping the pending set is what lets a later spawn for the same viewer be scheduled
		// again.
		pendingViewerSpawns.remove(kothId);

		Map<UUID, List<UUID>> viewerDisplays = internalViewerDisplays.remove(kothId);

		if (viewerDisplays == null) {
			return;
		}

		for (List<UUID> ids : viewerDisplays.values()) {
			removeEntities(ids);
		}
	}

	private void removeViewerDisplays(String kothId, UUID viewerId) {
		Map<UUID, List<UUID>> viewerDisplays = internalViewerDisplays.get(kothId);

		if (viewerDisplays == null) {
			return;
		}

		List<UUID> ids = viewerDisplays.remove(viewerId);

		if (ids == null) {
			return;
		}

		removeEntities(ids);
	}

	/**
	 * UUIDs whose entity is not currently loaded are skipped, and each removal is scheduled on the
	 * entity's own task, so it happens after this method returns.
	 */
	private void removeEntities(List<UUID> ids) {
		for (UUID id : ids) {
			Entity entity = Bukkit.getEntity(id);

			if (entity == null) {
				continue;
			}

			scheduler.runEntity(entity, entity::remove);
		}
	}

	public void shutdown() {
		pendingViewerSpawns.clear();

		// Iterating over a copy of the keys lets entries be removed from the live map during the
		// loop.
		for (String id : List.copyOf(internalDisplays.keySet())) {
			List<UUID> displays = internalDisplays.remove(id);

			if (displays != null) {
				removeEntities(displays);
			}
		}

		// AxoHologram holograms are not touched here; only entities this class spawned are
		// removed.
		for (String id : List.copyOf(internalViewerDisplays.keySet())) {
			Map<UUID, List<UUID>> viewerDisplays = internalViewerDisplays.remove(id);

			if (viewerDisplays == null) {
				continue;
			}

			for (List<UUID> displays : viewerDisplays.values()) {
				removeEntities(displays);
			}
		}
	}

	private void showViewerScoped(
			Koth koth,
			HologramDefinition definition,
			Location base,
			List<String> lines
	) {
		// The fresh map must exist before any spawn task runs, because those tasks give up when no
		// map is registered.
		internalViewerDisplays.put(koth.id(), new ConcurrentHashMap<>());

		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!canUseViewerDisplay(base, player)) {
				continue;
			}

			spawnViewerDisplays(koth, definition, base, lines, player);
		}
	}

	private void updateViewerScoped(Koth koth, HologramDefinition definition) {
		// Any shared displays left over from a shared-line layout are removed before per-viewer
		// work.
		removeCommonDisplays(koth.id());

		Location base = definition.location() == null
				? null
				: definition.location().toLocation();

		if (base == null && koth.center() != null) {
			base = koth.center().toLocation();
		}

		// Without a location in a loaded world, every viewer's set is discarded.
		if (base == null || base.getWorld() == null) {
			removeViewerScoped(koth.id());
			return;
		}

		// Creates the map when update() arrives before show() has set viewer mode up.
		Map<UUID, List<UUID>> viewerDisplays = internalViewerDisplays.computeIfAbsent(
				koth.id(),
				ignored -> new ConcurrentHashMap<>()
		);

		// Collects everyone still eligible this pass so the cleanup below knows whom to keep.
		Set<UUID> currentViewers = new HashSet<>();
		List<String> lines = definition.lines();

		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!canUseViewerDisplay(base, player)) {
				continue;
			}

			UUID viewerId = player.getUniqueId();
			currentViewers.add(viewerId);

			List<UUID> ids = viewerDisplays.get(viewerId);

			// A viewer with no set or a stale line count gets a full respawn instead of text
			// edits.
			if (ids == null || ids.size() != lines.size()) {
				spawnViewerDisplays(koth, definition, base, lines, player);
				continue;
			}

			// The viewer is put into the context so per-player placeholders render for that
			// player.
			PlaceholderContext context = PlaceholderContext.builder()
					.player(player)
					.koth(koth)
					.build();

			boolean respawn = false;

			for (int index = 0; index < Math.min(ids.size(), lines.size()); index++) {
				Entity entity = Bukkit.getEntity(ids.get(index));
				String line = lines.get(index);

				// One missing entity makes the viewer's whole set respawn; edits already scheduled
				// for earlier lines still run.
				if (!(entity instanceof TextDisplay display)) {
					respawn = true;
					break;
				}

				scheduler.runEntity(display, () -> display.text(
						textService.component(player, line, context)
				));
			}

			if (respawn) {
				spawnViewerDisplays(koth, definition, base, lines, player);
			}
		}

		// Drop displays of players who left or changed world.
		for (UUID viewerId : new HashSet<>(viewerDisplays.keySet())) {
			// The loop walks a copy of the key set because removeViewerDisplays mutates the map.
			if (!currentViewers.contains(viewerId)) {
				removeViewerDisplays(koth.id(), viewerId);
			}
		}
	}

	private void spawnViewerDisplays(
			Koth koth,
			HologramDefinition definition,
			Location base,
			List<String> lines,
			Player player
	) {
		UUID viewerId = player.getUniqueId();
		// The set is created per Koth on demand and emptied by the task's finally block.
		Set<UUID> pending = pendingViewerSpawns.computeIfAbsent(
				koth.id(),
				ignored -> ConcurrentHashMap.newKeySet()
		);

		// Skip if a spawn for this viewer is already scheduled.
		if (!pending.add(viewerId)) {
			return;
		}

		// The viewer's old set is removed now, before the new one is scheduled, so one viewer
		// never keeps two sets.
		removeViewerDisplays(koth.id(), viewerId);

		Location anchor = base.clone();

		scheduler.runAtLocation(base, () -> {
			try {
				// The player is looked up again by UUID because they may have left or changed
				// world before the task runs; a departed player gives null, which
				// canUseViewerDisplay rejects.
				Player viewer = Bukkit.getPlayer(viewerId);

				if (!canUseViewerDisplay(base, viewer)) {
					return;
				}

				// A missing map means the Koth left viewer mode or was removed meanwhile, so
				// nothing is spawned.
				Map<UUID, List<UUID>> viewerDisplays = internalViewerDisplays.get(koth.id());

				if (viewerDisplays == null) {
					return;
				}

				List<UUID> ids = new ArrayList<>();
				double spacing = definition.lineSpacing();
				PlaceholderContext context = PlaceholderContext.builder()
						.player(viewer)
						.koth(koth)
						.build();

				for (int index = 0; index < lines.size(); index++) {
					int lineIndex = index;

					Location location = anchor.clone()
							.add(0.0D, -(lineIndex * spacing), 0.0D);

					TextDisplay display = anchor.getWorld().spawn(
							location,
							TextDisplay.class,
							entity -> {
								entity.setPersistent(false);
								// Hidden from everyone by default; the showEntity call below
								// reveals it only to this viewer.
								entity.setVisibleByDefault(false);
								entity.setBillboard(Display.Billboard.CENTER);
								entity.setSeeThrough(true);

								entity.text(
										textService.component(
												viewer,
												lines.get(lineIndex),
												context
										)
								);
							}
					);

					viewer.showEntity(plugin, display);
					ids.add(display.getUniqueId());
				}

				// Registered only after all lines are spawned, so a partly spawned set is never
				// tracked.
				viewerDisplays.put(viewerId, ids);
			} finally {
				// Runs even on early return or an exception, so a viewer never stays marked
				// pending.
				Set<UUID> currentPending = pendingViewerSpawns.get(koth.id());

				if (currentPending != null) {
					currentPending.remove(viewerId);

					if (currentPending.isEmpty()) {
						// The two-argument remove drops the entry only if it is still this same
						// set, leaving a set that was replaced meanwhile in place.
						pendingViewerSpawns.remove(koth.id(), currentPending);
					}
				}
			}
		});
	}

	/**
	 * A viewer must be online and in the base's world; a null player or world makes the result
	 * false.
	 */
	private boolean canUseViewerDisplay(Location base, Player player) {
		return player != null
				&& player.isOnline()
				&& base != null
				&& base.getWorld() != null
				&& player.getWorld().equals(base.getWorld());
	}

	// Lines with per-player placeholders need a separate set of displays for each viewer.
	private boolean requiresViewerContext(List<String> lines) {
		// Lines are lower-cased before matching and a null line counts as empty; one matching line
		// puts the whole hologram in per-viewer mode.
		for (String line : lines) {
			String value = line == null ? "" : line.toLowerCase(Locale.ROOT);

			// The entries without a closing ">" are prefixes, so "<player" also covers any tag
			// that begins with it.
			if (value.contains("<next_start_local_")
					|| value.contains("<next_start_time_local>")
					|| value.contains("<next_start_date_local>")
					|| value.contains("<next_start_timezone")
					|| value.contains("<next_start_tz")
					|| value.contains("<next_event_local_")
					|| value.contains("<next_event_time_local>")
					|| value.contains("<next_event_date_local>")
					|| value.contains("<next_event_timezone")
					|| value.contains("<next_event_tz")
					|| value.contains("<player")
					|| value.contains("<language>")
					|| PERCENT_PLACEHOLDER.matcher(value).find()) {
				return true;
			}
		}

		return false;
	}

	private boolean useInternal() {
		String provider = configManager.config()
				.getString("holograms.provider", "INTERNAL")
				.toUpperCase(Locale.ROOT);

		// INTERNAL is the default when the key is absent.
		if ("INTERNAL".equals(provider)) {
			return true;
		}

		if ("AXOHOLOGRAM".equals(provider) && axoHologramHook != null && axoHologramHook.enabled()) {
			return false;
		}

		// Reached when the configured provider is unknown or the AXOHOLOGRAM hook is missing or
		// disabled.
		String behavior = configManager.config()
				.getString("holograms.missing-provider-behavior", "DISABLE")
				.toUpperCase(Locale.ROOT);

		if ("WARN".equals(behavior) && !missingProviderWarned) {
			missingProviderWarned = true;
			configManager.logger().warning(
					"Configured hologram provider " + provider + " is not available."
			);
		}

		// WARN only logs; like DISABLE, it still returns false, and only USE_INTERNAL falls back
		// to internal displays.
		return "USE_INTERNAL".equals(behavior);
	}

	/**
	 * True only when AXOHOLOGRAM is configured and the hook is present and enabled; otherwise the
	 * internal path is used.
	 */
	private boolean useAxoHologram() {
		String provider = configManager.config()
				.getString("holograms.provider", "INTERNAL")
				.toUpperCase(Locale.ROOT);

		return "AXOHOLOGRAM".equals(provider)
				&& axoHologramHook != null
				&& axoHologramHook.enabled();
	}

	private void ensureAxoHologramConfig(Koth koth) {
		String id = axoHologramId(koth);
		File file = axoHologramFile(id);

		if (!file.exists()) {
			saveAxoHologramDefault(koth, file);
			return;
		}

		// An existing file is kept, with only its placeholder names brought up to date.
		migrateAxoHologramConfig(file, koth.id());
	}

	private void showAxoHologram(Koth koth) {
		if (koth == null) {
			return;
		}

		ensureAxoHologramConfig(koth);

		String id = axoHologramId(koth);
		File file = axoHologramFile(id);

		// An existing file is reloaded through the hook so edits to it take effect.
		boolean reloaded = file.exists() && axoHologramHook.reloadHologram(id);

		// The hook creates a hologram only when no file exists, the hook reports none, and a
		// center location can be resolved.
		if (!reloaded && !file.exists() && !axoHologramHook.exists(id)) {
			Location location = axoHologramLocation(koth);

			if (location != null) {
				axoHologramHook.createHologram(id, location, axoHologramLines(koth));
			}
		}

		axoHologramHook.showHologram(id);
	}

	/**
	 * Loads lazily and caches; putIfAbsent makes concurrent first loads agree on a single
	 * instance.
	 */
	private HologramDefinition definition(Koth koth) {
		HologramDefinition existing = definitions.get(koth.id());

		if (existing != null) {
			return existing;
		}

		File hologramFile = file(koth.id());

		if (!hologramFile.exists()) {
			saveDefault(koth, hologramFile);
		}

		HologramDefinition loaded = loadDefinition(koth);
		HologramDefinition previous = definitions.putIfAbsent(koth.id(), loaded);

		return previous == null ? loaded : previous;
	}

	/**
	 * Per-Koth keys override the global ones: missing lines fall back to holograms.lines, and
	 * spacing falls back to the global value, then to 0.28.
	 */
	private HologramDefinition loadDefinition(Koth koth) {
		File file = file(koth.id());
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

		boolean enabled = yaml.getBoolean("enabled", true);
		WorldPosition location = WorldPosition.fromSection(yaml.getConfigurationSection("location"));
		List<String> lines = yaml.getStringList("lines");

		if (lines.isEmpty()) {
			lines = configManager.config().getStringList("holograms.lines");
		}

		double lineSpacing = yaml.getDouble(
				"line-spacing",
				configManager.config().getDouble("holograms.line-spacing", 0.28D)
		);

		// Spacing is clamped to at least 0.05, so a configured 0.01 becomes 0.05; the lines are
		// copied into an immutable list.
		return new HologramDefinition(
				enabled,
				location,
				Math.max(0.05D, lineSpacing),
				List.copyOf(lines)
		);
	}

	/**
	 * Writes a starter file seeded from the global settings; the location section is omitted when
	 * the Koth has no center in a loaded world.
	 */
	private void saveDefault(Koth koth, File file) {
		YamlConfiguration yaml = new YamlConfiguration();

		yaml.set("enabled", true);

		WorldPosition location = defaultLocation(koth);

		if (location != null) {
			location.write(yaml.createSection("location"));
		}

		yaml.set("line-spacing", configManager.config().getDouble("holograms.line-spacing", 0.28D));

		List<String> lines = configManager.config().getStringList("holograms.lines");

		// The built-in lines are used only when the global list is empty.
		yaml.set("lines", lines.isEmpty() ? defaultLines() : lines);

		save(file, yaml);
	}

	private WorldPosition defaultLocation(Koth koth) {
		Location center = koth.center() == null ? null : koth.center().toLocation();

		if (center == null || center.getWorld() == null) {
			return null;
		}

		// A center at y 64 with the default 2.5 offset gives a hologram at y 66.5.
		double offset = configManager.config().getDouble("holograms.default-height-offset", 2.5D);

		return WorldPosition.from(center.clone().add(0.0D, offset, 0.0D));
	}

	private List<String> defaultLines() {
		return List.of(
				"<gradient:#FF1744:#9C27B0><bold><koth_name></bold></gradient>",
				"<gray>Estado: <white><koth_status>",
				"<gray>Capturando: <white><capture_player>",
				"<gray>Progreso: <yellow><capture_progress><gray>/<yellow><capture_required> <white><capture_unit> <gray>(<yellow><capture_percentage>%<gray>)",
				"<gray>Tiempo: <white><remaining_time>",
				"<gray>Inicio: <white><next_start_local_time> <dark_gray>(<next_start_timezone>)"
		);
	}

	/**
	 * No file is written when no center location resolves, so showAxoHologram will later find no
	 * file.
	 */
	private void saveAxoHologramDefault(Koth koth, File file) {
		Location location = axoHologramLocation(koth);

		if (location == null || location.getWorld() == null) {
			return;
		}

		YamlConfiguration yaml = new YamlConfiguration();

		yaml.set("enabled", true);
		writeAxoLocation(yaml, location);
		yaml.set("visibility.mode", "ALL");
		yaml.set("type", "TEXT");
		// The interval is at least one tick; a configured 0 is written as 1, and the performance
		// setting (default 20) applies when the AxoHologram key is absent.
		yaml.set(
				"update-text-interval",
				Math.max(
						1,
						configManager.config().getInt(
								"holograms.axohologram.update-text-interval-ticks",
								configManager.config().getInt("performance.hologram-update-interval-ticks", 20)
						)
				)
		);
		yaml.set("text", axoHologramLines(koth));

		save(file, yaml);
	}

	private void writeAxoLocation(YamlConfiguration yaml, Location location) {
		// A location without a world is saved under the world name "world".
		yaml.set("location.world", location.getWorld() == null ? "world" : location.getWorld().getName());
		yaml.set("location.x", location.getX());
		yaml.set("location.y", location.getY());
		yaml.set("location.z", location.getZ());
		yaml.set("location.yaw", location.getYaw());
		yaml.set("location.pitch", location.getPitch());
	}

	private Location axoHologramLocation(Koth koth) {
		Location center = koth.center() == null ? null : koth.center().toLocation();

		if (center == null || center.getWorld() == null) {
			return null;
		}

		double offset = configManager.config().getDouble("holograms.default-height-offset", 2.5D);

		return center.clone().add(0.0D, offset, 0.0D);
	}

	/**
	 * Built from the global lines, not the per-Koth internal file, with every internal tag
	 * rewritten to a Koth-specific percent placeholder.
	 */
	private List<String> axoHologramLines(Koth koth) {
		List<String> source = configManager.config().getStringList("holograms.lines");

		if (source.isEmpty()) {
			source = defaultLines();
		}

		List<String> converted = new ArrayList<>(source.size());

		for (String line : source) {
			// Null entries become empty lines rather than failing.
			converted.add(toAxoHologramPlaceholders(line == null ? "" : line, koth.id()));
		}

		return converted;
	}

	/**
	 * Placeholders embed the lower-case Koth id, so "<koth_name>" for Koth "Alpha" becomes
	 * "%dorledex_name_alpha%".
	 */
	private String toAxoHologramPlaceholders(String line, String kothId) {
		String id = kothId.toLowerCase(Locale.ROOT);

		// "<capture_percentage>%" is handled first so the trailing percent sign is absorbed.
		String converted = line
				.replace("<capture_percentage>%", "%dorledex_percentagef_" + id + "%")
				.replace("<koth_id>", id)
				.replace("<koth_name>", "%dorledex_name_" + id + "%")
				.replace("<koth_enabled>", "%dorledex_enabled_" + id + "%")
				.replace("<koth_active>", "%dorledex_active_" + id + "%")
				.replace("<koth_running>", "%dorledex_running_" + id + "%")
				.replace("<koth_config_enabled>", "%dorledex_config_enabled_" + id + "%")
				.replace("<active_koth_id>", "%dorledex_koth_id%")
				.replace("<active_koth_name>", "%dorledex_koth_name%")
				.replace("<koth_status>", "%dorledex_status_" + id + "%")
				.replace("<status>", "%dorledex_status_" + id + "%")
				.replace("<capture_mode>", "%dorledex_capture_mode_" + id + "%")
				.replace("<capture_player>", "%dorledex_capture_player_" + id + "%")
				.replace("<capture_team>", "%dorledex_capture_team_" + id + "%")
				.replace("<capture_progress>", "%dorledex_progress_" + id + "%")
				.replace("<capture_required>", "%dorledex_required_progress_" + id + "%")
				.replace("<capture_unit>", "%dorledex_progress_unit_" + id + "%")
				.replace("<capture_seconds>", "%dorledex_progress_seconds_" + id + "%")
				.replace("<capture_points>", "%dorledex_capture_points_" + id + "%")
				.replace("<required_seconds>", "%dorledex_required_seconds_" + id + "%")
				.replace("<required_points>", "%dorledex_required_points_" + id + "%")
				.replace("<capture_percentage>", "%dorledex_percentage_" + id + "%")
				.replace("<remaining_time>", "%dorledex_timeleftf_" + id + "%")
				.replace("<event_time>", "%dorledex_elapsed_time_" + id + "%")
				.replace("<next_start>", "%dorledex_next_start_" + id + "%")
				.replace("<next_start_seconds>", "%dorledex_next_start_seconds_" + id + "%")
				.replace("<next_start_local_time>", "%dorledex_next_start_local_time_" + id + "%")
				.replace("<next_start_time_local>", "%dorledex_next_start_time_local_" + id + "%")
				.replace("<next_start_local_date>", "%dorledex_next_start_local_date_" + id + "%")
				.replace("<next_start_date_local>", "%dorledex_next_start_date_local_" + id + "%")
				.replace("<next_start_timezone_id>", "%dorledex_next_start_timezone_id_" + id + "%")
				.replace("<next_start_tzid>", "%dorledex_next_start_tzid_" + id + "%")
				.replace("<next_start_timezone>", "%dorledex_next_start_timezone_" + id + "%")
				.replace("<next_start_tz>", "%dorledex_next_start_tz_" + id + "%")
				.replace("<next_start_time>", "%dorledex_next_start_time_" + id + "%")
				.replace("<next_start_date>", "%dorledex_next_start_date_" + id + "%")
				.replace("<participants>", "%dorledex_participants_" + id + "%");

		// Ranks 1 to 10 are rewritten; tags are closed by ">", so "<top_1>" never matches inside
		// "<top_10>", and "<top_3>" becomes "%dorledex_koth_top_3_name_" plus the id plus "%".
		for (int rank = 1; rank <= 10; rank++) {
			converted = converted
					.replace("<top_" + rank + ">", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<top" + rank + ">", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<top_" + rank + "_name>", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<top" + rank + "_name>", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<top_" + rank + "_points>", "%dorledex_koth_top_" + rank + "_points_" + id + "%")
					.replace("<top" + rank + "_points>", "%dorledex_koth_top_" + rank + "_points_" + id + "%")
					.replace("<top_" + rank + "_name_points>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<top" + rank + "_name_points>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<top_" + rank + "_entry>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<top" + rank + "_entry>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<event_top_" + rank + "_name>", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<event_top_" + rank + "_points>", "%dorledex_koth_top_" + rank + "_points_" + id + "%")
					.replace("<event_top_" + rank + "_entry>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<koth_top_" + rank + "_name>", "%dorledex_koth_top_" + rank + "_name_" + id + "%")
					.replace("<koth_top_" + rank + "_points>", "%dorledex_koth_top_" + rank + "_points_" + id + "%")
					.replace("<koth_top_" + rank + "_entry>", "%dorledex_koth_top_" + rank + "_entry_" + id + "%")
					.replace("<wins_top_" + rank + "_name>", "%dorledex_wins_top_" + rank + "_name%")
					.replace("<wins_top_" + rank + "_wins>", "%dorledex_wins_top_" + rank + "_wins%")
					.replace("<wins_top_" + rank + "_points>", "%dorledex_wins_top_" + rank + "_points%")
					.replace("<wins_top_" + rank + "_entry>", "%dorledex_wins_top_" + rank + "_entry%");
		}

		return converted;
	}

	// Rewrites older placeholder names in an existing AxoHologram file to their current form.
	private void migrateAxoHologramConfig(File file, String kothId) {
		// A file with no text lines is left as is.
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
		List<String> lines = yaml.getStringList("text");

		if (lines.isEmpty()) {
			return;
		}

		String normalizedId = kothId.toLowerCase(Locale.ROOT);
		String newPlaceholder = "%dorledex_timeleftf_" + normalizedId + "%";
		String formattedPercentagePlaceholder = "%dorledex_percentagef_" + normalizedId + "%";
		boolean changed = false;
		List<String> migrated = new ArrayList<>(lines.size());

		for (String line : lines) {
			String value = line == null ? "" : line;
			// A percentage placeholder followed by a literal percent sign ("...%%") is merged into
			// the formatted percentage placeholder, matching what toAxoHologramPlaceholders now
			// emits.
			String updated = value
					.replace("%dorledex_remaining_time_" + normalizedId + "%", newPlaceholder)
					.replace("%dorledex_time_left_" + normalizedId + "%", newPlaceholder)
					.replace("%dorledex_time_left_formatted_" + normalizedId + "%", newPlaceholder)
					.replace("%dorledex_percentage_" + normalizedId + "%%", formattedPercentagePlaceholder);

			changed |= !updated.equals(value);
			migrated.add(updated);
		}

		// The file is rewritten only when some line actually changed.
		if (!changed) {
			return;
		}

		yaml.set("text", migrated);
		save(file, yaml);
	}

	private String axoHologramId(Koth koth) {
		return axoHologramId(koth.id());
	}

	private String axoHologramId(String kothId) {
		String prefix = configManager.config().getString("holograms.axohologram.id-prefix", "");

		// A null or absent prefix counts as empty; prefix "koth_" with id "Alpha" gives
		// "koth_alpha".
		return (prefix == null ? "" : prefix) + kothId.toLowerCase(Locale.ROOT);
	}

	private File file(String kothId) {
		return configManager.file("holograms/" + kothId.toLowerCase(Locale.ROOT) + ".yml");
	}

	/**
	 * Without a hook, a fixed relative folder path is used so deleteConfig can still build a file
	 * name.
	 */
	private File axoHologramFile(String axoHologramId) {
		File folder = axoHologramHook == null
				? new File("plugins/AxoHologram/holograms")
				: axoHologramHook.hologramFolder();

		return new File(folder, axoHologramId.toLowerCase(Locale.ROOT) + ".yml");
	}

	private void ensureFolder() {
		File folder = configManager.file("holograms");

		if (!folder.exists() && !folder.mkdirs()) {
			configManager.logger().warning("Could not create holograms folder: " + folder);
		}
	}

	private void ensureAxoHologramFolder() {
		if (axoHologramHook == null) {
			return;
		}

		File folder = axoHologramHook.hologramFolder();

		if (!folder.exists() && !folder.mkdirs()) {
			configManager.logger().warning("Could not create AxoHologram holograms folder: " + folder);
		}
	}

	/**
	 * Failures are logged, not thrown, so callers continue with whatever state the file is in.
	 */
	private void save(File file, YamlConfiguration yaml) {
		File parent = file.getParentFile();

		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			configManager.logger().warning("Could not create folder: " + parent);
		}

		try {
			yaml.save(file);
		} catch (IOException exception) {
			configManager.logger().warning(
					"Could not save hologram file " + file + ": " + exception.getMessage()
			);
		}
	}

	/**
	 * Parsed contents of one internal hologram file: lines hold raw tags rendered per call, and
	 * lineSpacing is already clamped to at least 0.05.
	 */
	private record HologramDefinition(
			boolean enabled,
			WorldPosition location,
			double lineSpacing,
			List<String> lines
	) {
	}
}
