// Stand-in for ViaVersion's API (a separate plugin, not served here), written from how the core looks it up.
package com.viaversion.viaversion.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ViaAPI {
    /** The protocol version of the player's client, from the stand-in server; -1 for no such player. */
    public int getPlayerVersion(UUID player) {
        Player online = Bukkit.getPlayer(player);
        return online == null ? -1 : online.getProtocolVersion();
    }
}
