package org.norlenix.gui.dialogs;

/**
 * The advanced preferences page. Filled in by a later issue.
 */
public class PreferencesAdvancedDialog {

    /** Brings the GUI section of the page to the front (later issue). */
    public static void selectGUI() {
    }
}
