// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

/** A display entity; the stand-in keeps what is set on it, as a client would be sent it. */
public abstract class Display extends Entity {
    /**
     * Null until set; Paper's starts as the identity transformation.
     */
    private Transformation transformation;
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private float viewRange = 1;
    private float shadowRadius;
    private Brightness brightness;

    protected Display(Location location) {
        super(location, UUID.randomUUID());
    }

    public record Brightness(int blockLight, int skyLight) {
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public int getTeleportDuration() {
        return teleportDuration;
    }

    public void setTeleportDuration(int ticks) {
        this.teleportDuration = ticks;
    }

    public void setViewRange(float range) {
        this.viewRange = range;
    }

    public void setShadowRadius(float radius) {
        this.shadowRadius = radius;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }
}
