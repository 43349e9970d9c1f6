package org.norlenix.core.model;

import java.io.File;
import java.util.List;
import java.util.Properties;
import org.norlenix.core.util.TagValues;

/**
 * Per-room properties (Favourite, Private, Theme, Log, ...), saved in the file "rooms.properties"
 * of the user's data folder as "room.property = value".
 */
public class Rooms {

    private static final Rooms instance = new Rooms();

    /** When on, put() writes to disk at once; turned off around a batch of puts ended by save(). */
    public boolean AutoSave = true;

    private final File file;
    private final Properties props;

    Rooms() {
        this("rooms.properties");
    }

    /** A store of the same kind in another file of the user's data folder. */
    public Rooms(String fileName) {
        file = Settings.file(fileName);
        props = Settings.load(file);
    }

    public static Rooms getInstance() {
        return instance;
    }

    /** The value, or "" when the room has no such property. */
    public String get(String room, String key) {
        return props.getProperty(room + "." + key, "");
    }

    public boolean getBoolean(String room, String key) {
        return Boolean.parseBoolean(get(room, key));
    }

    /** The value as a number; 0 when missing or not a number. */
    public int getInt(String room, String key) {
        try {
            return Integer.parseInt(get(room, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isProperty(String room, String key) {
        return props.containsKey(room + "." + key);
    }

    /** Sets a property (any value, kept as its text); written at once if AutoSave is on. */
    public void put(String room, String key, Object value) {
        props.setProperty(room + "." + key, String.valueOf(value));
        if (AutoSave)
            Settings.store(file, props);
    }

    /** Sets a property and writes it at once, whatever AutoSave is. The two flags are not used. */
    public void saveProperty(String room, String key, String value, boolean flag1, boolean flag2) {
        props.setProperty(room + "." + key, value);
        Settings.store(file, props);
    }

    /** Writes all rooms to disk and turns AutoSave back on. */
    public void save() {
        AutoSave = true;
        Settings.store(file, props);
    }

    /** All properties of the room, in the text form of TagValues. */
    public String getTags(String room) {
        TagValues tags = new TagValues();
        String prefix = room + ".";
        for (String key : props.stringPropertyNames()) {
            // property names have no dot, so "a.b.Theme" belongs to room "a.b", not to "a"
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0)
                tags.set(key.substring(prefix.length()), props.getProperty(key));
        }
        return tags.toString();
    }

    /** The rooms that have properties, in name order. */
    public List<String> getRooms() {
        return props.stringPropertyNames().stream().map(key -> key.substring(0, key.lastIndexOf('.')))
                .distinct().sorted().toList();
    }
}
