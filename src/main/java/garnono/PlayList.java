package garnono;

/**
 * Controller of a room's playlist tab (PlayList.fxml).
 */
public class PlayList {

    public static void setup(String room) {
    }
}
