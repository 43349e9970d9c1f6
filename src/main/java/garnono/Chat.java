package garnono;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import org.controlsfx.control.action.Action;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.ContactProperties;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.voice.Capture;
import org.norlenix.voice.Playback;
import org.norlenix.voice.VoicePost;
import org.norlenix.voice.other.OpusCodec;

public class Chat implements Initializable {

    // page templates for the chat view and the editor; {CSS} and {HOME} are placeholders
    final String initialChatview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head><body id='content' onLoad='pageScroll()'></body></html>";
    /**
     * contenteditable turns the body into the input editor. The chateditor.js functions run
     * through JSEditRun live here.
     */
    final String initialEditview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script></head><body contenteditable='true' id='editor'></body></html>";

    private final int MAX_HISTORY_LINES = 50;          // max memory lines for command history

    // 1 second flood threshold value
    private final long INTIAL_FLOOD_THRESHOLD = 1000;

    private final int MAX_SEARCH_RESULTS = 250;        // max lines of search results

    private final double UNATTEND_OPACITY = 0.7;       // opacity used for an unattended room

    private final int MAX_RECENT_SOUNDS = 15;                     // count of my recent sounds

    /**
     * A static map, so every open Chat is reachable from any instance.
     */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();  // currently opened rooms
    int nChatLines = 0;                                           // current chat lines in room
    /**
     * Static and shared by all rooms. The random start (0..4999) keeps line numbers from repeating
     * the same sequence each run.
     */
    static int nSentLine = (int) (Math.random() * 5000);          // sent line counter, starts at a random value

    final Node imgFont = new ImageView(new Image(Chat.class.getResourceAsStream("images/style.png")));
    final Node imgEmoticon = new ImageView(new Image(Chat.class.getResourceAsStream("images/emoticon.png")));
    final Node imgFontsize = new ImageView(new Image(Chat.class.getResourceAsStream("images/fontsize.png")));

    final Node imgIndex = new ImageView(new Image(Chat.class.getResourceAsStream("images/16index.png")));
    final Node imgPlaylist = new ImageView(new Image(Chat.class.getResourceAsStream("images/16media.png")));
    final Image imgOwner = new Image(Chat.class.getResourceAsStream("images/universal.png"));
    final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
    final Image imgHelper = new Image(Chat.class.getResourceAsStream("images/helproom.png"));
    final Image imgWall = new Image(Chat.class.getResourceAsStream("images/wall.png"));
    final Image imgSemiWall = new Image(Chat.class.getResourceAsStream("images/semiwall.png"));
    final Image imgWhisper = new Image(Chat.class.getResourceAsStream("images/whisper.png"));
    final Image imgGag = new Image(Chat.class.getResourceAsStream("images/16gag.png"));
    final Image imgAway = new Image(Chat.class.getResourceAsStream("images/away.png"));
    final Image imgBusy = new Image(Chat.class.getResourceAsStream("images/busy.png"));

    final Image imgSound = IconImage.get("sound.mp3");
    final Image imgSoundPack = new Image(Chat.class.getResourceAsStream("images/16foldersound.png"));
    final Image imgSoundRecordings = new Image(Chat.class.getResourceAsStream("images/16player.png"));
    final Image imgMic = new Image(Chat.class.getResourceAsStream("images/mic3.png"));
    final ImageView imgClose = new ImageView(new Image(Chat.class.getResourceAsStream("images/window-close.png")));

    private final ColorPicker colorPicker = new ColorPicker();

    private PopupIcons popup;                // all icons popup

    private static Chat instance;                    // singleton instance

    private static HashMap<String, String> icons;    // emoticon icons

    private FTList list;                  

    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

    private ChatClient chatClient;
    private String FChannel;               // room name
    private String FPassword = "";
    private String FHost = "";             // host of this room
    private String FHostIP = "";
    private String FHostLocalIP = "";
    private String FHostFlags = "";
    private int FPort = 0;
    private String FTopic;
    private String FMode;
    private String FWelcomeMsg;
    private String FCSS;                   // CSS for this room
    private String FontColor;              // active font color
    private String FOwnIP = "";
    private String FLastTab = "";          // holds completed name of last TAB completion
    private String FLastTabUser = "";      // holds last TAB completed username
    private String FWhisperLock = "";      // holds name of whispered user to send text lines to
    public TagValues joinTags;
    
