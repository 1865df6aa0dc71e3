// Stand-in for Paper's API (no registry here serves it), written from what the plugins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values at dotted paths ("limits.displays-total") into nested sections. */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    private Object find(String path) {
        Object at = root;
        for (String key : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> section))
                return null;
            at = section.get(key);
        }
        return at;
    }

    public boolean contains(String path) {
        return find(path) != null;
    }

    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return find(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    /** The entries of the list at the path that are maps; empty when there is no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (find(path) instanceof List<?> list)
            for (Object entry : list)
                if (entry instanceof Map<?, ?> map)
                    maps.add(map);
        return maps;
    }

    /** Sets the value, making the sections on the way that are missing. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map))
                section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored under its key here, where Bukkit's set removes the key instead.
        section.put(keys[keys.length - 1], value);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath()));
    }

    public void save(File file) throws IOException {
        Files.createDirectories(file.toPath().toAbsolutePath().getParent());
        Files.writeString(file.toPath(), saveToString());
    }

    public abstract void loadFromString(String contents);

    public abstract String saveToString();
}
