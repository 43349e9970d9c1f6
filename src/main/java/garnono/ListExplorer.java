package garnono;

import java.util.HashMap;

/**
 * Controller of a list tab (ListExplorer.fxml): the folders and files of one file list.
 */
public class ListExplorer {

    /** Open list tabs by list name. */
    public static final HashMap<String, ListExplorer> allLists = new HashMap<>();

    private String name;

    /** The explorer of the list at strPath, opened for a room (or ""), loaded now unless noload. */
    public static ListExplorer setup(String strPath, Boolean mine, String strRoom, Boolean noload) {
        ListExplorer list = new ListExplorer();
        list.name = strPath;
        allLists.put(strPath, list);
        return list;
    }

    public void loadList() {
    }

    public void restoreGUI() {
    }

    public void close() {
        allLists.remove(name);
    }
}
