package garnono;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Stage of a detached (floating) window; also the owner of dialogs and notifications.
 */
public class FTStage extends Stage {

    /** Shows a modal message over this stage. */
    public void showModalMessage(Node content) {
        showModal(this, content);
    }

    /** A modal, undecorated box over the owner; a click or Escape closes it. */
    static void showModal(Window owner, Node content) {
        Stage dlg = new Stage(StageStyle.UNDECORATED);
        dlg.initOwner(owner);
        dlg.initModality(Modality.WINDOW_MODAL);
        StackPane pane = new StackPane(content);
        pane.setStyle("-fx-padding: 20; -fx-border-color: gray;");
        pane.setOnMouseClicked(e -> dlg.close());
        Scene scene = new Scene(pane);
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) dlg.close();
        });
        dlg.setScene(scene);
        dlg.show();
    }
}
