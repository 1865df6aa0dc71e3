// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plugin's plugin.yml says of it. */
public record PluginMeta(String name, String version, String main, List<String> depend, List<String> commands) {
    public String getVersion() {
        return version;
    }
}
