// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.entity;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An entity with a place, rider links and tags; teleport and remove keep both ends of the rider
 * link in step.
 */
public abstract class Entity {
    private final UUID id;
    private Location location;
    private boolean removed;
    private boolean persistent = true;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();

    protected Entity(Location location, UUID id) {
        this.location = location;
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Fails for an entity carrying passengers unless they are retained, who then move with it. */
    public boolean teleport(Location to, TeleportFlag... flags) {
        if (removed || !passengers.isEmpty()
                && !Arrays.asList(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS))
            return false;
        location = to.clone();
        for (Entity passenger : passengers)
            passenger.location = to.clone();
        return true;
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle != null)
            return false;
        passenger.vehicle = this;
        passenger.location = getLocation();
        return passengers.add(passenger);
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public void remove() {
        removed = true;
        if (vehicle != null)
            vehicle.passengers.remove(this);
        vehicle = null;
        for (Entity passenger : passengers)
            passenger.vehicle = null;
        passengers.clear();
    }

    /**
     * Only remove() makes this false here, while in Paper a dead entity is invalid too.
     */
    public boolean isValid() {
        return !removed;
    }

    public Set<String> getScoreboardTags() {
        return tags;
    }

    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    /** The stand-in saves no worlds, so this is only kept. */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
