package garnono;

import javafx.scene.image.Image;
import org.norlenix.core.util.StringParser;

/**
 * The room index tab: the shared lists of the room's members.
 */
public class Index {

    public static final Image imgIndex = new Image(Index.class.getResourceAsStream("images/index.png"));

    /** True when an index request of this user may be answered from this list. */
    public static boolean checkIndex(String user, String list) {
        return true;
    }

    public static void FeedResults(String room, String user, StringParser results) {
    }
}
