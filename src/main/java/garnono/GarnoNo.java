package garnono;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;

/**
 * The JavaFX application: opens the main window (Main.fxml).
 */
public class GarnoNo extends Application {

    public static GarnoNo instance;
    public static Stage stg;                    // main window
    public static boolean ShiftDown = false;    // keys held now, kept by the main scene
    public static boolean ControlDown = false;
    /** Keys that every window passes on to the main window (tab moves, help ...). */
    public static EventHandler<KeyEvent> globalKeyEventHandler = e -> { };

    @Override
    public void start(Stage stage) throws Exception {
        instance = this;
        stg = stage;
        Status.getInstance().nodeClient = new NodeClient();
        Parent root = FXMLLoader.load(getClass().getResource("Main.fxml"), Main.i18n.getResources());
        Scene scene = new Scene(root, 1100, 700);
        scene.getStylesheets().add(getClass().getResource("windows.css").toExternalForm());   // window marks
        scene.addEventFilter(KeyEvent.ANY, e -> {
            ShiftDown = e.isShiftDown();
            ControlDown = e.isControlDown();
        });
        stage.setTitle("Garnono - " + Options.getInstance().User.Nick);
        stage.setScene(scene);
        stage.setOnCloseRequest(e -> Main.close());
        stage.show();
    }

    public static Stage getStage() {
        return stg;
    }

    /** The program ships only the light Modena theme. */
    public static boolean isLightTheme() {
        return true;
    }

    public static void showModalMessage(Node content) {
        FTStage.showModal(stg, content);
    }

    /** Draws the user's attention to the main window while it is not focused. */
    public void setTrayNotifications() {
        if (!stg.isFocused()) stg.toFront();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
