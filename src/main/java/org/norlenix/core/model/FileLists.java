package org.norlenix.core.model;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import org.norlenix.core.util.TagValues;

/**
 * Index of own lists by name, saved in the file "lists.properties" of the user's data folder as
 * "name = metadata".
 */
public class FileLists implements Iterable<FTList> {

    private static final FileLists instance = new FileLists();

    private final File file = Settings.file("lists.properties");
    private final Map<String, FTList> lists = new TreeMap<>();

    FileLists() {
        Properties props = Settings.load(file);
        for (String name : props.stringPropertyNames())
            lists.put(name, new FTList(name, new TagValues(props.getProperty(name))));
        // a multi-list keeps its lists' names, "/"-separated, in its metadata "lists"
        for (FTList list : lists.values())
            for (String strName : list.metadata.get("lists").split("/"))
                if (lists.containsKey(strName))
                    list.lists.add(lists.get(strName));
    }

    public static FileLists getInstance() {
        return instance;
    }

    /** True if an own list has that name. */
    public static boolean contains(String name) {
        return instance.getItem(name) != null;
    }

    /** The own list of that name, or null. */
    public FTList getItem(String name) {
        return lists.get(name);
    }

    /** Adds the list, replacing one of the same name. */
    public void addList(FTList list) {
        lists.put(list.getName(), list);
    }

    /** Removes the list from the index and saves it. */
    public void deleteList(String name) {
        lists.remove(name);
        save();
    }

    /** Renames the list (and its cached file) and saves the index. */
    public void renameList(String name, String newName) {
        FTList list = lists.remove(name);
        if (list != null) {
            File oldFile = new File(list.getListFileName());
            list.setName(newName);
            oldFile.renameTo(new File(list.getListFileName()));
            lists.put(newName, list);
        }
        save();
    }

    public void save() {
        Properties props = new Properties();
        for (FTList list : lists.values()) {
            if (list.isMeta())
                list.metadata.set("lists", String.join("/", list.lists.stream().map(FTList::getName).toList()));
            props.setProperty(list.getName(), list.metadata.toString());
        }
        Settings.store(file, props);
    }

    @Override
    public Iterator<FTList> iterator() {
        return lists.values().iterator();
    }
}
