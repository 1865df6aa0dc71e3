// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.event.player;

import org.bukkit.event.Event;

/** Fired when a player has joined. */
public final class PlayerJoinEvent extends Event {
}
