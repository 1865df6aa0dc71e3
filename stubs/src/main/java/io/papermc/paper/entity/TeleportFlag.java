// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package io.papermc.paper.entity;

/** What a teleport keeps. */
public interface TeleportFlag {
    /**
     * Paper's EntityState has more constants.
     */
    enum EntityState implements TeleportFlag {
        /** The passengers stay mounted and move with the entity. */
        RETAIN_PASSENGERS
    }
}
