/*
 * Runs flying display creatures for a Bukkit server plugin. Models are kept in a static registry
 * that starts with the built-in koi and is filled by pack plugins through register(). The registry
 * is re-sorted into catalog order on each registration and swept out when a pack disables. load()
 * turns each entry of the config's creatures list into a Flier, within display limits. A one-tick
 * timer moves, spawns and despawns the fliers and timed previews. The skycreatures command edits
 * that config list and reloads, and it also shows status, the models and previews.
 */
package peak.skyfx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleFunction;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.joml.Vector3d;

/**
 * Sky creatures core: ships the built-in Sky Koi, takes the models that pack
 * plugins register, and flies creatures on loops set up in config.yml.
 * <p>
 * /skycreatures add &lt;model&gt; lays out a loop centred where you stand. The
 * same list can be edited by hand; a key left out uses the model's own value.
 * <pre>
 * creatures:
 *   - id: sea1
 *     model: sky_whale
 *     world: world
 *     center: [0, 140, 0]
 *     radius-x: 70
 *     radius-z: 15
 *     loop-seconds: 120
 *     clockwise: true
 *     scale: 1
 * </pre>
 */
public final class SkyCreatures extends JavaPlugin implements Listener, TabCompleter {


    /** Protocol version of 1.19.4; older clients get the displays hidden. */
    private static final int V1_19_4 = 762;

    /** ViaVersion's API, looked up once by reflection. */
    private Method viaApi;
    /**
     * Resolved together with viaApi on the first oldClient call; it is only invoked while viaApi
     * is non-null.
     */
    private Method viaVersion;
    /**
     * Set before the lookup is tried, so a server without ViaVersion pays for the failed
     * reflection once, not on every check.
     */
    private boolean viaLooked;
    /**
     * Creatures built from the config by load(); rebuilt from scratch on each load, and the list
     * that the "off" command despawns.
     */
    private final List<Flier> fliers = new ArrayList<>();
    /**
     * Timed previews, kept apart from fliers so load() leaves them alone and each one can expire
     * by its own until tick.
     */
    private final List<Flier> previews = new ArrayList<>();

    /**
     * Counts timer runs from zero; the first run sees 1, and spawn, re-hide and log timing all key
     * off multiples of it.
     */
    private long tick;
    /**
     * Mirrors the config's enabled flag; while false, fliers are despawned each tick but previews
     * still fly.
     */
    private boolean on = true;
    /** Version of the model registration API. */
    public static final int API_VERSION = 1;

    /**
     * The whole catalog of creatures with the pack each one comes in, so
     * asking for one whose pack isn't installed can say which pack it is in
     * instead of a generic "unknown model".
     */
    private record Info(String title, String pack) {
    }

    /**
     * Insertion order is the display order used by sortModels() and by the "models" command's
     * missing-pack groups.
     */
    private static final Map<String, Info> CATALOG = new LinkedHashMap<>();

    static {
        // Each row is id, title and pack; the index of a row here becomes its sort rank, so
        // sky_whale ranks 0 and koi ranks 10.
        for (String[] c : new String[][]{
                {"sky_whale", "Sky Whale", "Deep Sky"},
                {"elder_wyvern", "Elder Wyvern", "Dragon Lords"},
                {"phoenix", "Phoenix", "Mythic Wings"},
                {"manta_ray", "Manta Ray", "Deep Sky"},
                {"jellyfish", "Jellyfish", "Deep Sky"},
                {"white_dragon", "White Dragon", "Dragon Lords"},
                {"sky_serpent", "Sky Serpent", "Dragon Lords"},
                {"griffin", "Griffin", "Mythic Wings"},
                {"pegasus", "Pegasus", "Mythic Wings"},
                {"luna_moth", "Luna Moth", "Spirit Realm"},
                {"koi", "Sky Koi", "free core"},
                {"obsidian_dragon", "Obsidian Dragon", "Dragon Lords"},
                {"storm_roc", "Storm Roc", "Mythic Wings"},
                {"sky_turtle", "Sky Turtle", "Spirit Realm"},
                {"spirit_fox", "Spirit Fox", "Spirit Realm"},
                {"snow_owl", "Snow Owl", "Mythic Wings"},
                {"sky_peacock", "Sky Peacock", "Mythic Wings"},
                {"dragonfly", "Emerald Dragonfly", "Spirit Realm"},
                {"sky_kraken", "Sky Kraken", "Deep Sky"},
                {"pterosaur", "Crested Pterosaur", "Dragon Lords"},
                {"starlight_stag", "Starlight Stag", "Spirit Realm"},
                // The classics: these come with the Complete Collection.
                {"ender_wyvern", "Ender Wyvern", "Complete Collection"},
                {"frost_wyvern", "Frost Wyvern", "Complete Collection"},
                {"eagle", "Summit Eagle", "Complete Collection"},
        }) {
            // A repeated id in the table would overwrite the earlier row's info but keep its
            // earlier position.
            CATALOG.put(c[0], new Info(c[1], c[2]));
        }
    }

