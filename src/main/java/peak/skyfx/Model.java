/*
 * Describes one animated model. It holds the Kit geometry, identity strings, a list of per-group
 * animations and the beat and flight settings. The rot, wave, pulse and chain builders append
 * animations. every then amends the last one, and beat and flight overwrite the shared settings.
 * Each builder returns this, so calls chain.
 */
package peak.skyfx;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class Model {
    final String id;
    final String title;
    final String blurb;
    final Kit kit;

    public enum Kind {ROT, WAVE, PULSE, CHAIN}

    public record Anim(String group, Kind kind, Vector3f pivot, char axis, float amp, float phase,
                       float wavelength, float headZ, float tailZ, boolean flap, Vector3f dir, Vector3f perp,
                       int ticks, int steps) {
        /**
         * Returns a copy with only ticks and steps replaced, because records are immutable.
         */
        Anim every(int t, int s) {
            return new Anim(group, kind, pivot, axis, amp, phase, wavelength, headZ, tailZ, flap, dir, perp, t, s);
        }
    }

    final List<Anim> anims = new ArrayList<>();
    /**
     * These defaults stay in effect unless beat or flight is called.
     */
    int beatTicks = 20;
    int steps = 2;
    float bankDeg = 15f;
    int[] glideBeats = new int[0];
    double scale = 1;
    double radius = 30;
    double loopSeconds = 80;
    double height = 6;
    double above = 22;

    public Model(String id, String title, String blurb, Kit kit) {
        this.id = id;
        this.title = title;
        this.blurb = blurb;
        this.kit = kit;
    }

    private Model add(Anim a) {
        anims.add(a);
        return this;
    }

    public Model rot(String group, double px, double py, double pz, char axis, double deg, double phase, boolean flap) {
        // The angle is converted to radians and stored in amp. Wavelength, head and tail stay zero
        // for rotations.
        return add(new Anim(group, Kind.ROT, vec(px, py, pz), axis, (float) Math.toRadians(deg), (float) phase,
                0, 0, 0, flap, null, null, 0, 0));
    }

    public Model wave(String group, double amp, double wavelengthZ, double headZ, double tailZ) {
        return wave(group, 'x', amp, wavelengthZ, headZ, tailZ);
    }

    public Model wave(String group, char axis, double amp, double wavelengthZ, double headZ, double tailZ) {
        return add(new Anim(group, Kind.WAVE, new Vector3f(), axis, (float) amp, 0, (float) wavelengthZ,
                (float) headZ, (float) tailZ, false, null, null, 0, 0));
    }

    public Model pulse(String group, double px, double py, double pz, double amp) {
        return add(new Anim(group, Kind.PULSE, vec(px, py, pz), 'y', (float) amp, 0, 0, 0, 0, false, null, null, 0, 0));
    }

    public Model chain(String group, double px, double py, double pz, double dx, double dy, double dz,
                       double nx, double ny, double nz, double amp, double wavelength, double headZ, double phase) {
        Vector3f dir = vec(dx, dy, dz).normalize();
        Vector3f perp = vec(nx, ny, nz);
        // Removes from perp its component along dir, then normalizes it, so perp is a unit vector
        // at right angles to dir. For example, dir (0,0,1) with n (0,1,1) gives (0,1,0). n
        // parallel to dir leaves a zero vector.
        perp.sub(new Vector3f(dir).mul(perp.dot(dir))).normalize();
        return add(new Anim(group, Kind.CHAIN, vec(px, py, pz), 'c', (float) amp, (float) phase,
                (float) wavelength, (float) headZ, 0, false, dir, perp, 0, 0));
    }

    public Model every(int ticks, int steps) {
        // Applies only to the most recently added animation. With none added, the index is -1 and
        // ArrayList throws IndexOutOfBoundsException.
        anims.set(anims.size() - 1, anims.get(anims.size() - 1).every(ticks, steps));
        return this;
    }

    public Model beat(int beatTicks, int steps) {
        this.beatTicks = beatTicks;
        this.steps = steps;
        return this;
    }

    public Model flight(float bankDeg, int[] glideBeats, double radius, double loopSeconds,
                        double height, double above, double scale) {
        this.bankDeg = bankDeg;
        this.glideBeats = glideBeats;
        this.radius = radius;
        this.loopSeconds = loopSeconds;
        this.height = height;
        this.above = above;
        this.scale = scale;
        return this;
    }

    private static Vector3f vec(double x, double y, double z) {
        return new Vector3f((float) x, (float) y, (float) z);
    }
}
