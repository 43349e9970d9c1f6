package garnono;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.norlenix.core.model.User;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * Search tabs ("$search:window") and the results fed into them: a table with a row per result
 * record (name, size, date, user, path, list).
 */
public class SearchResults {

    private static final Map<String, TableView<TagValues>> tables = new ConcurrentHashMap<>();   // by tab id
    private static final Set<String> closed = ConcurrentHashMap.newKeySet();     // tab ids closed by the user

    private static String id(String search, String window) {
        return "$" + search + ":" + window;
    }

    public static boolean isSearchTab(String search, String window) {
        return WindowManager.getInstance().contains(id(search, window));
    }

    /** A new search: its open tab is emptied, and its results are taken again after a close. */
    public static void resetSearch(String search, String window) {
        closed.remove(id(search, window));
        TableView<TagValues> table = tables.get(id(search, window));
        if (table != null)
            table.getItems().clear();
    }

    /** The tab of this search was closed: its results are not wanted. */
    public static boolean isClosedSearch(String search, String window) {
        return closed.contains(id(search, window));
    }

    /** True when a search of this user may be answered from this list. */
    public static boolean checkSearch(String user, String search, String list) {
        return true;
    }

    /** Adds the result records (TagValues exports) to the search's tab, opened and shown if needed. */
    public static void FeedResults(String search, String window, User from, StringParser results) {
        String strId = id(search, window);
        TableView<TagValues> table = tables.get(strId);
        if (table == null) {
            table = new TableView<>();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            table.getColumns().add(column("Name", 220, r -> r.get("name")));
            table.getColumns().add(column("Size", 90, r -> Utils.readableFileSize(Long.parseLong("0" + r.get("size")))));
            table.getColumns().add(column("Date", 130, r -> fmt.format(Long.parseLong("0" + r.get("date")))));
            table.getColumns().add(column("User", 100, r -> r.get("user")));
            table.getColumns().add(column("Path", 260, r -> r.get("path")));
            table.getColumns().add(column("List", 100, r -> r.get("list")));
            tables.put(strId, table);
            Tab tab = new Tab(search);
            tab.setOnClosed(e -> {
                closed.add(strId);
                tables.remove(strId);
                WindowManager.getInstance().removeWindow(strId);
            });
            WindowManager.getInstance().addTab(tab, WindowManager.WindowType.wtSearch, table, strId);
            WindowManager.getInstance().selectTab(tab);
        }
        while (results.hasnext())
            table.getItems().add(new TagValues(TagValues.Import(results.GetToken())));
    }

    private static TableColumn<TagValues, String> column(String title, double width, java.util.function.Function<TagValues, String> value) {
        TableColumn<TagValues, String> col = new TableColumn<>(Main.i18n.tr(title));
        col.setPrefWidth(width);
        col.setCellValueFactory(c -> new SimpleStringProperty(value.apply(c.getValue())));
        return col;
    }
}
