package garnono;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.WindowManager;

/**
 * Messages between users, passed by the node. Each conversation (its code is the other user's
 * nick) is kept in the user's data folder and shown in its message window, id "code*nick", with
 * the composer below the messages.
 */
public class Messages {

    public static Messages me = new Messages();

    private static final MessageList list = new MessageList();

    /** The open message windows by code. */
    private final HashMap<String, MessageWindow> windows = new HashMap<>();

    /** The stored conversations by code. */
    public static class MessageList {
        private final HashMap<String, Message> items = new HashMap<>();

        MessageList() {
            for (String user : Message.stored())
                items.put(user, new Message(user));
        }

        public Message getItem(String code) {
            return items.get(code);
        }

        Collection<Message> getItems() {
            return items.values();
        }
    }

    /** A conversation window: the messages, then the composer. */
    private static class MessageWindow extends VBox {
        final ListView<String> view = new ListView<>();
        final TextArea editor = new TextArea();

        MessageWindow(String code) {
            super(6);
            setPadding(new Insets(8));
            editor.setPromptText(Main.i18n.tr("Enter Message"));
            editor.setPrefRowCount(3);
            editor.setWrapText(true);
            Button send = new Button(Main.i18n.tr("Send"));
            send.setOnAction(e -> me.send(code, this));
            VBox.setVgrow(view, Priority.ALWAYS);
            getChildren().addAll(view, editor, send);
            Message msg = list.getItem(code);
            if (msg != null)
                msg.lines.forEach(this::add);
        }

        void add(Message.Line line) {
            view.getItems().add(line.time.toString().substring(0, 16) + "  " + line.from + ": " + line.text);
            view.scrollTo(view.getItems().size() - 1);
        }
    }

    public static MessageList getList() {
        return list;
    }

    /** Opens the message composer for the user with the text. */
    public static void SendMessage(String user, String text) {
        MessageWindow win = me.open(user, true);
        win.editor.setText(text);
        win.editor.requestFocus();
    }

    public void openMessage(String code) {
        open(code, true);
    }

    /** A message of another user (from, time in ms, text): kept in our conversation and shown. */
    public static void received(StringParser sp) {
        String strFrom = sp.GetToken();
        Timestamp time = new Timestamp(Long.parseLong(sp.GetToken()));
        String strText = sp.GetToken();
        if (User.isIgnored(strFrom))
            return;
        me.open(strFrom, false);
        me.add(strFrom, strFrom, time, strText);
        WindowManager.getInstance().markTab(strFrom + "*" + strFrom, "blue");
        Main.MessageNotify(strFrom + " " + Main.i18n.trn("sent you a Message", "sent you Messages", 1));
    }

    /** Opens the conversation's window, or shows it (select: brings it to the front). */
    private MessageWindow open(String code, boolean select) {
        WindowManager WM = WindowManager.getInstance();
        String strId = code + "*" + code;
        MessageWindow win = windows.get(code);
        if (win == null) {
            win = new MessageWindow(code);
            windows.put(code, win);
            Tab tab = new Tab(code);
            tab.setOnClosed(e -> {
                windows.remove(code);
                WM.removeWindow(strId);
            });
            WM.addTab(tab, WindowManager.WindowType.wtMessage, win, strId);
        }
        if (select)
            WM.selectTab(strId);
        return win;
    }

    // Sends the composer's text to the user through the node and keeps it in the conversation.
    private void send(String user, MessageWindow win) {
        String strText = win.editor.getText().trim();
        if (strText.isEmpty())
            return;
        Status s = Status.getInstance();
        if (!s.nodeClient.isLogged()) {
            Main.ErrorNotify(Main.i18n.tr("You must be connected to send messages"));
            return;
        }
        s.nodeClient.SendMessage(user, strText);
        add(user, s.getNick(), Utils.now(), strText);
        win.editor.clear();
    }

    private void add(String code, String from, Timestamp time, String text) {
        Message msg = list.items.computeIfAbsent(code, Message::new);
        Message.Line line = msg.add(from, time, text);
        MessageWindow win = windows.get(code);
        if (win != null)
            win.add(line);
        ContactsList.refresh();
    }
}
