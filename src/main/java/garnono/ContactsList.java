package garnono;

import javafx.scene.Node;

/**
 * The contacts list, with my own status line.
 */
public class ContactsList {

    private static String statusLine = "";

    public static void AddUserToContacts(String user, Node anchor) {
    }

    public static void refresh() {
    }

    public static String getStatusLine() {
        return statusLine;
    }

    public static void setStatusLine(String line) {
        statusLine = line;
    }

    public static void setOnlineStatus() {
    }
}
