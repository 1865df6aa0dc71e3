package peak.skyfx;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.DoubleFunction;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One creature: an invisible root BlockDisplay that follows a looping path, carrying
 * one BlockDisplay passenger per model part. The root moves by interpolated teleports;
 * each part's transformation is re-posed on its own update period.
 *
 * Posing order:
 *   1. the path gives the position,
 *   2. a finite-difference tangent gives heading/pitch, and the second difference
 *      gives the bank direction (creatures lean into turns),
 *   3. the part's animation deforms it in model space,
 *   4. the heading/pitch/bank rotation takes it to world orientation.
 */
final class Creature {

    /**
     * The root's teleport duration; tick() aims each teleport at the path position this many ticks
     * ahead, so the interpolation ends where the path will be.
     */
    static final int MOVE_TICKS = 3;        // root teleport interpolation window
    static final String TAG = "skycreatures";

    record Spec(String id, Model model, double scale,
                DoubleFunction<Vector3d> path, double loopSeconds, double startPhase,
                float fixedHeading) { // NaN = auto-orient from tangent

    }

    final Spec spec;
    private BlockDisplay root;
    private final List<BlockDisplay> parts = new ArrayList<>();
    private final Model.Anim[] partAnim;   // per part, mapped by group
    private final int[] partEvery;         // per part update period (anim ticks or beat)
    private final int[] rates;

    Creature(Spec spec) {
        this.spec = spec;
        Model m = spec.model();
        Map<String, Model.Anim> byGroup = new HashMap<>();
        // If several anims share a group, the last one in the list wins.
        for (Model.Anim a : m.anims) byGroup.put(a.group(), a);
        List<Kit.Part> parts = m.kit.parts;
        partAnim = new Model.Anim[parts.size()];
        partEvery = new int[parts.size()];
        TreeSet<Integer> periods = new TreeSet<>();
        for (int i = 0; i < parts.size(); i++) {
            Model.Anim a = byGroup.get(parts.get(i).group());
            partAnim[i] = a;
            // Parts without an anim, or with a non-positive tick count, re-pose on the model's
            // beat. Every period must be positive, since tick() takes tick % period.
            partEvery[i] = a == null || a.ticks() <= 0 ? m.beatTicks : a.ticks();
            periods.add(partEvery[i]);
        }
        // Distinct periods in ascending order. tick() checks each one once instead of testing
        // every part every tick.
        this.rates = periods.stream().mapToInt(Integer::intValue).toArray();
    }

    boolean alive() { return root != null && root.isValid(); }

    /** Live entity count including the root. */
    int entityCount() { return parts.size() + (root == null ? 0 : 1); }

    /** Evaluate the centreline path at loop phase t, normalized to [0,1). */
    private Vector3d at(double t) { return spec.path().apply(t - Math.floor(t)); }

    /**
     * 20 ticks per second. With loopSeconds 30 a loop is 600 ticks, so tick 150 adds 0.25 to the
     * start phase.
     */
    private double phase(long tick) {
        return spec.startPhase() + tick / (spec.loopSeconds() * 20.0);
    }

    Vector3d now(long tick) { return at(phase(tick)); }

    void spawn(World world, long tick) {
        despawn();
        Vector3d start = at(phase(tick));
        Location loc = new Location(world, start.x, start.y, start.z);
        // The root shows air, so it is invisible. It only carries the parts and sets their common
        // origin.
        root = world.spawn(loc, BlockDisplay.class, d -> {
            d.setBlock(Material.AIR.createBlockData());
            d.setPersistent(false);
            d.setTeleportDuration(MOVE_TICKS);
            d.setViewRange(2.0f);
            d.addScoreboardTag(TAG);
        });
        Pose pose = pose(tick);
        List<Kit.Part> defs = spec.model().kit.parts;
        for (int i = 0; i < defs.size(); i++) {
            Kit.Part def = defs.get(i);
            int every = partEvery[i];
            Transformation t0 = transform(def, partAnim[i], pose, tick, every);
            BlockDisplay bd = world.spawn(loc, BlockDisplay.class, d -> {
                d.setBlock(def.block().createBlockData());
                d.setPersistent(false);
                d.setViewRange(2.0f);
                d.setShadowRadius(0);
                // Interpolate over the part's update period so consecutive poses blend.
                d.setInterpolationDuration(every);
                d.setInterpolationDelay(0);
                // Glow takes priority over a per-part light level. A light of -1 leaves the
                // block's own brightness.
                if (def.glow()) d.setBrightness(new Display.Brightness(15, 15));
                else if (def.light() >= 0) d.setBrightness(new Display.Brightness(def.light(), def.light()));
                d.setTransformation(t0);
                d.addScoreboardTag(TAG);
            });
            // Each part's transformation is relative to the root, so parts ride along when the
            // root teleports.
            root.addPassenger(bd);
            parts.add(bd);
        }
    }

