package org.norlenix.core.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.norlenix.core.util.Log;

/**
 * Plain-file persistence of the model: java.util.Properties files (UTF-8) in the user's data
 * folder (Status.home).
 */
final class Settings {

    private Settings() {
    }

    /** The file of that name in the user's data folder. */
    static File file(String name) {
        return new File(Status.getInstance().home + name);
    }

    /** Reads a properties file; empty when it does not exist yet. */
    static Properties load(File file) {
        Properties props = new Properties();
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                Log.error("Settings: cannot read " + file + ": " + e);
            }
        }
        return props;
    }

    static void store(File file, Properties props) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            props.store(out, null);
        } catch (IOException e) {
            Log.error("Settings: cannot write " + file + ": " + e);
        }
    }

    /**
     * Sets the public, non-transient fields of obj (String, int, double, boolean, List of String)
     * from props, keyed by field name; fields whose type is nested in obj's class are option
     * groups, keyed "Group.Field". Missing keys keep the field's default.
     */
    @SuppressWarnings("unchecked")
    static void read(Object obj, Properties props, String prefix) {
        for (Field f : fields(obj)) {
            String key = prefix + f.getName();
            try {
                Class<?> type = f.getType();
                if (type.getEnclosingClass() == obj.getClass()) {
                    read(f.get(obj), props, key + ".");
                    continue;
                }
                String value = props.getProperty(key);
                if (value == null)
                    continue;
                if (type == String.class)
                    f.set(obj, value);
                else if (type == int.class || type == Integer.class)
                    f.set(obj, Integer.valueOf(value));
                else if (type == double.class)
                    f.set(obj, Double.valueOf(value));
                else if (type == boolean.class)
                    f.set(obj, Boolean.valueOf(value));
                else if (type == List.class) {
                    List<String> list = (List<String>) f.get(obj);
                    list.clear();
                    if (!value.isEmpty())
                        list.addAll(Arrays.asList(value.split("\n")));
                }
            } catch (IllegalAccessException | NumberFormatException e) {
                Log.error("Settings: bad value for " + key + ": " + e);
            }
        }
    }

    /** The inverse of read: puts the fields of obj into props. */
    @SuppressWarnings("unchecked")
    static void write(Object obj, Properties props, String prefix) {
        for (Field f : fields(obj)) {
            String key = prefix + f.getName();
            try {
                Object value = f.get(obj);
                if (f.getType().getEnclosingClass() == obj.getClass())
                    write(value, props, key + ".");
                else if (value instanceof List)
                    props.setProperty(key, String.join("\n", (List<String>) value));
                else if (value != null)
                    props.setProperty(key, String.valueOf(value));
            } catch (IllegalAccessException e) {
                Log.error("Settings: cannot read field " + key + ": " + e);
            }
        }
    }

    private static List<Field> fields(Object obj) {
        return Arrays.stream(obj.getClass().getFields())
                .filter(f -> (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
                .toList();
    }
}
