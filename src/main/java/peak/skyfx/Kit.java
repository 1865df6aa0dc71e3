package peak.skyfx;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The part assembler: builds a creature as a list of model-space boxes (positions
 * relative to the creature's body pivot), each tagged with the current animation
 * group and brightness.
 */
public final class Kit {

    public record Part(Material block, Vector3f at, Vector3f size,
                       Quaternionf rot, boolean glow, String group, int light) {

    }

    final List<Part> parts = new ArrayList<>();
    /**
     * group and light are copied into each part when it is added. Changing them later does not
     * affect parts already built.
     */
    private String group = "body";
    private int light = -1;

    /** Animation group tag for subsequently added parts. */
    public Kit group(String g) {
        this.group = g;
        return this;
    }

    /** Block brightness override for subsequent parts (-1 = use the material's own). */
    public Kit light(int l) {
        this.light = l;
        return this;
    }

    public Part box(Material m, double x, double y, double z, double w, double h, double d) {
        return rbox(m, x, y, z, w, h, d, 0, 0, 0);
    }

    /** Axis-aligned box rotated by yaw/pitch/roll degrees about its own centre. */
    public Part rbox(Material m, double x, double y, double z, double w, double h, double d,
                     double yaw, double pitch, double roll) {
        return add(m, x, y, z, w, h, d, yaw, pitch, roll, false);
    }

    public Part glow(Material m, double x, double y, double z, double w, double h, double d,
                     double yaw, double pitch, double roll) {
        return add(m, x, y, z, w, h, d, yaw, pitch, roll, true);
    }

    private Part add(Material m, double x, double y, double z, double w, double h, double d,
                     double yaw, double pitch, double roll, boolean glow) {
        // The rotation is composed as yaw about y, then pitch about x, then roll about z, in the
        // box's own frame.
        Quaternionf q = new Quaternionf()
                .rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll));
        Part p = new Part(m, new Vector3f((float) x, (float) y, (float) z),
                new Vector3f((float) w, (float) h, (float) d), q, glow, group, light);
        parts.add(p);
        return p;
    }

    /** Beam from a to b, w0 by w1 thick, its width along the horizontal side of a->b. */
    public Part beam(Material m, double ax, double ay, double az, double bx, double by,
                     double bz, double w0, double w1, boolean glow) {
        Vector3f dir = new Vector3f((float) (bx - ax), (float) (by - ay), (float) (bz - az));
        // Y cross dir is horizontal and perpendicular to the beam. A zero-length beam falls back
        // to crossing with +z, which gives +x.
        Vector3f up = new Vector3f(0, 1, 0).cross(dir.lengthSquared() < 1e-9f
                ? new Vector3f(0, 0, 1) : dir);
        // The relative threshold means the beam is within about 0.06 degrees of vertical. There
        // the cross product vanishes, so +x is used instead.
        if (up.lengthSquared() < 1e-6f * Math.max(1e-6f, dir.lengthSquared())) up.set(1, 0, 0);
        return panel(m, ax, ay, az, bx, by, bz, up.x, up.y, up.z, w0, w1, glow);
    }

    /**
     * Plank centred between a and b whose length spans a->b, w wide along the up hint
     * projected perpendicular to a->b, and h along the remaining axis.
     */
    public Part panel(Material m, double ax, double ay, double az, double bx, double by,
                      double bz, double ux, double uy, double uz, double w, double h,
                      boolean glow) {
        Vector3f a = new Vector3f((float) ax, (float) ay, (float) az);
        Vector3f b = new Vector3f((float) bx, (float) by, (float) bz);
        Vector3f c = new Vector3f(b).sub(a);
        // Length is floored at 0.05 so a zero-length panel still has a visible box.
        float len = Math.max(0.05f, c.length());
        Vector3f y = c.lengthSquared() < 1e-9f ? new Vector3f(0, 0, 1) : new Vector3f(c).normalize();
        Vector3f x = new Vector3f((float) ux, (float) uy, (float) uz);
        // Removes the up hint's component along the length, keeping only the perpendicular part.
        x.sub(new Vector3f(y).mul(x.dot(y)));
        if (x.lengthSquared() < 1e-8f) {
            // Fallback when the hint is parallel to the length. Start from +x, or +y if the length
            // is close to x, and remove its component along y.
            x.set(Math.abs(y.x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0))
                    .sub(new Vector3f(y).mul(Math.abs(y.x) < 0.9f ? y.x : y.y));
        }
        x.normalize();
        Vector3f z = new Vector3f(y).cross(x).normalize();
        // The columns map local x to the width axis, local y to the thickness axis and local z to
        // a->b. The size (w, h, len) then lines up with width, thickness and length.
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f(x, z, y));
        Part p = new Part(m, new Vector3f(a).add(b).mul(0.5f),
                new Vector3f((float) w, (float) h, len), q, glow, group, light);
        parts.add(p);
        return p;
    }

    /**
     * Ellipsoid of `rings` slices stacked along the z axis tilted by `tilt` degrees
     * about x; each slice is five crossed slabs. rx/ry/rz are the radii.
     */
    public void ellipsoid(Material m, double cx, double cy, double cz, double rx, double ry,
                          double rz, int rings, double tilt, boolean glow) {
        for (int k = 0; k < rings; k++) {
            // Slices sit at band midpoints. With 4 rings tt is -0.75, -0.25, 0.25, 0.75. No rings
            // adds no parts.
            double tt = -1 + (2.0 * k + 1) / rings;   // ring bands at the latitude midpoints
            // The floor keeps the end slices about 0.14 of full radius instead of vanishing.
            double ring = Math.sqrt(Math.max(0.02, 1 - tt * tt));
            // slice centre along the tilted axis
            double zz = cz + tt * rz * Math.cos(Math.toRadians(tilt));
            double yy = cy - tt * rz * Math.sin(Math.toRadians(tilt));
            // Slab depth is the band height plus 15%, so neighbouring slices overlap without gaps.
            double tile = 2.0 * rz / rings * 1.15;
            add(m, cx, yy, zz, 2 * rx * ring, 2 * ry * ring * 0.62, tile, 0, tilt, 0, glow);
            add(m, cx, yy, zz, 2 * rx * ring * 0.62, 2 * ry * ring, tile, 0, tilt, 0, glow);
            add(m, cx, yy, zz, 2 * rx * ring * 0.86, 2 * ry * ring * 0.86, tile * 0.98, 0, tilt, 0, glow);
            double diag = (rx + ry) * ring * 0.74;
            add(m, cx, yy, zz, diag, diag * 0.62, tile * 0.97, 0, tilt, 45, glow);
            add(m, cx, yy, zz, diag, diag * 0.62, tile * 0.97, 0, tilt, -45, glow);
        }
    }

    /** Rod from a to b: two crossed beams plus a third rolled 45 degrees, sized by w0 + w1. */
    public void tube(Material m, double ax, double ay, double az, double bx, double by,
                     double bz, double w0, double w1, boolean glow) {
        beam(m, ax, ay, az, bx, by, bz, w0 + w1, (w0 + w1) * 0.7, glow);
        beam(m, ax, ay, az, bx, by, bz, (w0 + w1) * 0.7, w0 + w1, glow);
        // Adds three parts per call; the third is immediately replaced in place.
        Part lastPanel = beam(m, ax, ay, az, bx, by, bz, (w0 + w1) * 0.85, (w0 + w1) * 0.85, glow);
        // roll the last beam 45 degrees about its length
        Quaternionf q = new Quaternionf(lastPanel.rot()).rotateZ((float) Math.toRadians(45));
        parts.set(parts.size() - 1, new Part(lastPanel.block(), lastPanel.at(),
                lastPanel.size(), q, glow, lastPanel.group(), lastPanel.light()));
    }

    /** Mirrored pair of side eyes: white, iris (glowing if staring), dark pupil, glint. */
    public void eyes(double x, double y, double z, double rx, Material glowColor, boolean staring) {
        for (int s : new int[]{-1, 1}) {
            // s mirrors across x. Each layer steps further out in x so it sits in front of the one
            // below. Adds four parts per eye.
            box(Material.WHITE_CONCRETE, s * x, y, z, 0.12, rx, rx * 1.15);
            // iris
            if (staring) glow(glowColor, s * (x + 0.04), y, z + rx * 0.08, 0.1, rx * 0.72, rx * 0.72, 0, 0, 0);
            else box(glowColor, s * (x + 0.04), y, z + rx * 0.08, 0.1, rx * 0.72, rx * 0.72);
            box(Material.BLACK_CONCRETE, s * (x + 0.08), y, z + rx * 0.12, 0.06, rx * 0.4, rx * 0.3);
            // glint
            glow(Material.WHITE_CONCRETE, s * (x + 0.1), y + rx * 0.15, z + rx * 0.26,
                    0.04, rx * 0.14, rx * 0.14, 0, 0, 0);
        }
    }

    /** Eyes on the front of the head, facing +z: ring, white, iris, pupil and glint. */
    public void faceEyes(double x, double y, double z, double rx, Material ring, Material glowColor, boolean staring) {
        for (int s : new int[]{-1, 1}) {
            box(ring, s * x, y, z, rx * 1.3, rx * 1.3, 0.1);
            // Layers step forward in z by 0.03 so each one draws in front of the previous one.
            box(Material.WHITE_CONCRETE, s * x, y, z + 0.03, rx * 1.08, rx * 1.08, 0.1);
            if (staring) glow(glowColor, s * x, y, z + 0.06, rx * 0.9, rx * 0.9, 0.1, 0, 0, 0);
            else box(glowColor, s * x, y, z + 0.06, rx * 0.9, rx * 0.9, 0.1);
            box(Material.BLACK_CONCRETE, s * x, y, z + 0.09, rx * 0.5, rx * 0.5, 0.1);
            // The catchlight offset is not mirrored, so both eyes place it toward +x.
            glow(Material.WHITE_CONCRETE, s * x + rx * 0.14, y + rx * 0.16, z + 0.12,
                    rx * 0.16, rx * 0.16, 0.06, 0, 0, 0);   // catchlight
        }
    }

    /** Tapered limb: consecutive tube() segments between the spine points, width going from w0 to w1. */
    public void taper(Material m, double[][] spine, double w0, double w1, boolean glow) {
        // Fewer than two spine points adds nothing. Each segment adds three parts.
        for (int i = 0; i < spine.length - 1; i++) {
            // Width is interpolated linearly by segment index. Segment i runs from fraction
            // i/(n-1) to (i+1)/(n-1).
            double f0 = (double) i / (spine.length - 1), f1 = (double) (i + 1) / (spine.length - 1);
            tube(m, spine[i][0], spine[i][1], spine[i][2], spine[i + 1][0], spine[i + 1][1], spine[i + 1][2],
                    w0 + (w1 - w0) * f0, w0 + (w1 - w0) * f1, glow);
        }
    }

    public int count() {
        return parts.size();
    }
}