    List<BlockDisplay> entities() {
        List<BlockDisplay> all = new ArrayList<>(parts);
        if (root != null) all.add(root);
        return all;
    }

    void despawn() {
        for (BlockDisplay bd : parts) if (bd.isValid()) bd.remove();
        parts.clear();
        if (root != null && root.isValid()) root.remove();
        root = null;
    }

    /**
     * Advance the creature one tick. Every MOVE_TICKS the root teleports (interpolated)
     * to where the path will be MOVE_TICKS later, unless the heading is fixed. Parts
     * whose update period divides the tick get their transformation for the end of
     * that period.
     */
    void tick(long tick) {
        if (!alive()) return;
        // With a fixed heading the root never moves after spawn; only the part animations run.
        if (tick % MOVE_TICKS == 0 && Float.isNaN(spec.fixedHeading())) {
            Vector3d dest = at(phase(tick + MOVE_TICKS));
            Location loc = root.getLocation();
            loc.set(dest.x, dest.y, dest.z);
            // Keeps the parts mounted through the move.
            root.teleport(loc, TeleportFlag.EntityState.RETAIN_PASSENGERS);
        }
        List<Kit.Part> defs = spec.model().kit.parts;
        for (int rate : rates) {
            if (tick % rate != 0) continue;
            // The interpolation starts now and runs for rate ticks, so the target pose is taken at
            // tick + rate.
            long next = tick + rate;     // pose at the end of this interpolation
            Pose pose = pose(next);
            for (int i = 0; i < parts.size(); i++) {
                if (partEvery[i] != rate) continue;
                BlockDisplay bd = parts.get(i);
                if (!bd.isValid()) continue;
                bd.setInterpolationDelay(0);
                bd.setInterpolationDuration(rate);
                bd.setTransformation(transform(defs.get(i), partAnim[i], pose, next, rate));
            }
        }
    }

    record Pose(float heading, float pitch, float bank, boolean glide) {

    }

    /** Heading/pitch from the centreline tangent, bank from path curvature, and the
     *  animation beat's glide flag (drives flap damping). */
    private Pose pose(long tick) {
        Model m = spec.model();
        // Beat index in 0..7. floorMod keeps it non-negative if the tick is negative.
        int beat = Math.floorMod(tick / m.beatTicks, 8);
        boolean glide = false;
        for (int g : m.glideBeats) if (g == beat) glide = true;
        if (!Float.isNaN(spec.fixedHeading())) return new Pose(spec.fixedHeading(), 0, 0, glide);
        double ph = phase(tick);
        // Central differences over a phase step of 0.002 each way. p2 - p0 is the tangent, and p2
        // + p0 - 2*p1 is the second difference used for curvature.
        double h = 0.002;
        Vector3d p0 = at(ph - h), p1 = at(ph), p2 = at(ph + h);
        Vector3d tangent = new Vector3d(p2).sub(p0);
        Vector3d normal = new Vector3d(p2).add(p0).sub(new Vector3d(p1).mul(2));
        float heading = (float) Math.atan2(tangent.x, tangent.z);
        double horiz = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
        // Vertical speed is damped to 60% of the true climb angle. The 1e-6 floor keeps atan2
        // defined for a purely vertical tangent.
        float pitch = (float) (Math.atan2(tangent.y, Math.max(1e-6, horiz)) * 0.6);
        // Bank into the turn: a fixed bankDeg roll whose sign follows the side the
        // path bends to (normal's component across the tangent).
        double cross = tangent.z * normal.x - tangent.x * normal.z;
        // The roll is always bankDeg in size; only its sign changes. On a straight stretch cross
        // is 0, so bank is 0.
        float bank = (float) Math.toRadians(-m.bankDeg * Math.signum(cross));
        return new Pose(heading, pitch, bank, glide);
    }

