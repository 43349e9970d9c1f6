package garnono;

import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.function.Function;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.ContactProperties;

/**
 * The contacts list, with my own status line. Its window ("|Contacts", opened from the Messages
 * category of the sidebar) lists my contacts and the users I ignore or ban, then the stored
 * message conversations; a double click opens the conversation.
 */
public class ContactsList {

    static final String ID = "|Contacts";
    private static String statusLine = "";
    private static ListView<String> lvContacts;
    private static ListView<Message> lvMessages;

    /**
     * Makes the user a contact (its "Added" property is the date), then shows the contact's
     * properties over the window of the anchor.
     */
    public static void AddUserToContacts(String user, Node anchor) {
        Contacts contacts = Contacts.getInstance();
        if (!contacts.exist(user))
            contacts.put(user, "Added", Utils.now().toString());
        refresh();
        Status.getInstance().CurrentContact = user;
        try {
            Parent root = FXMLLoader.load(ContactProperties.class.getResource("ContactProperties.fxml"),
                    Main.i18n.getResources());
            FTStage.showModal(anchor.getScene().getWindow(), root);
            ContactProperties.showNotes();
        } catch (IOException e) {
            Log.error(e);
        }
    }

    /** Shows the contacts window. */
    public static void show() {
        WindowManager WM = WindowManager.getInstance();
        if (!WM.contains(ID)) {
            lvContacts = list(ContactsList::describe);
            lvContacts.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && lvContacts.getSelectionModel().getSelectedItem() != null)
                    Messages.SendMessage(lvContacts.getSelectionModel().getSelectedItem(), "");
            });
            lvMessages = list(m -> m.user + "  " + Tools.readableDistanceOfTime(m.timestamp));
            lvMessages.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && lvMessages.getSelectionModel().getSelectedItem() != null)
                    Messages.me.openMessage(lvMessages.getSelectionModel().getSelectedItem().user);
            });
            VBox box = new VBox(6, new Label(Main.i18n.tr("Contacts")), lvContacts,
                    new Label(Main.i18n.tr("Messages")), lvMessages);
            box.setStyle("-fx-padding: 8;");
            WM.showTab(ID, Main.i18n.tr("Contacts"), WindowManager.WindowType.wtSpecial, box);
        }
        refresh();
        WM.selectTab(ID);
    }

    /** Fills the contacts window again, when it is open. */
    public static void refresh() {
        if (!WindowManager.getInstance().contains(ID))
            return;
        TreeSet<String> users = Contacts.getInstance().getContacts();
        users.addAll(User.getFlagged());
        lvContacts.getItems().setAll(users);
        lvMessages.getItems().setAll(Messages.getList().getItems());
        lvMessages.getItems().sort(Comparator.comparing((Message m) -> m.timestamp).reversed());
    }

    // A contact: nick, the first line of the notes, and the Ignored and Banned marks.
    private static String describe(String user) {
        String notes = Contacts.getInstance().get(user, "Notes").split("\n")[0];
        return user + (notes.isEmpty() ? "" : "  - " + notes)
                + (User.isIgnored(user) ? "  [" + Main.i18n.tr("Ignored") + "]" : "")
                + (User.isBanned(user) ? "  [" + Main.i18n.tr("Banned") + "]" : "");
    }

    private static <T> ListView<T> list(Function<T, String> text) {
        ListView<T> lv = new ListView<>();
        lv.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : text.apply(item));
            }
        });
        return lv;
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