    /**
     * Registered models, keyed by id. sortModels() keeps them in catalog
     * order, with registration order only breaking ties.
     */
    private static final Map<String, Model> MODELS = new LinkedHashMap<>();
    /** Plugin name of the pack each model came from, for sweeping it out on unload. */
    private static final Map<String, String> OWNERS = new LinkedHashMap<>();
    /** The enabled core, used by register(); null while the core is disabled. */
    private static SkyCreatures core;
    /**
     * False until the first tick after onEnable, and again after onDisable; it gates queueReload
     * and the reload command.
     */
    private boolean ready;

    /**
     * Guards against scheduling more than one pending reload task between ticks.
     */
    private boolean reloadQueued;

    /**
     * Called by a pack when it enables, with its models. Throws if the core
     * isn't enabled.
     */
    public static synchronized void register(JavaPlugin pack, Model... models) {
        // Packs must depend on or load after the core, because core is only set in onEnable and is
        // cleared in onDisable.
        if (core == null || !core.isEnabled())
            throw new IllegalStateException("PeakSkyCreatures is not enabled");
        for (Model model : models) {
            // A model id already owned by another pack is replaced by the newer one, with a
            // warning; the same pack re-registering an id replaces it silently.
            String from = OWNERS.get(model.id);
            if (from != null && !from.equals(pack.getName()))
                core.getLogger().warning(pack.getName() + ": model '" + model.id
                        + "' is also in " + from + "; using the one from " + pack.getName());
            // Replacing an existing key in a LinkedHashMap keeps its old position, which
            // sortModels then keeps among ties.
            MODELS.put(model.id, model);
            OWNERS.put(model.id, pack.getName());
        }
        // Runs after the whole batch, so one sort covers all the models a pack passes in.
        sortModels();
        // An empty models array still logs, as "registered 0 creatures ()", and still queues a
        // reload.
        core.getLogger().info(pack.getName() + " " + pack.getPluginMeta().getVersion() + ": registered "
                + models.length + " creature" + (models.length == 1 ? "" : "s")
                + " (" + String.join(", ", Arrays.stream(models).map(m -> m.id).toList()) + ")");
        // Before the first load has run this does nothing, since that load will already see every
        // model registered so far.
        core.queueReload();
    }

    /** Read-only snapshot of the registered models, in catalog order. */
    public static synchronized Map<String, Model> models() {
        // Copies under the class lock, so callers get a stable map that later registrations and
        // removals do not change.
        return Collections.unmodifiableMap(new LinkedHashMap<>(MODELS));
    }

    /**
     * Re-sort the models by the catalog. Ids not in the catalog go after
     * the known creatures, in registration order.
     */
    private static void sortModels() {
        // Ranks come from catalog positions: with 24 catalog rows, known ids rank 0 to 23 and any
        // other id ranks 24.
        ArrayList<String> order = new ArrayList<>(CATALOG.keySet());
        List<Map.Entry<String, Model>> sorted = new ArrayList<>(MODELS.entrySet());
        // List.sort is stable, so models of equal rank, including all unknown ids, keep their
        // current relative order.
        sorted.sort(Comparator.comparingInt(
                e -> order.contains(e.getKey()) ? order.indexOf(e.getKey()) : order.size()));
        // Clearing and re-putting is how the LinkedHashMap takes the new order; the caller holds
        // the class lock, since both callers are synchronized.
        MODELS.clear();
        for (Map.Entry<String, Model> e : sorted)
            MODELS.put(e.getKey(), e.getValue());
    }

