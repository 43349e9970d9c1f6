package garnono;

import java.util.HashMap;
import org.norlenix.core.model.Message;

/**
 * Messages between users.
 */
public class Messages {

    public static Messages me = new Messages();

    private static final MessageList list = new MessageList();

    /** The stored conversations by code. */
    public static class MessageList {
        private final HashMap<String, Message> items = new HashMap<>();

        public Message getItem(String code) {
            return items.get(code);
        }
    }

    public static MessageList getList() {
        return list;
    }

    /** Opens the message composer for the user with the text. */
    public static void SendMessage(String user, String text) {
    }

    public void openMessage(String code) {
    }
}
