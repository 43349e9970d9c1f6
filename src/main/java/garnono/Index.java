package garnono;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import org.norlenix.core.model.FTList;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * The room index tab ("!room", or "!All rooms" for all public rooms): the shared lists of the
 * rooms' members. Opening it asks the members (IX); each answer (IR I1) adds the user with their
 * lists and each list's shared folders; opening a folder asks its user for its entries (IN,
 * answered by IR I2).
 */
public class Index {

    public static final Image imgIndex = new Image(Index.class.getResourceAsStream("images/index.png"));

    private static final Map<String, TreeItem<String>> roots = new HashMap<>();       // by title
    private static final Map<String, TreeItem<String>> folders = new HashMap<>();     // by title, user, list, path

    /** True when an index request of this user may be answered from this list. */
    public static boolean checkIndex(String user, String list) {
        return true;
    }

    /** Opens the index tab of the room, or of all public rooms, and asks their members for their lists. */
    public static void open(String strTitle, boolean allRooms) {
        TreeItem<String> root = new TreeItem<>();
        roots.put(strTitle, root);
        TreeView<String> tree = new TreeView<>(root);
        tree.setShowRoot(false);
        WindowManager.getInstance().showTab("!" + strTitle, strTitle, WindowManager.WindowType.wtIndex, tree);
        for (Chat chat : Chat.allRooms.values()) {
            if (allRooms ? chat.isPublic() : chat == Chat.allRooms.get(strTitle)) {
                chat.SendLine(StringParser.Tokens("<sep>", "IX", allRooms));
            }
        }
    }

    public static void FeedResults(String room, String user, StringParser results) {
        boolean all = results.GetTokenBool();
        String strKind = results.GetToken();
        String strTitle = all ? Main.i18n.tr("All rooms") : room;
        TreeItem<String> root = roots.get(strTitle);
        if (root == null) {
            return;
        }
        if (strKind.equals("I1")) {
            results.GetToken();
            TreeItem<String> item = new TreeItem<>(all ? user + "  #" + room : user);
            root.getChildren().add(item);
            while (results.hasnext()) {
                FTList list = new FTList(results.GetToken().trim());     // a multi-list's lists come a line each
                if (list.getName().isEmpty()) {
                    continue;
                }
                list.metadata = new TagValues(TagValues.Import(results.GetToken()));
                TreeItem<String> listItem = new TreeItem<>(list.getName() + "  (" + list.metadata.getInt("nFiles") + " "
                        + Main.i18n.tr("Files") + ")");
                list.getFolders().forEach((folder, alias) -> listItem.getChildren().add(
                        folder(strTitle, room, user, list.getName(), folder, alias, all)));
                item.getChildren().add(listItem);
                item.setExpanded(true);
            }
        } else if (strKind.equals("I2")) {
            String strList = results.GetToken(), strPath = results.GetToken();
            TreeItem<String> item = folders.get(String.join("\n", strTitle, user, strList, strPath));
            if (item == null) {
                return;
            }
            item.getChildren().clear();
            while (results.hasnext()) {
                TagValues entry = new TagValues(TagValues.Import(results.GetToken()));
                String strName = entry.get("name");
                item.getChildren().add(entry.getBoolean("isFolder")
                        ? folder(strTitle, room, user, strList, new File(strPath, strName).getPath(), strName, all)
                        : new TreeItem<>(strName + "  " + Utils.readableFileSize(Long.parseLong("0" + entry.get("size")))));
            }
        }
    }

    // a folder of a user's list; opened the first time, it asks the user for its entries
    private static TreeItem<String> folder(String strTitle, String room, String user, String list, String path,
            String name, boolean all) {
        TreeItem<String> item = new TreeItem<>(name) {
            @Override
            public boolean isLeaf() {
                return false;
            }
        };
        folders.put(String.join("\n", strTitle, user, list, path), item);
        item.expandedProperty().addListener((o, old, expanded) -> {
            Chat chat = Chat.allRooms.get(room);
            if (expanded && item.getChildren().isEmpty() && chat != null) {
                chat.SendControlLineToUser(user, StringParser.Tokens("<sep>", "IN", all, list, path));
            }
        });
        return item;
    }
}
