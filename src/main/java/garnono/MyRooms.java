package garnono;

/**
 * The My Rooms window: favourite rooms and the rooms I operate.
 */
public class MyRooms {

    public static void selectFavourites(String room) {
    }

    public static void CheckPublic() {
    }
}
