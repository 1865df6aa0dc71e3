// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's tick, 20 a second. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs after delay ticks (the next tick at the earliest), then every period ticks if it is positive. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** One server tick: runs the tasks due, in the order they were scheduled. */
    public void tick() {
        tick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            // A task cancelled by one that ran before it in this tick doesn't run.
            if (task.due > tick || !tasks.contains(task))
                continue;
            // A period of zero runs the task once here, whereas Paper treats zero as every tick.
            if (task.period > 0)
                task.due += task.period;
            else
                tasks.remove(task);
            try {
                task.task.run();
            } catch (RuntimeException e) {
                System.out.println("[WARNING] Task of " + task.owner.getName() + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
