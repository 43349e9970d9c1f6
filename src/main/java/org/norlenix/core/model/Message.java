package org.norlenix.core.model;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A stored message conversation with one user, saved in the file "messages/USER.properties" of
 * the user's data folder as "N.From", "N.Time" (ms) and "N.Text" for the Nth message.
 */
public class Message {
    /** Time of the last message. */
    public Timestamp timestamp;
    /** The other user. */
    public final String user;
    /** The messages, oldest first. */
    public final List<Line> lines = new ArrayList<>();

    private final File file;
    private final Properties props;

    /** One message of the conversation. */
    public static class Line {
        public final String from, text;
        public final Timestamp time;

        Line(String from, Timestamp time, String text) {
            this.from = from;
            this.time = time;
            this.text = text;
        }
    }

    /** The conversation with the user, read from its file when there is one. */
    public Message(String user) {
        this.user = user;
        file = folder().toPath().resolve(user + ".properties").toFile();
        props = Settings.load(file);
        for (int n = 0; props.containsKey(n + ".From"); n++)
            lines.add(new Line(props.getProperty(n + ".From"),
                    new Timestamp(Long.parseLong(props.getProperty(n + ".Time"))), props.getProperty(n + ".Text")));
        timestamp = lines.isEmpty() ? new Timestamp(System.currentTimeMillis()) : lines.get(lines.size() - 1).time;
    }

    /** Adds a message and writes the conversation to disk. */
    public Line add(String from, Timestamp time, String text) {
        int n = lines.size();
        Line line = new Line(from, time, text);
        lines.add(line);
        timestamp = time;
        props.setProperty(n + ".From", from);
        props.setProperty(n + ".Time", "" + time.getTime());
        props.setProperty(n + ".Text", text);
        folder().mkdirs();
        Settings.store(file, props);
        return line;
    }

    /** The users of the stored conversations. */
    public static List<String> stored() {
        List<String> users = new ArrayList<>();
        String[] names = folder().list();
        if (names != null)
            for (String name : names)
                if (name.endsWith(".properties")) users.add(name.substring(0, name.length() - 11));
        return users;
    }

    private static File folder() {
        return Settings.file("messages");
    }
}
