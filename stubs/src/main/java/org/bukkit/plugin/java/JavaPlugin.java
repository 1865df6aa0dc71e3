// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin loaded from its jar; its data folder is plugins/&lt;name&gt;/. */
public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private PluginMeta meta;
    private File configFile;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in server right after it makes the plugin. */
    public final void init(PluginMeta meta, File dataFolder, URLClassLoader loader) {
        this.meta = meta;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        for (String command : meta.commands())
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(this));
        // The logger prints straight to standard output with a level and name prefix, unlike
        // Paper, which routes a plugin's logger through the server's own logger.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + meta.name() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final String getName() {
        return meta.name();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Marks the plugin enabled or not, then calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    /** A command of the plugin's plugin.yml; null for any other. */
    public PluginCommand getCommand(String name) {
        // Only the bare names from the plugin's meta are found here, whereas Paper also resolves
        // aliases and the "plugin:command" form.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null)
            reloadConfig();
        return config;
    }

    /** Reads config.yml again; a file that can't be read leaves the configuration empty. */
    public void reloadConfig() {
        // No defaults are set from the jar's own config.yml here, unlike Bukkit, whose
        // reloadConfig adds them.
        config = new YamlConfiguration();
        if (!configFile.exists())
            return;
        try {
            config.load(configFile);
        } catch (IOException | RuntimeException e) {
            logger.severe("Cannot load " + configFile + ": " + e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.severe("Could not save config to " + configFile + ": " + e);
        }
    }

    /** Copies config.yml out of the plugin's own jar, unless the file is there already. */
    public void saveDefaultConfig() {
        if (configFile.exists())
            return;
        URL resource = loader.findResource("config.yml");
        if (resource == null)
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + getName());
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(configFile.toPath().toAbsolutePath().getParent());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.severe("Could not save " + configFile + ": " + e);
        }
    }
}
