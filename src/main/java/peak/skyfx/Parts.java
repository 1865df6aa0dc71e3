/*
 * Adds reusable wing and fin shapes to a Kit as groups of beams, boxes and panels. The wing
 * builders switch the Kit to group "wingL" or "wingR" for a positive or other side and finish by
 * switching back to "body", so later parts land in the body group. fan, membrane and lerp are
 * lower-level pieces; featherWing uses lerp.
 */
package peak.skyfx;

import org.bukkit.Material;

public final class Parts {
    private Parts() {
    }

    public static void birdWing(Kit k, int side, double x0, double y, double z, double s, Material skin,
                                Material feather1, Material feather2, Material ribbone1, Material ribbone2,
                                Material jointEven, Material jointOdd, boolean glow) {
        k.group(side > 0 ? "wingL" : "wingR");
        // Shoulder, elbow and wrist points. With side 1, x0 1, y 0, z 0 and s 1, they are (1,0,0),
        // (4.2,1.1,-0.4) and (7.4,1.6,-1.1).
        double shx = side * x0;
        double ex = shx + side * 3.2 * s;
        double ey = y + 1.1 * s;
        double ez = z - 0.4 * s;
        double wx = shx + side * 6.4 * s;
        double wy = y + 1.6 * s;
        double wz = z - 1.1 * s;

        k.beam(skin, shx, y, z, ex, ey, ez, 1.2 * s, 0.4 * s, glow);
        k.beam(skin, ex, ey, ez, wx, wy, wz, 0.9 * s, 0.35 * s, glow);

        for (int i = 0; i < 7; i++) {
            // The seven ribs fan out from the wrist at -8 to 94 degrees in 17-degree steps,
            // shrinking from 5.6s to 2.9s and dropping 0.12s each. Past 90 degrees, cos turns
            // negative, so the last tip bends slightly back inward.
            double a = Math.toRadians(-8 + i * 17);
            double reach = (5.6 - i * 0.45) * s;
            double rx = wx + side * Math.cos(a) * reach;
            double rz = wz - Math.sin(a) * reach;
            double ry = wy - i * 0.12 * s;
            k.beam(i % 2 == 0 ? ribbone1 : ribbone2, wx, wy, wz, rx, ry, rz, 0.75 * s, 0.14 * s, glow);
            // Only jointEven is tested, so a null jointEven skips every joint.
            if (jointEven != null) {
                if (glow) {
                    k.glow(i % 2 == 0 ? jointEven : jointOdd, rx, ry, rz, 0.45 * s, 0.16 * s, 0.45 * s, 0, 0, 0);
                } else {
                    k.box(i % 2 == 0 ? jointEven : jointOdd, rx, ry, rz, 0.45 * s, 0.16 * s, 0.45 * s);
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            // (i + 0.5) / 7 centres each of the seven feathers in its slice of the
            // shoulder-to-wrist line. Feathers lengthen toward the tip, from 2.6s plus a little to
            // nearly 4.2s.
            double t = (i + 0.5) / 7;
            double fx = shx + (wx - shx) * t;
            double fy = y + (wy - y) * t;
            double fz = z + (wz - z) * t;
            k.beam(i % 2 == 0 ? feather1 : feather2, fx, fy, fz, fx + side * 0.3 * s, fy - 0.25 * s,
                    fz - (2.6 + t * 1.6) * s, 0.85 * s, 0.12 * s, glow);
        }
        for (int i = 0; i < 4; i++) {
            double t = (i + 0.5) / 4;
            double fx = shx + (ex - shx) * t;
            double fy = y + (ey - y) * t + 0.08;
            double fz = z + (ez - z) * t;
            k.beam(skin, fx, fy, fz, fx + side * 0.2 * s, fy - 0.1 * s, fz - 1.4 * s, 0.9 * s, 0.14 * s, glow);
        }
        k.group("body");
    }

    /**
     * Every tip gets a beam from the shared root (x, y, z), alternating a and b. Empty tips adds
     * nothing.
     */
    public static void fan(Kit k, Material a, Material b, double x, double y, double z, double[][] tips, double wr, double hr, boolean glow) {
        for (int i = 0; i < tips.length; i++) {
            k.beam(i % 2 == 0 ? a : b, x, y, z, tips[i][0], tips[i][1], tips[i][2], wr, hr, glow);
        }
    }

    public static void membrane(Kit k, Material strip, double[] a0, double[] a1, double[] b0, double[] b1, int ribs, double wr, boolean glow) {
        // la and lb are each edge's length per rib, and ux..uz sums both edges' directions. Each
        // panel's length is 1.35 times the larger step, so neighbours overlap.
        double la = Math.sqrt(Math.pow(a1[0] - a0[0], 2) + Math.pow(a1[1] - a0[1], 2) + Math.pow(a1[2] - a0[2], 2)) / ribs;
        double lb = Math.sqrt(Math.pow(b1[0] - b0[0], 2) + Math.pow(b1[1] - b0[1], 2) + Math.pow(b1[2] - b0[2], 2)) / ribs;
        double ux = (b1[0] - b0[0]) + (a1[0] - a0[0]);
        double uy = (b1[1] - b0[1]) + (a1[1] - a0[1]);
        double uz = (b1[2] - b0[2]) + (a1[2] - a0[2]);
        // Produces ribs + 1 panels, spanning edge a to edge b at t = 0, 1/ribs, …, 1, so ribs 4
        // gives five panels. ribs must be at least 1, since zero divides by zero.
        for (int i = 0; i <= ribs; i++) {
            double t = (double) i / ribs;
            k.panel(strip,
                    a0[0] + (a1[0] - a0[0]) * t, a0[1] + (a1[1] - a0[1]) * t, a0[2] + (a1[2] - a0[2]) * t,
                    b0[0] + (b1[0] - b0[0]) * t, b0[1] + (b1[1] - b0[1]) * t, b0[2] + (b1[2] - b0[2]) * t,
                    ux, uy, uz, Math.max(la, lb) * 1.35, wr, glow);
        }
    }

    /**
     * t is not clamped: 0 gives a, 1 gives b, and values outside that extrapolate.
     */
    public static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    public static void featherWing(Kit k, int side, double shx, double shy, double shz,
                                   double span, double len, Material[] c, boolean glow, int tiers, double arrayBias, boolean big) {
        k.group(side > 0 ? "wingL" : "wingR");
        double[] S = {side * shx, shy, shz};
        double[] E = {side * (shx + span * 0.42), shy + span * 0.07, shz + len * 0.15};
        double[] W = {side * (shx + span), shy + span * 0.10, shz - len * 0.35};
        k.beam(c[0], S[0], S[1], S[2], E[0], E[1], E[2], 0.70 * len / 3, 0.45, big);
        k.beam(c[0], E[0], E[1], E[2], W[0], W[1], W[2], 0.50 * len / 3, 0.35, big);

        // This is max(6, round(span × 0.56)). Span 10 gives round(5.6) = 6, and span 20 gives 11.
        int coverts = (int) Math.max(6, Math.round(span * 0.42 / 0.75));
        for (int i = 0; i < coverts; i++) {
            double t = (i + 0.5) / coverts;
            double[] P = lerp(S, E, t);
            // Covert and primary beams use big as their glow argument. The glow parameter only
            // chooses glow versus rbox for the c[6] tips.
            k.beam(i % 2 == 0 ? c[2] : c[3], P[0], P[1] - 0.05, P[2], P[0] + side * 0.25, P[1] - 0.25,
                    P[2] - len * (0.85 + 0.15 * t), span * 0.42 / coverts * 1.5, 0.12, big);
        }
        for (int i = 0; i < tiers; i++) {
            // tiers must be at least 2. With 1, this is 0/0 and every primary becomes NaN.
            double t = (double) i / (tiers - 1);
            double ang = Math.toRadians(4 + t * (68 + arrayBias * 10));
            double reach = span * 0.62 * (1 - t * 0.38);
            double rx = E[0] + side * Math.cos(ang) * reach;
            double rz = E[2] - Math.sin(ang) * reach * 1.05 - len * 0.15;
            double ry = E[1] + span * 0.03 - t * 0.25;
            double w = 0.55 + 0.55 * (1 - arrayBias) + len * 0.08;
            k.beam(i % 2 == 0 ? c[4] : c[5], E[0], E[1] - 0.03, E[2] - len * 0.10, rx, ry, rz, w, 0.13, big);
            if (c.length > 6 && c[6] != null) {
                if (glow) {
                    k.glow(c[6], rx, ry, rz, w * 0.95, 0.16, 0.70,
                            Math.toDegrees(Math.atan2(rx - E[0], rz - E[2])), 0, 0);
                } else {
                    k.rbox(c[6], rx, ry, rz, w * 0.95, 0.16, 0.70,
                            Math.toDegrees(Math.atan2(rx - E[0], rz - E[2])), 0, 0);
                }
            }
        }
        for (int tcol = 0; tcol < 2; tcol++) {
            int n = 10;
            for (int i = 0; i < n; i++) {
                double t = (i + 0.5) / n;
                // Feathers before t 0.55 span the whole shoulder-to-elbow segment. Later ones
                // cover only the first 60% of elbow-to-wrist. At t = 0.95 that is (0.4/0.45)×0.6 ≈
                // 0.53, and length tapers by 1 - 0.4 = 0.6.
                double[] P = t < 0.55 ? lerp(S, E, t / 0.55) : lerp(E, W, (t - 0.55) / 0.45 * 0.6);
                double w = len * (tcol == 0 ? 0.42 : 0.68) * (t < 0.55 ? 1 : (1 - (t - 0.55)));
                // The two rows swap c[0] and c[1], so colours alternate between the rows as well.
                Material m = tcol == 0 ? (i % 2 == 0 ? c[0] : c[1]) : (i % 2 == 0 ? c[1] : c[0]);
                k.beam(m, P[0], P[1] + 0.12 - tcol * 0.05, P[2] + 0.05, P[0] + side * 0.15, P[1] + 0.02 - tcol * 0.12,
                        P[2] - w, span / n * 1.45, 0.14, big);
            }
        }
        k.group("body");
    }
}
