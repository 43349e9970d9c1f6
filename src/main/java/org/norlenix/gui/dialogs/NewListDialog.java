package org.norlenix.gui.dialogs;

import java.util.HashMap;
import java.util.Map;

import org.norlenix.core.model.FTList;

/**
 * Controller of NewListDialog.fxml, the form that creates or edits a file list. The form is
 * filled in by a later issue.
 */
public class NewListDialog {

    /** Open dialogs by their tab id. */
    public static Map<String, NewListDialog> allNewList = new HashMap<>();

    private static NewListDialog instance;     // the dialog loaded last

    private FTList list;                       // list being edited, null for a new one
    private boolean aborted = false;           // closed without saving

    public NewListDialog() {
        instance = this;
    }

    /** The dialog loaded last, or null. */
    public static NewListDialog getInstance() {
        return instance;
    }

    /** Makes the dialog loaded last edit lst. */
    public static void setupEdit(FTList lst) {
        if (instance != null)
            instance.list = lst;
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