    /** Once the core is running, a pack registering reloads the loops. */
    private void queueReload() {
        // Before the core is ready, the first load picks up new models anyway; if a reload is
        // already pending, it will too.
        if (!ready || reloadQueued)
            return;
        reloadQueued = true;
        // Next tick, so several packs registering in a row merge into one load().
        Bukkit.getScheduler().runTask(this, () -> {
            // Cleared before load() runs, so a registration that load itself triggers would queue
            // a fresh reload.
            reloadQueued = false;
            load();
        });
    }

    /**
     * If the id names a creature in the catalog, the message that says which
     * pack it comes in; null for anything else.
     */
    private static String hint(String id) {
        // Ids outside the catalog give null, and the callers then fall back to their generic
        // messages.
        Info info = CATALOG.get(id);
        if (info == null)
            return null;
        // One pack value gets its own wording because those creatures come with a collection
        // rather than a single pack.
        if (info.pack().equals("Complete Collection"))
            return info.title() + " (" + id + ") is a classic that comes with the Nimbus Sky Creatures Complete Collection.";
        return info.title() + " (" + id + ") is in the Nimbus Sky Creatures " + info.pack() + " pack, which isn't installed.";
    }

    /**
     * A pack unloading takes its models out of the registry, and creatures
     * and previews of those models are removed.
     */
    @EventHandler
    public void onPackDisable(PluginDisableEvent event) {
        // The core's own disable is handled by onDisable; skipping it here keeps the koi, which
        // the core owns, out of this sweep.
        if (event.getPlugin() == this)
            return;
        String pack = event.getPlugin().getName();
        List<String> removed = new ArrayList<>();
        // Same lock as register() and models(), so a pack registering from another thread cannot
        // interleave with the sweep.
        synchronized (SkyCreatures.class) {
            // OWNERS decides what goes: every id whose last registering pack is the one disabling,
            // including ids it took over from another pack.
            OWNERS.entrySet().removeIf(o -> {
                if (!o.getValue().equals(pack))
                    return false;
                removed.add(o.getKey());
                return true;
            });
            for (String id : removed)
                MODELS.remove(id);
        }
        // A plugin that never registered models leaves no trace, not even a log line.
        if (removed.isEmpty())
            return;
        // Walks backwards so that remove(i) does not shift the entries still to be visited.
        for (int i = fliers.size() - 1; i >= 0; i--)
            if (removed.contains(fliers.get(i).creature().spec.model().id)) {
                fliers.remove(i).creature().despawn();
            }
        // Previews of the removed models go too, since their model objects belong to the pack that
        // is leaving.
        for (int i = previews.size() - 1; i >= 0; i--)
            if (removed.contains(previews.get(i).creature().spec.model().id)) {
                previews.remove(i).creature().despawn();
            }
        getLogger().info(pack + " disabled: removed "
                + removed.size() + " creature model" + (removed.size() == 1 ? "" : "s"));
    }

