// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The static face of the running stand-in server. */
public final class Bukkit {
    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return Server.current.scheduler;
    }

    public static PluginManager getPluginManager() {
        return Server.current.pluginManager;
    }

    public static List<World> getWorlds() {
        return List.of(Server.current.world);
    }

    public static World getWorld(String name) {
        return Server.current.world.getName().equals(name) ? Server.current.world : null;
    }

    public static Player getPlayerExact(String name) {
        return getWorlds().get(0).getPlayers().stream()
                .filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return getWorlds().get(0).getPlayers().stream()
                .filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
}
