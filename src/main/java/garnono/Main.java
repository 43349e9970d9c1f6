package garnono;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;
import org.controlsfx.control.action.Action;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.RoomHost;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.WindowManager;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Controller of the main window: home button, window sidebar and the tab area.
 */
public class Main implements Initializable {

    /** Texts of the program; with an Italian locale they come from org.norlenix.i18n.Messages_it. */
    public static final I18n i18n = I18nFactory.getI18n(Main.class, "org.norlenix.i18n.Messages",
            Locale.getDefault());
    public static Main me;
    /** Width of the side panes (window sidebar, lists). */
    public final double SIDEPANES_WIDTH = 240;
    /** The notification shown now. */
    public static Popup notify = new Popup();
    static boolean transfersDirty = false;

    @FXML
    private Button btnHome;
    @FXML
    private Label lblHome;
    @FXML
    private SplitPane splitMain;
    @FXML
    private Pane sidebar;
    @FXML
    private TabPane tabs;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        me = this;
        WindowManager.getInstance().setTabPane(tabs);
        lblHome.setVisible(false);
        try {
            sidebar.getChildren().add(FXMLLoader.load(getClass().getResource("Windows.fxml"), rb));
            Parent lists = FXMLLoader.load(getClass().getResource("Lists.fxml"), rb);
            lists.setVisible(false);
            sidebar.getChildren().add(lists);
        } catch (IOException e) {
            Log.error("Main: cannot load the window sidebar: " + e);
        }
        NodeClient node = Status.getInstance().nodeClient;
        node.onJoin = tags -> Platform.runLater(() -> openChat(tags));
        node.onError = text -> Platform.runLater(() -> ErrorNotify(text));
        node.onProfile = sp -> Platform.runLater(() -> openProfile(sp));
        node.onRequest = sp -> Platform.runLater(() -> onRequest(sp));
        node.onMessage = sp -> Platform.runLater(() -> Messages.received(sp));
        node.login();
        new RoomHost(Status.getInstance().getNick()).start(Options.getInstance().ServerPort);
    }

    /**
     * A request of another user: an invite (IV) asks me and enters the room when I accept; a file
     * offer (OF) asks me and gets the files when I accept.
     */
    private static void onRequest(StringParser sp) {
        String strFrom = sp.GetToken();
        String strCode = sp.GetToken();
        if (strCode.equals("OF")) {
            onOffer(strFrom, sp);
        }
        if (!strCode.equals("IV")) {
            return;
        }
        String strRoom = sp.GetToken();
        if (WindowManager.getInstance().contains("#" + strRoom)) {
            return;
        }
        TagValues tags = new TagValues();
        tags.set("Host", sp.GetToken());
        tags.set("HostAddress", sp.GetToken());
        tags.set("HostPort", sp.GetToken());
        tags.set("flags", sp.GetToken());
        tags.set("DCC", sp.GetToken());
        sp.GetToken();
        tags.set("Private", sp.GetToken());
        tags.set("HostLocalAddress", sp.GetToken());
        TagValues joinVars = new TagValues(TagValues.Import(sp.GetToken()));
        joinVars.append(tags.toString());
        joinVars.set("Channel", strRoom);
        joinVars.set("Pass", "<invited>");
        InputYesNo.create(i18n.tr("{0} invites you to Join:\n #{1}.\nAccept?", strFrom, strRoom), null, yes -> {
            if (yes) openChat(joinVars);
        });
    }

    /** Files offered by a user (address, port, then path and size of each): asks me, and gets them into the download folder. */
    private static void onOffer(String strFrom, StringParser sp) {
        String strAddress = sp.GetToken();
        int nPort = sp.GetTokenInt();
        List<String> paths = new ArrayList<>();
        long total = 0;
        StringBuilder names = new StringBuilder();
        while (sp.hasnext()) {
            String strPath = sp.GetToken();
            paths.add(strPath);
            total += Long.parseLong(sp.GetToken());
            names.append(new File(strPath).getName()).append('\n');
        }
        InputYesNo.create(i18n.tr("{0} Sending {1} Files\n Total Size: {2}   Accept?\n{3}", strFrom, paths.size(),
                Utils.readableFileSize(total), names), null, yes -> {
            if (yes) {
                paths.forEach(strPath -> download(strFrom, strAddress, nPort, strPath));
            }
        });
    }

    /** Gets a file offered by the user into the download folder. */
    private static void download(String strFrom, String strAddress, int nPort, String strPath) {
        File folder = new File(Options.getInstance().DownloadPath);
        new P2PFileClient(strFrom, strAddress, nPort, "FILE", strPath, folder).setFuture(new P2PFileClient.FileTransferFuture() {
            @Override
            public void onTransferError(FileTransfer transfer) {
                ErrorNotify(i18n.tr("Can NOT connect to get the file") + ": " + transfer.tags.get("error"));
            }

            @Override
            public void onTransferComplete(FileTransfer transfer) {
                setTransfersDirty();
                MessageNotify(transfer.file.getPath());
            }

            @Override
            public void onServerReady() {
            }
        });
    }

    /** Shows a user's profile (nick, then lines) in the user's profile tab. */
    static void openProfile(StringParser sp) {
        String strNick = sp.GetToken();
        VBox box = new VBox(6);
        box.setPadding(new Insets(12));
        while (sp.hasnext()) {
            box.getChildren().add(new Label(sp.GetToken()));
        }
        WindowManager.getInstance().showTab("?" + strNick, strNick, WindowManager.WindowType.wtUserInfo, box);
    }

    /** Opens the chat tab of a room the node let us join; an open room is shown instead. */
    static void openChat(TagValues joinVars) {
        String strId = "#" + joinVars.get("Channel");
        WindowManager WM = WindowManager.getInstance();
        if (WM.activate(strId)) {
            Status.getInstance().nodeClient.checkAutoJoin();
            return;
        }
        try {
            Parent window = FXMLLoader.load(Chat.class.getResource("Chat.fxml"), i18n.getResources());
            Tab tab = new Tab(joinVars.get("Channel"));
            WM.addTab(tab, WindowManager.WindowType.wtChat, window, strId);
            WM.selectTab(tab);
            Chat chat = Chat.setup(joinVars);
            tab.setOnClosed(e -> chat.close());
        } catch (IOException e) {
            Log.error("Main: cannot open the chat " + strId + ": " + e);
        }
    }

    @FXML
    private void handleHomeAction(ActionEvent event) {
        if (splitMain.getItems().contains(sidebar))
            HideSideBar();
        else if (!WindowManager.getInstance().isFloating("|Windows"))
            ShowSideBar();
        Windows.refresh(false);
    }

    /** The window sidebar is shown: in the main window, or floating. */
    public boolean isWindowsSidebarVisible() {
        return splitMain.getItems().contains(sidebar) || WindowManager.getInstance().isFloating("|Windows");
    }

    public void HideSideBar() {
        splitMain.getItems().remove(sidebar);
    }

    /** Shows the sidebar with the window sidebar pane in the main window again. */
    public void ShowSideBar() {
        showSidePane("Windows");
    }

    // shows the sidebar with the pane of that id (the window sidebar or the lists) in front
    private void showSidePane(String id) {
        sidebar.getChildren().forEach(pane -> pane.setVisible(id.equals(pane.getId())));
        if (!splitMain.getItems().contains(sidebar)) {
            splitMain.getItems().add(0, sidebar);
            splitMain.setDividerPositions(SIDEPANES_WIDTH / splitMain.getWidth());
        }
    }

    /** Shows the contacts window, with the stored message conversations. */
    public void ShowMessages() {
        ContactsList.show();
    }

    /** Shows the file lists pane in the sidebar, or its stage when it floats. */
    public void ShowLists() {
        FTStage stg = WindowManager.getInstance().detached.get("|Lists");
        if (stg != null)
            stg.toFront();
        else
            showSidePane("Lists");
    }

    /** Shows a room's log file (log/room/room.ftlog) in its log tab, read again when already open. */
    public void OpenLog(String path) {
        String strRoom = new File(path).getParentFile().getName();
        WebView view = new WebView();
        try {
            view.getEngine().loadContent("<html><body>" + Files.readString(Path.of(path)) + "</body></html>");
        } catch (IOException e) {
            ErrorNotify(e.getMessage());
            return;
        }
        WindowManager.getInstance().showTab("~" + strRoom, strRoom, WindowManager.WindowType.wtLog, view);
    }

    public static Button getHomeButton() {
        return me.btnHome;
    }

    public static Label getHomeLabel() {
        return me.lblHome;
    }

    /** Joins a room (name without '#') through the node. */
    public static void EnterRoom(String room) {
        NodeClient.autojoinRooms.add(room);
        Status.getInstance().nodeClient.checkAutoJoin();
    }

    /** Opens a link of the program: ftopia:chat:room enters the room. */
    public static void handleURL(String url) {
        if (url.startsWith("ftopia:chat:"))
            EnterRoom(url.substring(12));
    }

    /** True for clipboard data that the program itself put there (its links). */
    public static boolean isFTClipboardData(String data) {
        return data.contains("ftopia:");
    }

    /** The transfers view must be redrawn. */
    public static void setTransfersDirty() {
        transfersDirty = true;
    }

    /** False, after telling the user, when memory is too short to open one more window. */
    public static boolean checkWindowMemory() {
        Runtime rt = Runtime.getRuntime();
        if (rt.totalMemory() - rt.freeMemory() < rt.maxMemory() * 0.9) return true;
        ErrorNotify(i18n.tr("Memory"), null);
        return false;
    }

    /** Saves the settings and quits. */
    public static void close() {
        Options.save();
        Status.save();
        Platform.exit();
    }

    public static void MessageNotify(String msg) {
        MessageNotify(msg, null, 3);
    }

    public static void MessageNotify(String msg, double secs) {
        MessageNotify(msg, null, secs);
    }

    public static void MessageNotify(String msg, FTStage owner) {
        MessageNotify(msg, owner, 3);
    }

    public static void MessageNotify(String msg, FTStage owner, Action... actions) {
        show(msg, owner, 6, "", actions);
    }

    public static void MessageNotify(String msg, FTStage owner, double secs) {
        show(msg, owner, secs, "");
    }

    public static void ErrorNotify(String msg) {
        ErrorNotify(msg, null);
    }

    public static void ErrorNotify(String msg, FTStage owner) {
        show(msg, owner, 5, "-fx-text-fill: red;");
    }

    /** Shows msg (with a button per action) at the bottom of the owner, or of the main window. */
    private static void show(String msg, FTStage owner, double secs, String style, Action... actions) {
        Platform.runLater(() -> {
            notify.hide();
            notify = new Popup();
            Label lbl = new Label(msg);
            lbl.setStyle(style);
            HBox box = new HBox(10, lbl);
            box.setStyle("-fx-background-color: #f4f4f4; -fx-border-color: gray; -fx-padding: 10;");
            for (Action a : actions) {
                Button b = new Button(a.getText());
                b.setOnAction(a);
                box.getChildren().add(b);
            }
            notify.getContent().add(box);
            notify.setAutoHide(true);
            Window w = owner != null ? owner : GarnoNo.stg;
            if (w == null || !w.isShowing()) return;
            notify.show(w, w.getX() + 20, w.getY() + w.getHeight() - 80);
            Popup shown = notify;
            PauseTransition pause = new PauseTransition(Duration.seconds(secs));
            pause.setOnFinished(e -> shown.hide());
            pause.play();
        });
    }
}
