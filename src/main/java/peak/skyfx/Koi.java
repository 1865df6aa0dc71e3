/*
 * Builds the koi model: body ellipsoids, head box, eyes, whisker beams, mirrored side and tail
 * fans, a dorsal fin row and a tail of rays are all added to one Kit after group "spine" is
 * selected. The Kit is then wrapped in a Model with a spine wave, a beat and flight settings.
 */
package peak.skyfx;

import org.bukkit.Material;

final class Koi {
    private Koi() {
    }

    static Model model() {
        Kit k = new Kit();
        k.group("spine");
        k.ellipsoid(Material.ORANGE_CONCRETE, 0, 0, 0, 1.4, 1.55, 3.6, 10, 0, false);
        k.ellipsoid(Material.WHITE_CONCRETE, 0, 0.55, 1.4, 1.05, 1.1, 1.6, 6, 0, false);
        k.ellipsoid(Material.WHITE_CONCRETE, 0, 0.45, -2.1, 0.95, 1.0, 1.2, 5, 0, false);
        k.ellipsoid(Material.ORANGE_CONCRETE, 0, 0.1, 3.5, 1.1, 1.25, 1.25, 6, 0, false);
        k.ellipsoid(Material.WHITE_CONCRETE, 0, -0.65, 2.0, 1.05, 0.7, 2.0, 6, 0, false);
        k.box(Material.ORANGE_TERRACOTTA, 0, -0.35, 4.7, 0.65, 0.4, 0.3);
        k.eyes(1.0, 0.35, 3.9, 0.38, Material.GOLD_BLOCK, true);

        // s takes only -1 and +1, so each whisker, frill and tail fan is built once per side by
        // mirroring x.
        for (int s = -1; s <= 1; s += 2) {
            k.beam(Material.ORANGE_TERRACOTTA, s * 0.3, -0.40, 4.7, s * 0.9, -1.1, 4.3, 0.07, 0.07, false);
            k.beam(Material.ORANGE_TERRACOTTA, s * 0.9, -1.1, 4.3, s * 1.0, -1.5, 3.6, 0.06, 0.06, false);
            double[][] frills = new double[5][];
            for (int i = 0; i < 5; i++) {
                // Tips step outward, down and back: for s = 1, i = 0 gives (2.4, -1.3, 1.7) and i
                // = 4 gives (3.4, -2.1, -0.5).
                frills[i] = new double[]{s * (2.4 + i * 0.25), -1.3 - i * 0.2, 1.7 - i * 0.55};
            }
            Parts.fan(k, Material.ORANGE_STAINED_GLASS, Material.WHITE_STAINED_GLASS, s * 1.2, -0.6, 2.0, frills, 0.5, 0.06, false);
            double[][] tail = {{s * 1.4, -1.9, -0.6}, {s * 1.2, -2.0, -1.0}};
            Parts.fan(k, Material.ORANGE_STAINED_GLASS, Material.ORANGE_STAINED_GLASS, s * 0.6, -1.2, -0.2, tail, 0.4, 0.06, false);
        }

        double[][] fins = new double[6][];
        for (int i = 0; i < 6; i++) {
            // Heights peak at the third fin: i = 2 gives y 2.6, i = 0 gives 2.3 and i = 5 gives
            // 2.15, while z runs from 1.2 down to -2.3.
            fins[i] = new double[]{0, 2.6 - Math.abs(i - 2) * 0.15, 1.2 - i * 0.7};
        }
        for (double[] f : fins) {
            k.beam(Material.ORANGE_STAINED_GLASS, 0, 1.4, f[2] + 0.4, f[0], f[1], f[2] - 0.4, 0.06, 0.5, false);
        }

        k.ellipsoid(Material.ORANGE_CONCRETE, 0, 0.1, -4.4, 0.7, 0.85, 1.4, 5, 0, false);
        double[][] rays = new double[11][];
        for (int i = 0; i < 11; i++) {
            // Angles run from -60 to +60 degrees in 12-degree steps. Outer rays are longer: at a =
            // 0 the tip is (0, 0.1, -10.2), and at -60 degrees len is about 6.68, giving about
            // (-0.35, -3.08, -8.94).
            double a = Math.toRadians(-60 + i * 12);
            double len = 4.6 + 2.4 * Math.abs(Math.sin(a));
            rays[i] = new double[]{Math.sin(a) * 0.4, 0.1 + Math.sin(a) * len * 0.55, -5.6 - Math.cos(a) * len};
        }
        Parts.fan(k, Material.ORANGE_STAINED_GLASS, Material.WHITE_STAINED_GLASS, 0, 0.1, -5.6, rays, 0.6, 0.08, false);
        for (double[] r : rays) {
            k.box(Material.ORANGE_CONCRETE, r[0], r[1], r[2], 0.2, 0.2, 0.2);
        }

        // The wave bends group "spine" on axis 'x' with amplitude 1.3 and wavelength 16, from z
        // 4.5 to -11. The empty glide array means no glide beats.
        return new Model("koi", "Sky Koi", "A great orange-and-white koi with flowing glass fins", k)
                .wave("spine", 1.3, 16, 4.5, -11)
                .beat(10, 4)
                .flight(10, new int[]{}, 24, 70, 4, 18, 1.3);
    }
}
