/*
 * Builds closed flight paths as functions of t, where each unit of t is one full lap. ellipse
 * circles a centre and bobs in y lobes times per lap. figure8 traces a figure-eight in its own
 * frame, rotates it by a tilt about y and bobs once per lap.
 */
package peak.skyfx;

import java.util.function.DoubleFunction;

import org.joml.Vector3d;

final class Paths {
    private Paths() {}

    static DoubleFunction<Vector3d> ellipse(double cx, double cy, double cz,
                                            double rx, double rz, double wave, boolean reversed, int lobes) {
        return t -> {
            double a = 2 * Math.PI * t;
            return new Vector3d(cx + rx * Math.cos(a),
                    cy + wave * Math.sin(lobes * a),
                    cz + (reversed ? 1 : -1) * rz * Math.sin(a));
        };
    }

    static DoubleFunction<Vector3d> figure8(double cx, double cy, double cz,
                                            double rx, double rz, double waveH, double tiltDegrees) {
        double rad = Math.toRadians(tiltDegrees);
        double cosT = Math.cos(rad);
        double sinT = Math.sin(rad);
        return t -> {
            double a = 2 * Math.PI * t;
            double lx = rx * Math.sin(a);
            // 2·sin·cos equals sin 2a, so z crosses zero twice per lap, forming the two loops. At
            // t 0.25, lx is rx and lz is 0, before the tilt is applied.
            double lz = rz * Math.sin(a) * Math.cos(a) * 2;
            return new Vector3d(cx + lx * cosT - lz * sinT,
                    cy + waveH * Math.sin(a),
                    cz + lx * sinT + lz * cosT);
        };
    }
}
