package garnono;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;

import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.IconImage;

/**
 * Controller of a list tab (ListExplorer.fxml): the folders of one file list as a tree, and the
 * files and folders of the selected folder. An own list is read from its cached file, or scanned
 * when it has none; a received list from its file.
 */
public class ListExplorer {

    /** Open list tabs by list name. */
    public static final HashMap<String, ListExplorer> allLists = new HashMap<>();

    private static ListExplorer last;       // the explorer loaded last

    @FXML
    private Label lblList;
    @FXML
    private TreeView<String> treeFolders;   // values are folder paths
    @FXML
    private TableView<FTFile> tblFiles;
    @FXML
    private TableColumn<FTFile, String> colName;
    @FXML
    private TableColumn<FTFile, String> colSize;
    @FXML
    private TableColumn<FTFile, String> colDate;
    @FXML
    private TableColumn<FTFile, String> colCategory;

    private FTList list;
    private boolean mine;

    @FXML
    private void initialize() {
        last = this;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        colName.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name));
        colName.setCellFactory(c -> new FileCell());
        colSize.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isFolder ? "" : Utils.readableFileSize(c.getValue().size)));
        colDate.setCellValueFactory(c -> new SimpleStringProperty(fmt.format(c.getValue().date)));
        colCategory.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().category));
        treeFolders.getSelectionModel().selectedItemProperty().addListener((o, old, item) -> {
            if (item != null)
                tblFiles.getItems().setAll(list.files.stream().filter(f -> f.path.equals(item.getValue())).toList());
        });
    }

    /** The explorer of the list at strPath, opened for a room (or ""), loaded now unless noload. */
    public static ListExplorer setup(String strPath, Boolean mine, String strRoom, Boolean noload) {
        ListExplorer explorer = last;
        FTList own = mine ? FileLists.getInstance().getItem(strPath) : null;
        explorer.list = own != null ? own : new FTList(strPath);
        explorer.list.setMine(mine);
        explorer.mine = mine;
        explorer.lblList.setText(explorer.list.getName());
        allLists.put(explorer.list.getName(), explorer);
        if (!noload)
            explorer.loadList();
        return explorer;
    }

    /** Reads (or scans) the list in the background, then shows it. */
    public void loadList() {
        Utils.RunInThread(() -> {
            if (mine && !(list.isCached() && list.exists()))
                list.renderList(false);
            else if (!list.load()) {
                Platform.runLater(() -> Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", list.getName(), list.ListError)));
                return;
            }
            Platform.runLater(this::showList);
        });
    }

    // the folder tree: the shared folders (by alias) and the folders below them
    private void showList() {
        TreeItem<String> root = new TreeItem<>();
        Map<String, TreeItem<String>> items = new HashMap<>();
        list.getFolders().keySet().forEach(folder -> root.getChildren().add(folderItem(items, folder)));
        for (FTFile f : list.files) {
            TreeItem<String> parent = items.get(f.path);
            if (f.isFolder && parent != null)
                parent.getChildren().add(folderItem(items, new File(f.path, f.name).getPath()));
        }
        treeFolders.setCellFactory(t -> new TreeCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                String alias = empty ? "" : list.getAlias(item);
                setText(empty ? null : alias.isEmpty() ? new File(item).getName() : alias);
            }
        });
        treeFolders.setRoot(root);
        lblList.setText(list.getName() + "   " + list.nFiles + " " + Main.i18n.tr("Files"));
        restoreGUI();
    }

    private static TreeItem<String> folderItem(Map<String, TreeItem<String>> items, String path) {
        TreeItem<String> item = new TreeItem<>(path);
        items.put(path, item);
        return item;
    }

    /** Selects the first folder, showing its files. */
    public void restoreGUI() {
        if (treeFolders.getRoot() != null && !treeFolders.getRoot().getChildren().isEmpty()
                && treeFolders.getSelectionModel().isEmpty())
            treeFolders.getSelectionModel().select(treeFolders.getRoot().getChildren().get(0));
    }

    public void close() {
        allLists.remove(list.getName());
    }

    // a file name with the icon of its type; folders have none
    private static class FileCell extends TableCell<FTFile, String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            FTFile f = getTableRow() == null ? null : getTableRow().getItem();
            setText(empty ? null : item);
            setGraphic(empty || f == null || f.isFolder ? null : new ImageView(IconImage.get(item)));
        }
    }
}
