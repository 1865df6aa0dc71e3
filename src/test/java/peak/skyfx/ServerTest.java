/*
 * Runs a server in a temporary folder with the core and any other plugins loaded from their build
 * output. It captures everything written to standard output so tests can read it. Before each test
 * System.out is swapped for a buffer; after each test the server is shut down and the console
 * restored. start must come before run, config checks or displays, since these need the server and
 * its world.
 */
package peak.skyfx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the stand-in server in a temporary folder with the core (and any other plugins) loaded as
 * the server loads them, and keeps what it prints.
 */
public abstract class ServerTest {
    @TempDir
    protected Path root;
    /**
     * Set by start or by a subclass; stop shuts it down when present.
     */
    protected Server server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @BeforeEach
    void capture() {
        console = System.out;
        // Autoflush, so each line reaches the buffer as soon as it is printed.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        if (server != null)
            server.shutdown();
        System.setOut(console);
    }

    /** Starts the server with the core, its config.yml first written as given (when not null), then the plugins. */
    protected void start(String config, Class<?>... plugins) throws IOException {
        // Written before the server exists, so the core finds this file when it enables instead of
        // writing its default.
        if (config != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        server = new Server(root.toFile());
        File[] files = new File[plugins.length + 1];
        // The core always goes first, ahead of the given plugins.
        files[0] = jar(SkyCreatures.class);
        for (int i = 0; i < plugins.length; i++)
            files[i + 1] = jar(plugins[i]);
        server.load(files);
    }

    private static File jar(Class<?> plugin) {
        try {
            // The folder or jar the class was loaded from.
            return new File(plugin.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything printed so far. */
    protected String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** What one console line printed. */
    protected String run(String line) {
        // Marks where the output stood, so only what this line printed is returned.
        int from = printed.size();
        server.console(line);
        return printed().substring(from);
    }

    protected Path config() {
        return root.resolve("plugins/PeakSkyCreatures/config.yml");
    }

    protected static List<BlockDisplay> displays() {
        return Bukkit.getWorld("world").getEntities().stream()
                .filter(BlockDisplay.class::isInstance).map(BlockDisplay.class::cast).toList();
    }

    /** A config.yml with the defaults and these lines as its creatures list. */
    protected static String creatures(String... entries) {
        // Limits of 480 displays per creature and 2400 in all.
        return "config-version: 3\nlimits: {displays-per-creature: 480, displays-total: 2400}\ncreatures:\n"
                + String.join("\n", entries) + "\n";
    }
}