    private Integer FNumMessages;
    private Integer FTickCount = 0;
    private User FUser;

    // - boolean attributes
    private Boolean FSecureDirect = false;
    private Boolean FBeep = false;
    private Boolean FLog = false;
    private Boolean FOverride = false;
    private Boolean FPrivateRoom = false;       // true=private room
    private Boolean Floating = false;
    private Boolean FRefreshingUsers = false;
    private Boolean FReconnecting = false;
    private Boolean FHTML = false;
    private Boolean FAllowLog = true;
    private Boolean FAllowInvites = true;
    private final TagValues roomVars = new TagValues();
    private Timestamp FLastMsg = Utils.now();
    /**
     * In ms. Starts at 1000 ms (one second) and can be changed per room.
     */
    private long FFloodThreshold = INTIAL_FLOOD_THRESHOLD;    // flood threshold in ms
    private int FFlods = 0;
    private int FFLodNum = 3;                     
    public String SetupRoomData;
    private final List<String> historyLines = new ArrayList<>(); // command line history
    /**
     * -1 means the pointer is one past the end of historyLines, so the next "up" shows the newest
     * line.
     */
    private int FHistoryPointer = -1;                // value -1 means always one off end of list
    private int FMessageCount = 0;
    private String Fcurline;

    @FXML
    private AnchorPane pnlUsers;
    @FXML
    private AnchorPane pnlEditor;

    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final Contacts contacts = Contacts.getInstance();
    static final FileLists fileLists = FileLists.getInstance();
    static final DownloadManager DM = DownloadManager.getInstance();
    static final WindowManager WM = WindowManager.getInstance();

    /**
     * Read once per room when it is built. A later change to "hb" does not reach rooms already
     * open.
     */
    private final Boolean FHB = s.properties.getBoolean("hb");

    @FXML
    private Label lblUsers;
    @FXML
    private Label lblTopic;
    @FXML
    private Button btnSend;
    @FXML
    private Button btnMessages;
    @FXML
    private Button btnEmoticons;
    @FXML
    private Button btnVoice;
    @FXML
    private Button btnIndex;
    @FXML
    private Button btnA;
    @FXML
    private Button btnB;

    @FXML
    private HBox chatToolbar;
    @FXML
    private Menu miInvite;
    @FXML
    private Menu mnuOperator;
    @FXML
    private MenuItem mnuAddToFavs;
    @FXML
    private MenuItem miWhisper;
    @FXML
    private MenuItem miWhisperLock;
    @FXML
    private MenuItem miEditNotes;
    @FXML
    private MenuItem miProfile;
    @FXML
    private Menu mnuCustomMessages;
    @FXML
    private MenuItem miPing;
    @FXML
    private MenuItem miIgnoreUser;
    @FXML
    private MenuItem miBanUser;
    @FXML
    private MenuItem miSoundAlert;

    @FXML
    private MenuItem miSendFile;
    @FXML
    private MenuItem miSendMessage;
    @FXML
    private MenuItem miGetList;
    @FXML
    private MenuItem miAddContacts;
    @FXML
    private MenuItem miPrivateChat;
    @FXML
    private CheckMenuItem chkBold;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private RadioMenuItem rmItalic;
    @FXML
    private RadioMenuItem rmNormal;
    @FXML
    private RadioMenuItem rmVeryLarge;
    @FXML
    private RadioMenuItem rmLarge;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private WebView chatView;
    @FXML
    private WebView editView;
    @FXML
    private TableView tbUsers;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn icon;
    @FXML
    private TextField searchField;
    @FXML
    private MenuButton fontMenu;
    @FXML
    private MenuButton actions;
    @FXML
    private AnchorPane chatWindow;

    static double lastwidth;

    /**
     * Starts from the global option but then changes only for this room.
     */
    private String FDownloadPath = o.DownloadPath;

    HashMap<String, String> retrievedLists = new HashMap<>();

