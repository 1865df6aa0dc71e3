// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plugins from their jars (or classes folders) by their plugin.yml, and passes events to their listeners. */
public final class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Loader> loaders = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    /** A plugin's class loader, which also finds the classes of the other plugins, as a pack needs the core's. */
    private final class Loader extends URLClassLoader {
        Loader(File file) throws IOException {
            super(new URL[]{file.toURI().toURL()}, PluginManager.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException notHere) {
                for (Loader other : loaders)
                    if (other != this)
                        try {
                            return other.own(name);
                        } catch (ClassNotFoundException notThere) {
                            // Ask the next plugin.
                        }
                throw notHere;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    /** Loads the plugins, each after the plugins it depends on, then enables them in that order. */
    @SuppressWarnings("unchecked")
    public void loadPlugins(File pluginsFolder, File... files) {
        Map<PluginMeta, Loader> pending = new LinkedHashMap<>();
        for (File file : files) {
            try {
                Loader loader = new Loader(file);
                URL yml = loader.findResource("plugin.yml");
                if (yml == null)
                    throw new IOException("no plugin.yml");
                Map<String, Object> desc;
                try (InputStream in = yml.openStream()) {
                    desc = new Yaml().load(in);
                }
                Object commands = desc.get("commands");
                // Two jars naming the same plugin are not rejected here; Paper loads only one and
                // reports the other.
                pending.put(new PluginMeta(String.valueOf(desc.get("name")), String.valueOf(desc.get("version")),
                        String.valueOf(desc.get("main")), (List<String>) desc.getOrDefault("depend", List.of()),
                        commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of()),
                        loader);
            } catch (IOException | RuntimeException e) {
                System.out.println("[SEVERE] Could not load " + file + ": " + e);
            }
        }
        while (!pending.isEmpty()) {
            // Only depend orders the loading here; Paper also honours softdepend and loadbefore.
            PluginMeta next = pending.keySet().stream()
                    .filter(meta -> meta.depend().stream().allMatch(name -> getPlugin(name) != null))
                    .findFirst().orElse(null);
            if (next == null) {
                for (PluginMeta meta : pending.keySet())
                    System.out.println("[SEVERE] Could not load " + meta.name() + ": it depends on " + meta.depend());
                break;
            }
            Loader loader = pending.remove(next);
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(next.main(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(next, new File(pluginsFolder, next.name()), loader);
                plugins.add(plugin);
                loaders.add(loader);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("[SEVERE] Could not load " + next.name() + ": " + e);
            }
        }
        for (JavaPlugin plugin : plugins)
            if (!plugin.isEnabled())
                enablePlugin(plugin);
    }

    /** Enables the plugin; one whose onEnable fails is disabled again, as the server does. */
    private void enablePlugin(Plugin plugin) {
        System.out.println("[INFO] Enabling " + plugin.getName() + " v" + ((JavaPlugin) plugin).getPluginMeta().getVersion());
        // Only runtime exceptions are caught here; Paper also catches errors, such as a missing
        // class.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException e) {
            System.out.println("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    /** Fires PluginDisableEvent, calls onDisable, then drops the plugin's tasks and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        System.out.println("[INFO] Disabling " + plugin.getName());
        // An exception from onDisable propagates and skips the cleanup below, and in
        // disablePlugins the plugins after it; Paper catches it and goes on.
        callEvent(new PluginDisableEvent(plugin));
        ((JavaPlugin) plugin).setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Shutdown: the plugins are disabled in the reverse of the order they were enabled in. */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--)
            disablePlugin(plugins.get(i));
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here and priority is ignored; Bukkit also registers the
        // listener class's own non-public handlers and calls them in priority order.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                handlers.add(new Handler(plugin, listener, method));
    }

    /** Calls each handler whose parameter takes the event. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException thrown ? thrown.getCause() : e;
                System.out.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + cause);
            }
        }
    }
}
