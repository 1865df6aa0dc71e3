// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** The blocks the built-in and example models are made of. */
public enum Material {
    AIR, BLACK_CONCRETE, GOLD_BLOCK, ORANGE_CONCRETE, ORANGE_STAINED_GLASS, ORANGE_TERRACOTTA,
    WHITE_CONCRETE, WHITE_STAINED_GLASS;

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
