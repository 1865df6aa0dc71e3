// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A player online in the stand-in server; what is sent to them is printed with their name. */
public final class Player extends Entity implements CommandSender {
    /** Eye height of a standing player. */
    private static final double EYES = 1.62;
    private final String name;
    private final int protocolVersion;
    private final Set<Entity> hidden = new HashSet<>();

    /** The UUID is the one an offline-mode server derives from the name. */
    public Player(String name, int protocolVersion, Location location) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public String getName() {
        return name;
    }

    /** The protocol version of the player's client. */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public Location getEyeLocation() {
        Location at = getLocation();
        return at.set(at.getX(), at.getY() + EYES, at.getZ());
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        // The plugin is ignored here; Paper tracks hides per plugin and shows the entity again
        // only once every hiding plugin has shown it.
        hidden.add(entity);
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity);
    }
}
