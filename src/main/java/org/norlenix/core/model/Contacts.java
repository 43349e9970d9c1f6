package org.norlenix.core.model;

import java.io.File;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Contacts and their properties (AvatarHash, notes, ...), saved in the file
 * "contacts.properties" of the user's data folder as "contact.property = value". The pseudo
 * contact "#default" holds defaults such as ListToSend.
 */
public class Contacts {

    private static final Contacts instance = new Contacts();

    private final File file = Settings.file("contacts.properties");
    private final Properties props = Settings.load(file);

    Contacts() {
    }

    public static Contacts getInstance() {
        return instance;
    }

    /** True if the contact has any property; false for null. */
    public boolean exist(String contact) {
        if (contact == null)
            return false;
        String prefix = contact + ".";
        for (String key : props.stringPropertyNames())
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0)
                return true;
        return false;
    }

    /** The contacts' names, sorted, without the pseudo contact "#default". */
    public TreeSet<String> getContacts() {
        TreeSet<String> names = new TreeSet<>();
        for (String key : props.stringPropertyNames())
            names.add(key.substring(0, key.lastIndexOf('.')));
        names.remove("#default");
        return names;
    }

    /** The value, or "" when missing. */
    public String get(String contact, String key) {
        return props.getProperty(contact + "." + key, "");
    }

    /** Sets a property and writes the contacts to disk. */
    public void put(String contact, String key, String value) {
        props.setProperty(contact + "." + key, value);
        Settings.store(file, props);
    }

    /** URL of the contact's avatar image: its http URL, or the gravatar of its hash. */
    public String getAvatar(String nick) {
        String hash = get(nick, "AvatarHash");
        return hash.startsWith("http") ? hash : "https://www.gravatar.com/avatar/" + hash + "?s=16&d=identicon";
    }
}
