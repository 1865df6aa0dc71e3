// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: due at a tick, and again every period ticks if it repeats. */
public final class BukkitTask {
    /**
     * Offers no cancel() or getTaskId(), unlike Bukkit's interface.
     */
    final Plugin owner;
    final Runnable task;
    long due;
    final long period;

    BukkitTask(Plugin owner, Runnable task, long due, long period) {
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }
}
