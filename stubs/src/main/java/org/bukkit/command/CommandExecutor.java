// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
