/*
 * Checks the two path shapes Paths builds, ellipse and figure8, by sampling them at fractions of a
 * lap. As used here, the arguments start with the centre, the two radii of 8 and 4 and a bob
 * height of 2. They end with the turn direction and bobs per lap for ellipse, or the turn angle
 * for figure8.
 */
package peak.skyfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.DoubleFunction;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class PathsTest {

    private static void assertAt(double x, double y, double z, Vector3d at) {
        assertEquals(x, at.x, 1e-9);
        assertEquals(y, at.y, 1e-9);
        assertEquals(z, at.z, 1e-9);
    }

    @Test
    void anEllipseStartsEastAndTurnsTheWayItIsTold() {
        DoubleFunction<Vector3d> clockwise = Paths.ellipse(10, 100, 20, 8, 4, 2, true, 1);
        // Fraction 0 is the centre plus the x radius of 8.
        assertAt(18, 100, 20, clockwise.apply(0));
        // A quarter lap clockwise (seen from above) is south, +z; the other way north.
        assertAt(10, 102, 24, clockwise.apply(0.25));
        assertAt(10, 102, 16, Paths.ellipse(10, 100, 20, 8, 4, 2, false, 1).apply(0.25));
    }

    @Test
    void bobsAreVerticalWavesPerLap() {
        DoubleFunction<Vector3d> twice = Paths.ellipse(0, 100, 0, 8, 4, 2, true, 2);
        // Two bobs a lap put the first crest at an eighth of the lap and the first trough at three
        // eighths.
        assertEquals(102, twice.apply(0.125).y, 1e-9);
        assertEquals(100, twice.apply(0.25).y, 1e-9);
        assertEquals(98, twice.apply(0.375).y, 1e-9);
    }

    @Test
    void aFigureEightCrossesItsCentreAndTurnsByItsAngle() {
        DoubleFunction<Vector3d> eight = Paths.figure8(10, 100, 20, 8, 4, 2, 90);
        // The crossing point is the centre, at both the start and the half lap.
        assertAt(10, 100, 20, eight.apply(0));
        assertAt(10, 100, 20, eight.apply(0.5));
        // Turned 90 degrees, the long axis runs along z.
        assertAt(10, 102, 28, eight.apply(0.25));
        Vector3d lobe = Paths.figure8(0, 0, 0, 8, 4, 0, 0).apply(0.125);
        // At an eighth of a lap the point is 8·sin 45° along x but already the full 4 across,
        // since the cross swing runs twice a lap.
        assertAt(8 * Math.sqrt(0.5), 0, 4, lobe);
    }
}