    private Boolean FEditorSetup = false;
    Boolean FPrivateChatSet = false;

    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmUser = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();
    final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
    final Menu mnuInvite = new Menu(Main.i18n.tr("Invite"));
    final Menu cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages"));
    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    final static HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();
    private final HashMap<String, MenuItem> accels = new HashMap<>();

    Timestamp FLastCustomAction = Utils.now();

    OpusCodec opus = new OpusCodec();

    boolean capturing = false;
    Capture capture = new Capture();
    Playback playback = new Playback();
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();   // incoming voice posts
    VoicePost currentvp = null;
    VoicePost capturingvp = null;
    List<ByteBuffer> packets = new ArrayList<>();
    int nBlocks;
    Boolean FKeyCapture = false;

    JavaApplicationEdit appEdit;
    JavaApplication appChat;

    private Boolean FAdjustDone = true;

    /**
     * Moves the focus to the chat view.
     */
    public void moveFocus() {
        // The WebView node must hold JavaFX focus before the DOM focus call has any effect.
        chatView.requestFocus();
        JSViewRun("document.getElementById('content').focus()");
    }

    public void blinkChatWindow() {
        JSEditRun("focusFix()");
    }

    @FXML
    private void handleButtonA(ActionEvent event) {
    }

    @FXML
    private void handleButtonB(ActionEvent event) {
    }

    @FXML
    private void handleMessagesAction(ActionEvent event) {
        // Clears the highlight on the messages button, since the wall is now being opened.
        btnMessages.setEffect(null);
        WM.openWallTab(FChannel, "", FCSS);
    }

    @FXML
    private void handleIndexAction(ActionEvent event) {
        WM.openIndexTab(FChannel, false);
    }

    public void resetWallEffect() {
        btnMessages.setEffect(null);
    }

    /**
     * Syncs the size radio items with the stored default size. Sizes other than 14, 16, 20 and 24
     * leave the current selection as it is.
     */
    private void markFontSize() {
        switch (s.FontSize) {
            case 14:
                rmSmall.setSelected(true);
                break;
            case 16:
                rmMedium.setSelected(true);
                break;
            case 20:
                rmLarge.setSelected(true);
                break;
            case 24:
                rmVeryLarge.setSelected(true);
                break;
        }
    }

    @FXML
    private void handleFontVeryLarge(ActionEvent event) {
        // Only an edit with no selection changes the default size. Otherwise the radio items are
        // reset to the default and only the selection is resized.
        if (!isTextSelected()) {
            s.FontSize = 24;
        } else {
            markFontSize();
        }
        JSEditRun("SetFontSize('24')");
        editView.requestFocus();
        FocusEditor(false);
    }

    @FXML
    private void handleFontLarge(ActionEvent event) {
        if (!isTextSelected()) {
            s.FontSize = 20;
        } else {
            markFontSize();
        }
        JSEditRun("SetFontSize('20')");
        editView.requestFocus();
        FocusEditor(false);
    }

