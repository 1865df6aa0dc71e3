// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML, in block style so a person can edit it. */
public final class YamlConfiguration extends FileConfiguration {
    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        Object data = new Yaml().load(contents);
        // A document that is not a map gives an empty configuration here; Bukkit throws
        // InvalidConfigurationException.
        root = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
