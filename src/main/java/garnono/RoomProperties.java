package garnono;

import org.norlenix.core.model.Rooms;

/**
 * A room's operators, helpers and bans, kept in Rooms.
 */
public class RoomProperties {

    private static final String[] KINDS = {"", "Operators", "Helpers", "Banned"};

    /** Adds or removes nick in the room's list of kind 1 (operators), 2 (helpers) or 3 (bans). */
    public static void setOperator(String nick, String room, int kind, boolean add) {
        Rooms rooms = Rooms.getInstance();
        String list = "," + rooms.get(room, KINDS[kind]) + ",";
        list = list.replace("," + nick + ",", ",");
        if (add) list += nick + ",";
        rooms.put(room, KINDS[kind], list.replaceAll("^,+|,+$", ""));
    }

    public static void SaveAdminsInWall(String room) {
    }
}