    @FXML
    private void handleFontMedium(ActionEvent event) {
        if (!isTextSelected()) {
            s.FontSize = 16;
        } else {
            markFontSize();
        }
        JSEditRun("SetFontSize('16')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontSmall(ActionEvent event) {
        if (!isTextSelected()) {
            s.FontSize = 14;
            Log.debug("... font size small changed");
        } else {
            markFontSize();
        }
        JSEditRun("SetFontSize('14')");
        editView.requestFocus();
        FocusEditor(false);
    }

    @FXML
    private void handleFontBold(ActionEvent event) {
        Boolean bold = ((CheckMenuItem) event.getSource()).isSelected();
        // With a selection, bold applies only to the selected text. The check mark is put back so
        // it keeps showing the default, and the selection is always made bold.
        if (isTextSelected()) {
            Log.debug("... text was selected");
            ((CheckMenuItem)event.getSource()).setSelected(!bold);
            bold = true;
        } else {
            s.FontBold = bold;
        }
        // CSS font weights: 800 for bold, 200 for normal.
        JSEditRun("SetFontBold('" + (bold ? 800 : 200) + "')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontItalic(ActionEvent event) {
        // Read before any change, so it reflects the default style the radio items must return to.
        Boolean italic = s.FontStyle.equals("italic");
        if (isTextSelected()) {
            Log.debug("... text was selected");
            // A selection leaves the default untouched, so the radio group is set back to the
            // stored default.
            if (!italic) rmNormal.setSelected(true);
        } else {
            s.FontStyle = "italic";
        }
        JSEditRun("SetFontStyle('italic')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontNormal(ActionEvent event) {
        Boolean normal = s.FontStyle.equals("normal");
        if (isTextSelected()) {
            Log.debug("... text was selected");
            if (!normal) rmItalic.setSelected(true);
        } else {
            s.FontStyle = "normal";
        }
        JSEditRun("SetFontStyle('normal')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontRainbow(ActionEvent event) {
        // The rainbow effect works per character, so it needs a selection. Nothing is sent to the
        // editor without one.
        if (!isTextSelected()) {
            Main.MessageNotify(Main.i18n.tr("Rainbow effect: You must select some text first"), getStage(), 4.0);
            FocusEditor(false);
            return;
        }
        JSEditRun("SetRainbow()");
        FocusEditor(false);
    }

    @FXML
    private void handleSendButtonEnter(Event event) {
        // Entering the send button also closes the emoticon popup.
        btnSend.setOpacity(0.5);
        popup.hide();
    }

    @FXML
    private void handleSendButtonExit(Event event) {
        btnSend.setOpacity(0.12);
    }

    /**
     * add room to favourites or edit it
     */
    @FXML
    private void handleAddToFavourites(ActionEvent event) {
        Log.debug("Chat: Add/Edit favourite: " + FChannel);
        // A room already in favourites opens the favourites editor instead of being added again.
        if (rooms.getBoolean(FChannel, "Favourite")) {     // edit existing fav
            WM.openMyRooms(FChannel);
            return;
        }
        // A SecureDirect favourite is useless without the stored key, so the add is refused until
        // the room key is known.
        if (FSecureDirect) {
            if (!rooms.isProperty(FChannel, "keyPassword")) {
                Main.MessageNotify(Main.i18n.tr("We do NOT have the key to join this room, request it in the chat."), getStage());
                return;
            }
            rooms.put(FChannel, "SecureDirect", true);
        }
        // Turned off so the puts below are not written one at a time; save() writes them together.
        rooms.AutoSave = false;
        rooms.put(FChannel, "Favourite", true);
        rooms.put(FChannel, "Private", FPrivateRoom);
        rooms.save();
        Main.MessageNotify(Main.i18n.tr("{0} was added to FAVOURITES", FChannel), getStage(), new Action(Main.i18n.tr("Edit"), t -> {
            WM.openMyRooms(FChannel);
            Main.notify.hide();
        }));
        MyRooms.selectFavourites(FChannel);
    }

    /**
     * Adds the selected user to our contacts.
     */
    @FXML
    private void handleAddToContacts(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        ContactsList.AddUserToContacts(strUser, lblUsers);
    }

    @FXML
    private void handleWhisper(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify("Select a user first", getStage());
            return;
        }
        doWhisper(strUser);
    }

    private void doWhisper(String strUser) {
        String html = (String) JSEditRun("getcurline()");
        // Turns the editor's block elements into inline ones so the whisper icon, name and text
        // stay on one line.
        html = html.replaceAll("div", "span");
        String home = s.homedir + "home/css/img/";
        // Windows paths use backslashes, which are not valid in a file URL.
        home = home.replace("\\", "/");
        String strImg = "file:/" + home + "whisper.png";
        if (!OSUtils.isWindows()) {
            strImg = strImg.replace("file:/", "file:");
        }

        String imgNode = "<img src=\"" + strImg + "\"/>";
        String strLine = imgNode + " " + encodeUserName(strUser) + ", " + PrepareText(html);
        JSEditRun("setcurline('" + strLine + "')");
        FocusEditor(false);
        // The caret move is deferred so it runs after the new line and the editor focus are in
        // place.
        Tools.delayRun(0.45, () -> {
            JSEditRun("cursorAtEnd()");
        });
    }

    /**
     * Encodes a user name as HTML text inside a single-quoted JavaScript string.
     */
    private static String encodeUserName(String text) {
        // Escapes a user name so it can sit inside the single-quoted JavaScript string passed to
        // setcurline() and still render as plain text. For example, O'Neil<b> becomes
        // O&#39;Neil&lt;b&gt;. A backslash becomes an entity so it cannot start a JS escape. A raw
        // line break, U+2028 or U+2029 would end the string literal, so each is written as its JS
        // escape. The extra 16 chars of capacity leave room for a few entities.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @FXML
    private void handleWhisperLock(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // Choosing the locked user again releases the lock; choosing another user moves it.
        if (!FWhisperLock.equals(strUser)) { 
            FWhisperLock = strUser;
        } else {
            FWhisperLock = "";
        }
        if (!FWhisperLock.isEmpty()) {
            Main.MessageNotify(Main.i18n.tr("Whisper Lock set for {0}.  Press ESC to clear input line", strUser), 5.0);
        } else {
            Main.MessageNotify(Main.i18n.tr("Whisper Lock Released.  Press ESC to clear input line"), 3.0);
        }
        // Refreshes the list so the user view shows the new lock state.
        refreshUserList();
        // Starts a whisper line only when a lock is set, not on release.
        if (!FWhisperLock.isEmpty()) {
            doWhisper(FWhisperLock);
        }
    }

    @FXML
    private void handleSendFile(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        Log.debug("........... download path=" + FDownloadPath);
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose file(s) to Send to {0}", strUser));
        File dlPath = new File(FDownloadPath);
        if (dlPath.exists()) {
            dlg.setInitialDirectory(dlPath);
        }
        List<File> files = dlg.showOpenMultipleDialog(pnlEditor.getScene().getWindow());
        // null when the dialog is cancelled.
        if (files != null) {
            StringParser offer = new StringParser();
            for (File file : files) {
                Log.debug("Chat::handleSendFile  about to send to %s: %s", strUser, file.getAbsolutePath());
                // Each file adds a path/length token pair to the offer.
                offer.addToken(file.getAbsolutePath());
                offer.addToken(file.length());
                // After the loop this holds the folder of the last chosen file. It is kept per
                // room for the next dialog.
                if (file.getParent() != null) {            // remember the path for the next file send
                    FDownloadPath = file.getParent();
                }
            }
            // With "hb" on, a non-friend gets no offer and no message is shown.
            if (!FHB || User.isFriend(strUser)) {          // with "hb" set, only friends get the offer
                chatClient.offerFiles(strUser, offer);
            }
        }
    }

    @FXML
    private void handleProfile(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // Falls back to the node client when this room's connection is down. "PR" prefixes the
        // user name in a profile request.
        if (chatClient.IsConnected()) {
            chatClient.AskUser("PR" + strUser);
        } else {
            s.nodeClient.AskUser("PR" + strUser);
        }
    }

    @FXML
    private void handlePing(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // Control lines start with CH_SEP, which separates them from text lines.
        SendControlLineToUser(strUser, StringParser.CH_SEP + "PING");
    }

    @FXML
    private void handleEditNotes(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // The notes dialog finds out which contact to show through this shared status field.
        s.CurrentContact = strUser;
        try {
            AnchorPane root = FXMLLoader.load(Class.forName("org.norlenix.gui.dialogs.ContactProperties").getResource("ContactProperties.fxml"), Main.i18n.getResources());
            showModal(root);
            ContactProperties.showNotes();
            ContactProperties.setStage(getStage());
        } catch (ClassNotFoundException | IOException ex) {
            Log.error(ex);
        }
    }

    @FXML
    private void handleIgnoreUser(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        User.Ignore(strUser);
        Main.MessageNotify(Main.i18n.tr("{0} is now Ignored", strUser), getStage());
    }

    @FXML
    private void handleBanUser(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        User.Ban(strUser);
        Main.MessageNotify(Main.i18n.tr("{0} is now Banned from our File Server", strUser), getStage());
        // The contact list refresh is queued on the FX thread instead of running inside this
        // handler.
        Platform.runLater(ContactsList::refresh);
    }

    @FXML
    private void handleSoundAlert(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // The local line is shown first; the SOUND request is then sent to the room, tagged with
        // the target user.
        SystemMsg(Main.i18n.tr("Sound Alert sent to {0}", strUser));
        SendLine(StringParser.Tokens("<sep>", "SOUND", strUser));
    }
}
