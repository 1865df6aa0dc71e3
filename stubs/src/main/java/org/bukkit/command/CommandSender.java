// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
