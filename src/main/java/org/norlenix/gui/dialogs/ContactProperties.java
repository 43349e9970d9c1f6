package org.norlenix.gui.dialogs;

import garnono.FTStage;

/**
 * Controller of ContactProperties.fxml, the contact's properties dialog (it shows the contact
 * named by Status.CurrentContact). Filled in by a later issue.
 */
public class ContactProperties {

    private static FTStage stage;       // window that opened the dialog, or null

    /** Brings the notes section to the front (later issue). */
    public static void showNotes() {
    }

    public static void setStage(FTStage stage) {
        ContactProperties.stage = stage;
    }
}
