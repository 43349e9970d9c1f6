package garnono;

import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.norlenix.core.model.Rooms;

/**
 * The My Rooms window ("|MyRooms"): my favourite rooms and the rooms I operate, as Rooms keeps
 * them (Favourite, OpStatus). A double click or Enter enters the selected room, Remove takes it
 * from the favourites, AutoJoin enters it at start.
 */
public class MyRooms {

    private static ListView<String> favourites, operated;

    /** The window's content. */
    public static Parent getView() {
        Rooms rooms = Rooms.getInstance();
        favourites = new ListView<>();
        operated = new ListView<>();
        CheckBox autoJoin = new CheckBox(Main.i18n.tr("AutoJoin"));
        Button enter = new Button(Main.i18n.tr("Enter"));
        Button remove = new Button(Main.i18n.tr("Remove"));
        enter.setOnAction(e -> enter(favourites));
        favourites.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) enter(favourites);
        });
        operated.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) enter(operated);
        });
        remove.setOnAction(e -> {
            String room = favourites.getSelectionModel().getSelectedItem();
            if (room != null) {
                rooms.put(room, "Favourite", false);
                refresh();
            }
        });
        autoJoin.setOnAction(e -> rooms.put(favourites.getSelectionModel().getSelectedItem(), "AutoJoin", autoJoin.isSelected()));
        favourites.getSelectionModel().selectedItemProperty().addListener((o, old, room) -> {
            autoJoin.setDisable(room == null);
            autoJoin.setSelected(room != null && rooms.getBoolean(room, "AutoJoin"));
        });
        VBox view = new VBox(6, new Label(Main.i18n.tr("Favourite rooms")), favourites, new HBox(6, enter, remove, autoJoin),
                new Label(Main.i18n.tr("Rooms I operate")), operated);
        view.setPadding(new Insets(8));
        refresh();
        return view;
    }

    private static void enter(ListView<String> list) {
        String room = list.getSelectionModel().getSelectedItem();
        if (room != null) Main.EnterRoom(room);
    }

    private static void refresh() {
        Rooms rooms = Rooms.getInstance();
        favourites.getItems().setAll(rooms.getRooms().stream().filter(r -> rooms.getBoolean(r, "Favourite")).toList());
        operated.getItems().setAll(rooms.getRooms().stream().filter(r -> rooms.getBoolean(r, "OpStatus")).toList());
    }

    /** Selects the room among the favourites of an open My Rooms. */
    public static void selectFavourites(String room) {
        if (favourites == null) return;
        refresh();
        if (favourites.getItems().contains(room)) favourites.getSelectionModel().select(room);
    }

    /** My operator status changed in a room: the rooms I operate are listed again. */
    public static void CheckPublic() {
        if (operated != null) refresh();
    }
}