    private Transformation transform(Kit.Part part, Model.Anim a, Pose pose, long tick, int every) {
        float s = (float) spec.scale();
        Vector3f at = new Vector3f(part.at());
        Quaternionf rot = new Quaternionf(part.rot());
        Vector3f size = new Vector3f(part.size());

        if (a != null) {
            int steps = a.steps() > 0 ? a.steps() : spec.model().steps;
            // position advances in whole update periods -> stepwise ticks
            double phase = 2 * Math.PI * (tick / every) / steps;
            double v = Math.cos(phase + a.phase());
            switch (a.kind()) {
                case ROT -> {
                    double amp = a.amp() * v;
                    if (a.flap() && pose.glide()) amp *= 0.2;     // flapping dampened on glides
                    Quaternionf j = switch (a.axis()) {
                        case 'x' -> new Quaternionf().rotateX((float) amp);
                        case 'y' -> new Quaternionf().rotateY((float) amp);
                        default -> new Quaternionf().rotateZ((float) amp);
                    };
                    // at is shifted to the pivot in place, rotated, then shifted back. The part
                    // orbits the joint and also turns by j.
                    j.transform(at.sub(a.pivot()));   // rotate position about the joint
                    at.add(a.pivot());
                    rot = new Quaternionf(j).mul(rot);
                }
                case WAVE -> {
                    double span = a.headZ() - a.tailZ();
                    // Amplitude fraction from head (1) toward tail, floored at 0.12. With headZ 1,
                    // tailZ -3 and z -1 it is 2/4 = 0.5. A zero span gives full amplitude.
                    double dist = span == 0 ? 1 : Math.max(0.12, Math.min(1, (a.headZ() - at.z) / span));
                    double k = 2 * Math.PI / a.wavelength();
                    double dphase = k * at.z;     // travelling wave along the spine
                    double off = a.amp() * dist * Math.sin(dphase + phase);
                    double slope = a.amp() * dist * k * Math.cos(dphase + phase);
                    if (a.axis() == 'y') {
                        at.y += (float) off;
                        rot = new Quaternionf().rotateX((float) -Math.atan(slope)).mul(rot);
                    } else if (a.axis() == 'h') {
                        // Horizontal wave with a coupled vertical lobe a quarter period
                        // out of phase with the lateral sweep.
                        double off2 = 0.7 * a.amp() * dist * Math.cos(dphase + phase);
                        double slope2 = -0.7 * a.amp() * dist * k * Math.sin(dphase + phase);
                        at.x += (float) off;
                        at.y += (float) off2;
                        rot = new Quaternionf().rotateY((float) Math.atan(slope))
                                .rotateX((float) -Math.atan(slope2)).mul(rot);
                    } else {
                        at.x += (float) off;
                        rot = new Quaternionf().rotateY((float) Math.atan(slope)).mul(rot);
                    }
                }
                case CHAIN -> {
                    // Travelling wave along the anim's direction axis, ramped in over
                    // headZ: offsets along perp and tilts about dir x perp.
                    float sAlong = new Vector3f(at).sub(a.pivot()).dot(a.dir());
                    // Amplitude ramps from 0 at the pivot to full at headZ along dir.
                    double ramp = Math.max(0f, Math.min(1f, sAlong / a.headZ()));
                    double k = 2 * Math.PI / a.wavelength();
                    double dph = k * sAlong - phase + a.phase();
                    double off = a.amp() * ramp * Math.sin(dph);
                    // Product rule on ramp*sin: the extra sin/headZ term is the ramp's own slope,
                    // present only while the ramp is rising.
                    double slope = a.amp() * (ramp * k * Math.cos(dph)
                            + (sAlong < a.headZ() ? Math.sin(dph) / a.headZ() : 0));
                    at.add(new Vector3f(a.perp()).mul((float) off));
                    Vector3f side = new Vector3f(a.dir()).cross(a.perp()).normalize();
                    rot = new Quaternionf().rotateAxis((float) Math.atan(slope), side).mul(rot);
                }
                case PULSE -> {
                    // Widens x and z while squashing y by half as much. With amp 0.2 and v 1: up
                    // 1.2, sq 0.9.
                    float up = (float) (1 + a.amp() * v), sq = (float) (1 - 0.5 * a.amp() * v);
                    at.sub(a.pivot()).mul(up, sq, up).add(a.pivot());
                    size.mul(up, sq, up);
                }
            }
        }

        // world pose: body pivot (scaled model coords) -> yaw -> pitch -> bank
        Quaternionf body = new Quaternionf()
                .rotateY(pose.heading())
                .rotateX(-pose.pitch())
                .rotateZ(pose.bank());
        Vector3f world = body.transform(at.mul(s, new Vector3f()));
        rot = new Quaternionf(body).mul(rot);
        size.mul(s);
        // A block display spans 0..size from its origin. Backing off half the rotated size centres
        // the box on the posed point.
        Vector3f place = new Vector3f(world).sub(rot.transform(new Vector3f(size).mul(0.5f)));
        return new Transformation(place, rot, size, new Quaternionf());
    }
}
