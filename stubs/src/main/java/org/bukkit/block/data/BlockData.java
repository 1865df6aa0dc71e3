// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.block.data;

import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
