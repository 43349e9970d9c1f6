package org.norlenix.gui.dialogs;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import garnono.Lists;
import garnono.Main;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.WindowManager;

import static garnono.Main.i18n;
import static org.norlenix.core.util.Utils.isValidFilename;

/**
 * Controller of NewListDialog.fxml, the form that creates or edits a file list: name,
 * description, shared folders (each with an alias), tags, cached, default. Saving scans the
 * folders, then adds the list to FileLists (an own list that is cached also gets its list file).
 */
public class NewListDialog {

    /** Open dialogs by their tab id. */
    public static Map<String, NewListDialog> allNewList = new HashMap<>();

    private static NewListDialog instance;     // the dialog loaded last

    private FTList list;                       // list being edited, null for a new one
    private boolean aborted = false;           // closed without saving
    private final Map<String, String> folders = new LinkedHashMap<>();     // path -> alias

    @FXML
    private TextField txtName;
    @FXML
    private TextField txtDescription;
    @FXML
    private ListView<String> lstFolders;
    @FXML
    private TextField txtTags;
    @FXML
    private CheckBox chkCached;
    @FXML
    private CheckBox chkDefault;
    @FXML
    private Button btnSave;
    @FXML
    private Label lblStatus;

    public NewListDialog() {
        instance = this;
    }

    /** The dialog loaded last, or null. */
    public static NewListDialog getInstance() {
        return instance;
    }

    /** Makes the dialog loaded last edit lst. */
    public static void setupEdit(FTList lst) {
        if (instance == null)
            return;
        instance.list = lst;
        instance.txtName.setText(lst.getName());
        instance.txtDescription.setText(lst.metadata.get("description"));
        instance.txtTags.setText(lst.metadata.get("tags"));
        instance.chkCached.setSelected(lst.isCached());
        instance.chkDefault.setSelected(lst.getName().equals(Contacts.getInstance().get("#default", "ListToSend")));
        instance.folders.putAll(lst.getFolders());
        instance.showFolders();
        instance.btnSave.setText(i18n.tr("Save"));
    }

    private void showFolders() {
        lstFolders.getItems().setAll(folders.keySet().stream().map(f -> folders.get(f) + "  (" + f + ")").toList());
    }

    @FXML
    private void handleAddFolder(ActionEvent event) {
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle(i18n.tr("Add a Folder"));
        File folder = dlg.showDialog(btnSave.getScene().getWindow());
        if (folder != null)
            InputQuery.create(i18n.tr("Enter Alias for Share: {0}", folder.getPath()), folder.getName(), null, (bOk, strAlias) -> {
                if (bOk) {
                    folders.put(folder.getPath(), strAlias);
                    showFolders();
                }
            });
    }

    @FXML
    private void handleDeleteFolder(ActionEvent event) {
        int n = lstFolders.getSelectionModel().getSelectedIndex();
        if (n >= 0) {
            folders.remove(folders.keySet().toArray()[n]);
            showFolders();
        }
    }

    /** Checks the form, scans the folders and saves the list. */
    @FXML
    private void handleSave(ActionEvent event) {
        String strName = txtName.getText().trim();
        FileLists fileLists = FileLists.getInstance();
        if (!isValidFilename(strName) || (fileLists.getItem(strName) != null && fileLists.getItem(strName) != list)) {
            Main.ErrorNotify(i18n.tr("Invalid List Name"));
            return;
        }
        if (folders.isEmpty()) {
            Main.ErrorNotify(i18n.tr("List Must contain at least one folder"));
            return;
        }
        if (list != null && !list.getName().equals(strName))
            fileLists.renameList(list.getName(), strName);
        FTList lst = list != null ? list : new FTList(strName);
        lst.setMine(true);
        lst.metadata.set("description", txtDescription.getText().trim());
        lst.metadata.set("tags", txtTags.getText().trim());
        lst.metadata.set("cached", chkCached.isSelected());
        lst.setFolders(folders);
        btnSave.setDisable(true);
        lblStatus.setText(i18n.tr("Rendering"));
        lst.setOnProgress((nFolders, nFiles, bEnd) -> {
            Platform.runLater(() -> {
                lblStatus.setText(i18n.tr("Processing  {0} folders ({1} files)", nFolders, nFiles));
                if (bEnd && !aborted)
                    saved(lst);
            });
            return false;
        });
        lst.renderList(true);
    }

    // the list is scanned: store it, show it under Mine and close the form
    private void saved(FTList lst) {
        if (lst.isCached())
            lst.save();
        else
            lst.delete(true);
        FileLists.getInstance().addList(lst);
        FileLists.getInstance().save();
        if (chkDefault.isSelected())
            Contacts.getInstance().put("#default", "ListToSend", lst.getName());
        Main.MessageNotify(i18n.tr("List {0} was saved Succesfully", lst.getName()));
        Lists.refresh();
        for (Map.Entry<String, NewListDialog> e : allNewList.entrySet())
            if (e.getValue() == this) {
                WindowManager.getInstance().close(e.getKey());
                break;
            }
    }

    /** Marks the dialog as closed without saving. */
    public void setAbort() {
        aborted = true;
    }

    /** Forgets the dialog. */
    public void close() {
        allNewList.values().remove(this);
        if (instance == this)
            instance = null;
    }

    /** Aborts and closes the dialog loaded last. */
    public static void abortLast() {
        if (instance != null) {
            instance.setAbort();
            instance.close();
        }
    }
}
