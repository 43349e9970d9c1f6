/*
 * Controller for a room's playlist tab. setup reads the room's "PlayList" value from Rooms and
 * splits it on newlines into the list view. Add and remove edit the view, then save joins the
 * items back with newlines under the same room. Play passes the selected path to Tools.play. Until
 * setup runs, room is "", so save writes under that empty room name.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.FileChooser;
import org.norlenix.core.model.Rooms;
import org.norlenix.gui.Tools;

/**
 * Controller of the playlist tab (PlayList.fxml): the media files of a room, kept in Rooms
 * ("PlayList", one path a line); a double click or Play plays one.
 */
public class PlayList implements Initializable {

    /**
     * Set by initialize so that the static setup can reach the tab's controller; setup returns at
     * once while it is null.
     */
    private static PlayList instance;
    private String room = "";

    @FXML
    private Label lblRoom;
    @FXML
    private ListView<String> lvMedia;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        lvMedia.setOnMouseClicked(e -> {
            // The handler ignores its event, so null is passed.
            if (e.getClickCount() == 2) handlePlay(null);
        });
    }

    /** Shows the room's playlist in the open playlist tab. */
    public static void setup(String room) {
        if (instance == null) return;
        instance.room = room;
        instance.lblRoom.setText(Main.i18n.tr("Playlist of #{0}", room));
        String list = Rooms.getInstance().get(room, "PlayList");
        // "".split("\n") yields one empty string, so an empty value is mapped to an empty list
        // instead.
        instance.lvMedia.getItems().setAll(list.isEmpty() ? List.of() : List.of(list.split("\n")));
    }

    @FXML
    private void handleAdd(ActionEvent event) {
        List<File> files = new FileChooser().showOpenMultipleDialog(lvMedia.getScene().getWindow());
        if (files == null) return;
        for (File file : files) lvMedia.getItems().add(file.getAbsolutePath());
        save();
    }

    @FXML
    private void handlePlay(ActionEvent event) {
        String file = lvMedia.getSelectionModel().getSelectedItem();
        if (file != null) Tools.play(file);
    }

    @FXML
    private void handleRemove(ActionEvent event) {
        lvMedia.getItems().remove(lvMedia.getSelectionModel().getSelectedItem());
        save();
    }

    private void save() {
        Rooms.getInstance().put(room, "PlayList", String.join("\n", lvMedia.getItems()));
    }
}
