package garnono;

import org.norlenix.core.model.Rooms;
import org.norlenix.core.util.Utils;

/**
 * A room's operators, helpers and bans, kept in Rooms; the operators also go to the room's
 * message wall, a web service at the address of the setting garnono.wall.
 */
public class RoomProperties {

    public static final String WALL = System.getProperty("garnono.wall", "https://messages.example/wall");
    public static final String WALL_SERVICE = WALL + "/index.php/websvc/";
    private static final String[] KINDS = {"", "Operators", "Helpers", "Banned"};

    /** Adds or removes nick in the room's list of kind 1 (operators), 2 (helpers) or 3 (bans). */
    public static void setOperator(String nick, String room, int kind, boolean add) {
        Rooms rooms = Rooms.getInstance();
        String list = "," + rooms.get(room, KINDS[kind]) + ",";
        list = list.replace("," + nick + ",", ",");
        if (add) list += nick + ",";
        rooms.put(room, KINDS[kind], list.replaceAll("^,+|,+$", ""));
    }

    /** Tells the wall who the room's operators are. */
    public static void SaveAdminsInWall(String room) {
        String admins = Rooms.getInstance().get(room, KINDS[1]);
        Utils.RunInThread(() -> Utils.webRequest(WALL_SERVICE + "setAdmins", new Object[]{room, admins}));
    }
}
