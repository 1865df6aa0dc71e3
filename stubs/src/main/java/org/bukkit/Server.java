// Stand-in for the Paper server (no registry here serves it): loads the plugin jars named on the
// command line, ticks 20 times a second and reads the console. Written from what the plugins call.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One world, "world", with one player, Steve, standing at its spawn. Console lines: one starting
 * with "/" is a command Steve types; "stop", "disable &lt;plugin&gt;" and "join &lt;name&gt;
 * [protocol]" are the server's own; any other is a command from the console. A line ending in a
 * tab lists the completions of what comes before it.
 */
public final class Server {
    /** The protocol version of a current client (1.21), which players have unless told otherwise. */
    private static final int CURRENT_PROTOCOL = 767;
    static Server current;
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final World world = new World("world");
    private final File root;
    private boolean running = true;
    private final CommandSender console = message -> System.out.println("[to console] " + message);

    /** A server whose plugins/ folder is under root. */
    public Server(File root) {
        this.root = root;
        current = this;
        // Steve is online from construction on, and no join event is fired for him; a Paper server
        // starts with no one online.
        world.add(new Player("Steve", CURRENT_PROTOCOL, spawn()));
    }

    private Location spawn() {
        return new Location(world, 0.5, 64, 0.5, 0, 0);
    }

    public void load(File... plugins) {
        pluginManager.loadPlugins(new File(root, "plugins"), plugins);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            scheduler.tick();
    }

    /** Runs one console line, as typed. */
    public void console(String line) {
        boolean complete = line.endsWith("\t");
        CommandSender sender = line.startsWith("/") ? Bukkit.getPlayerExact("Steve") : console;
        String text = line.startsWith("/") ? line.substring(1) : line;
        // When completing, the last word may be empty: it is the one being typed.
        String[] words = complete ? text.substring(0, text.length() - 1).split(" ", -1) : text.strip().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (sender == console && !complete) {
            switch (label) {
                case "" -> {
                    return;
                }
                case "stop" -> {
                    shutdown();
                    return;
                }
                case "disable" -> {
                    Plugin plugin = args.length > 0 ? pluginManager.getPlugin(args[0]) : null;
                    if (plugin == null)
                        System.out.println("No plugin called " + (args.length > 0 ? args[0] : "") + ".");
                    else
                        pluginManager.disablePlugin(plugin);
                    return;
                }
                case "join" -> {
                    if (args.length == 0) {
                        System.out.println("join <name> [protocol]");
                        return;
                    }
                    int protocol = args.length > 1 ? Integer.parseInt(args[1]) : CURRENT_PROTOCOL;
                    // Each joiner starts at spawn as a new Player, even under a name already
                    // online; Paper restores saved positions and kicks an earlier session.
                    world.add(new Player(args[0], protocol, spawn()));
                    System.out.println(args[0] + " joined the game (protocol " + protocol + ")");
                    // The event carries no player here; Paper's PlayerJoinEvent names the player
                    // who joined.
                    pluginManager.callEvent(new PlayerJoinEvent());
                    return;
                }
                default -> {
                }
            }
        }
        PluginCommand command = null;
        for (Plugin plugin : pluginManager.getPlugins())
            if (command == null && plugin.isEnabled())
                command = ((JavaPlugin) plugin).getCommand(label);
        if (command == null)
            sender.sendMessage("Unknown command: " + label);
        else if (complete)
            sender.sendMessage("Completions: " + String.join(" ", command.tabComplete(sender, label, args)));
        else
            command.execute(sender, label, args);
    }

    /** Disables the plugins, last loaded first. */
    public void shutdown() {
        if (!running)
            return;
        running = false;
        // Paper also saves the worlds and disconnects the players on stop; this only disables the
        // plugins.
        pluginManager.disablePlugins();
        System.out.println("Server stopped.");
    }

    /** Starts a server in the working directory with the plugin jars given, until "stop" or the end of input. */
    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("."));
        System.out.println("Stand-in server: world \"world\", Steve at 0.5 64 0.5. Type \"stop\" to stop.");
        server.load(Arrays.stream(args).map(File::new).toArray(File[]::new));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (IOException e) {
                System.out.println("[SEVERE] Console: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            // Console commands run on the tick thread, between ticks, as on a server.
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    System.out.println("[SEVERE] " + line + ": " + e);
                    e.printStackTrace(System.out);
                }
            }
            server.tick(1);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            Thread.sleep(Math.max(0, TimeUnit.NANOSECONDS.toMillis(next - System.nanoTime())));
        }
    }
}
