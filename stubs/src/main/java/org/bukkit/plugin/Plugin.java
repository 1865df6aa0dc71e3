// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
