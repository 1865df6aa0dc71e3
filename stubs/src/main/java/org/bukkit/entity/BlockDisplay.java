// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public final class BlockDisplay extends Display {
    /**
     * Null until set; Paper gives air.
     */
    private BlockData block;

    public BlockDisplay(Location location) {
        super(location);
    }

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }
}
