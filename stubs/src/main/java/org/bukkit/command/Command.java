// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.command;

import java.util.List;

/** A command the server dispatches typed lines to. */
public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
