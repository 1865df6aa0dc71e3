// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world holding its entities, players among them. */
public final class World {
    /** Chunks this far from a player's chunk (the server's default view distance) are loaded. */
    private static final int VIEW_DISTANCE = 10;
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    World(String name) {
        this.name = name;
    }

    void add(Entity entity) {
        entities.add(entity);
    }

    public String getName() {
        return name;
    }

    /** A copy, so entities can be removed while it is walked. */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities())
            if (entity instanceof Player player)
                players.add(player);
        return players;
    }

    /**
     * Only chunks within view of a player count here; Paper also reports chunks held loaded by
     * tickets or other causes.
     */
    public boolean isChunkLoaded(int x, int z) {
        for (Player player : getPlayers()) {
            Location at = player.getLocation();
            int px = (int) Math.floor(at.getX()) >> 4;
            int pz = (int) Math.floor(at.getZ()) >> 4;
            if (Math.max(Math.abs(px - x), Math.abs(pz - z)) <= VIEW_DISTANCE)
                return true;
        }
        return false;
    }

    /** Creates the entity, lets the function set it up, then adds it. Only block displays are made here. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (!type.isAssignableFrom(BlockDisplay.class))
            throw new IllegalArgumentException("The stand-in world spawns block displays only, not " + type.getSimpleName());
        T entity = type.cast(new BlockDisplay(location.clone()));
        function.accept(entity);
        add(entity);
        return entity;
    }
}
