package garnono;

import javafx.scene.Node;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.ChatClient;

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

    // My status (Status.onlineStatus: 1 away) goes to the node and to my rooms.
    public static void setOnlineStatus() {
        Status s = Status.getInstance();
        String strStatus = s.onlineStatus == 1 ? "a" : "";
        s.nodeClient.UserMode("ST" + strStatus);
        ChatClient.statusChanged(strStatus);
    }
}