    @Override
    public void onEnable() {
        // Set first so that packs enabling after the core can call register() right away.
        core = this;
        saveDefaultConfig();
        // Start from a registry holding only the built-in koi; packs register theirs afterwards.
        synchronized (SkyCreatures.class) {
            // Clearing the static maps drops whatever a previous enable left behind, so only packs
            // that register again are present.
            MODELS.clear();
            OWNERS.clear();
            Model koi = Koi.model();
            MODELS.put(koi.id, koi);
            OWNERS.put(koi.id, getName());
        }
        getLogger().info("PeakSkyCreatures " + getPluginMeta().getVersion() + " by Nimbus: core ready (Sky Koi built in). Waiting for packs...");
        // The first load waits for the first tick, so packs that enable after the core during
        // startup have registered by then.
        Bukkit.getScheduler().runTask(this, () -> {
            ready = true;
            load();
        });
        // Starts after a 40-tick delay and then runs every tick.
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 40L, 1L);
        Bukkit.getPluginManager().registerEvents(this, this);
        // Null when plugin.yml declares no such command; the plugin still runs without tab
        // completion.
        PluginCommand command = getCommand("skycreatures");
        if (command != null)
            command.setTabCompleter(this);
    }

    @Override
    public void onDisable() {
        // Previews are despawned too, and both lists are emptied so nothing keeps a reference to
        // removed entities.
        for (Flier flier : fliers)
            flier.creature().despawn();
        for (Flier preview : previews)
            preview.creature().despawn();
        fliers.clear();
        previews.clear();
        // Clearing ready and core makes register() throw and queueReload() do nothing until the
        // next enable.
        ready = false;
        core = null;
    }

    /** Build the creatures from the config. */
    private void load() {
        // Old creatures are despawned before the config is read, so a reload never leaves two
        // copies flying.
        for (Flier flier : fliers)
            flier.creature().despawn();
        fliers.clear();
        reloadConfig();
        // One-time upgrade: raise the display limits for the detailed models;
        // higher values set by hand are kept.
        if (getConfig().getInt("config-version", 1) < 3) {
            getConfig().set("limits.displays-per-creature",
                    Math.max(480, getConfig().getInt("limits.displays-per-creature", 60)));
            getConfig().set("limits.displays-total",
                    Math.max(2400, getConfig().getInt("limits.displays-total", 200)));
            getConfig().set("config-version", 3);
            if (!getConfig().contains("preview-seconds"))
                getConfig().set("preview-seconds", 60);
            if (!getConfig().contains("preview-turn"))
                getConfig().set("preview-turn", 40);
            // Saved only on upgrade, so later loads find version 3 and skip this block.
            saveConfig();
            getLogger().info("config.yml upgraded (display limits raised for the detailed models)");
        }
        on = getConfig().getBoolean("enabled", true);
        int perCreatureLimit = getConfig().getInt("limits.displays-per-creature", 480);
        int totalLimit = getConfig().getInt("limits.displays-total", 2400);
        // Entries without a world key fly in the server's first loaded world.
        String fallbackWorld = Bukkit.getWorlds().get(0).getName();
        int total = 0;
        // Counts every list entry, skipped ones included, so an entry without an id is named
        // creature-N after its 1-based position.
        int index = 0;
        for (Map<?, ?> entry : getConfig().getMapList("creatures")) {
            index++;
            String id = str(entry, "id", "creature-" + index);
            // Model ids are matched in lower case, and an entry without a model key defaults to
            // sky_whale.
            String name = str(entry, "model", "sky_whale").toLowerCase(Locale.ROOT);
            Model model = MODELS.get(name);
            if (model == null) {
                String why = hint(name);
                getLogger().warning(id + ": " + (why != null ? why + " Skipped"
                        : "unknown model '" + name + "' (/skycreatures models); skipped"));
                continue;
            }
            // A center that is not a list or has fewer than three items skips the entry; a fourth
            // item would be ignored.
            if (!(entry.get("center") instanceof List<?> center) || center.size() < 3) {
                getLogger().warning(id + ": center needs [x, y, z]; skipped");
                continue;
            }
            double cx = ((Number) center.get(0)).doubleValue();
            double cy = ((Number) center.get(1)).doubleValue();
            double cz = ((Number) center.get(2)).doubleValue();
            // Each key missing or not a number falls back to the model's own value, as the class
            // comment says.
            double radiusX = num(entry, "radius-x", model.radius);
            // With radius-x 70 and no radius-z, the loop is 70 by 42 blocks.
            double radiusZ = num(entry, "radius-z", radiusX * 0.6);
            double altitude = num(entry, "height", model.height);
            String pathType = str(entry, "path", "ellipse");
            // Any path value other than figure8, ignoring case, gives the ellipse; angle is read
            // only for figure8, and clockwise and bobs only for the ellipse.
            DoubleFunction<Vector3d> path = "figure8".equalsIgnoreCase(pathType)
                    ? Paths.figure8(cx, cy, cz, radiusX, radiusZ, altitude, num(entry, "angle", 0.0))
                    : Paths.ellipse(cx, cy, cz, radiusX, radiusZ, altitude,
                    !Boolean.FALSE.equals(entry.get("clockwise")), (int) Math.max(1, num(entry, "bobs", 1.0)));
            // Clamped to 0.2 to 3.0, so a scale of 5 flies at 3.
            double scale = Math.max(0.2, Math.min(3.0, num(entry, "scale", model.scale)));
            Creature.Spec spec = new Creature.Spec(id, model, scale, path,
                    Math.max(10.0, num(entry, "loop-seconds", model.loopSeconds)),
                    num(entry, "phase", 0.0), Float.NaN);
            // Each creature is budgeted one display more than its kit's part count.
            int needed = model.kit.count() + 1;
            // Example with the default limits 480 and 2400: a 479-part model needs 480, so five
            // fit and a sixth is skipped; entries are taken in list order, so later ones lose
            // first.
            if (needed > perCreatureLimit || total + needed > totalLimit) {
                getLogger().warning(id + ": " + needed + " displays would pass limits ("
                        + perCreatureLimit + " each, " + totalLimit + " total); skipped. Raise limits in config.yml");
                continue;
            }
            total += needed;
            fliers.add(new Flier(new Creature(spec),
                    str(entry, "world", fallbackWorld), Long.MAX_VALUE));
        }
        // Remove tagged displays left over from an earlier run.
        for (World world : Bukkit.getWorlds())
            for (Entity entity : world.getEntities())
                if (entity.getScoreboardTags().contains(Creature.TAG))
                    entity.remove();
        getLogger().info("Sky creatures ready: " + fliers.size() + " creatures, "
                + total + " displays at most, " + MODELS.size() + " models"
                + (on ? "" : " (switched off)"));
    }

    /**
     * Fliers are updated first and previews after, each through safe() so one failing creature
     * does not stop the rest.
     */
    private void tick() {
        tick++;
        for (Flier flier : fliers)
            safe(flier, on);
        // Previews run even when switched off, and expire on their own.
        for (int i = previews.size() - 1; i >= 0; i--) {
            Flier preview = previews.get(i);
            // A preview whose until tick has passed is despawned and dropped; the backward loop
            // keeps the removal index-safe.
            if (tick > preview.until()) {
                preview.creature().despawn();
                previews.remove(i);
            } else safe(preview, true);
        }
    }

    /** Runs every tick, so a failure is logged at most once a minute. */
    private void safe(Flier flier, boolean active) {
        try {
            run(flier, active);
        } catch (RuntimeException exception) {
            // At 20 ticks a second this logs on ticks 1, 1201, 2401 and so on; failures on any
            // other tick are dropped.
            if (tick % 1200 == 1)
                getLogger().warning(flier.creature().spec.id() + ": " + exception);
        }
    }

    private void run(Flier flier, boolean active) {
        Creature creature = flier.creature();
        World world = Bukkit.getWorld(flier.world());
        // A missing world, switched-off state or empty world despawns a live creature; its path
        // position keeps following the tick count.
        if (world == null || !active || world.getPlayers().isEmpty()) {
            if (creature.alive())
                creature.despawn();
            return;
        }
        if (!creature.alive()) {
            // Try spawning once a second, and only where the chunk is loaded.
            if (tick % 20 != 0)
                return;
            Vector3d at = creature.now(tick);
            // Block coordinates are floored before the shift to chunk coordinates, so x = -1.5
            // gives floor -2 and chunk -1, not chunk 0.
            if (!world.isChunkLoaded((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4))
                return;
            // Hiding right after spawn covers the players already in the world.
            creature.spawn(world, tick);
            hideFromOld(creature, world);
            return;
        }
        creature.tick(tick);
        // Hide again now and then, for players who arrived since.
        if (tick % 40 == 0)
            hideFromOld(creature, world);
    }

    /** Whether the player's client predates 1.19.4, asked of ViaVersion by reflection; false without it. */
    private boolean oldClient(Player player) {
        if (!viaLooked) {
            viaLooked = true;
            try {
                viaApi = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI");
                viaVersion = Class.forName("com.viaversion.viaversion.api.ViaAPI")
                        .getMethod("getPlayerVersion", UUID.class);
            } catch (ReflectiveOperationException | LinkageError notViaVersion) {
                // A missing library leaves viaApi null, so every later call returns false without
                // trying again.
                viaApi = null;
            }
        }
        if (viaApi == null)
            return false;
        try {
            // The API object is fetched on each call; the boxed result is unboxed to int.
            int version = (int) viaVersion.invoke(viaApi.invoke(null), player.getUniqueId());
            // Only positive versions below 762 count as old, so a zero or negative version is
            // treated as a current client.
            return version > 0 && version < V1_19_4;
        } catch (ReflectiveOperationException | RuntimeException couldNotAsk) {
            return false;
        }
    }

    /** Hides the creature's displays from players whose clients predate 1.19.4. */
    private void hideFromOld(Creature creature, World world) {
        // Each player is checked on each call, and every display of the creature is hidden from an
        // old client.
        for (Player player : world.getPlayers()) {
            if (oldClient(player))
                for (Entity display : creature.entities())
                    player.hideEntity(this, display);
        }
    }

    /**
     * Covers players who join straight into a world that already has live creatures, between the
     * 40-tick re-hides.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Hide the live creatures from the new player a few ticks after joining.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Only fliers are handled here; previews are hidden from old clients only when they
            // spawn and on the periodic re-hide in run().
            for (Flier flier : fliers) {
                World world = Bukkit.getWorld(flier.world());
                if (world != null && flier.creature().alive())
                    hideFromOld(flier.creature(), world);
            }
        }, 5L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, and any unrecognised subcommand, reach the default branch, which shows the
        // status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "off" -> {
                // Saved to config.yml so the state survives a reload; fliers are despawned now,
                // while previews keep flying.
                on = false;
                getConfig().set("enabled", false);
                saveConfig();
                for (Flier flier : fliers)
                    flier.creature().despawn();
                sender.sendMessage("Sky creatures off.");
            }
            case "on" -> {
                // Nothing is spawned here; run() brings each creature back on the next spawn tick.
                on = true;
                getConfig().set("enabled", true);
                saveConfig();
                sender.sendMessage("Sky creatures on.");
            }
            case "reload" -> {
                if (!ready) {
                    sender.sendMessage("Still starting up; try again in a moment.");
                    return true;
                }
                // Reloads from the file on disk, so hand edits to config.yml take effect here.
                load();
                sender.sendMessage("Reloaded: " + fliers.size() + " creatures.");
            }
            case "models" -> {
                for (Model model : MODELS.values())
                    sender.sendMessage(model.id + " - " + model.title + ": " + model.blurb
                            + " (" + model.kit.count() + " parts)");
                // Catalog creatures that aren't installed, grouped by pack.
                LinkedHashMap<String, List<String>> missing = new LinkedHashMap<>();
                // Missing creatures are grouped by pack in the catalog's order of first
                // appearance.
                for (var e : CATALOG.entrySet()) {
                    if (MODELS.containsKey(e.getKey()))
                        continue;
                    missing.computeIfAbsent(e.getValue().pack(), k -> new ArrayList<>())
                            .add(e.getValue().title());
                }
                for (var group : missing.entrySet())
                    sender.sendMessage("Not installed, in the " + group.getKey()
                            + (group.getKey().startsWith("Complete") ? "" : " pack") + ": "
                            + String.join(", ", group.getValue()));
            }
            case "preview" -> {
                if (args.length > 1 && args[1].equalsIgnoreCase("clear")) {
                    for (Flier p : previews)
                        p.creature().despawn();
                    previews.clear();
                    sender.sendMessage("Previews cleared.");
                    return true;
                }
                // A fourth argument names the target player exactly; without one the sender is the
                // target, so the console must name a player.
                Player target = args.length > 3 ? Bukkit.getPlayerExact(args[3])
                        : sender instanceof Player p ? p : null;
                Model model = args.length > 1 ? MODELS.get(args[1].toLowerCase(Locale.ROOT)) : null;
                // A known catalog id whose pack is absent gets the pack hint instead of the usage
                // line.
                if (model == null && args.length > 1 && hint(args[1].toLowerCase(Locale.ROOT)) != null) {
                    sender.sendMessage(hint(args[1].toLowerCase(Locale.ROOT)));
                    return true;
                }
                if (target == null || model == null) {
                    sender.sendMessage("/skycreatures preview <model> [scale] [player]"
                            + " | preview clear   (/skycreatures models)");
                    return true;
                }
                // An unreadable scale falls back to the model's scale; this value is not clamped
                // like config scales.
                double scale = args.length > 2 ? num(args[2], model.scale) : model.scale;
                preview(target, model, scale);
                sender.sendMessage(model.title + ": shown in front of you for " + getConfig().getInt("preview-seconds", 60)
                        + " s.");
            }
            case "add" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Run it in game: the loop is centred where you stand.");
                    return true;
                }
                Model model = args.length > 1 ? MODELS.get(args[1].toLowerCase(Locale.ROOT)) : null;
                if (model == null && args.length > 1 && hint(args[1].toLowerCase(Locale.ROOT)) != null) {
                    sender.sendMessage(hint(args[1].toLowerCase(Locale.ROOT)));
                    return true;
                }
                if (model == null) {
                    sender.sendMessage("/skycreatures add <model> [radius] [loop-seconds]"
                            + " [height-above-you] [scale]   (/skycreatures models)");
                    return true;
                }
                // Missing or unreadable numbers fall back to the model's defaults, one per
                // position.
                double radius = arg(args, 2, model.radius);
                double seconds = arg(args, 3, model.loopSeconds);
                double above = arg(args, 4, model.above);
                double scale = arg(args, 5, model.scale);
                // Works on a mutable copy of the config list, which then replaces the whole
                // creatures key.
                List<Map<String, Object>> creatures = maps();
                Location loc = player.getLocation();
                // The number is one more than the entries already in the list, so with 3 entries
                // this gives sky_whale-4; it counts on past an id still in use, as remove takes
                // every entry with that id.
                int number = creatures.size() + 1;
                List<String> ids = creatures.stream()
                        .map(entry -> String.valueOf(entry.get("id")).toLowerCase(Locale.ROOT)).toList();
                while (ids.contains((model.id + "-" + number).toLowerCase(Locale.ROOT)))
                    number++;
                String id = model.id + "-" + number;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", id);
                entry.put("model", model.id);
                entry.put("world", loc.getWorld().getName());
                entry.put("path", "ellipse");
                // The loop centre is the player's position raised by the chosen height, each
                // coordinate rounded to a tenth.
                entry.put("center", List.of(round(loc.getX()), round(loc.getY() + above), round(loc.getZ())));
                entry.put("radius-x", radius);
                // radius-z keeps the same 0.6 ratio load() uses as its default, so radius 25 gives
                // 15.0.
                entry.put("radius-z", round(radius * 0.6));
                entry.put("height", model.height);
                entry.put("loop-seconds", seconds);
                // Alternate the turn direction between creatures added one after another.
                entry.put("clockwise", creatures.size() % 2 == 0);
                entry.put("scale", scale);
                creatures.add(entry);
                getConfig().set("creatures", creatures);
                saveConfig();
                // The new entry takes effect straight away through a full load.
                load();
                sender.sendMessage("Added " + id + " (" + model.title + "): a " + radius
                        + "-block loop, " + above + " blocks above you, " + seconds
                        + " s a lap. Saved to config.yml.");
                // If load() skipped the new id, the message blames the display limits, the skip
                // reason that add can reach here.
                if (fliers.stream().noneMatch(f -> f.creature().spec.id().equals(id)))
                    sender.sendMessage("It is saved but not flying: the display limits"
                            + " in config.yml are full. Raise limits.displays-total, or remove a creature.");
            }
            case "remove" -> {
                if (args.length < 2) {
                    sender.sendMessage("/skycreatures remove <id>   (see /skycreatures list)");
                    return true;
                }
                List<Map<String, Object>> creatures = maps();
                // Ids match ignoring case, and every matching entry goes, so duplicates from hand
                // editing are removed together.
                if (!creatures.removeIf(entry -> args[1].equalsIgnoreCase(String.valueOf(entry.get("id"))))) {
                    sender.sendMessage("No creature called " + args[1] + ".");
                    return true;
                }
                getConfig().set("creatures", creatures);
                saveConfig();
                load();
                sender.sendMessage("Removed " + args[1] + ".");
            }
            case "list" -> {
                // Lists the config entries, so entries that load() skipped appear too.
                for (Map<String, Object> entry : maps())
                    sender.sendMessage(entry.get("id") + ": " + entry.get("model") + " in "
                            + entry.get("world") + " around " + entry.get("center")
                            + ", radius " + entry.get("radius-x") + ", " + entry.get("loop-seconds") + " s");
                if (maps().isEmpty())
                    sender.sendMessage("No creatures yet. Try /skycreatures preview sky_whale,"
                            + " then /skycreatures add sky_whale");
            }
            default -> {
                if (fliers.isEmpty()) {
                    sender.sendMessage("Sky creatures " + (on ? "on" : "off")
                            + ", none set up yet. /skycreatures models, preview <model>, add <model>");
                    return true;
                }
                StringBuilder line = new StringBuilder("Sky creatures " + (on ? "on" : "off") + ":");
                int displays = 0;
                for (Flier flier : fliers) {
                    Creature creature = flier.creature();
                    // Only live creatures add to the total; ones waiting to spawn show as waiting.
                    displays += creature.alive() ? creature.entityCount() : 0;
                    line.append(' ').append(creature.spec.id()).append('=')
                            .append(creature.alive() ? creature.entityCount() + " displays" : "waiting");
                }
                sender.sendMessage(line + ". Total " + displays
                        + ". Commands: models, preview, add, remove, list, reload, on, off");
            }
        }
        return true;
    }

    /** Show one model in front of the player for a while, for looking it over. */
    private void preview(Player player, Model model, double scale) {
        // Distance sized to the model, so all of it is in view.
        double reach = 0;
        // reach is the largest sideways offset of any part on x or z; part heights do not count.
        for (Kit.Part part : model.kit.parts)
            reach = Math.max(reach, Math.max(Math.abs(part.at().x), Math.abs(part.at().z)));
        // Example: reach 10 at scale 1 gives 10 * 1.35 + 6 = 19.5 blocks away.
        double distance = reach * scale * 1.35 + 6;
        Location eye = player.getEyeLocation();
        // The spot is along the full look direction, pitch included, starting one block above the
        // eye.
        Vector3d spot = new Vector3d(eye.getX(), eye.getY() + 1, eye.getZ())
                .add(new Vector3d(eye.getDirection().getX(), eye.getDirection().getY(),
                        eye.getDirection().getZ()).normalize().mul(distance));
        // Face the model toward the player, turned by preview-turn degrees to show its profile.
        float yaw = (float) (Math.atan2(eye.getX() - spot.x, eye.getZ() - spot.z)
                + Math.toRadians(getConfig().getDouble("preview-turn", 40)));
        // A path that ignores time holds the preview still; each call returns a fresh copy so the
        // shared spot cannot be changed.
        Creature.Spec spec = new Creature.Spec("preview-" + model.id, model, scale,
                t -> new Vector3d(spot), 60, 0, yaw);
        // Expiry is counted in ticks: the default 60 seconds gives tick + 1200.
        previews.add(new Flier(new Creature(spec), player.getWorld().getName(),
                tick + 20L * getConfig().getInt("preview-seconds", 60)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        List<String> out = new ArrayList<>();
        // Completion works on the last argument only; arguments past the second get no
        // suggestions.
        if (args.length == 1)
            out.addAll(List.of("status", "models", "preview", "add", "remove", "list",
                    "reload", "on", "off"));
        else if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("preview"))) {
            out.addAll(MODELS.keySet());
            // clear only applies to preview.
            if (args[0].equalsIgnoreCase("preview"))
                out.add("clear");
        }
        else if (args.length == 2 && args[0].equalsIgnoreCase("remove"))
            for (Map<String, Object> entry : maps())
                out.add(String.valueOf(entry.get("id")));
        // Matching is a case-insensitive prefix test; an empty last argument keeps every option.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return out;
    }

    private List<Map<String, Object>> maps() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Each map is copied into a new LinkedHashMap, so changes stay out of the loaded config
        // until the list is set back.
        for (Map<?, ?> entry : getConfig().getMapList("creatures"))
            out.add(new LinkedHashMap(entry));
        return out;
    }

    private static String str(Map<?, ?> map, String key, String fallback) {
        // A value that is present but not a string is turned into text, so id: 5 becomes "5".
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static double num(Map<?, ?> map, String key, double fallback) {
        // Only real numbers count; a quoted "70" in the YAML falls back to the default.
        return map.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    private static double num(String text, double fallback) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException unreadable) {
            return fallback;
        }
    }

    private static double arg(String[] args, int index, double fallback) {
        // A position past the end of the arguments gives the fallback, as does an unreadable one.
        return args.length <= index ? fallback : num(args[index], fallback);
    }

    private static double round(double coordinate) {
        // Rounds to one decimal place: 140.66 becomes 140.7.
        return Math.round(coordinate * 10.0) / 10.0;
    }

    /** A creature, the world it flies in, and the tick it expires at (previews only). */
    private record Flier(Creature creature, String world, long until) {
    }
}
