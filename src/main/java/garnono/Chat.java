/*
 * Runs one chat tab, a room or a direct chat, whose chat view and editor are two WebViews driven
 * through executeScript, with page scripts calling back into the JavaApplication and
 * JavaApplicationEdit bridges. FXML loading runs initialize, which stores the controller in the
 * static instance; setup then fills it from the join variables, setupWindow loads both pages, and
 * setupChatClient connects only once the chat page has loaded. Incoming events pass through
 * processMessage, FeedServerData and CtrlMsg, which keep userList and FUser current and add HTML
 * lines to the view, while editor text leaves through SendLine. The static allRooms map and
 * nSentLine counter are shared by all open rooms.
 */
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
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ShortBuffer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javax.sound.sampled.AudioFormat;
import netscape.javascript.JSObject;
import org.controlsfx.control.PopOver;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Gravatar;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;

/**
 * FXML Controller class
 * Chat tab code (for both chat rooms and direct messages)
 */
public class Chat implements Initializable {

    // page templates for the chat view and the editor; {CSS} and {HOME} are placeholders
    final String initialChatview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head><body id='content' onLoad='pageScroll()'></body></html>";
    /**
     * The editor page loads the same stylesheets as the chat view but its own script, and its body
     * is editable and carries the id editor, which FocusEditor focuses by that id.
     */
    final String initialEditview = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'><link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'><script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script><script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script></head><body contenteditable='true' id='editor'></body></html>";

    /**
     * AddLineToHistory drops the oldest entry once the list grows past this size, so the Up key
     * can reach at most the last 50 lines kept.
     */
    private final int MAX_HISTORY_LINES = 50;          // max memory lines for command history

    // 1 second flood threshold value
    private final long INITIAL_FLOOD_THRESHOLD = 1000;

    /**
     * doSearch stops adding matches at this count for each list it searches; doSendListNode uses
     * its own cap of 500 entries instead.
     */
    private final int MAX_SEARCH_RESULTS = 250;        // max lines of search results

    /**
     * Both user table cells set this opacity on the row text or role icon when the user's mode has
     * the u flag, which the UNATTEND control code sets.
     */
    private final double UNATTEND_OPACITY = 0.7;       // opacity used for a user who leaves the room unattended

    /**
     * addRecentSound removes the oldest entry of s.RecentSounds when adding a sound takes the list
     * past this count.
     */
    private final int MAX_RECENT_SOUNDS = 15;                     // count of my recent sounds

    /**
     * Keyed by the channel name without the leading #. setupChatClient adds the room and close
     * removes it; the invite menus, the @-search, /SEARCHALL and SetLastChatRoom all iterate over
     * it.
     */
    public static final HashMap<String, Chat> allRooms = new HashMap<>();  // currently opened rooms
    /**
     * Incremented by AddLine and AutoMsg. Its parity picks which posts get the odd table class,
     * and AutoMsg also uses it as the post's line number in the close button and the l<number>
     * class.
     */
    int nChatLines = 0;                                           // current chat lines in room
    /**
     * Static, so shared by all rooms. SendLine pre-increments it for each line number;
     * captureVoice uses (++nSentLine)*2+10000 and postRecordedSound ++nSentLine+10000 as voice
     * post ids, and startPrivateChat appends it, post-incremented, to new private room names. For
     * example, at 4000 a capture takes id 4001*2+10000 = 18002.
     */
    static int nSentLine = (int) (Math.random() * 5000);          // sent line counter, starts at a random value

    /**
     * Graphics set on the font menu button, the emoticon button and, further down, the font size
     * slider item of the actions menu.
     */
    final Node imgFont = new ImageView(new Image(Chat.class.getResourceAsStream("images/style.png")));
    final Node imgEmoticon = new ImageView(new Image(Chat.class.getResourceAsStream("images/emoticon.png")));
    final Node imgFontsize = new ImageView(new Image(Chat.class.getResourceAsStream("images/fontsize.png")));

    /**
     * imgIndex goes on the index button in initialize and imgPlaylist on the playlist tab made by
     * handleMultimediaAction.
     */
    final Node imgIndex = new ImageView(new Image(Chat.class.getResourceAsStream("images/16index.png")));
    final Node imgPlaylist = new ImageView(new Image(Chat.class.getResourceAsStream("images/16media.png")));
    /**
     * Shared Image objects; the table cells wrap them in a new ImageView on every update, since
     * one Image can back any number of views. The owner, operator, helper and whisper images mark
     * roles, the wall images firewalled users, and the gag, away and busy images user status.
     */
    final Image imgOwner = new Image(Chat.class.getResourceAsStream("images/universal.png"));
    final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
    final Image imgHelper = new Image(Chat.class.getResourceAsStream("images/helproom.png"));
    final Image imgWall = new Image(Chat.class.getResourceAsStream("images/wall.png"));
    final Image imgSemiWall = new Image(Chat.class.getResourceAsStream("images/semiwall.png"));
    final Image imgWhisper = new Image(Chat.class.getResourceAsStream("images/whisper.png"));
    final Image imgGag = new Image(Chat.class.getResourceAsStream("images/16gag.png"));
    final Image imgAway = new Image(Chat.class.getResourceAsStream("images/away.png"));
    final Image imgBusy = new Image(Chat.class.getResourceAsStream("images/busy.png"));

    /**
     * imgSound marks each file in the sound pack popovers and the recent sound items, imgSoundPack
     * each pack menu, imgSoundRecordings the Recordings menu and imgMic the voice button.
     */
    final Image imgSound = IconImage.get("sound.mp3");
    final Image imgSoundPack = new Image(Chat.class.getResourceAsStream("images/16foldersound.png"));
    final Image imgSoundRecordings = new Image(Chat.class.getResourceAsStream("images/16player.png"));
    final Image imgMic = new Image(Chat.class.getResourceAsStream("images/mic3.png"));
    final ImageView imgClose = new ImageView(new Image(Chat.class.getResourceAsStream("images/window-close.png")));

    /**
     * Placed in the chat toolbar by setupColorPicker; its value is the default font color, or,
     * with text selected in the editor, the color applied to that selection only.
     */
    private final ColorPicker colorPicker = new ColorPicker();

    /**
     * Created by setupIcons; the chosen emoticon reaches the editor through the callback
     * registered there, and handleSendButtonEnter hides it.
     */
    private PopupIcons popup;                // all icons popup

    /**
     * Set by initialize to the controller just built; the static setup configures whichever
     * controller this holds, so setup must follow the FXML load of the same tab.
     */
    private static Chat instance;                    // singleton instance

    private static HashMap<String, String> icons;    // emoticon icons

    /**
     * The room's own file list, resolved lazily by SendRoomIndex and SearchRoomFiles from the
     * room's List property or the default list, and resolved again whenever it is null, a meta
     * list, or missing its loaded data.
     */
    private FTList list;                  

    /**
     * The room's members, shown by tbUsers after refreshUserList sorts them. getUser, getChatUser,
     * isUser and deleteChatUser all match names exactly, so names differing only in case are
     * different users.
     */
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

    /**
     * Created by setupChatClient and replaced there when the room host changes through the HOST
     * control code or a cnRedirect event.
     */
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
    /**
     * Loaded from the window settings under Style-<theme> and saved there by onColorPicked;
     * setupFont hands it to the editor page as savedcolor.
     */
    private String FontColor;              // active font color
    private String FOwnIP = "";
    private String FLastTab = "";          // holds completed name of last TAB completion
    private String FLastTabUser = "";      // holds last TAB completed username
    private String FWhisperLock = "";      // holds name of whispered user to send text lines to
    /**
     * The join variables handed to setup. isPrivateChat reads PrivateChat from them,
     * setupPrivateChat reads PC_Dest, and the room link and invite code store the current Mode in
     * them before exporting.
     */
    public TagValues joinTags;
    
    private Integer FNumMessages;
    /**
     * Counts nnTick events from the node client; every 15th tick may trigger a user list refresh,
     * and setupRoom resets it to 0 when room data arrives.
     */
    private Integer FTickCount = 0;
    /**
     * This client's own entry in the room, set by setupRoom when a listed nick equals ours. Its
     * Mode goes into outgoing headers, and most send paths do nothing while it is null.
     */
    private User FUser;

    // - boolean attributes
    private Boolean FSecureDirect = false;
    /**
     * When set, each incoming line, whisper and /me post plays the beep sound; loaded from and
     * saved to the room's Beep property.
     */
    private Boolean FBeep = false;
    /**
     * When set, every line shown is also passed to addLog; it starts from the room's Log property,
     * or from the chat option default when the room has none.
     */
    private Boolean FLog = false;
    /**
     * Keeps the user's own stylesheet: setupWindow and onOverrideToggled pick a preset or
     * custom.css, and a theme change sent by an operator is not loaded while it is set.
     */
    private Boolean FOverride = false;
    private Boolean FPrivateRoom = false;       // true=private room
    /**
     * True while the tab is detached into its own window; showModal uses the detached window only
     * when this is set.
     */
    private Boolean Floating = false;
    /**
     * Set when a user list refresh is requested; the cnLogged event that follows stays quiet and
     * clears it.
     */
    private Boolean FRefreshingUsers = false;
    /**
     * Set while reconnecting or moving to a new host; it suppresses the join messages, and
     * setupRoom then skips asking for the welcome message and clears it.
     */
    private Boolean FReconnecting = false;
    /**
     * When true, PrepareText keeps raw line breaks and checktext skips the 1500-char limit; set by
     * pasting HTML, and cleared after a plain line is sent.
     */
    private Boolean FHTML = false;
    /**
     * Mirrors the l flag of the room mode, as FAllowInvites below mirrors the i flag; both are
     * recomputed in setupWindow, setupRoom and on a mode change. Without l, addLog writes nothing
     * and copying from the chat view is blocked.
     */
    private Boolean FAllowLog = true;
    private Boolean FAllowInvites = true;
    /**
     * Filled from cnVarsData events and from TV and TA control lines.
     */
    private final TagValues roomVars = new TagValues();
    /**
     * Time of the last line sent; the flood check measures from it, and the automatic user refresh
     * runs only if it is under 60 s old.
     */
    private Timestamp FLastMsg = Utils.now();
    /**
     * A plain line sent sooner than this many ms after the previous one counts toward flooding; a
     * later plain line, or any control line, resets FFloodCount to 0.
     */
    private long FFloodThreshold = INITIAL_FLOOD_THRESHOLD;    // flood threshold in ms
    private int FFloodCount = 0;
    /**
     * Each blocked line lowers this by one, down to 1, and adds 100 ms to FFloodThreshold; nothing
     * in this class restores either value. Example: after one line, three more within a second
     * each raise FFloodCount to 1, 2 and 3 and are sent; a fifth within a second makes it 4, over
     * 3, and is dropped, leaving a 1100 ms threshold and a limit of 2.
     */
    private int FFloodLimit = 3;                     
    public String SetupRoomData;
    private final List<String> historyLines = new ArrayList<>(); // command line history
    /**
     * The first Up or Down key press sets it to historyLines.size() and saves the current editor
     * line in Fcurline; AddLineToHistory sets it back to -1.
     */
    private int FHistoryPointer = -1;                // value -1 means always one off end of list
    /**
     * Number of wall messages: read once from the wall service by setupMessages and raised by each
     * new-message MSG control line; shown on btnMessages.
     */
    private int FMessageCount = 0;
    /**
     * Editor line saved when history browsing starts; pressing Down past the newest history entry
     * puts it back.
     */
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
     * Read once from the hb property. When true, SendLine sends to each friend in the room one by
     * one instead of to the room, and whispers and file offers go only to friends.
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
     * Starting folder of the send-file dialog; it moves to the folder of the last file chosen.
     */
    private String FDownloadPath = o.DownloadPath;

    /**
     * Nick mapped to the name of the list received from that user, filled when a list transfer
     * completes; getList uses it to select an already open list tab instead of asking again.
     */
    HashMap<String, String> retrievedLists = new HashMap<>();

    /**
     * Guards setupEditor, which the editor load listener, the page's own setup() callback and the
     * cnSetData event can all reach.
     */
    private Boolean FEditorSetup = false;
    /**
     * Guards setupPrivateChat so the invitations go out once per tab even if cnSetData arrives
     * again.
     */
    Boolean FPrivateChatSet = false;

    /**
     * cmChat and cmEdit are opened by the event dispatchers on a right click in the chat view and
     * editor; cmUser is the user table's menu. All are filled in setupMenus.
     */
    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmUser = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();
    final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
    final Menu mnuInvite = new Menu(Main.i18n.tr("Invite"));
    final Menu cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages"));
    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    /**
     * Static map of pack folder name to the absolute paths of its .mp3, .wav and .ogg files,
     * filled by the first setSoundsMenu and shared by all rooms until resetSoundPacks clears it;
     * getSound looks /SOUND names up here.
     */
    final static HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();
    /**
     * Lowercased accelerator key mapped to its custom message item, rebuilt by setCustomMessages
     * and used by checkCustomMenuAccelerators for Alt+key presses in the chat window.
     */
    private final HashMap<String, MenuItem> accels = new HashMap<>();

    /**
     * Time of the last custom message sent; onCustomMessage ignores menu actions within 800 ms of
     * it.
     */
    Timestamp FLastCustomAction = Utils.now();

    /**
     * One codec serves both directions: captureVoice sets its encoder rate and each playback path
     * sets the decoder rate before decoding.
     */
    OpusCodec opus = new OpusCodec();

    /**
     * True between the start of a capture and capturingStop; while set, arriving voice posts are
     * not played on arrival.
     */
    boolean capturing = false;
    Capture capture = new Capture();
    Playback playback = new Playback();
    /**
     * Also holds our own captures and posted recordings, keyed by post id; the audio links in the
     * view name these ids, and handleClearChat empties the map.
     */
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();   // incoming voice posts
    /**
     * currentvp is the incoming post whose blocks are arriving, and VoiceBlockArrived drops blocks
     * for any other id; capturingvp is the post being recorded.
     */
    VoicePost currentvp = null;
    VoicePost capturingvp = null;
    /**
     * Incoming packets waiting to be decoded for play on arrival; decoded and cleared at 16
     * packets or at the end of a block.
     */
    List<ByteBuffer> packets = new ArrayList<>();
    /**
     * Blocks sent during the current capture, compared with the per-capture block limit.
     */
    int nBlocks;
    /**
     * Set when Alt+V started the capture, so releasing the mouse button does not stop it.
     */
    Boolean FKeyCapture = false;

    /**
     * Bridge objects set as window.app in the editor and chat pages once each page has loaded; the
     * page scripts call their public methods.
     */
    JavaApplicationEdit appEdit;
    JavaApplication appChat;

    /**
     * False after fixHiding or setDetached; the next fixShowing then rebuilds the custom messages
     * menu once and sets it back to true.
     */
    private Boolean FAdjustDone = true;

    /**
     * Moves the focus to the chat view.
     */
    public void moveFocus() {
        chatView.requestFocus();
        // The WebView node and the body element with id content are focused separately:
        // requestFocus gives the node keyboard focus, and the script focuses the element inside
        // the page.
        JSViewRun("document.getElementById('content').focus()");
    }

    public void blinkChatWindow() {
        // Runs the editor page's focusFix() script, the same call floatWindow and
        // fixCurrentChatFocus make.
        JSEditRun("focusFix()");
    }

    /**
     * The two test buttons are shown only in test mode (see initialize), and both handlers do
     * nothing.
     */
    @FXML
    private void handleButtonA(ActionEvent event) {
    }

    @FXML
    private void handleButtonB(ActionEvent event) {
    }

    @FXML
    private void handleMessagesAction(ActionEvent event) {
        // Opening the wall clears the yellow glow that an MSG control line puts on the button.
        btnMessages.setEffect(null);
        WM.openWallTab(FChannel, "", FCSS);
    }

    @FXML
    private void handleIndexAction(ActionEvent event) {
        // false asks for this room's index only; /INDEXALL passes true with an all-rooms title.
        WM.openIndexTab(FChannel, false);
    }

    public void resetWallEffect() {
        btnMessages.setEffect(null);
    }

    private void markFontSize() {
        // Puts the size radio items back on the default size in s.FontSize after a size was
        // applied only to selected text. Sizes other than 14, 16, 20 and 24 leave the selection as
        // it is.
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
        // With no text selected the size becomes the default for new text; with a selection only
        // the selection changes in the page, and markFontSize moves the radio item back to the
        // default size. The page script runs in both cases, and the next three handlers follow the
        // same rule for 20, 16 and 14.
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
        // The check state has already flipped by the time the action arrives.
        Boolean bold = ((CheckMenuItem) event.getSource()).isSelected();
        // With text selected, the check is flipped back so the menu keeps showing the default, and
        // the selection is always made bold; without a selection the default follows the check.
        if (isTextSelected()) {
            Log.debug("... text was selected");
            ((CheckMenuItem)event.getSource()).setSelected(!bold);
            bold = true;
        } else {
            s.FontBold = bold;
        }
        // Weights sent to the page: 800 for bold, 200 for normal.
        JSEditRun("SetFontBold('" + (bold ? 800 : 200) + "')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontItalic(ActionEvent event) {
        // With a selection only the selected text turns italic, and if the default is not italic
        // the radio goes back to Normal so the menu still shows the default. Without a selection
        // italic becomes the default.
        Boolean italic = s.FontStyle.equals("italic");
        if (isTextSelected()) {
            Log.debug("... text was selected");
            if (!italic) rmNormal.setSelected(true);
        } else {
            s.FontStyle = "italic";
        }
        JSEditRun("SetFontStyle('italic')");
        FocusEditor(false);
    }

    @FXML
    private void handleFontNormal(ActionEvent event) {
        // Mirror of handleFontItalic: with a selection the radio returns to Italic if that is the
        // default; without one normal becomes the default.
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
        // The rainbow effect applies only to selected text, so without a selection the user is
        // told and no script runs.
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
        // The send button stays faint (0.12 opacity) until the pointer is over it; entering it
        // also closes the emoticon popup.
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
        // A room already in favourites opens the My Rooms editor on it instead of being added
        // again.
        if (rooms.getBoolean(FChannel, "Favourite")) {     // edit existing fav
            WM.openMyRooms(FChannel);
            return;
        }
        // A secure-direct room is added only when its keyPassword is stored, and is then saved
        // with SecureDirect set.
        if (FSecureDirect) {
            if (!rooms.isProperty(FChannel, "keyPassword")) {
                Main.MessageNotify(Main.i18n.tr("We do NOT have the key to join this room, request it in the chat."), getStage());
                return;
            }
            rooms.put(FChannel, "SecureDirect", true);
        }
        // AutoSave is switched off before the three puts, and the changes are written by the one
        // rooms.save() call that follows.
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
        // GetSelectedUser gives the first selected row's nick, or null with no selection; every
        // user action below starts with this check.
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
        // Builds a whisper prefix in the editor: the whisper icon, the user name and a comma,
        // followed by what was already typed. SendLine later spots whisper.png and turns the line
        // into a /WHISPER command.
        String html = (String) JSEditRun("getcurline()");
        // Turns div tags into span tags, keeping any closing slash, so the typed text stays on the
        // prefix line; <div>hi</div> becomes <span>hi</span>.
        html = html.replaceAll("(</?)div\\b", "$1span");
        String home = s.homedir + "home/css/img/";
        home = home.replace("\\", "/");
        String strImg = "file:/" + home + "whisper.png";
        // On Windows the URL keeps file:/ before the path; on other systems the slash after file:
        // is dropped. The same swap recurs wherever a file URL is built in this class.
        if (!OSUtils.isWindows()) {
            strImg = strImg.replace("file:/", "file:");
        }

        String imgNode = "<img src=\"" + strImg + "\"/>";
        // The whole line goes inside setcurline('...'), so the name is escaped by encodeUserName
        // and the typed HTML by PrepareText, which turns single quotes into &#39;.
        String strLine = imgNode + " " + encodeUserName(strUser) + ", " + PrepareText(html);
        JSEditRun("setcurline('" + strLine + "')");
        FocusEditor(false);
        // FocusEditor focuses after 0.25 s, so the cursor move is delayed to 0.45 s to run after
        // it.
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
        // Choosing the locked user again releases the lock; choosing another user moves it to
        // them.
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
        // The redraw updates the icon column, where the locked user shows the whisper icon.
        refreshUserList();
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
        if (files != null) {
            // The offer holds a path token and a size token for each chosen file, so two files
            // give four tokens.
            StringParser offer = new StringParser();
            for (File file : files) {
                Log.debug("Chat::handleSendFile  about to send to %s: %s", strUser, file.getAbsolutePath());
                offer.addToken(file.getAbsolutePath());
                offer.addToken(file.length());
                if (file.getParent() != null) {            // remember the path for the next file send
                    FDownloadPath = file.getParent();
                }
            }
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
        // Profile requests use the room's connection while it is up and the node connection
        // otherwise.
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
        // The receiver answers with a PONG line carrying its build, which CtrlMsg shows as a
        // system message.
        SendControlLineToUser(strUser, StringParser.CH_SEP + "PING");
    }

    @FXML
    private void handleEditNotes(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // The contact is stored in s.CurrentContact before the notes dialog is loaded and shown.
        s.CurrentContact = strUser;
        try {
            // The dialog's FXML is found next to its class, which is looked up by name.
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
        // The notice names the file server, not the room; the contacts list is refreshed
        // afterwards on the FX thread.
        User.Ban(strUser);
        Main.MessageNotify(Main.i18n.tr("{0} is now Banned from our File Server", strUser), getStage());
        Platform.runLater(ContactsList::refresh);
    }

    @FXML
    private void handleSoundAlert(ActionEvent event) {
        String strUser = GetSelectedUser();
        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }
        // The SOUND line reaches everyone in the room, but in CtrlMsg only the user whose nick
        // matches the named target plays the alert.
        SystemMsg(Main.i18n.tr("Sound Alert sent to {0}", strUser));
        SendLine(StringParser.Tokens("<sep>", "SOUND", strUser));
    }

	@FXML
	private void handleSendMessage(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}
		Messages.SendMessage(strUser, "");
	}

	@FXML
	private void handleDetachMenuShow(Event event) {
		// Keeps the float check item in step with the tab's real state each time the menu opens.
		mnuFloat.setSelected(Floating);
	}

	@FXML
	private void handlePrivateChat(Event event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}
        startPrivateChat(strUser);
		Main.MessageNotify(Main.i18n.trn("{0} was invited to Chat Privately with us",
				"{0} were invited to Chat Privately with us", 1L, strUser), getStage(), 5.0);
	}

	@FXML
	private void handleGetRoomLink(Event event) {
		String strData;

		// A public room's link is just its name; any other room needs its join tags to be
		// rejoined, so those are encrypted into the link after a # sign.
		if (isPublic()) {
			strData = FChannel;
		} else {
			// add the Mode, which is not in the join tags
			joinTags.set("Mode", FMode);
			strData = "#";
			// generate the link with the different delimiter
			strData += FastCrypt.Encrypt(joinTags.toString(), "ft-link").replace("+", ";");
		}

		String iconsHome = "file:/" + s.homedir + "home";
		if (!OSUtils.isWindows()) {
			iconsHome = iconsHome.replace("file:/", "file:");
		}

		String strIcon;
		if (rooms.isProperty(FChannel, "favicon")) {
			// The favicon property is a 1-based index into WM.tabIcons; without one, the icon
			// shows whether the room is public, secure direct or private.
			strIcon = iconsHome + WM.tabIcons[rooms.getInt(FChannel, "favicon") - 1];
		} else {
			if (isPublic()) {
				strIcon = iconsHome + "/img/emoticons/bonus/room.png";
			} else {
				if (isDCC()) {
					strIcon = iconsHome + "/img/emoticons/bonus/roomprivatesecure.png";
				} else {
					strIcon = iconsHome + "/img/emoticons/bonus/roomprivate.png";
				}
			}
		}

		// The link is HTML wrapped in fhtml tags, with the room icon and a chat link, and goes on
		// the clipboard as HTML.
		String strLink = String.format("<fhtml><span class=chatlink><img src=\"%s\"/>"
				+ "<a href=\"ftopia:chat:%s\" title=\"" + Main.i18n.tr("click to enter")
				+ "\"> %s</a>"
				+ "</span></fhtml>", strIcon, strData, FChannel);
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putHtml(strLink);
		clipboard.setContent(content);
		Main.MessageNotify(Main.i18n.tr("Link to {0} copied to Clipboard", "#" + FChannel));
	}

	@FXML
	private void handleInviteMenuShow(Event event) {
		String strChannel = FChannel,
				strUser = GetSelectedUser();
		// isMe is false when no user is selected.
		boolean isMe = strUser != null && strUser.equalsIgnoreCase(o.User.Nick);

		Log.debug("handleInviteMenuShow: #%s  to %s", strChannel, strUser);
		// reset the lists
		miInvite.getItems().clear();
		mnuInvite.getItems().clear();

		// Each caption switches between its add and edit form, depending on whether the room is a
		// favourite, the user a contact, and the whisper lock on this user.
		mnuAddToFavs.setText(rooms.getBoolean(FChannel, "Favourite") ? Main.i18n.tr("Edit Room in Favourites")
				: Main.i18n.tr("Add Room to Favourites"));
		miAddContacts.setText(contacts.exist(strUser) ? Main.i18n.tr("Edit Contact")
				: Main.i18n.tr("Add to Contacts"));
		miWhisperLock.setText(!FWhisperLock.equals(strUser) ? Main.i18n.tr("Whisper Lock")
				: Main.i18n.tr("Unlock Whisper"));

		// some options are disabled if no user or there are no invites allowed here
		mnuAddToFavs.setVisible(!isPrivateChat());
		// Actions aimed at a user are disabled when the selected user is this client; Ping is also
		// disabled with no selection.
		miPing.setDisable((strUser == null || isMe));
		miInvite.setDisable(isMe || !FAllowInvites);
		mnuInvite.setDisable(isMe || !FAllowInvites);
		mnuOperator.setDisable(isMe);
		cmOperator.setDisable(isMe);
		miSendFile.setDisable(isMe);
		miGetList.setDisable(isMe);
		miWhisper.setDisable(isMe);
		miWhisperLock.setDisable(isMe);
		miSendMessage.setDisable(isMe);
		miSoundAlert.setDisable(isMe);
		miIgnoreUser.setDisable(isMe);
		miBanUser.setDisable(isMe);

		// Both invite menus are rebuilt from allRooms each time they open, leaving out this room;
		// each item's handler captures that room's chat, name and flags as they were when the menu
		// opened.
		if (FAllowInvites) {
            // fill the menus
            for (Chat chat : allRooms.values()) {
                String strRoom = chat.getRoomName();
                boolean blnPrivate = chat.FPrivateRoom;
                boolean blnDCC = chat.isDCC();
                if (!strRoom.equals(strChannel)) {
                    MenuItem item1 = new MenuItem(strRoom);
                    MenuItem item2 = new MenuItem(strRoom);
                    // The selected nick is captured too; inviteUser reports an error when it is
                    // null.
                    EventHandler<ActionEvent> actionHandler = t ->
                            inviteUser(strUser, chat, strRoom, blnPrivate, blnDCC, t);
                    item1.setOnAction(actionHandler);
                    item2.setOnAction(actionHandler);
                    miInvite.getItems().add(item1);
                    mnuInvite.getItems().add(item2);
                }
            }
            // end of fill the menus
		}
	}

	@FXML
	private void handleOperatorKick(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		// Operators, owners and helpers of the room cannot be kicked from the menu.
		if (isModerator(strUser)) {
			Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
			return;
		}

		Tools.play(o.Sound.System);
		InputQuery.create(Main.i18n.tr("{0}: Enter Kick reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                Log.debug("Chat::Kicking %s from #%s  for %s", strUser, FChannel, strReason);

                // The room learns the reason from the OPKI line; the host gets the KI operator
                // request that removes the user.
                SendLine(StringParser.Tokens("<sep>", "OPKI", strUser, strReason));
                chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
            }
        });
	}

	@FXML
	private void handleOperatorKickBan(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify("Select a user first", getStage());
			return;
		}

		if (isModerator(strUser)) {
			Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
			return;
		}

		Tools.play(o.Sound.System);
		InputQuery.create(Main.i18n.tr("{0}: Enter BAN reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                // The ban request goes to the host first; after 2 seconds the room gets the OPKB
                // line, whose handling in CtrlMsg falls through to the kick handling, and the host
                // gets a KI request.
                chatClient.Operator("KB" + FChannel + StringParser.CH_SEP + strUser);
                // announce the ban and kick after a short delay
                Tools.delayRun(2, () -> {
                    // tell the room we require the ban
                    SendLine(StringParser.Tokens("<sep>", "OPKB",
                        strUser, strReason));
                    // kick the user
                    chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
                });
            }
        });
	}

	@FXML
	private void handleOperatorGiveOps(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		// Nothing is sent when the user's mode already has the o flag.
		User user = getUser(strUser);
        if (Base.isMode(user.Mode, "o")) {
            return;
        }

		chatClient.Operator("GO" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGO", strUser));
		// Outside private chats, the room's operator list is also saved to the wall.
		if (!isPrivateChat()) {
			// save the admin to Wall
			RoomProperties.SaveAdminsInWall(FChannel);
		}
	}

	@FXML
	private void handleOperatorTakeOps(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		// this is a local check only
		User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "o")) {
            return;
        }

		chatClient.Operator("TO" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPTO", strUser));
		if (!isPrivateChat()) {
			RoomProperties.SaveAdminsInWall(FChannel);
		}
	}

	@FXML
	private void handleOperatorGiveHelper(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        if (Base.isMode(user.Mode, "H")) {
            return;
        }

		// Helper status uses the H mode flag; the GH and TH requests and OPGH and OPTH lines
		// mirror the operator pair.
		chatClient.Operator("GH" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGH", strUser));
	}

	@FXML
	private void handleOperatorTakeHelper(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "H")) {
            return;
        }

		chatClient.Operator("TH" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPTH", strUser));
	}

	@FXML
	private void handleOperatorCloseRoom(ActionEvent event) {
		InputYesNo.create(Main.i18n.tr("Are you sure that you want CLOSE the room?"), getStage(), result -> {
            if (result) {
                // The OPCR line is sent straight to the room, then handled locally through
                // CtrlMsg, whose CR branch closes this tab, and finally the host is asked to close
                // the room with CR.
                chatClient.SendChatMsg(
                    StringParser.Tokens(FChannel, "CTRL", s.getNick()),
                    StringParser.Tokens("OPCR", "<sep>")
                );
                CtrlMsg(s.getNick(), "OPCR");
                chatClient.Operator("CR" + FChannel);
            }
        });
	}

	@FXML
	private void handleOperatorGag(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        if (Base.isMode(user.Mode, "o")) {
            return;
        }

		// Operators cannot be gagged; the OPGA line makes every member replace the gagged user's
		// posts.
		chatClient.Operator("GA" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGA", strUser));
	}

	@FXML
	private void handleOperatorUngag(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		chatClient.Operator("UG" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPUG", strUser));
	}

	@FXML
	private void handleClearChat(ActionEvent event) {
		// Replaces the view content with a single space and forgets the stored voice posts.
		JSViewRun("setcurline(' ')");
        voiceposts.clear();
		FocusEditor(true);
	}

	@FXML
	private void handleEditCustomColors(ActionEvent event) {
		editCustomColors();
	}

	@FXML
	private void handleGetList(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		getList(strUser);

	}

	/**
	 * Shows a modal message on the detached window if there is one, else on the main window
	 *
	 * @param content
	 */
	private void showModal(Node content) {
		if (Floating) {
			FTStage stg = WM.detached.get("#"+FChannel);
			if (stg != null) {
				stg.showModalMessage(content);
				return;
			}
		}
		GarnoNo.showModalMessage(content);
	}

	private Boolean isFocused() {
		FTStage stg = WM.detached.get("#"+FChannel);
		return (stg == null ? GarnoNo.getStage().isFocused() : stg.isFocused());
	}

	/**
	 * Stage used as owner of the notifications of this room
	 *
	 * @return 
	 */
	private FTStage getStage() {
		// Gives the detached window of this tab, or null while the tab is docked, in which case
		// notifications get a null owner.
		return WM.detached.get("#"+FChannel);
	}

	public Boolean getList(String strUser) {
		// Returns true only when a list request was started; false for an unknown user, a list tab
		// already open, or a request that could not be made.
		User user = getUser(strUser);
		if (user == null) {
			return false;
		}

		// A list already received from this user may still be open; its tab id is & plus the list
		// name without the .ftlist or .ftmeta extension.
		String strList = retrievedLists.get(strUser);
		if (strList != null) {
			// remove the extension
			if (strList.endsWith(".ftlist") || strList.endsWith(".ftmeta")) {
				strList = Utils.getFilenameOnly(strList);
			}

			if (WM.selectTab("&" + strList)) {
				// already open
				return false;
			}
		}

		String strMode = user.Mode;
		Log.debug("Chat: requesting list of files from %s, mode=%s",
				strUser, strMode);

		SystemMsg(Main.i18n.tr("Requesting Files List from {0}", strUser));

		// The request carries the user's mode, public and local addresses and server port as kept
		// in userList.
		P2PFileClient listclient = chatClient.AskForList(strUser, strMode,
				FChannel, user.Address, user.LocalAddress, user.ServerPort, true);

		if (listclient == null) {
			return false;
		}
		// Results and errors come back through ListTransferFutureImpl.
		listclient.setFuture(new ListTransferFutureImpl(strUser, listclient));

		return true;
	}

	@FXML
	private void handleShowRoom2Contacts(ActionEvent event) {
		// Makes this room the one shown in Contacts and saves both settings objects before
		// announcing it.
		o.ShowMyRoom = true;
		s.ShowContactsRoom = FChannel;
		Status.save();
		Options.save();

		SetLastChatRoom(FChannel);
		Main.MessageNotify(Main.i18n.tr("{0} is now preferred to show in Contacts.", FChannel), getStage(), 4.0);
	}

	@FXML
	private void handleSaveLog(ActionEvent event) {
		// With logging already on, every line is in the log, so no snapshot is taken.
		if (FLog && FAllowLog) {
			Main.MessageNotify(Main.i18n.tr("Room is already being logged.  Open the Log in the Chat Menu or use 'View Log' from this menu"),
					getStage(), 7.0);
			return;
		}
		if (!FAllowLog) {
			Main.MessageNotify(Main.i18n.tr("This room does NOT allow Logging."), getStage(), 5.0);
			return;
		}

		// Writes a header line to the room's log, then the whole current view HTML through addLog.
		new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel)
				.addLine("<div  class=\"system\">" + Main.i18n.tr("Saving log  of #{0} with {1} user(s) at {2}",
						FChannel, userList.size(),
						Tools.getTimestamp()));
		String html = (String) JSViewRun("gethtml()");
		addLog(html);
		Main.MessageNotify(Main.i18n.tr("Log was SAVED to disk"), getStage(), 3.0);
	}

	@FXML
	private void handleViewLog(ActionEvent event) {
		String logname = s.home + "log" + File.separator + FChannel + File.separator + FChannel + ".ftlog";
		// Keeps the first three characters and turns every later colon into an underscore; for
		// example C:\data\log\x:y\x:y.ftlog becomes C:\data\log\x_y\x_y.ftlog.
		logname = logname.substring(0, 3) + logname.substring(3).replace(":", "_");
		Log.debug("Chat: View Log: " + logname);
		if (!Utils.FileExists(logname)) {
			Main.MessageNotify(Main.i18n.tr("There is no Log file for this room, enable logging or save the log first"), getStage());
			return;
		}
		Main.me.OpenLog(logname);
	}

	@FXML
	private void handleDetachWindow(ActionEvent event) {
		floatWindow();
	}

	public void floatWindow() {
		// Toggles between a separate window and a tab in the main window; the window manager is
		// told the new state at the end either way.
		Floating = !Floating;

		if (Floating) {
			setDetached();
		} else {
			Log.debug("Chat::handleDetachWindow  Re-ataching: #" + FChannel);
			WM.attachTab("#" + FChannel);
			// On reattach the users panel is squeezed to its minimum width and allowed to grow to
			// 250 px after 5 seconds, as setupUserTable does at start.
			pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
			pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
			Tools.delayRun(5, () -> pnlUsers.setMaxWidth(250));
			popup.setOffsets(170, 390);
			// we have to reattach the textfield
			Platform.runLater(() -> JSEditRun("focusFix()"));
		}
		
		WM.setFloating("#"+FChannel, Floating);
	}

	public void setDetached() {
		// Clearing FAdjustDone first makes fixShowing rebuild the custom messages menu.
		FAdjustDone = false;
		fixShowing();

		WM.detachTab("#" + FChannel);
		popup.setOffsets(155, 390);
		Floating = true;

		mnuFloat.setSelected(Floating);
	}

	@FXML
	private void handleSearchKeyTyped(KeyEvent event) {
		// Only Enter starts a search, and the text is lowercased first.
		if (event.getCode() == KeyCode.ENTER) {
			String search = searchField.getText().toLowerCase();
			if (search.length() < 3) {
				Main.MessageNotify(Main.i18n.tr("You must enter at least 3 letters to search."), getStage(), 3.0);
				return;
			}

			// An existing results tab for the same text and room is selected instead of searching
			// again.
			if (SearchResults.isSearchTab(search, FChannel)) {
				activateSearchTab(search + ":" + FChannel);
				return;
			}

			SearchResults.resetSearch(search, FChannel);

			// A leading @ searches every public open room under one shared id, so all replies feed
			// one results window.
			if (search.startsWith("@")) {
				/*
				 * strip the @ and search in all public rooms
				 */
				search = search.substring(1);
				String strId = "@" + FastCrypt.generateKey();

				for (Chat chat : allRooms.values()) {
					if (chat.isPublic()) {
						chat.Search(search, strId);
					}
				}
			} else {
				// A plain search goes to this room as an SR control line; members answer from
				// CtrlMsg with S1 lines.
				SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + search);
			}
			searchField.setText("");
		}
	}

	public void Search(String strSearch, String searchID) {
		// The id ends the SR line; ProcessSearchResults on the asking side uses it as the results
		// window name.
		SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + strSearch.toLowerCase()
				+ StringParser.CH_SEP + searchID);
	}

	@FXML
	private void handleSearchClearAction(ActionEvent event) {
		searchField.setText("");
		searchField.requestFocus();
	}

	public static void adjustAfterShowing() {
		try {
			// For each open room, fixHiding then fixShowing rebuild the custom messages menu, and
			// the room whose tab is current gets editor focus.
			String current = WM.getCurrentChatTab();

			for (Chat chat : allRooms.values()) {
				chat.fixHiding();
				chat.fixShowing();
				
				if (("#" + chat.getRoomName()).equals(current)) {
					chat.FocusEditor(false);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public static void fixCurrentChatFocus() {
		try {
			WM.getCurrentChatTab();

			for (Chat chat : allRooms.values()) {
				// Runs focusFix in every open room's editor page.
				chat.JSEditRun("focusFix()");
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	private void SendRoomIndex(String strUser, Boolean blnAll) {
		// Answers an IX index request. The room's list is resolved again when it is missing, a
		// meta list or without metadata; otherwise the list already held is reused.
		Log.info("Chat::SendRoomIndex   #%s, requester: %s,  allrooms=%s",
				FChannel, strUser, blnAll);
		FTList lst;
		String strList;
		StringParser results;
		if ( list==null || list.isMeta() || !list.isMetaData()) {
			strList = "";

			//room's default list, if not default
			if (rooms.isProperty(FChannel, "List"))
				strList = rooms.get(FChannel, "List");
			// An unset List property, or either form of <default>, falls back to the ListToSend
			// entry of the #default contact.
			if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>"))
				strList = contacts.get("#default", "ListToSend");

			Log.debug("Chat::SendRoomIndex  Initializing list for room: [%s]", strList);

			// Names are trimmed before lookup; an unknown name ends the request with only an error
			// logged.
			list = fileLists.getItem(strList.trim());
			if (list == null) {
				Log.error("Chat:SendRoomIndex  list not found: " + strList);
				return;
			}

			//Send lastIndex, if within limits
			if (!list.isMeta() && !Index.checkIndex(strUser, strList))
				return;

			// The list is marked as our own before its metadata is exported.
			list.setMine(true);

			//Transverse Meta list
			if (list.isMeta()) {
				// A meta list is answered in one IR reply: after IR come the all flag, I1 and the
				// channel, then a line per sub-list with its name and metadata. Sub-lists that
				// Index.checkIndex refuses, or that are unknown, are left out.
				results = new StringParser();
				results.addToken("IR");
				results.addToken(blnAll);
				results.addToken("I1");
				results.addToken(FChannel);
				for (FTList l : list.lists) {
					//Send lastIndex for every list, if within limits
					if (!Index.checkIndex(strUser, l.getName()))
						continue;

					lst = fileLists.getItem(l.getName());
					if (lst == null)
						continue;

					lst.loadMetadata(false);
					if (lst.isMetaData()) {
						results.addToken(lst.getName());       //List
						results.addToken(lst.metadata.export());
						results.addLine();
					} else
						Log.error("Chat:SendRoomIndex  List (in Meta) has no metadata: " + lst.getName());
				}
				SendControlLineToUser(strUser, StringParser.CH_SEP + results.toString());
			} else {
				// A single list loads its metadata and answers with one IR line.
				list.loadMetadata(true);
				SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
			}

		} else {
			//Fully initialized already
			if (!Index.checkIndex(strUser, list.getName()))
				return;
			// For a list already resolved, the same reply is sent if Index.checkIndex accepts the
			// requester.
			SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
		}
	}		
	
	private void ProcessIndexResults(String strUser, StringParser results) {
		// Index results from another member are handed to the index window code with the room and
		// sender.
		Index.FeedResults(FChannel, strUser, results);
	}     

	private void SendListNode(String strUser, StringParser sp) {
		/*
		 * strUser, details within a list
		 */

		Boolean bAll = sp.GetTokenBool();
		String strList = sp.GetToken();
		String strPath = sp.GetToken();
		
		Log.debug("Chat:SendListNode  %s requested  %s   from %s", strUser, strPath, strList);
		
		FTList lst = fileLists.getItem(strList);
		if (lst == null) {
			Log.error("Chat::SendListNode  list %s not found",strList);
			return;
		}
		
		// Answers an IN request, whose tokens are the all flag, list name and folder path. A
		// loaded list is answered at once, a cached list is loaded on a worker thread first, and
		// any other list is rendered and answered when its progress callback reports the end.
		if (lst.isLoaded()) {
			doSendListNode(strUser, lst, strPath, bAll);
		} else {
			if (lst.metadata.getBoolean("cached") && lst.exists()) {
				//Load from disk if cached
				Utils.RunInThread(() -> {
					Log.debug("Chat::SendListNode: Loading a cached list from disk ");
					if (!lst.load()) {
						Log.error("Chat::SendListNode  Error Loading list: %s",strList);
						return;
					}
					doSendListNode(strUser, lst, strPath, bAll);	
				});
			} else { //list empty
				//Render a non-cached list
				lst.setOnProgress((nFolders, nFiles, bEnd) -> {
					if (bEnd)
						doSendListNode(strUser, lst, strPath, bAll);
					return false;
				});
				lst.renderList(true);
			}
		}	
	}

    private void doSendListNode(String strUser, FTList lst, String strPath, Boolean blnAll) {
		// The I2 reply holds the list name, the path and one exported tag set per entry; only
		// entries whose path equals the requested path, ignoring case, and that have a name are
		// sent.
		StringParser results = StringParser.InitialTokens("<sep>","IR", blnAll, "I2", lst.getName(), strPath);
		int nResults=0;
		for (FTFile f: lst.files) {
			if (!f.path.equalsIgnoreCase(strPath) || f.name.isEmpty()) continue;
			TagValues result = new TagValues();
			result.add("user", s.getNick());
			result.add("name", f.name);
			result.add("size", f.size);
			result.add("date", f.date);
			result.add("isFolder", f.isFolder);
			result.add("path", f.path);
			result.add("description", f.description);
			results.addToken(result.export());
			nResults++;
			// At most 500 entries are sent per request.
			if (nResults >= 500) break;  //limit results here
		}
		SendControlLineToUser(strUser, results.toString());
	}      
    
	private void SearchRoomFiles(String strSearch, String strUser, String strID, String sList) {
		// Answers an SR search of the room's files. sList, when not empty, limits a meta list
		// search to that one sub-list; the list is resolved as in SendRoomIndex and searched on a
		// worker thread.
		Log.info("Chat::SearchRoomFiles   #%s, search arrived: %s   (list=%s)", FChannel, strSearch, sList);

		//If same room files with metadata loaded, skip straight to doSearch
		if ( list==null || list.isMeta() || !list.isLoaded()) {

			String strList = "";
			//room's default list, if not default
			if (rooms.isProperty(FChannel, "List"))
				strList = rooms.get(FChannel,"List");
			if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>"))
				strList = contacts.get("#default", "ListToSend");

			//Initialize list for room
			Log.debug("Chat::SearchRoomFiles  Initializing list for room: [%s]", strList);

			list = fileLists.getItem(strList.trim());
			if (list==null) {
				Log.error("Chat:SearchRoomFiles  list not found: " + strList);
				return;
			}

			//Send search
			if (!list.isMeta() && !SearchResults.checkSearch(strUser, strSearch, strList))
				return;

			list.setMine(true);

			//Transverse meta list
			if (list.isMeta()) {
				//Meta lists will be rendered in threads
				Utils.RunInThread(()-> {
					// Sub-lists are handled one after another on one worker thread: loaded ones
					// searched at once, cached ones loaded first, and others rendered with the
					// search run when rendering ends.
					for (FTList l: list.lists) {
						if (!SearchResults.checkSearch(strUser, strSearch, l.getName())) 
							continue;

						//Skip lists not in client selection
						if (!sList.isEmpty() && !l.getName().equals(sList))
							continue;
						
						FTList lst = fileLists.getItem(l.getName());
						if (lst == null) continue;

						if (lst.isLoaded()) {
							doSearch(lst, strSearch, strUser, strID, sList);
						} else {
							if (lst.metadata.getBoolean("cached") && lst.exists()) {
								//Load from disk if cached
								if (!lst.load())
									continue;
								doSearch(lst, strSearch, strUser, strID, sList);
							} else { //list empty
								//Render a non-cached list
								lst.setOnProgress((nFolders, nFiles, bEnd) -> {
									if (bEnd)
										doSearch(lst, strSearch, strUser, strID, sList);
									return false;
								});
								lst.renderList(false);
							}
						}
					}			   	
				});
			} else {
				if (list.isLoaded()) {
					Utils.RunInThread(()-> {
						doSearch(list, strSearch, strUser, strID, sList);						
					});
				} else {
					if (list.metadata.getBoolean("cached") && list.exists()) {
						//Load from disk if cached

						Utils.RunInThread(()-> {
							Log.debug("Chat::SearchRoomFiles: Loading a cached list from disk ");
							if (!list.load()){
								// A cached list that fails to load is reported to the user instead
								// of being searched.
								Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", list.getName(), list.ListError), getStage()); 
								return;
							}
							doSearch(list, strSearch, strUser, strID, sList);	
						});
					} else { //list empty
						//Render a non-cached list
						list.setOnProgress((nFolders, nFiles, bEnd) -> {
							if (bEnd)
								doSearch(list, strSearch, strUser, strID, sList);
							return false;
						});
						list.renderList(true);
					}
				}
			}
		} else {
			//Previously rendered list
			if (!SearchResults.checkSearch(strUser, strSearch, list.getName()))
				return;
			// A list loaded earlier is searched again straight away if SearchResults.checkSearch
			// accepts the request.
			Utils.RunInThread(()-> doSearch(list, strSearch, strUser, strID, sList));
		}
	}
	
    private void doSearch(FTList searchList, String strSearch, String strUser, String strID, String sList) {
		StringParser results = new StringParser();
		// bAll is true when the search id is the word all, and is echoed in the IR form of the
		// reply.
		Boolean bAll = strID.equals("all");

		int nResults=0;
		if (searchList == null) return;

		for (FTFile f: searchList.files) {
			// Name, category and description form the searched text, and hyphens, dots and
			// underscores become spaces in both it and the search, so my.song matches My_Song.mp3.
			// Files of size 0 or less are skipped.
			String filesearch = f.name + " " + f.category + " " + f.description;
			filesearch = filesearch.replaceAll("[-._]", " ");
			if (!filesearch.toLowerCase().contains(strSearch.replaceAll("[-._]", " ")) || (f.size<=0)) continue;

			TagValues result = new TagValues();
			result.add("user", s.getNick());
			result.add("name", f.name);
			result.add("size", f.size);
			result.add("date", f.date);
			// Each hit also carries its folder and that folder's alias in the list, plus the
			// current download slots.
			String strFolder = searchList.getFolder(f);
			result.add("folder", strFolder);
			result.add("alias", searchList.getAlias(strFolder));
			result.add("isFolder", f.isFolder);
			result.add("slots", DM.slotsString());
			result.add("path", f.path);
			result.add("category", f.category);
			result.add("description", f.description);
			result.add("room", FChannel);
			result.add("list", searchList.getName());

			results.addToken(result.export());
			nResults++;
			if (nResults >= MAX_SEARCH_RESULTS) break;  //limit results here
		}

		Log.debug("Chat: Search in #%s: %s in list:%s  %d results found, size = %d", FChannel, strSearch, searchList.getName(), nResults, results.toString().length());
		// Nothing is sent without hits. With no list named the reply is an S1 line with the search
		// text and id; with one, it is an IR line naming the list.
		if (nResults>0) {
			if (sList.isEmpty()) {

				SendControlLineToUser(strUser, StringParser.CH_SEP +"S1"+StringParser.CH_SEP + strSearch+StringParser.CH_SEP + strID+StringParser.CH_SEP + results.toString());
			} else {
				SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", bAll, "S1", sList, results.toString()));
			}

		}
	}	
	
	private void ProcessSearchResults(String strUser, StringParser results) {
		// S1 results start with the search text and the id; results with no id belong to the
		// room's own window.
		String strSearch = results.GetToken();
		String strID = results.GetToken();
		User user = getUser(strUser);

		//Discard overly long IDs
		if (strID.length()>60) strID = "";
		
		String strWindow = strID.isEmpty() ? FChannel : strID;
		
		Log.debug("Chat: Search RESULTS arrived from %s (port=%d), for search: %s  (size=%d)  ID=[%s]",
				  strUser, user.ServerPort, strSearch, results.toString().length(), strID);

		//Search window closed, discarding
		if (SearchResults.isClosedSearch(strSearch, strWindow)) {
			Log.debug("... dicarding results as search window was closed");
			return;
		}      
		
                
		// A link to the results is posted in the chat only while no results tab is open for that
		// window; both the id and text are HTML-escaped.
		if (!SearchResults.isSearchTab(strSearch, strWindow)) {
			String strWinId = strID.isEmpty() ? strSearch+":"+FChannel : strSearch+":" +strID;
			SystemMsg(String.format(
					  Main.i18n.tr("Search results arrived for:")+ 
					  " <span class=chatlink><a href=\"ftopia:search:%s\" title=\"" + Main.i18n.tr("click to see") +"\">%s</a></span>",
					  escapeHtml(strWinId), escapeHtml(strSearch)));
		}

		// Results go to the search window code along with the sender's User entry.
		SearchResults.FeedResults(strSearch, strWindow, user, results);
	}

	private void activateSearchTab(String strWinId) {
		// Search result tabs use $ plus the window id as tab id.
		WM.selectTab("$" + strWinId);
	}          

	 private void checkCustomIcons() {
		 // Copies the theme images to the user's data folder once; player_play32.png being there
		 // marks that the copy was done.
		 if (!Utils.FileExists(s.home+"data/img/player_play32.png")) {
			 Log.debug("Chat::setupWindow  copying custom icons for overriden theme");
			 Utils.CopyFolder(s.homedir+"home/css/img/", s.home+"data/img");
		 }
	 }
	 

	public Boolean isPublic() {
		// Public means neither a private room nor secure direct, and connected; it decides HTML
		// limits for pasted content and images, the plain room link, and which rooms an @ search
		// or SetLastChatRoom may use.
		return (!FPrivateRoom && !isDCC() && chatClient.IsConnected());
	}
		    
	public Boolean isPrivate() {
		return FPrivateRoom;
	}

	public Boolean isPrivateChat() {
		return joinTags.getBoolean("PrivateChat");
	}

	public Boolean isDCC() {
		return FSecureDirect;
	}
	
	public Boolean isSecret() {
		return Base.isMode(FMode, "s");
	}
	
	public String getRoomName() {
		return FChannel;
	}
	
	private Boolean isTextSelected() {
		// Asks the editor page whether text is selected; every formatting handler branches on
		// this.
		return (Boolean) JSEditRun("isSelected()");
	}
	
	private String chatSelected() {
		String selected;
		
		try {
			// The selected HTML of the chat view; a script error or an empty selection gives null,
			// as in editSelected below.
			selected = (String) chatView.getEngine().executeScript("getSelectedhtml()");
		} catch (Exception e) {
			return null;
		}
		
		if (selected != null && selected.isEmpty()) selected=null;
		
		return selected;
	}      
	
	private String editSelected() {
		String selected;
		
		try {
			selected = (String) JSEditRun("getSelectedhtml()");
		} catch (Exception e) {
			return null;
		}
		
		if (selected != null && selected.isEmpty()) selected=null;
		
		return selected;
	}            
	private void AddLineToHistory(String strLine) {
		 // Browsing always restarts from the end after a line is added.
		 String last = "";
		 // Avoid re-adding a line if repeated
		 FHistoryPointer = -1;
		 // Single quotes are stored as &#39;, since a recalled line goes back into the editor
		 // inside a quoted script call.
		 strLine = strLine.replace("'", "&#39;");
		 // A line equal to the newest entry is not added again, so repeating a line uses one slot.
		 if (historyLines.size() > 0) 
			last = historyLines.get(historyLines.size() - 1);
		 if (!last.equals(strLine))
			historyLines.add(strLine);
			
		 if (historyLines.size() > MAX_HISTORY_LINES) 
			historyLines.remove(0);
	}
	
	public Boolean checkemoticons(String html) {
		if (html == null)
			html = (String) JSEditRun("getcurline()");
		// Counts /emoticons/ in the HTML; at 50 or more it warns, sets closepaste=true in the
		// editor page and returns true, otherwise sets closepaste=false. A null argument reads the
		// current editor line.
		int nEmoticons = Utils.countTimes("/emoticons/", html);
			if (nEmoticons >= 50) {
				AlertMsg(Main.i18n.tr("Too many emoticons! (max 50 per line)") );
				JSEditRun("closepaste=true;");
				return true;
			} else
				JSEditRun("closepaste=false;");
		return false;
	}
 
	
// BUTTONS / EDITOR
	
	public void setupEditor() {
		// Runs once per tab, whichever of its callers comes first.
		if (FEditorSetup) return;
		FEditorSetup = true;

		setupFont();
		
		// The editor takes focus only when the main window is focused.
		if (GarnoNo.stg.isFocused())
			FocusEditor(true);
	}

	public void FocusEditor(Boolean goback) {
		// Waits 0.25 s, then focuses both the WebView node and the editor element inside the page.
		Tools.delayRun( 0.25, () -> {  	
			editView.requestFocus();
			JSEditRun("document.getElementById('editor').focus()");	
		});
	}
	
	@FXML 
	private void handleSendAction(ActionEvent event) {
		String html = (String) JSEditRun("gethtml()");
		// Blank HTML is not sent unless FHTML marks pasted HTML.
		if (!Utils.isEmptyHTML(html) || FHTML) {
			SendLine(html);
		}

		// Any send resets the node client's idle timer.
		s.nodeClient.resetIdleTime();
		FocusEditor(FWhisperLock.isEmpty());

		// With a whisper lock on a user still in the room, the editor is filled with a fresh
		// whisper prefix for the next line.
		if (!FWhisperLock.isEmpty()) {
			if (isUser(FWhisperLock)) {
				doWhisper(FWhisperLock);
				JSEditRun("cursorAtEnd()");
				return;
			}
		}
	}

	@FXML 
	private void handleEmoticonsAction(ActionEvent event) {
		// The popup's owner is the detached window, or null while docked.
		popup.setStage(getStage());
		popup.Show(btnEmoticons);	
	}
	
	@FXML 
	private void handleMultimediaAction(ActionEvent event) {
		// An open playlist tab is reused and pointed at this room.
		if (WM.activate("|PlayList")) {
			PlayList.setup(FChannel);
			return;
		}
		
		// The tab is not opened when Main.checkWindowMemory returns false.
		if (!Main.checkWindowMemory()) return;
		
		Parent window;
		try {
			window = FXMLLoader.load(getClass().getResource("PlayList.fxml"), Main.i18n.getResources());

			 // Default Playlist server to this room
			 PlayList.setup(FChannel);

			 Tab tab = new Tab();
			 tab.setText(Main.i18n.tr("Playlist"));
			 tab.setGraphic(imgPlaylist);
			 // The id |PlayList is the one WM.activate looks for above.
			 tab.setId("|PlayList");
			 tab.setClosable(true);
			 tab.setContent(window);
			 tab.setOnSelectionChanged(e -> {
										WM.selectLastTab(tab);
									});
			 tab.setOnClosed(e -> {
										WM.restoreLastSelectedTab();
									});

			 WM.addSpecialTab(tab);
			 WM.selectTab(tab);
			 WM.checkTabIconify(tab);
		 } catch (IOException ex) {
			Log.error("Chat::handleMultimediaAction error: " + ex.getMessage());
		 }
	}
	     
	// JAVASCRIPT TOOLS
	private Object JSEditRun(String strCode) {
		// Errors are logged with the script and null is returned, so callers that cast the result
		// get null.
		try {
			return editView.getEngine().executeScript(strCode);
		} catch (Exception ex) {
			Log.error("JSEditRun exception: %s, when running: %s", ex.getMessage(), strCode);
			return null;
		}
	}
	
	private Object JSViewRun(String strCode) {
		try {
			return chatView.getEngine().executeScript(strCode);
		} catch (Exception ex) {
			Log.error("JSViewRun exception: %s, when running: %s", ex.getMessage(), strCode);
			return null;
		}
	}

	private void scrollOn() {
		JSViewRun("ScrollOn()");
	}
	
	private void scrollOff() {
		JSViewRun("ScrollOff()");
	}
		
	private void hideUserlistHeader() {
		Tools.delayRun( 0.2, () -> {
			Pane header = (Pane) tbUsers.lookup("TableHeaderRow");
			if (header == null) {
				Log.error("Table header not found");
				return;
			}
			header.setPrefHeight(0);
			header.setVisible(false);
		});
	}
		

	private void setBackgroundColor(String webcolor) {
		JSViewRun("setBackgroundColor('"+webcolor+"')");
		JSEditRun("setBackgroundColor('"+webcolor+"')");
	}
	
	public void loadCSS(String css) {
		// css may be a path ending in .css, the word custom for the user's data/custom.css, or a
		// theme name under home/css; a missing file falls back to style.css. Backslashes become
		// slashes for the file URL.
		String home = s.homedir + "home";
		home = home.replace("\\","/");

		String strFile;
		
		//Custom CSS to be loaded
		if (css.endsWith(".css")) {
			// Both custom forms also make sure the theme images were copied to the data folder.
			strFile = css.replace("\\","/");
			checkCustomIcons();
		} else if (css.equals("custom")) {
			strFile = (s.home+"data/custom.css").replace("\\","/");
			checkCustomIcons();
		} else 
			strFile = home + "/css/"+css+".css";
		
		if (!Utils.FileExists(strFile)) 
			strFile = home + "/css/style.css";
		
		String strCss = "loadCSS('file:/"+strFile + "')";
		
		 if(!OSUtils.isWindows())
			 strCss = strCss.replace("file:/", "file:");
		
		// The stylesheet is applied to both pages.
		JSViewRun(strCss);
		JSEditRun(strCss);
	}
	private void AddLine(String strUser, String strHash, int nLine, String html) {
		// Renders one user post; the counter moves first because its parity decides the odd row
		// style.
		nChatLines++;

		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		// {HOME} in received text stands for the emoticon folder; SendLine puts the placeholder in
		// on the way out, and here it becomes this machine's folder.
		html = html.replace("{HOME}", home);
		
		// A post whose plain text mentions our nick, ignoring case, counts as about me, even when
		// we sent it ourselves.
		Boolean aboutme = Utils.stripHTML(html).toLowerCase().contains(o.User.Nick.toLowerCase());
		Boolean mine =  strUser.equalsIgnoreCase(o.User.Nick);
		
		String strImage;
		// An avatar value starting with http is used as an image URL, anything else as a Gravatar
		// hash at size 28.
		if (strHash.startsWith("http")) 
			strImage = String.format("<img src=\"%s\" height=32 width=32 />", escapeHtml(strHash) );
		else
			strImage = Gravatar.ImageFromHash(strHash, 28);
		
		// The post's classes, the sender's ID-safe name and l plus line number, are what the hide
		// and purge scripts use to find posts, and mine or others styles it. The line number is
		// the one from the sender's header.
		String lineData =  "<div class=\"post " + Utils.getValidID(strUser) + " l"+nLine + (mine ? " mine" : " others") + "\">" +
							getCloseButton(strUser, nLine) + 
							"<table" + (nChatLines % 2 == 0 ? " class=\"odd\"" : "") + "><tr>" + // odd
							"<td id=\"h\"" + (aboutme ? " class=\"meh\"" : "") + " >" + Utils.getChatHour() + "</td>" +
							"<td id=\"a\">" + strImage + "</td><td id=\"u\">" + escapeHtml(strUser) + ":&nbsp;</td>" +
							"<td id=\"t\"" + (aboutme ? " class=\"me\"" : "") + ">" + PrepareText(html) + "</td></tr></table></div>";

		// lineData is placed in a single-quoted script string, so raw single quotes must not
		// appear; PrepareText and escapeHtml turn them into &#39;.
		JSViewRun("addLine('" + lineData + "')");
		
		// A mention marks the tab blue and may play the alert sound; any other post marks it red.
		if (aboutme) {
			WM.markTab("#" + FChannel, "blue");
			if (o.Chat.AlertOnMention)			
				Tools.play(o.Sound.Alert);
			
			// While our mode has the a or b flag and a status line is set, a mention is answered
			// with an AWAY line.
			if (Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b"))
				if (!ContactsList.getStatusLine().isEmpty())
					SendLine(getAwayLine());
		} else 
			WM.markTab("#" + FChannel, "red");

		if (FLog) addLog(lineData);

		// A contact's saved avatar hash follows the one seen in their latest post.
		if (contacts.exist(strUser) && !contacts.get(strUser, "AvatarHash").equals(strHash))
			contacts.put(strUser, "AvatarHash", strHash);
	}
	
    private String getAwayLine() {
		// The status line has its bulk icon words turned into images, is wrapped in a red span and
		// is sent as an AWAY control line.
		String away = replaceBulkIcons(ContactsList.getStatusLine());
		away = "<span style='color: red;'>" + away + "</span>";
		return StringParser.Tokens("<sep>", "AWAY", away);
	}

    private void AddWhisperLine(String strUser, String html, Boolean mine) {
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        html = html.replace("{HOME}", home);

        // Whispers get their own table classes and no close button; the [To name] label marks our
        // own.
        String lineData = "<table class=\"" + (mine ? "whisper-mine" : "whisper") + "\">"
                + "<tr><td id=\"h\">" + Utils.getChatHour() + "</td>"
                + "<td id=\"uw\">[" + (mine ? "To " : "") + strUser + "]</td>"
                + "<td id=\"t\">" + PrepareText(html) + "</td></tr></table>";

        JSViewRun("addLine('" + lineData + "')");
        // Only a whisper from someone else marks the tab blue.
        if (!strUser.equalsIgnoreCase(o.User.Nick)) {
            WM.markTab("#" + FChannel, "blue");
        }
        if (FLog) {
            addLog(lineData);
        }

    }

    private Boolean isRoomModerator() {
        // True when our own mode has ow, H or o; false until FUser and its Mode are set.
        if (FUser == null || FUser.Mode == null) {
            return false;
        } else {
            return Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "H") || Base.isMode(FUser.Mode, "o");
        }
    }

    private String getCloseButton(String strUser, int nLine) {
        String button;

        // The link calls the page's ftHidePost with the sender's ID-safe name and line number. The
        // title differs for moderators, whose hides in JavaApplication.hidePost are sent to the
        // whole room.
        button = "<a id=\"close\" title = \"" + Main.i18n.tr("Hide Post")
                + (isRoomModerator() ? "" : " " + Main.i18n.tr("from view")) + "\""
                + " href=javascript:ftHidePost(\"" + Utils.getValidID(strUser) + "\"," + nLine + ")></a>";
        // Backslashes become slashes, as PrepareText does for post text.
        button = button.replace("\\", "/");
        return button;
    }

    private void AutoMsg(String html, String strUser) {

        // /me lines and away texts are numbered with the local counter, not the sender's line
        // number.
        nChatLines++;

        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        html = html.replace("{HOME}", home);

        String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + nChatLines + "\">"
                + getCloseButton(strUser, nChatLines)
                + "<table class=\"automsg\">"
                + "<tr><td id=\"h\">" + Utils.getChatHour() + "</td>"
                + "<td id=\"ta\">" + PrepareText(html) + "</td></tr></table></div>";

        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog(lineData);
        }

    }

    public void AlertMsg(String line) {
        // Alerts, system and notify lines all go through PrepareText; when logging, the div forms
        // are wrapped in one more div.
        String lineData = "<div  class=\"alert\">" + PrepareText(line) + "</div>";
        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog("<div>" + lineData + "</div>");
        }
    }

    public void SystemMsg(String line) {
        String lineData = "<table class=\"system\">"
                + "<tr><td id=\"h\">" + Utils.getChatHour() + ": </td>"
                + "<td id=\"t\">&nbsp;" + PrepareText(line) + "</td></tr></table>";

        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog(lineData);
        }
    }

    public void NotifyMsg(String line) {
        String lineData = "<div  class=\"notify\">" + PrepareText(line) + "</div>";

        JSViewRun("addLine('" + lineData + "')");
        if (FLog) {
            addLog("<div>" + lineData + "</div>");
        }
    }

    private void Bye(String strUser) {
        // The BYE case in CtrlMsg removes the user and announces the leave.
        CtrlMsg(strUser, "BYE");
    }

    private void NewMSG() {
        // Hands an empty user to CtrlMsg's MSG case.
        CtrlMsg("", "MSG");
    }

    private void processMessage(String strRequest) {
        //depending on the message, performs one thing or another

        StringParser sdata = new StringParser(strRequest);

        // The first line of the request is the header; its first token is the flag, followed by
        // the sender.
        String strHeader = sdata.GetLine();
        StringParser sheader = new StringParser(strHeader);
        String strFlag = sheader.GetToken();

        String strUser = sheader.CopyToken();

        // Everything from ignored users is dropped here.
        if (User.isIgnored(strUser)) {
            return;
        }

        // HELO, BYE!, CTRL and MSG headers are handled separately; any other header is an ordinary
        // line and goes whole, with the rest of the request, to FeedServerData.
        switch (strFlag) {
            case "HELO":
                Hello(sheader.toString());
                break;
            case "BYE!":
                Bye(strUser);
                break;
            case "CTRL":
                Log.debug("processMessage::CTRL: data = " + sdata.toPrint());
                CtrlMsg(strUser, sdata.toString());
                break;
            case "MSG":
                NewMSG();
                break;
            default:
                FeedServerData(strHeader, sdata.toString());
                break;
        }
    }

    public void FeedServerData(String strHeader, String strLineData) {
        /**
         * Main procedure that adds each line something has to say on the chat
         * room adds the line to the Browser and if set on, logs to file keeps
         * the users list for each room.
         *
         */
        StringParser header = new StringParser(strHeader);
        // Header token order: sender IP, sender's line number, nick, mode, avatar hash, server
        // port.
        String strIP = header.GetToken();
        Integer intLine = header.GetTokenInt();
        String strUser = header.GetToken();
        String strMode = header.GetToken();
        String strHash = header.GetToken();
        Integer intServerPort = header.GetTokenInt();

        if (User.isIgnored(strUser)) {
            return;
        }

        // A sender missing from the list is added on its first line, unless that line contains
        // UNATTEND.
        User user = getUser(strUser);
        if (user == null) {
            if (strLineData.contains("UNATTEND")) { //ignore UNATTEND from non existing users
                return;
            }
            user = new User();
            user.Address = strIP;
            user.ServerPort = intServerPort;

            //Add user to the room
            if (!strUser.isEmpty()) {
                userList.add(new ChatUser(strUser, user));
                refreshUserList();
                if (o.ShowJoins) {
                    SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strUser));
                }
                WM.markTab("#" + FChannel, "green");
            }
        } else {
            //set the IP or port if user changed it
            if (intServerPort > 0) {
                // A known user's mode and port are updated only when the header carries a port
                // above 0.
                user.Mode = strMode; //this is for changing user Mode
                user.ServerPort = intServerPort;
            }
        }

        //Display user's line in the chat room
        if (strLineData.isEmpty()) {
            // A header with no data only updates the user list.
            return; //if the user only has these headers but no data
        }

        // Data starting with the separator character is a control line.
        Boolean blnCtrl = (strLineData.charAt(0) == StringParser.CH_SEP);

        // Control lines never reach the view: when CtrlMsg consumes one processing stops, and
        // otherwise the display step below skips it too.
        if (blnCtrl && CtrlMsg(strUser, strLineData.substring(1))) {
            return;
        }

        // Plain lines from gagged users are not shown.
        if (!blnCtrl && !User.isIgnored(strUser) && !user.isGagged()) {
            if (!OSUtils.isWindows()) {
                // Off Windows, file:/ links in received text become file: before display.
                strLineData = strLineData.replace("file:/", "file:"); //fix file links on non-Windows systems
            }
            // The text is unescaped with Utils.unEscapeJava before rendering.
            AddLine(strUser, strHash, intLine, Utils.unEscapeJava(strLineData));
            if (FBeep) {
                Tools.play(o.Sound.Beep);
            }
        }
    }

    private void RefreshUsersData(String strData) {
        /**
         * get the list of users as list so that when someone doesn't have as
         * users any more, it will delete it from the list
         */

        StringParser sp = new StringParser(strData);
        // Refresh data can arrive in parts, and the first token says whether this part continues
        // an earlier one; a fresh refresh first marks every user unseen.
        Boolean blnCont = sp.GetTokenBool();

        if (blnCont) {
            Log.debug("RefreshUsersData: continuing with %s", FChannel);
        } else {
            Log.debug("RefreshUsersData: for channel %s", FChannel);
            for (ChatUser u : userList) {
                u.user.seenInRefresh = false;
            }
        }

        //add users to users list
        while (sp.hasnext() && !sp.toString().startsWith("<end>")) {

            // Each entry is a tag set with name, mode, Address, AddressLocal and ServerPort;
            // ignored nicks are skipped.
            TagValues userTags = new TagValues(sp.GetToken());
            String strNick = userTags.get("name");

            if (User.isIgnored(strNick)) {
                continue;
            }

            User user = getUser(strNick);
            Boolean blnFound = (user != null);

            String strMode = userTags.get("mode");

            if (user == null) {
                user = new User();
                user.Mode = strMode;
            }

            //better store each user data as a string and have a getInfo function
            user.Address = userTags.get("Address");
            user.LocalAddress = userTags.get("AddressLocal");
            user.ServerPort = userTags.getInt("ServerPort");

            //add user to list if not found
            if (!blnFound) {
                // A new user is added, greeted with HELO unless it is us, and announced when joins
                // are shown.
                userList.add(new ChatUser(strNick, user));
                if (!strNick.equalsIgnoreCase(s.getNick())) {
                    SendHELO(strNick);
                }
                if (o.ShowJoins) {
                    SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strNick));
                }
                Log.debug("..adding user " + strNick);

            }

            // A user found in any part of the refresh is marked seen, so continuation parts keep
            // users from earlier parts.
            user.seenInRefresh = true;

        }

        //remove users from users list
        if (sp.toString().startsWith("<end>")) {
            // At the <end> marker every user still unseen is removed, announced as left and sent a
            // BYE! command; a copy of the list is iterated so removal is possible.
            for (ChatUser u : new ArrayList<>(userList)) {
                if (!u.user.seenInRefresh) {
                    if (o.ShowJoins) {
                        SystemMsg(Main.i18n.tr("<<<<< Left: {0}", u.getName()));
                    }
                    Log.debug("... removing ghost user: " + u.getName());
                    // The BYE! command carries the room, the BYE! flag and our nick, and SendCmd
                    // appends our mode.
                    SendCmd(u.getName(), StringParser.Tokens(FChannel, "BYE!", s.getNick()) + StringParser.CH_SEP);
                    userList.remove(u);
                }
            }
            refreshUserList();
        }
    }

    private boolean deleteChatUser(String strNick) {

        // Removes the first exact match and returns at once, so the loop never advances past the
        // removal.
        for (ChatUser user : userList) {
            if (user.getName().equals(strNick)) {
                userList.remove(user);
                refreshUserList();
                return true;
            }
        }
        return false;
    }

    public boolean isUser(String strUser) {
        for (ChatUser u : userList) {
            if (u.getName().equals(strUser)) {
                return true;
            }
        }
        return false;
    }

    private void SendCmd(String strUser, String strData) {
        // Our mode and a separator are appended to the header data, and the message body is empty.
        if (FUser != null) {
            strData += FUser.Mode;
        }
        strData += StringParser.CH_SEP;
        chatClient.SendUserMsg(strUser, strData, "");
    }

    private void suCommand(String strCmd) {
        Log.debug("su command: " + strCmd);

        // The command goes out as a node stats request, prefixed by the room name.
        if (s.nodeClient != null) {
            s.nodeClient.RequestStats(FChannel + StringParser.CH_SEP + strCmd);
        }

    }

    private void checkConnection() {
        SystemMsg("Checking connection... to all room users: ");
        // Every other member gets a PING; their PONG replies appear as system messages.
        for (ChatUser user : userList) {
            if (!user.getName().equalsIgnoreCase(o.User.Nick)) {
                SendControlLineToUser(user.getName(), StringParser.CH_SEP + "PING");
            }
        }

    }

    private Boolean PerformCommand(String strLine) {
        // The command is the first word of the plain text, matched in upper case; data keeps the
        // original HTML with the command text removed, stripped the plain text without it. Unknown
        // commands are swallowed, and true is returned for all but a bad /WHISPER.
        String stripped = Utils.stripHTML(strLine).trim();
        int nspace = stripped.indexOf(" ");
        String cmd = (nspace == -1 ? stripped : stripped.substring(0, nspace));
        String data = strLine.replace(cmd, "");
        stripped = stripped.replace(cmd, "").trim();
        cmd = cmd.toUpperCase().trim();

        Log.debug("PerformCommand: [" + cmd + "]");

        switch (cmd) {
            case "/WHISPER":
                String sUser, sLine;
                try {
                    // The first comma separates user from text. Example: /whisper bob, hi gives
                    // sUser bob and sLine from the HTML with the command and bob, removed; with no
                    // comma substring throws and false is returned.
                    int nsep = stripped.indexOf(","); //get first comma which separates user
                    sUser = stripped.substring(0, nsep);
                    sLine = data.replace(sUser + ",", "");
                    sUser = sUser.trim();

                } catch (Exception ex) {
                    return false;
                }
                // Under hb the whisper is sent only to friends, but it is always shown locally.
                if (!FHB || User.isFriend(sUser)) {
                    SendLineToUser(sUser, StringParser.CH_SEP + "WHISP" + StringParser.CH_SEP + sLine);
                }
                AddWhisperLine(sUser, sLine, true);

                break;

            case "/CLEAR":
                //clear browser
                handleClearChat(null);
                break;

            case "/HOST":
                SystemMsg(Main.i18n.tr("This channel is hosted by: ") + " " + chatClient.getHostCode());
                break;
            case "/NODE":
                SystemMsg(Main.i18n.tr("You are connected to: ") + " " + s.nodeClient.FCode);
                break;
            case "/SERVER":
                chatClient.SendRequest(701,
                        StringParser.Tokens(s.getNick(), FChannel, stripped));
                break;
            case "/ME":
                // The upper-case command is replaced by our nick, then the regex replaces it in
                // any case, so /me waves becomes <nick> waves before it goes out as a ME line.
                data = strLine.replace(cmd, s.getNick());
                data = data.replaceAll("(?i)" + cmd, Matcher.quoteReplacement(s.getNick())); //(?i) is case insensitivity
                SendLine(StringParser.CH_SEP + "ME" + StringParser.CH_SEP + data);
                break;
            case "/LIST":
                WM.selectBrowser();
                break;
            case "/MYROOMS":
                WM.openMyRooms(null);
                break;
            case "/FAVS":
                WM.openMyRooms(FChannel);
                break;
            case "/J":
            case "/JOIN":
                String room = stripped;
                // A room is joined as private when saved as Private or when its name has a colon,
                // as the Private:: names from startPrivateChat do. Without a node login the room's
                // wall opens instead.
                boolean blnPrivate = rooms.getBoolean(room, "Private") || room.contains(":");
                if (s.nodeClient.isLogged()) {
                    s.nodeClient.join(room, "", blnPrivate, "", true);
                } else {
                    WM.openWallTab(room, "", rooms.get(room, "Theme"));
                }
                break;
            case "/WALL":
                String wall = stripped.trim();
                if (wall.isEmpty()) {
                    wall = FChannel;
                }
                WM.openWallTab(wall, "", rooms.get(wall, "Theme"));
                break;
            case "/HELP":
                WM.openHelp("Chatcommands");
                break;
            case "/EXIT":
                WM.close("#" + FChannel);
                break;
            case "/QUIT":
                Main.close();
                break;
            case "/TOPIC":
                if (isRoomModerator()) {
                    String sTopic = stripped;
                    // Only moderators may set the topic, cut to 200 chars. The host gets an MO
                    // request; the room gets an OPMO line with an empty target, the topic, the
                    // current mode and an empty password.
                    if (sTopic.length() > 200) {
                        sTopic = sTopic.substring(0, 200);
                    }
                    chatClient.Operator("MO" + StringParser.Tokens(FChannel, s.getNick(), sTopic, FMode));
                    SendLine(StringParser.Tokens("<sep>", "OPMO", "", sTopic, FMode, ""));
                }
                break;
            case "/WELCOME":
                chatClient.Operator("WM" + FChannel + StringParser.CH_SEP + s.getNick());
                break;
            case "/SOUND":
                // The name is lowercased and resolved by getSound; an unknown sound gives an error
                // and nothing is sent.
                String strSound = getSound(stripped.toLowerCase());

                if (strSound.isEmpty()) {
                    Main.ErrorNotify(Main.i18n.tr("Sound {0} was NOT Found.", stripped));
                    return true;
                }
                SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + strSound);
                break;
            case "/SEARCH":
                // Searches need at least three characters after trimming.
                if (stripped.trim().length() > 2) {
                    SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + stripped.toLowerCase());
                }
                break;
            case "/SEARCHALL":
                if (stripped.trim().length() > 2) {
                    // /SEARCHALL sends the search to every public open room under one fresh @ id.
                    String strId = "@" + FastCrypt.generateKey();

                    //search for message on local public rooms
                    for (Chat chat : allRooms.values()) {
                        if (chat.isPublic()) {
                            chat.Search(stripped.toLowerCase(), strId);
                        }
                    }

                }
                break;
            case "/INDEX":
                WM.openIndexTab(FChannel, false);
                break;
            case "/INDEXALL":
                WM.openIndexTab(Main.i18n.tr("All rooms"), true);
                break;
            case "/PROFILE":
                String strUser = stripped.trim();
                // An unknown or empty nick asks for our own profile.
                if (isUser(strUser)) {
                    chatClient.AskUser("PR" + strUser);
                } else {
                    chatClient.AskUser("PR" + s.getNick());
                }
                break;
            case "/CHECK":
                checkConnection();
                break;
            case "/SU":
                suCommand(stripped);
                break;
            case "/STATS":
                //stats command
                s.nodeClient.RequestStats(FChannel + StringParser.CH_SEP + "STATS");
                break;
            case "/STATUS":
                ContactsList.setStatusLine(stripped);
                break;
            case "/AWAY":
                // /AWAY may set a new status line, then sets online status 1; /BACK sets 0.
                if (!stripped.isEmpty()) {
                    ContactsList.setStatusLine(stripped);
                }
                s.onlineStatus = 1;
                ContactsList.setOnlineStatus();
                break;
            case "/BACK":
                s.onlineStatus = 0;
                ContactsList.setOnlineStatus();
                break;

            default:
                break;

        }
        return true;
    }

    private String getSound(String strSound) {
        // Resolves a /SOUND name to a path relative to the sounds folder; a file directly in that
        // folder is returned as given.
        String strSoundsFolder = (s.homedir + "home/sounds/").replace("/", File.separator);
        String strSoundPath = strSoundsFolder.toLowerCase();

        if (!Utils.FileExists(strSoundsFolder + strSound)) {
            for (String folder : soundPacks.keySet()) {
                String strTest = strSound, lfolder = folder.toLowerCase();
                // the packs keep their files' own case; the lookup ignores it
                List<String> lfiles = soundPacks.get(folder).stream().map(String::toLowerCase).toList();
                // Otherwise each pack is searched, ignoring case, for the name as given, then with
                // .wav, .mp3 and .ogg added. Example: pack Fun holding .../sounds/Fun/Boing.wav
                // and the name boing gives Fun, a separator and boing.wav.
                if (lfiles.contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".wav";
                if (lfiles.contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".mp3";
                if (lfiles.contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".ogg";
                if (lfiles.contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
            }
            // An empty result means no pack has the sound.
            return "";
        } else {
            return strSound;
        }

    }



	/**
	 * Handle a control message received from a user of the room.
	 * Procedure:
	 *   1) Parse the control data received
	 *   2) Select a method for the appropriate user or room event
	 * @param strUser  User of the room
	 * @param strCtrlData  The control data arrived from the network
	 * @return  True for the control codes that are fully consumed here
	 */
	private Boolean CtrlMsg(String strUser, String strCtrlData) {
		// Lines from ignored senders count as consumed.
		if( User.isIgnored(strUser) )	return true;

		final StringParser sp = new StringParser(strCtrlData);
		String strCtrl = sp.GetToken();  //first token is always the control code
		String strOp = "";
		// All operator codes share one case: OPKI becomes OP, with KI kept in strOp.
		if( strCtrl.startsWith("OP")) {
			strOp = strCtrl.substring(2);   //This is a bit trick to shrink the 'case' compare calls in this case
			strCtrl = "OP";
		}
		switch(strCtrl)  {
			case "BYE":
				// The leave notice is shown only if the user was in the list.
				if( deleteChatUser(strUser) && o.ShowJoins) {
					SystemMsg(Main.i18n.tr("<<<<< Left: {0}", strUser));
				}
				return true;

			case "SR":   //Search from another user
				final String strSearch = sp.GetToken();
				final String strID = sp.GetToken();
				final String sList = sp.GetToken();
				// A search naming a list is always answered; an open room search is answered
				// unless it is our own or from an ignored user.
				if( !sList.isEmpty() || (!strUser.equalsIgnoreCase(o.User.Nick) && !User.isIgnored(strUser))) {
					SearchRoomFiles(strSearch, strUser, strID, sList);
				}
				return true;

			case "S1":   //Search results
				ProcessSearchResults(strUser, sp);
				return true;

			case "IX":
				SendRoomIndex(strUser, sp.GetTokenBool());
				return true;

			case "IN":
				SendListNode(strUser, sp);
				return true;

			case "IR":	 //The other side SENDS me an index!!!
				ProcessIndexResults(strUser, sp);
				return true;

			case "HOST":
				// HOST moves the room to a new host: the host fields are replaced, the old client
				// returned and a new one set up, while FReconnecting keeps join messages quiet.
				final String strHost = sp.GetToken();
				final String strAddress = sp.GetToken();
				final int intPort = sp.GetTokenInt();
				final String flags = sp.GetToken();
				SystemMsg(Main.i18n.tr("Transfering to new channel host: {0}", strHost));
				// as cnRedirect: the old client is returned, setupChatClient makes and listens to the new one
				FHost = strHost;
				FHostIP = FHostLocalIP = strAddress;
				FPort = intPort;
				FHostFlags = flags;
				FReconnecting = true;
				chatClient.ReturnChatClient(FChannel);
				setupChatClient();
				break;

			case "WHISP":     //Message from other user, only for my eyes
				if( !User.isIgnored(strUser)) {
					// Whisper text is unescaped before display.
					AddWhisperLine(strUser, Utils.unEscapeJava(sp.GetToken()), false);
					if( FBeep )		Tools.play(o.Sound.Beep);
					WM.markTab("#"+FChannel, "blue");
				}
				break;

			case "ME":
				if( !User.isIgnored(strUser) ) {		//Arrived line from other user. Put in Chat log
					AutoMsg(sp.GetToken(), strUser);
					if( FBeep )		Tools.play(o.Sound.Beep);
				}
				break;

			case "NOTIF":     //System info
				SystemMsg(sp.GetToken());
				break;

			case "PING":    //Build number, reply with my build also
				// Replies with our build, type and the first letter of the OS name.
				SendControlLineToUser(strUser, StringParser.CH_SEP +"PONG"+ StringParser.CH_SEP+
						Utils.getRbTok("BUILD") +"."+ Utils.getRbTok("TYPE") + OSUtils.getOS().substring(0,1) );
				break;

			case "PONG":	//Reply to our PING
				SystemMsg(Main.i18n.tr("PING arrived from {0}  (build={1})", strUser, sp.GetToken() ));
				break;

			case "PRIV":
				// Private room arrivals are announced, except our own echo.
				if( !strUser.equalsIgnoreCase(o.User.Nick) ) {		//Avoid our own echo
					SystemMsg(Main.i18n.tr(">>>>> Arrived: {0}", strUser));
					WM.markTab("#"+FChannel, "green");
				}
				return true;

			case "SOUND":
				// Only alerts from listed, unignored users other than us count, and only the named
				// target plays the alert and tray notice.
				if( getUser(strUser) !=null && !User.isIgnored(strUser)  &&  !strUser.equalsIgnoreCase(o.User.Nick) ) {
					final String strOn = sp.GetToken();
					if( strOn.equalsIgnoreCase(o.User.Nick) ) {
						SystemMsg(Main.i18n.tr(">>>>> Sound alert from {0}", strUser));
						Tools.play(o.Sound.Alert);
						WM.markTab("#"+FChannel, "blue");
						GarnoNo.instance.setTrayNotifications();
					}
				}
				return true;

			case"MSG":
				final Boolean blnEdit = sp.GetTokenBool();
				final Boolean blnComment = sp.GetTokenBool();
				if( !blnEdit ) {
					FMessageCount +=1;
					btnMessages.setText(Main.i18n.tr("Messages: {0}", FMessageCount));
					SystemMsg(Main.i18n.tr("{0} Posted a message to the room", strUser));
				} else {
					if( blnComment ) {
						SystemMsg(Main.i18n.tr("{0} Posted a COMMENT in the wall", strUser));
					} else {
						SystemMsg(Main.i18n.tr("{0} Modified a wall message", strUser));
					}
				}
				btnMessages.setEffect( new DropShadow(15, Color.YELLOW));
				return true;

			case"AWAY":
			{
				final User u = getUser(strUser);
				if( u!=null ) {
					final String strAway = sp.GetToken();
					if(o.ShowAway) {
						// With show-away on, an empty away text gives a short notice and other
						// text is posted as an automatic line with the nick in brackets; gagged
						// users show nothing.
						if(strAway.isEmpty() && !User.isIgnored(strUser) && !u.isGagged()) {
							SystemMsg(Main.i18n.tr("<<< {0} is Away", strUser));
						} else if(!User.isIgnored(strUser) && !u.isGagged()) {
							AutoMsg(String.format("[%s] %s", strUser, strAway), strUser);
						}
					}
					refreshUserList();
				}
				return true;
			}

			case"BACK":
				Log.debug("Chat: BACK ctrMsg for "+ strUser);
				final User ub = getUser(strUser);
				// BACK only redraws the list when the user was away.
				if( ub!=null && ub.isAway()) {
					refreshUserList();
				}
				return true;

			case"UNATTEND":
			{
				final User u1 = getUser(strUser);
				if( u1!=null ){
					// UNATTEND and ATTEND set and clear the u mode flag that dims a user in the
					// list.
					u1.Mode = Base.setMode(u1.Mode, "u");
					refreshUserList();
				}
				return true;
			}
			case"ATTEND":
			{
				final User u1 = getUser(strUser);
				if( u1!=null ){
					u1.Mode = Base.resetMode(u1.Mode, "u");
					refreshUserList();
				}
				return true;
			}
			case"SND":        //Play a Sound sent from another user
				if( !User.isIgnored(strUser) && !o.Chat.DisableSoundCmd) {
					// Sounds play only when the sound command is enabled. Paths use forward
					// slashes, and a name without .wav or .mp3 gets whichever file exists in the
					// sounds folder.
					String strSound = sp.GetToken();
					strSound = strSound.replace("\\", "/");
					if( !strSound.toLowerCase().endsWith(".wav") && !strSound.toLowerCase().endsWith(".mp3")) {
						if( Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".wav") ) {
							strSound += ".wav";
						} else	if( Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".mp3") ) {
							strSound += ".mp3";
						} else strSound +="!!!";		//Sound not found
					}

					SystemMsg(Main.i18n.tr("{0} Played SOUND: {1}", strUser, Utils.getFilenameOnly(strSound)));
					Tools.play(s.homedir + "home/sounds/" + strSound);
				}
				return true;

				/* The purged user name arrives with its spaces replaced by low dots */
			case "PURGE":
				final String sPurgeUser = sp.GetToken();
				final int nPurgeLine = sp.GetTokenInt();
				final String sUserName = sPurgeUser.replace("·", " ");

				// Others cannot purge our posts or a friend's; purge commands we sent always
				// apply.
				if( !strUser.equalsIgnoreCase(o.User.Nick)                           //Our own commands always work
						&& (sUserName.equals(o.User.Nick) || User.isFriend(sUserName)) ) {		 //cannot PURGE my self or friends
					return true;
				}
				Log.debug("Chat: PURGE ctrMsg %s purged from %s  (%d)", strUser, sUserName, nPurgeLine);
				// Names are HTML-escaped for display, and jsLiteral encodes them for the script
				// calls.
				final String html = Main.i18n.tr("Message purged:  from {0}   (by {1})", htmlText(sUserName), htmlText(strUser));

				if (isRoomModerator() && nPurgeLine != 0) {  //Moderators can reveal purged individual posts (line !=0)
					final String sHtml = "<div id=\"link\"><a title=\"" + Main.i18n.tr("Click to see") + "\" href=javascript:ftShow(\"" + jsLiteral(sPurgeUser) + "\"," + nPurgeLine + ")>" + html + "</a></div>";
					Platform.runLater(() -> JSViewRun("hidePost('" + jsLiteral(sPurgeUser) + "', " + nPurgeLine + ", '" + jsLiteral(sHtml) + "')"));
					if (FLog) {
						addLog("<cmd>" + StringParser.Tokens("HIDE", sPurgeUser, nPurgeLine, sHtml));
					}
				} else {
					final String sHtml = "<div class=\"hidden\">" + html + "</div>";
					if (nPurgeLine != 0) {
						Platform.runLater(() -> JSViewRun("replacePost('" + jsLiteral(sPurgeUser) + "', " + nPurgeLine + ", '" + jsLiteral(sHtml) + "')"));
					} else {
						Platform.runLater(() -> JSViewRun("replaceAllPosts('" + jsLiteral(sPurgeUser) + "', '" + jsLiteral(sHtml) + "')"));
					}
					if (FLog) {
						// The purge is also written to the log as a <cmd> line.
						addLog("<cmd>" + StringParser.Tokens("PURGE", sPurgeUser, nPurgeLine, sHtml));
					}
				}
				break;

			case "FWPASS":    //Reset firewalled flag
				Log.debug("Chat: REFRESHING fw  Flag for "+ strUser);
				// Clears the sender's firewalled flag, which changes their wall icon.
				final ChatUser uf = getChatUser(strUser);
				if( uf!=null && uf.user.isFirewalled()) {
					uf.user.setFirewalled(false);
					uf.refresh();
				}
				return true;

			case "STATUS":
			{
				final String strMode = sp.GetToken();
				// A STATUS whose mode has the i flag changes nothing. An empty mode clears away
				// and busy; a sets away and b sets busy.
				if( Base.isMode(strMode, "i")) {
					// Command Rejected: user is into a chat room in 'invisibile' state
				} else {
					final ChatUser u1 = getChatUser(strUser);
					if( u1!=null ) {
						if( strMode.isEmpty() && (u1.user.isAway() || u1.user.isBusy())) {
							u1.user.setAway(false);
							u1.user.setBusy(false);
							if( o.ShowAway )	SystemMsg(Main.i18n.tr(">>> {0} is Back", strUser));
						}
						if( Base.isMode(strMode, "a")) {
							u1.user.setAway(true);
							u1.user.setBusy(false);
							// Send my own Away condition if I have a status line
							if(u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty())
								SendLine(getAwayLine());
						}
						else	if( Base.isMode(strMode, "b")) {
							u1.user.setBusy(true);
							u1.user.setAway(false);
							// Send my own Away condition if I have a status line
							if(u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty())
								SendLine(getAwayLine());
						}
						// The list redraw is queued on the FX thread.
						Platform.runLater(this::refreshUserList);
					}
				}
				return true;
			}

			case "TV":	   //ROOM VARIABLES   Everybody can change them
			case "TA":
				final String strTag = sp.GetToken();
				final String strVal = sp.GetToken();
				// TV and TA both store a room variable that any member may set, then call
				// ValueArrived, which does nothing in this class.
				roomVars.set(strTag, strVal);
				Log.debug("Chat::CtrlMsg  %s  SET '%s' TO %s", strUser, strTag, strVal);
				ValueArrived(strUser, strTag, strVal);
				return true;

			case "OP":		  //OPERATOR
				Log.debug("Chat::CtrlMsg: Operator command=%s,   private chat=%s", strOp, isPrivateChat());
				// The token after an operator code names the target user, except for MO, where it
				// is unused.
				final String strOn = sp.GetToken();
				if( strOp.equals("MO")) {  //Topic + Mode + Password + Aspect
					final String strTopic = sp.GetToken();
					// MO carries topic, mode, password and theme, each applied only when it
					// differs from the current value.
					if( !FTopic.equals(strTopic) ) {
						FTopic = strTopic;
						SystemMsg(Main.i18n.tr("{0} changes Topic to : {1}", strUser, FTopic));
						lblTopic.setText(FTopic);
						WM.setTopic("#" + FChannel, FTopic);
					}
					final String strMode = sp.GetToken();
					if( !FMode.equals(strMode)) {
						FMode = strMode;
						if( !FMode.isEmpty() )		SystemMsg(Main.i18n.tr(">> {0} sets mode to : {1}", strUser, FMode));
						//Translate some of the mode flags
						FAllowLog = Base.isMode(FMode, "l");
						// A mode change recomputes log and invite permissions and tells the page
						// whether copying is blocked.
						FAllowInvites = Base.isMode(FMode, "i");
						// Refresh the web page according the mode of the room has changed
						JSViewRun(String.format("closedCopy=%s", !FAllowLog));
					}
					final String strPass = sp.GetToken();
					// An empty password never replaces the stored one; a new one is shown only
					// when the mode has k.
					if( !strPass.isEmpty() && !FPassword.equals(strPass)) {
						FPassword = strPass;
						rooms.put(FChannel, "password", FPassword);
						if( Base.isMode(FMode, "k") )	SystemMsg(Main.i18n.tr("{0} changes Password to : {1}", strUser, FPassword));
					}
					final String strTheme = sp.GetToken();
					// A theme without a CSS file falls back to style. The font color saved for the
					// theme is shown and sent to the editor; a missing or unparsable color leaves
					// the old one.
					if( !FCSS.equals(strTheme) && !strTheme.isEmpty() ) {
						FCSS = strTheme;
						if( !Utils.FileExists(s.homedir + "home/css/" + FCSS+ ".css") ) FCSS = "style";
						if( !FOverride )		loadCSS(FCSS);		// Changed CSS: send the new CSS to the Panel.  Avoid if FOverride is active
						// Change color?
						FontColor = WM.windows.get("Style-"+ FCSS, "FontColor");
						try {
							colorPicker.setValue(Color.web(FontColor));
							final Color c = colorPicker.getValue();
							final String sWebColor = Tools.getWebColor(c);
							JSEditRun("SetFontColor('" + sWebColor + "')");
						} catch(Exception ex) {}
					}
					return true;
				}
				else if( strOp.equals("CR")) {
					// CR closes the tab for everyone in the room.
					Main.MessageNotify(Main.i18n.tr("#{0} was CLOSED by {1}", FChannel, strUser), null);
					WM.close("#"+ FChannel);
					return true;
				}
				// The remaining operator codes need the target in the user list.
				final User u = getUser(strOn);
				if( u==null ) {
					Log.debug("Chat::CtrlMsg: User %s not found for [%s]", strOn, strOp);
					return true;
				}
				switch(strOp) {
					case "GO":    //Give Operator
						// A user already admin is left alone. The status goes to room settings
						// only when we are admin outside private chats, and if the target is us,
						// the operator menus appear and room info is refreshed.
						if( !u.isAdmin() ) {
							u.setOperator(true);
							SystemMsg(Main.i18n.tr(">>{0} has now Operator status ({1})", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 1, true);
							}
							//Update OP flag buttons
							if( strOn.equalsIgnoreCase(o.User.Nick) ) {
								cmOperator.setVisible(true);
								mnuOperator.setVisible(true);
								rooms.put(FChannel, "OpStatus", true);
								MyRooms.CheckPublic();
								// Update room information from me as Operator
								s.nodeClient.RoomInfo(FChannel);
								rooms.put(FChannel, "lastUpdate", Utils.now());
							}
						}
						break;
					case "GH":    //Give Helper
						if( !u.isHelper() ) {
							u.setHelper(true);
							SystemMsg(Main.i18n.tr(">> {0} has now Helper status ({1})", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 2, true);
							}
						}
						break;
					case "TO":    //Take Operator
						// The owner cannot lose operator status; an attempt is reported, and
						// alerted when we are the owner.
						if( u.isOwner() ) {
							SystemMsg(Main.i18n.tr(">> {0} tried to deop the owner ({1}) in their channel!!", strUser, strOn));
							if( strOn.equalsIgnoreCase(s.getNick()) )  AlertMsg(Main.i18n.tr(">> {0} tried to take away your Op status!!", strUser));
						} else if( u.isAdmin() ) {
							u.setOperator(false);
							SystemMsg(Main.i18n.tr(">> {0} lost Operator status by {1}", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 1, false);
							}
							if( strOn.equalsIgnoreCase(o.User.Nick) ) {  //Me
								Log.debug(">>> Chat: De-activating OP menus in "+ FChannel);
								cmOperator.setVisible(false);
								mnuOperator.setVisible(false);
								rooms.put(FChannel, "OpStatus", false);
								MyRooms.CheckPublic();
							}
						}
						break;
					case "TH":    //Take Helper
						if( u.isHelper() ) {
							u.setHelper(false);
							SystemMsg(Main.i18n.tr(">> {0} lost Helper status by {1}", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 2, false);
							}
						}
						break;
					case "GA":    //Add to the Gagged users list
						// Operators cannot be gagged. Gagging someone else replaces all their
						// posts with a notice; being gagged ourselves only shows a message.
						if( !u.isAdmin() ) {   //Don't try to gag an OP
							u.setGagged(true);
							if( !strOn.equals(o.User.Nick) ) {  //Only if it isn't me...
								SystemMsg(Main.i18n.tr(">> {0} was GAGGED by {1}", strOn, strUser));
								String html2 = Main.i18n.tr("Message purged from {0} (Gagging) by {1}", htmlText(strOn), htmlText(strUser));

								JSViewRun("replaceAllPosts('" + jsLiteral(strOn) + "', '" + jsLiteral(html2) + "')");
								if (FLog) {
									addLog("<cmd>" + StringParser.Tokens("PURGE", strOn, 0, html2));
								}
							} else {
								SystemMsg(Main.i18n.tr(">> You have been Gagged"));
							}
						}
						break;
					case "UG":    //Remove from gagged users list
						// UG always clears the gag.
						u.setGagged(false);
						SystemMsg(Main.i18n.tr(">> {0} was UNGAGGED by {1}", strOn, strUser));
						break;
					case "FT":    //Force Aspect
						SystemMsg(Main.i18n.tr(">> {0} changed the aspect of the channel", strUser));
						break;
					// KB records the ban, then falls through into KI, as there is no break.
					case "KB":	 //Kick and Ban
						Log.debug("Chat::BAN  %s  Banned %s from #%s", strUser, strOn, FChannel);
						if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
							RoomProperties.setOperator(strOn, FChannel, 3, true); // Banning
						}
					case "KI":		//ONLY KICK
						Log.debug("Chat::Kick  %s  kicked %s from #%s", strUser, strOn, FChannel);
						// A kick of us, unless we own the room, closes the tab and shows the
						// reason in a dialog; the reason token is read only when the dialog is
						// built.
						if( strOn.equalsIgnoreCase(s.getNick()) ) {    //Kick  (silently)
							if( !u.isOwner() ) {
								Platform.runLater(() -> {
									WM.close("#" + FChannel);
									final VBox st = new VBox();
									final Label lblReason = new Label("\n  " + sp.GetToken());
									lblReason.setStyle("-fx-font-weight: 400; -fx-font-size: 20");
									st.getStyleClass().add("FTDialog");
									st.setPrefHeight(200);
									st.setPrefWidth(600);
									st.getChildren().add(
											new Label(" " + Main.i18n.tr("You were kicked from #{0} by {1}", FChannel, strUser), new ImageView(imgOperator)));
									st.getChildren().add(lblReason);
									showModal(st);
								});
								return true;
							} else {
								AlertMsg(Main.i18n.tr(">> {0} tried to kick you from the channel!! - {1}", strUser, sp.GetToken()));
							}
						}
						// Anyone but the owner is removed from the list, and KB also announces the
						// ban.
						if( !u.isOwner() ) {
							SystemMsg(Main.i18n.tr(">> {0} was kicked from the channel by {1}. {2}", strOn, strUser, sp.GetToken()));
							deleteChatUser(strOn);
							if( strOp.equals("KB") )	SystemMsg(Main.i18n.tr(">> {0} is now Banned from the channel ({1})", strOn, strUser));
						} else {
							SystemMsg(Main.i18n.tr(">> {0} tried to kick the owner ({1}) from the channel!!. {2}", strUser, strOn, sp.GetToken()));
						}
						break;
				}

				//Update in line user list with changes (commands)
				refreshUserList();
				// Every operator code ends with a list redraw.
				return true;		//OP set or change !!

			default:
				Log.error("CtrMsg:  Command not implemented: "+ strCtrl);
				break;
		}
		// Reached by codes that break out of the switch, including unknown ones.
		return false;

	}


	// Content of a JavaScript string literal: letters and digits as they are, any other char as \\uXXXX
	private static String jsLiteral(String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// Plain text to be shown inside HTML
	private static String htmlText(String value) {
		// & is replaced first so the entities added after it are not escaped again. Example: <Tom
		// & Jerry> becomes &lt;Tom &amp; Jerry&gt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}


	//Executed when a chat room variable arrives
	//Name and Value are already stored on roomVars
	protected void ValueArrived(String strUser, String strVar, String strValue) {
	}



	/**
	 * Sends a single line to one user
	 *
	 * @param strUser  Receipt user's nick
	 * @param strLine	  Message to send
	 */
	public void SendLineToUser(String strUser, String strLine) {
		// Nothing is sent without FUser or while we are gagged.
		if( FUser != null && !FUser.isGagged() ) {
			// The header carries room, own IP, line number 0, nick and mode.
			String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode) +StringParser.CH_SEP;
			String home = s.homedir + "home/img/emoticons/";
			home = home.replace("\\", "/");
			// The local emoticon folder becomes {HOME}, which the receiver swaps for its own
			// folder, and the text is escaped.
			strLine = strLine.replace(home, "{HOME}");
			if( chatClient != null ) {
				chatClient.SendUserMsg(strUser, strHeader, Utils.escapeString(strLine));
			}
		}
	}

    public void SendControlLineToUser(String strUser, String strLine)
    {
        // Same header as SendLineToUser, but the body is sent unescaped and without the gag check.
        String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode )+ StringParser.CH_SEP;
        chatClient.SendUserMsg(strUser, strHeader, strLine);
    }

    public void SendLine(String strLine)
    {
        // Nothing is sent before FUser is known.
        if (FUser == null) return;
        if (chatClient == null || !chatClient.IsConnected()) {
            AlertMsg( Main.i18n.tr("You are not connected at this time"));
            Log.debug("Chat::SendLine  chatClient disconnected");
            return;
        }

        // Control lines skip flood limits, commands and local rendering; they are handled locally
        // through CtrlMsg instead.
        Boolean blnCtrl = strLine.startsWith(StringParser.CH_SEP.toString());
        long elapsed = Utils.now().getTime() - FLastMsg.getTime();
        // Only plain lines sent within FFloodThreshold ms of the last send count toward flooding.
        if (!blnCtrl && (elapsed < FFloodThreshold)) {
            FFloodCount ++;
            if (FFloodCount > FFloodLimit)  {
                Log.debug("SendLine: Flooding... line ignored");
                AlertMsg( Main.i18n.tr("Please don't type so fast. That is flooding!"));
                FLastMsg = Utils.now();
                // A blocked line also restarts the clock and tightens both limits.
                FFloodThreshold += 100;
                if (FFloodLimit > 1) FFloodLimit--;
                return;
            }
        } else FFloodCount = 0;

        FLastMsg = Utils.now();

        if (!blnCtrl) {
            // Zero-width spaces are removed before the command checks.
            strLine = strLine.replace("\u200B", "");
            String stripped = Utils.stripHTML(strLine);
            // A line whose plain text starts with / is a command: it is run and kept in history,
            // but not sent as text.
            if (stripped.trim().startsWith("/")) {
               PerformCommand(strLine);
               AddLineToHistory(strLine);
               return;
            }
            // a leading whisper icon turns the line into a whisper command
            if (strLine.contains("whisper.png")) {
                // The text from the first <img through the sixth character after the first .png is
                // cut out, and the rest runs as a /WHISPER command.
                int nstart = strLine.indexOf("<img");
                int nicon  = strLine.indexOf(".png");
                strLine = strLine.substring(0,nstart) + strLine.substring(nicon+6);
                PerformCommand("/WHISPER " + strLine);
                return;
            }

            // The console icon, which typing /su inserts, sends the plain text as an su command.
            if (strLine.contains("console.png")) {
                suCommand(stripped);
                AddLineToHistory(strLine);
                return;
            }
        }

        // Each sent line takes the next shared line number, which also names the post in the view.
        int nLine = ++nSentLine;
        String strHeader;
        // The BYE control line gets a short header with no trailing separator. The header is made
        // before the local echo, so a STATUS line carries the mode it changes, as the members
        // check it.
        if (strLine.equals(StringParser.CH_SEP + "BYE")) {
            strHeader = StringParser.Tokens(FChannel,"BYE!", s.getNick());
        } else {
            // Other headers carry room, own IP, line number, nick, mode, avatar hash and server
            // port, the order FeedServerData reads after the room.
            strHeader = StringParser.Tokens(FChannel, FOwnIP, nLine, s.getNick(),
                    FUser.Mode, s.ImageHash, o.ServerPort) + StringParser.CH_SEP;
        }
        // Plain lines are shown and kept in history before sending.
        if (!blnCtrl) {
            AddLine(s.getNick(), s.ImageHash, nLine, strLine);
            AddLineToHistory(strLine);
        }
        else CtrlMsg(s.getNick(), strLine.substring(1));

        if (!blnCtrl) {
            // Sending a plain line ends the HTML mode a paste turned on.
            FHTML = false;
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\", "/");
            strLine = strLine.replace(home, "{HOME}");
            // Off Windows, file: becomes file:/ in outgoing text; receivers off Windows turn
            // file:/ back into file:.
            if (!OSUtils.isWindows()) {
                strLine = strLine.replace("file:", "file:/");
            }
            strLine = Utils.escapeString(strLine);
        }
        if ((chatClient != null) && !FUser.isGagged()) {
            // Under hb the line goes to each friend in the room separately, never to ourselves;
            // otherwise to the whole room. Gagged users send nothing.
            if (FHB) {
                for (ChatUser user : userList) {
                    if (User.isFriend(user.getName()) && !(user.getName().equalsIgnoreCase(o.User.Nick)))
                        chatClient.SendUserMsg(user.getName(), strHeader, strLine);
                }
            } else
                chatClient.SendChatMsg(strHeader, strLine);
        }
        // Sending clears this tab's unread marks.
        WM.removeAllMarks("#" + FChannel);
    }

    private String PrepareText(String html) {
        // Single quotes become &#39; and every backslash becomes a slash. Newlines, with \r\n
        // counted as one, become <br /> unless FHTML is set.
        String result = html.replace("'","&#39;");
        result= result.replace("\\", "/");
        // URLs are then turned into links by Utils.replaceURLs.
        result = Utils.replaceURLs(result,"");
        if (!FHTML) result = result.replaceAll("(\r\n|\n)", "<br />");
        return result;
    }

    private void refreshUserList() {
        // Sorting by UserComparator puts owners, operators and helpers first.
        Collections.sort(userList, new UserComparator());
        tbUsers.setItems(userList);
        // toggle column visibility to force the table to refresh
        TableColumn col = (TableColumn) tbUsers.getColumns().get(0);
        col.setVisible(false);
        col.setVisible(true);
        col = (TableColumn) tbUsers.getColumns().get(1);
        col.setVisible(false);
        col.setVisible(true);
        Integer intUsers = userList.size();
        // The label picks the singular or plural form for the count.
        lblUsers.setText(Main.i18n.trn("1 User", "{0} Users", intUsers, intUsers));
    }

    public String GetSelectedUser() {
        // Only the first selected row counts.
        ObservableList<ChatUser> selection = tbUsers.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return null;
        return selection.get(0).getName();
    }

    private User getUser(String strNick) {
        // Exact, case-sensitive match on the nick.
        for (ChatUser user: userList) {
            if (user.getName().equals(strNick)) {
               return user.user;
            }
        }
        return null;
    }

    private Boolean isModerator(String strNick) {
        User user = getUser(strNick);
        // Unknown users are not moderators; admins, owners and helpers are.
        if (user==null) return false;
        return (user.isAdmin() || user.isOwner() || user.isHelper());
    }

    private ChatUser getChatUser(String strNick) {
        for (ChatUser user: userList) {
            if (user.getName().equals(strNick)) {
                return user;
            }
        }
        return null;
    }
        // userlist functs
    private void Hello(String strData){
        // HELO data after the flag: nick, public IP, local IP, mode, three skipped tokens and
        // server port, the layout SendHELO writes.
        StringParser sp = new StringParser(strData);
        String strUser = sp.GetToken();
        String strIP = sp.GetToken();
        String strLocalIP = sp.GetToken();
        String strMode = sp.GetToken();
        sp.GetToken();
        sp.GetToken();
        sp.GetToken();
        Integer intServerPort = sp.GetTokenInt();

        User user = getUser(strUser);
        if (user == null) {
            user = new User();
            // Set the client IP address
            user.Address = strIP;
            user.LocalAddress = strLocalIP;
            user.ServerPort = intServerPort;
            user.Mode = strMode;
            // A new user is listed only when the HELO carries a public address; for a known user
            // all four values are replaced.
            if (!user.Address.isEmpty()) {
                userList.add(new ChatUser(strUser, user));
                refreshUserList();
                if (o.ShowJoins) SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strUser));
                WM.markTab("#" + FChannel, "green");
            }
        } else {
            // Set the client IP address
            user.Address = strIP;
            user.LocalAddress = strLocalIP;
            user.ServerPort = intServerPort;
            user.Mode = strMode;
        }
    }

    private void SendHELO(String strNick) {
        // HELO goes only to listed, unignored users once FUser is known, and tells them our
        // addresses, mode and port.
        User user = getUser(strNick);
        if (user == null) return;
        if (User.isIgnored(strNick)) return;
        if (FUser == null) return;
        // Create the header for the HELO message
        String strHelo = StringParser.Tokens(FChannel, "HELO", s.getNick(), FOwnIP,
            DownloadManager.getLocalIpAddress(), FUser.Mode, "PK", "", "FX", o.ServerPort);
        // Send the message to the named user
        chatClient.SendUserMsg(strNick, strHelo, "");
    }

    /**
     * called when tab key pressed.
     */
    private void tabKeyProcess() {
        // Completes the last word to a member's nick and cycles on further TAB presses. Example:
        // users Andy, Anna and Bob, text an: TAB gives Andy; the next TAB sees the text ends with
        // that completion, keeps the prefix an and gives Anna; a third wraps to Andy.
        String curline =  (String)JSEditRun("getcurline()");
        String stripped = Utils.stripHTML(curline).trim();
        String lastWord = Utils.getLastWord(stripped).toLowerCase();
        // An empty last word does nothing.
        if (lastWord.isEmpty()) return;
        String lastWordReplace = Utils.getLastWord2Replace(stripped);
        String lastUser = "";
        String firstUser = "";
        // If the text ends with the last completed nick, that nick is the word replaced.
        if (!FLastTabUser.isEmpty() && stripped.endsWith(FLastTabUser)) {
            lastWord =  FLastTabUser.toLowerCase();
            lastWordReplace = lastWord;
        }
        lastWordReplace = lastWordReplace.trim();
        String checkWord = lastWord;
        // FLastTab holds the typed prefix and is kept only while the word still starts with it.
        if (!FLastTab.isEmpty()) {
            if (lastWord.startsWith(FLastTab)) {
                lastUser = lastWord;
                checkWord = FLastTab;
            }
            else
                FLastTab = "";
        }

        String word2replace = "";
        int n = 0;
        for (ChatUser u: userList) {
            String strUser = u.getName();
            String strLowerUser = strUser.toLowerCase();
            if (!strLowerUser.startsWith(checkWord)) continue;
            if (n==0)  firstUser =strUser;
            n++;
            // While cycling, names before the last completion are skipped, and reaching it clears
            // lastUser so the next match is chosen.
            if (!lastUser.isEmpty() && (lastUser.compareTo(strLowerUser) != 0)) continue;
            if (strLowerUser.equals(lastUser)) {  // went full circle
               lastUser = "";
               continue;
            }
            // A nick equal to the prefix is not offered.
            if (!strUser.equalsIgnoreCase(checkWord)) {
               word2replace = strUser;
               FLastTab = checkWord;
            }
            break;
        }
        // Past the last match the cycle wraps to the first.
        if (!FLastTab.isEmpty() && word2replace.isEmpty()) word2replace = firstUser;

        if (!word2replace.isEmpty()) {
            FLastTabUser = word2replace;
            // Both words are escaped for the double-quoted script arguments.
            JSEditRun("chatReplace(\"" + jsStringContent(lastWordReplace) + " \",\"" + jsStringContent(word2replace) + "\")");
        } else {
            // No match inserts a space and five non-breaking spaces.
            JSEditRun("insertHTML(\" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\")");
        }
        FocusEditor(false);
    }

    private void editCustomColors() {
        WM.openPreferences(4);
    }

    private static String jsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }


    private void setupPrivateChat() {
        // Sends the invitations for a new private chat once, to each nick in the comma-separated
        // PC_Dest tag.
        if (FPrivateChatSet) return;
        FPrivateChatSet = true;
        // Send invite to users
        ConnectionManager CM = ConnectionManager.getInstance();
        StringParser sp = new StringParser(joinTags.get("PC_Dest"));
        while (sp.hasnext(',')) {
            String strUser = sp.GetToken(',');
            String strHost = chatClient.getHostCode();
            String strIP = chatClient.getIP();
            int nPort = chatClient.getPort();
            Log.debug("Chat::Inviting %s to join Private chat %s  at %s:%d", strUser, FChannel, strHost, nPort);
            // Each invitation carries a copy of the join tags without keys, passwords, welcome,
            // status, favourite and user list entries, plus the private chat flag, our nick as
            // owner and the theme.
            TagValues tags = new TagValues(joinTags);
            tags.remove("key");
            tags.remove("keyPassword");
            tags.remove("keyIP");
            tags.remove("keyPort");
            tags.remove("keyHash");
            tags.remove("welcome");
            tags.remove("OwnerStatus");
            tags.remove("OpStatus");
            tags.remove("Favourite");
            tags.remove("bannedList");
            tags.remove("opList");
            tags.remove("helperList");
            tags.set("PrivateChat", true);
            tags.set("PC_Owner", o.User.Nick);
            tags.set("Theme",FCSS);
            tags.set("1",1);
            CM.sendRequest(strUser, "IV",
              StringParser.Tokens(FChannel, strHost, strIP, nPort, CM.getFlags(), true, false, true, FHostLocalIP, tags.export()));
        }
    }

    public static void startPrivateChat(String strUsers) {
        Status s = Status.getInstance();
        // Starts from the private chat template's tags and adds the private flags, owner, target
        // users and, when missing, allowOutvites and allowLog.
        TagValues tags = new TagValues(rooms.getTags(s.PrivateChatTemplate));
        tags.add("PrivateChat", Boolean.TRUE);
        tags.add("Private", Boolean.TRUE);
        tags.add("PC_Owner", s.getNick());
        tags.add("PC_Dest", strUsers);
        if (!tags.tagExists("allowOutvites")) tags.add("allowOutvites", true);
        if (!tags.tagExists("allowLog")) tags.add("allowLog", true);
        // The name is Private:: plus the shared counter; /JOIN treats names with a colon as
        // private.
        String strRoom = "Private::" + (nSentLine ++);
        s.nodeClient.openPrivateRoom(strRoom, tags.toString());
    }

    public Boolean isOverriding() {
        return FOverride;
    }

    private void setupMenus() {
        // The room's saved Log setting wins over the chat option default.
        if (!rooms.isProperty(FChannel,"Log"))
            FLog = o.Chat.LogRoom;
        else
            FLog = rooms.getBoolean(FChannel, "Log");
        FBeep = rooms.getBoolean(FChannel, "Beep");
        setSoundsMenu();

        RadioMenuItem cmFreeze = new RadioMenuItem(Main.i18n.tr("Freeze chat"));
        cmFreeze.setOnAction(e -> onFreezeToggled(cmFreeze, e));

        MenuItem cmClear =  new MenuItem(Main.i18n.tr("Clear"));
        cmClear.setOnAction(this::onClearChat);

        cmLog.setSelected(FLog);
        cmLog.setOnAction(this::onLogToggled);

        CheckMenuItem cmBeep = new CheckMenuItem(Main.i18n.tr("Beep"));
        cmBeep.setSelected(FBeep);
        cmBeep.setOnAction(e -> onBeepToggled(cmBeep, e));

        CheckMenuItem cmOverride = new CheckMenuItem(Main.i18n.tr("Override chat theme"));
        cmOverride.setSelected(FOverride);
        cmOverride.setOnAction(e -> onOverrideToggled(cmOverride, e));

        MenuItem cmChatCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmChatCopy.setOnAction(this::onChatCopy);

        MenuItem cmCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmCopy.setOnAction(this::onEditCopy);

        MenuItem cmPaste = new MenuItem(Main.i18n.tr("Paste"));
        cmPaste.setOnAction(this::onPaste);

        // Before each context menu shows, its Copy and Paste items are enabled only when there is
        // something to copy or paste.
        cmChat.setOnShowing(e -> onChatMenuShowing(cmChatCopy, e));

        cmEdit.setOnShowing(e -> onEditMenuShowing(cmCopy, cmPaste, e));

        cmChat.getItems().addAll(cmFreeze, cmClear, cmLog, cmBeep, cmOverride, cmSounds, cmChatCopy);
        cmEdit.getItems().addAll(cmCopy, cmPaste);

        // The toolbar's operator menu is copied into the user context menu.
        Tools.copyMenu(mnuOperator, cmOperator);
        mnuInvite.setOnShowing(this::handleInviteMenuShow);

        // The user context menu reuses the menu items declared in the FXML.
        cmUser.getItems().addAll(miProfile, miAddContacts, mnuInvite,
            cmOperator, cmCustomMessages, miGetList, miPrivateChat, miWhisper, miWhisperLock, miSendFile, miSendMessage,
            miEditNotes, miIgnoreUser, miBanUser, new SeparatorMenuItem(), miSoundAlert, miPing);

        // A saved scale of 0 means unset and becomes 1.0.
        if (s.chatFontSize == 0) s.chatFontSize = 1.0;
        // Slider from 0.7 to 1.3 with major ticks every 0.3 and two minor ticks between, so
        // snapping gives steps of 0.1.
        Slider fontSize = new Slider(0.7, 1.3, s.chatFontSize);
        fontSize.setTooltip(new Tooltip(Main.i18n.tr("Make font larger or smaller")));
        fontSize.setMajorTickUnit(0.3); // delta 0.3
        fontSize.setMinorTickCount(2);
        fontSize.setSnapToTicks(true);
        fontSize.setShowTickMarks(true);
        fontSize.setBlockIncrement(0.1); // delta 0.1
        fontSize.valueProperty().addListener(this::onFontSizeChanged);
        // A fixed font scale in the options beats the saved slider value.
        if (o.FontSize > 0.0) {
            chatView.setFontScale(o.FontSize);
            editView.setFontScale(o.FontSize);
        } else if (s.chatFontSize > 0.0) {
            chatView.setFontScale(s.chatFontSize);
            editView.setFontScale(s.chatFontSize);
        }
        CustomMenuItem customMenuItem = new CustomMenuItem(fontSize);
        customMenuItem.setGraphic(imgFontsize);
        actions.getItems().add(customMenuItem);

        // The wrapping dispatchers open the context menus on a right click in the chat view and
        // the editor.
        EventDispatcher chatDispatcher = chatView.getEventDispatcher();
        chatView.setEventDispatcher(new ChatViewMenuEventDispatcher(chatDispatcher));
        EventDispatcher editDispatcher = editView.getEventDispatcher();
        editView.setEventDispatcher(new EditViewMenuEventDispatcher(editDispatcher));

        cmUser.setOnShowing(this::handleInviteMenuShow);
        // Opening the actions menu closes the custom messages context menu.
        actions.showingProperty().addListener((
            ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                 cmCustomMessages.hide();
            }
        });
        setCustomMessages();
        cmSounds.setOnShowing((Event e) -> {
            cmSounds.setStyle("-fx-color: transparent;");
        });

    }

    public static void resetSoundPacks() {
        // The next setSoundsMenu call then walks the sounds folder again.
        soundPacks.clear();
    }

    /**
     * Wraps the chat view's dispatcher: a secondary-button mouse event is consumed and opens
     * cmChat at the pointer, and every event is still passed to the original dispatcher.
     */
    public class ChatViewMenuEventDispatcher implements EventDispatcher {
        private final EventDispatcher originalDispatcher;

        public ChatViewMenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    event.consume();
                    cmChat.show(chatView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            // pass on to original dispatcher
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    /**
     * Same wrapping for the editor, opening cmEdit.
     */
    public class EditViewMenuEventDispatcher implements EventDispatcher {
        private final EventDispatcher originalDispatcher;

        public EditViewMenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    event.consume();
                    cmEdit.show(editView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            // pass on to original dispatcher
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

	/**
	 * Creates sounds menu found in the sounds folder home/sounds and subdirectories
	 */
	public void setSoundsMenu() {
		// Builds the Sounds menu from the folders under home/sounds; only the first call after
		// startup or resetSoundPacks walks the folder tree.
		cmSounds.getItems().clear();
		Path soundsFolder = new File(s.homedir + "home/sounds/").toPath();
		if (soundPacks.isEmpty()) {
			try {
				Log.debug("setSoundsMenu: SCANNING sounds folders");
				Files.walkFileTree(soundsFolder, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path child, BasicFileAttributes attrs) {

						// A file joins the pack named by Utils.getLastFolder of its path.
						String folder = Utils.getLastFolder(child.toFile().getAbsolutePath());
						String path = child.toFile().getAbsolutePath(), lpath = path.toLowerCase();
						if (lpath.endsWith(".mp3") || lpath.endsWith(".wav") || lpath.endsWith(".ogg")) {
							ArrayList<String> lstFolder = soundPacks.get(folder);
							if (lstFolder == null) {
								lstFolder = new ArrayList<>();
								soundPacks.put(folder, lstFolder);
							}
							lstFolder.add(path);
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path child, BasicFileAttributes bfa) {
						try {
							// The System folder and everything under it is skipped.
							if (child.equals(new File(s.homedir + "home/sounds/System/").toPath()))
								return FileVisitResult.SKIP_SUBTREE;
							if (child.equals(new File(s.homedir + "home/sounds/").toPath()))
								return FileVisitResult.CONTINUE;
						} catch (Exception ex) {
						}
						return FileVisitResult.CONTINUE;
					}

				});
			} catch (IOException ex) {
				Log.error("Chat:setupSoundsMenu exception : " + ex);
			}
			Log.debug("setSoundsMenu: SCAN ended");
		}
		cmSounds.getItems().clear();
		// Recordings opens a file chooser for a saved voice recording.
		Menu mnuRecordings = new Menu(Main.i18n.tr("Recordings"), new ImageView(imgSoundRecordings));
		cmSounds.getItems().add(mnuRecordings);
		mnuRecordings.setOnAction(e -> onPostRecordedSound(e));

		soundPacks.forEach((folder, sndFiles) -> {

			// The pack folder named default is shown as More.
			Menu mnu = new Menu(folder.equals("default") ? Main.i18n.tr("More") : folder, new ImageView(imgSoundPack));
			mnu.setStyle("-fx-color: red;");
			cmSounds.getItems().add(mnu);

			Group g = new Group();
			// Each pack opens a PopOver with a grid of its sounds, a Keep Open check box and a
			// close button.
			PopOver pop = new PopOver(g);
			pop.setArrowSize(0);
			mnu.setOnAction(e -> onSoundPackageSelected(folder, pop, e));
			pop.setAutoHide(true);

			TilePane pane = new TilePane();
			Label lblTitle = new Label(" " + mnu.getText() + ":");
			lblTitle.setPrefWidth(160);
			lblTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 18;");
			CheckBox chkOpen = new CheckBox(Main.i18n.tr("Keep Open"));
			chkOpen.setPrefWidth(160);
			chkOpen.setAlignment(Pos.CENTER);
			Separator sep1 = new Separator();
			sep1.setPrefWidth(180);
			Button butClose = new Button();
			butClose.setStyle("-fx-padding:  -2 0 -2 0");
			butClose.setGraphic(imgClose);
			butClose.setAlignment(Pos.TOP_RIGHT);
			butClose.setOnAction(e -> onSoundPopOverAction(pop, e));
			pane.getChildren().addAll(lblTitle, sep1, chkOpen, butClose);
			pane.setStyle("-fx-background-color: transparent;");
			ScrollPane scroll = new ScrollPane();
			scroll.setStyle("-fx-background-color: -fx-color;");
			scroll.setContent(pane);
			scroll.setPrefSize(670, 250);
			g.getChildren().addAll(scroll);

			pane.setPrefColumns(4);
			for (String path : sndFiles) {
				Label lblSound = new Label(Utils.getFilenameOnly(path));
				// Packs of 200 files or more show names without the sound icon.
				if (sndFiles.size() < 200)
					lblSound.setGraphic(new ImageView(imgSound));
				lblSound.setPrefWidth(160);
				lblSound.setOnMouseClicked(event -> {
					// A click sends the path relative to the sounds folder as an SND line, records
					// it in the recent sounds and closes the menus unless Keep Open is checked.
					String sound = path.substring((s.homedir + "home/sounds/").length());
					SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + sound);
					addRecentSound(path);
					if (!chkOpen.isSelected()) {
						pop.hide();
						cmSounds.hide();
						cmChat.hide();
					}
				});
				pane.getChildren().add(lblSound);
			}

		});

		setRecentSounds();

	}

	/**
	 * Adds recent sounds menu to the soundsPacks menu
	 */
	private void setRecentSounds() {
		// Plain menu items in the Sounds menu are the recent entries, while Menus are the packs
		// and Recordings. The old entries are removed, then each recent sound is inserted at the
		// index equal to the pack count, so the newest, last in s.RecentSounds, ends up above the
		// others.
		List<MenuItem> recents = new ArrayList<>();
		for (MenuItem menu : cmSounds.getItems())
			if (!(menu instanceof Menu))
				recents.add(menu);

		for (MenuItem recent : recents)
			cmSounds.getItems().remove(recent);

		for (String path : s.RecentSounds) {
			MenuItem cmItem = new MenuItem(Utils.getFilenameOnly(path), new ImageView(imgSound));
			cmItem.setOnAction(e -> onRecentSound(path, e));
			cmSounds.getItems().add(soundPacks.size(), cmItem);
		}
	}

	/**
	 * Clear custom messages
	 */
	private void clearCustomMessages() {
		// Handlers and accelerators are detached before the items are dropped.
		for (MenuItem item : mnuCustomMessages.getItems()) {
			item.setOnAction(null);
			item.setAccelerator(null);
		}
		mnuCustomMessages.getItems().clear();
	}

	/**
	 * Creates custom messages menu from the custom messages setting
	 */
	private void setCustomMessages() {
		try {
			// Each line of s.CustomMessages makes one item: - is a separator, lines starting with
			// + continue the previous one, and blank lines or lines starting with ; or // are
			// skipped. Example: Hi,h:Hello $nick gives item Hi, sending Hello $nick on Alt+H.
			StringParser sp = new StringParser(s.CustomMessages);
			sp.NormalizeLines();
			clearCustomMessages();
			accels.clear();
			while (sp.hasnext()) {
				String strLine = sp.GetLine().trim();
				if (strLine.equals("-")) {
					mnuCustomMessages.getItems().add(new SeparatorMenuItem());
					continue;
				}
				// Continuation lines are joined without their +.
				while (sp.CopyLine().startsWith("+"))
					strLine += sp.GetLine().substring(1);
				if (strLine.trim().isEmpty()
						|| strLine.trim().startsWith(";")
						|| strLine.trim().startsWith("//"))
					continue;

				String strAccel = "";
				String strCaption, strMessage;
				// Only the first colon splits caption from message, so the message may contain
				// colons; with none the whole line is both.
				int nPos = strLine.indexOf(":");
				if (nPos < 0) // caption=message
					strCaption = strMessage = strLine;
				else {
					strCaption = strLine.substring(0, nPos);
					strMessage = strLine.substring(nPos + 1);

					nPos = strCaption.indexOf(",");
					if (nPos > 0) {
						strAccel = strCaption.substring(nPos + 1).trim().toLowerCase();
						strCaption = strCaption.substring(0, nPos);
					}
				}
				MenuItem cmItem = new MenuItem(strCaption);
				final String strMsg = strMessage;
				if (!strAccel.isEmpty()) {
					// The key is stored lowercased in accels and set as an ALT accelerator.
					cmItem.setAccelerator(KeyCombination.keyCombination("ALT+" + strAccel.toUpperCase()));
					accels.put(strAccel, cmItem);
				}
				cmItem.setOnAction(e -> onCustomMessage(strMsg, e));

				mnuCustomMessages.getItems().add(cmItem);
			}

			MenuItem cmItem = new MenuItem(Main.i18n.tr("Edit Custom Messages"));
			cmItem.setOnAction(e -> onEditCustomMessages(e));
			mnuCustomMessages.getItems().addAll(new SeparatorMenuItem(), cmItem);
			// The finished menu is copied into the context menu version.
			cmCustomMessages.getItems().clear();
			Tools.copyMenu(mnuCustomMessages, cmCustomMessages);

		} catch (Exception ex) {
			Log.error("Chat::setCustomMessages  Exception: " + ex);
		}
	}

	public static void EditCustomChatMessages(FTStage stage) {
		WM.openPreferences(6);
	}

	/**
	 * Replaces Bulk icons within sText
	 */
	private String replaceBulkIcons(String sText) {
		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		// processes bulk icons within strLine
		StringParser sp = new StringParser(sText);
		// Each space-separated word of two or more chars written as _name or :name: is looked up
		// as an icon and replaced wherever it occurs in the text.
		String result = sText;
		while (sp.hasnext(' ')) {
			String word = sp.GetToken(' ');
			if (word.length() < 2)
				continue;
			String strURL = null;
			if (word.startsWith("_"))
				strURL = PopupIcons.findIcon(word.substring(1));
			if (word.startsWith(":") && word.endsWith(":"))
				strURL = PopupIcons.findIcon(word.substring(1, word.length() - 1)); // has icon
			if (strURL == null)
				continue;
			String strImg;
			// Remote icons are a URL plus origin; in public rooms without the allowHTML property
			// their height is capped at 128, otherwise at 600.
			if (strURL.toLowerCase().startsWith("http")) {
				StringParser sp1 = new StringParser(strURL);
				String sURL = sp1.GetToken();
				String sOrigin = sp1.GetToken();
				if (!s.properties.getBoolean("allowHTML") && isPublic())
					strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\"  style=\"max-height:128\"/>";
				else
					strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:600\" />";
			} 
			else {
				// Local icons get {HOME} replaced by the emoticon folder.
				strImg = strURL.replace("{HOME}", home);
				strImg = "<img src=\"" + strImg + "\"/>";
			}
			result = result.replace(word, strImg);
		}
		return result;
	}

	/**
	 * Setup icons
	 */
	private void setupIcons() {
		popup = new PopupIcons();
		popup.setChat(this);

		// Called when an icon is picked; nothing is added once the line has 50 emoticons.
		popup.Register((strURL, strName) -> {
			if (checkemoticons(null))
				return;
			// Only basic, bonus and emoji icons follow the small and medium size settings.
			Boolean sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
			String home = s.homedir + "home/img/emoticons/";
			home = home.replace("\\", "/");
			strURL = strURL.replace("{HOME}", home);
			if (strURL.toLowerCase().startsWith("http")) {
				StringParser sp = new StringParser(strURL);
				String sURL = sp.GetToken();
				String sOrigin = sp.GetToken();
				String strImg;
				if (!s.properties.getBoolean("allowHTML") && isPublic())
					strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:128\"/>";
				else
					strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:600\" />";
				String strLink;
				try {
					// Remote images get a link that calls app.captureImage with the URL-encoded
					// address, name and origin; &quot; is used because the link sits inside an
					// attribute.
					strLink = "javascript:app.captureImage(&quot;" + URLEncoder.encode(sURL, "ISO-8859-1")
							+ "&quot;, &quot;" + strName + "&quot;, &quot;" + sOrigin + "&quot;)";
				} catch (UnsupportedEncodingException ex) {
					Log.error(ex);
					return;
				}
				String script = "addImageLink('" + strImg + "', '" + strLink + "', '" + strName + "')";

				JSEditRun(script);
			} else {
				// Small and medium sizes give 20 and 24 pixel images.
				if (rmSmall.isSelected() && sizeable)
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=20 width=20>');");
				else if (rmMedium.isSelected() && sizeable)
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=24 width=24>');");
				else
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\">');");
			}
			editView.requestFocus();
		});

		popup.setOnHidden(e -> onPopupHidden(e));

	}

	private void setupUserTable() {

		// Both columns bind to the ChatUser name and icon properties, with cells that draw status
		// and role icons.
		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		icon.setCellValueFactory(new PropertyValueFactory<>("icon"));
		name.setMinWidth(100);
		icon.setMinWidth(28);
		icon.setMaxWidth(28);
		icon.setCellFactory(column -> new IconFormatCell());
		name.setCellFactory(column -> new UserFormatCell());

		tbUsers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tbUsers.setOnMouseClicked(e -> onUserDoubleClick(e));
		tbUsers.setContextMenu(cmUser);
		pnlEditor.heightProperty().addListener((ov, oldVal, newVal) -> onEditorHeightChanged(ov, oldVal, newVal));
		tbUsers.setPlaceholder(new Text("No users"));
		lblUsers.setOnMouseClicked(e -> onUserListRefreshClick(e));
		// The users panel starts at its minimum width and may grow to 250 px after 5 seconds.
		pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
		pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
		Tools.delayRun(5, () -> pnlUsers.setMaxWidth(250));
	}

	/**
	 * Performs silent rejoin to a room
	 */
	private void SilentRejoin() {
		Log.warn("Chat: RECONNECTION to %s detected.  Silent Rejoin room: %s", FHost, FChannel);
		// Asks the host to rejoin with the room name and private flag; FReconnecting keeps the
		// following setup quiet and stops setupRoom asking for the welcome message again.
		chatClient.ReJoin(StringParser.Tokens(FChannel, FPrivateRoom));
		FReconnecting = true;
	}

	/**
	 * Handle the welcome Message
	 */
	private void setWelcomeMessage(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		String strLine = sp.GetToken(); // message

		// $nick and $channel are replaced in any case, and quoteReplacement keeps $ and \ in the
		// values literal.
		strLine = strLine.replaceAll("(?i)" + Pattern.quote("$nick"), Matcher.quoteReplacement(o.User.Nick));
		strLine = strLine.replaceAll("(?i)" + Pattern.quote("$channel"), Matcher.quoteReplacement(FChannel));

		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		strLine = strLine.replace("{HOME}", home);
		if (!OSUtils.isWindows())
			strLine = strLine.replace("file:///", "file:");

		// wraps plain text in html tags
		if (!strLine.trim().startsWith("<"))
			strLine = "<pre><font size=4><b>" + strLine + "</b></font></pre>";
		// FHTML is true only while the message contains </fhtml>, so PrepareText keeps its line
		// breaks, and is then restored.
		Boolean oldFHTML = FHTML;
		FHTML = strLine.contains("</fhtml>");
		strLine = strLine.replace("\u200B", "");

		FWelcomeMsg = strLine;
		if (!FWelcomeMsg.isEmpty())
			NotifyMsg(FWelcomeMsg);
		FHTML = oldFHTML;
	}

	/**
	 * Setup ChatRoom with topic and current users
	 */
	private void setupRoom(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		// Room data: channel, topic, mode, message count, user count, a continuation flag, then
		// one user tag set per token up to <end>. A topic of <refresh> marks a user list refresh
		// instead.
		sp.GetToken(); //channel
		String strTopic = sp.GetToken();
		if (strTopic.equals("<refresh>")) {
			RefreshUsersData(sp.toString());
			return;
		}
		FTopic = strTopic; //topic
		FMode = sp.GetToken(); // mode
		FNumMessages = sp.GetTokenInt(); // num-messages
		Log.debug("Chat::setupRoom for #%s  Mode=%s, Messages=%d, Topic=%s", FChannel, FMode, FNumMessages, FTopic);
		FAllowLog = Base.isMode(FMode, "l");
		FAllowInvites = Base.isMode(FMode, "i");
		WM.setTopic("#" + FChannel, FTopic);

		sp.GetToken(); //NumUsers
		Boolean blnCont = sp.GetTokenBool(); // cont
		FTickCount = 0;
		// A fresh setup clears the list and sets the topic label; a continuation adds to the list.
		if (!blnCont) {
			userList.clear();
			lblTopic.setText(FTopic);
		}
		while (sp.hasnext() && !sp.toString().startsWith("<end>")) {
			// In secure direct rooms each user entry is decoded with TagValues.Import first.
			String strUserData = FSecureDirect ? TagValues.Import(sp.GetToken()) : sp.GetToken();
			TagValues userTags = new TagValues(strUserData);
			User user = new User();
			String strNick = userTags.get("name");
			user.Mode = userTags.get("mode");
			user.Address = userTags.get("Address");
			user.ServerPort = userTags.getInt("ServerPort");
			user.LocalAddress = userTags.get("AddressLocal");
			// ignored users are left out of the user list
			if (!User.isIgnored(strNick)) {
				// Ignored users stay out of the list, but our own entry still sets FUser below.
				userList.add(new ChatUser(strNick, user));
			}
			if (strNick.equalsIgnoreCase(o.User.Nick)) {
				FUser = user;
				// Our mode is converted by NodeClient.getStatusModeString.
				FUser.Mode = NodeClient.getStatusModeString(FUser.Mode);
			}
		}
		/*
		 * sets the Helo for the users in the nick list (other than me)
		 */
		for (ChatUser cuser : userList) {
			// Every listed member other than us gets a HELO.
			if (!cuser.getName().equalsIgnoreCase(o.User.Nick))
				SendHELO(cuser.getName());
		}

		refreshUserList();
		// The welcome message is requested only outside a reconnect.
		if (!FReconnecting)
			chatClient.Operator("WM" + FChannel + StringParser.CH_SEP + s.getNick());

		FReconnecting = false;
		// Operator menus show when our mode has ow or o.
		final Boolean blnOperator = FUser != null && (Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "o"));
		cmOperator.setVisible(blnOperator);
		mnuOperator.setVisible(blnOperator);
	}

	/**
	 * Wrap up changes when closing chat
	 */
	public void close() {
		Log.debug("Chat::close for #%s,  last contacts room=%s", FChannel, s.lastRoom);
		// Unregisters the room, returns its client, picks another room to report if this was the
		// last one, removes the window and stops voice playback.
		allRooms.remove(FChannel);
		chatClient.ReturnChatClient(FChannel);
		if (s.lastRoom.equals(FChannel))
			SetLastChatRoom("");
		WM.removeWindow("#" + FChannel);
		playback.stop();
	}

    // Set current chat room
    public static void SetLastChatRoom(String strRoom) {
        Status s = Status.getInstance();
        Log.debug("SetLastChatRoom:   current: %s,  requested: %s, fav=%s",
                s.lastRoom, strRoom, s.ShowContactsRoom);
        // do nothing if room doesn't change or MyRoom control is disabled
        if (s.lastRoom.equals(strRoom) || !Options.getInstance().ShowMyRoom) {
            return;
        }
        // Picks the room reported to the node as our current room; nothing happens when it would
        // not change or the option is off.
        String sPrevious = s.lastRoom;
        // search for another room if requested room is not set
        if (strRoom.isEmpty()) {
            String foundRoom = "";
            // With no room given, the Contacts room is used if open, else the first public,
            // non-secret open room other than the current one, else none.
            if (s.ShowContactsRoom.isEmpty() || !allRooms.containsKey(s.ShowContactsRoom)) {
                for (Chat room : allRooms.values()) {
                    Log.debug("Main::setLastRoom:  trying : " + room.getRoomName());
                    if (room.isPublic()
                            && !s.lastRoom.equals(room.getRoomName())
                            && !room.isSecret()) {
                        foundRoom = room.getRoomName();
                        Log.debug("Main::setLastRoom:  found another : " + foundRoom);
                        break;
                    }
                }
            } else {
                foundRoom = s.ShowContactsRoom;
            }
            s.lastRoom = foundRoom;

        } else {
            // room specified, the open contacts room takes precedence
            if (!s.ShowContactsRoom.isEmpty() && allRooms.containsKey(s.ShowContactsRoom)) {
                // With a room given, an open Contacts room takes its place, and if that room was
                // already reported nothing is sent.
                if (sPrevious.equals(s.ShowContactsRoom)) {
                    return;
                }
                s.lastRoom = s.ShowContactsRoom;
            } else {
                s.lastRoom = strRoom;
            }

        }
        Log.debug(".... transmitting: " + s.lastRoom);

        // The result goes to the node as a CR user mode.
        s.nodeClient.UserMode("CR" + s.lastRoom);
    }

    public Scene getContent() {
        // The scene containing this tab's controls.
        return lblTopic.getParent().getScene();
    }

    private boolean statusChanged(String strStatus) {
        if (FUser == null) {
            return false;
        }

        if (strStatus.isEmpty()) {
            // An empty status means back to normal, a change only if our mode has a, b or u. Any
            // other status is a change when our mode does not contain it; mode o and status a is a
            // change.
            return Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b") || Base.isMode(FUser.Mode, "u");
        }
        return !FUser.Mode.contains(strStatus);
    }

    private void addLog(String strLine) {
        // Nothing is logged unless the room allows it; with voice logging on, each audio link in
        // the line has its post saved in the log folder.
        if (FAllowLog) {
            FTLog logger = new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel);
            logger.addLine(strLine);

            if (o.Chat.LogVoice) {
                // find all voice posts in this line
                for (int n = strLine.indexOf("ftopia:audio:"); n > -1; n = strLine.indexOf("ftopia:audio:", n + 1)) {
                    // The id runs to the next double quote, and a link without one ends the scan.
                    // Example: audio:10042 followed by a quote saves post 10042.
                    int f = strLine.indexOf('"', n);
                    if (f == -1) {
                        return;
                    }
                    String strId = strLine.substring(n + "ftopia:audio:".length(), f);
                    saveVoicePostLog(strId);
                }
            }
        }
    }

    public ChatClient getClient() {
        return chatClient;
    }

    ///////////////////////////////////////////////////////////////////////////
    //CALLBACKS  - Voice capture and playback
    ///////////////////////////////////////////////////////////////////////////
    // new voice post arrived, searches for a voicepost having that id
    // from a previous interrupted stream, if not found a new one is created
    private void VoicePostArrived(String strRequest) {
        // Header: post id, poster, bit rate, packet count of this block, origin and name.
        StringParser sp = new StringParser(strRequest);
        Integer nPostId = sp.GetTokenInt();
        String strUser = sp.GetToken();
        float bitRate = sp.GetTokenFloat();
        Integer nPackets = sp.GetTokenInt();
        String strOrigin = sp.GetToken();
        String strName = sp.GetToken();

        if (User.isIgnored(strUser)) {
            return;
        }
        // A known id is a further block of that post, so only the block counters are reset.
        if (voiceposts.containsKey(nPostId)) {
            currentvp = voiceposts.get(nPostId);
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
        } else {
            Log.debug("VoicePostArrived: New voice post, id=" + nPostId);
            currentvp = new VoicePost();
            currentvp.Id = nPostId;
            currentvp.currentBlockSize = nPackets;
            currentvp.currentBlockArrived = 0;
            currentvp.nPlayedSamples = 0;
            // A new post is 16-bit mono signed big-endian at the given rate; it gets a link in the
            // view and is queued in Playback.
            currentvp.format = new AudioFormat(bitRate, 16, 1, true, true);
            currentvp.metadata.add("poster", strUser);
            currentvp.metadata.add("room", FChannel);
            currentvp.metadata.add("name", strName);
            if (!strOrigin.isEmpty()) {
                currentvp.metadata.add("origin", strOrigin);
            }
            voiceposts.put(nPostId, currentvp);
            addVoicePostLink(currentvp);
            playback.checkQueue(nPostId);
        }
        Log.debug("Chat::VoicePostArrived from %s, bitRate=%f, packets=%d, id=%d", strUser, bitRate, nPackets, nPostId);
    }

    private void VoiceBlockArrived(int nPostId, ByteBuffer block, boolean last) {
        if (currentvp == null) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block: no current voice post!");
            return;
        }
        // Blocks for any post other than the current one are dropped.
        if (nPostId != currentvp.Id) {
            Log.error("Chat::VoiceBlockArrived: Invalid voice block arrived, expected=%d,  arrived=%d", currentvp.Id, nPostId);
            return;
        }
        currentvp.packets.add(block);
        currentvp.currentBlockArrived++;
        // The length in samples is packet count times frame size, used for the progress bar.
        currentvp.nTotalSamples = currentvp.packets.size() * currentvp.getFrameSize();
        // play when the complete voicepost was received or enough packets
        // have been gathered
        if (!capturing && o.Chat.PlayVoicePostsOnArrival && !o.Chat.DisableSounds && !o.Chat.DisableSoundCmd
                && !Base.isMode(FUser.Mode, "b") && !Base.isMode(FUser.Mode, "u")) {
            // Play on arrival needs no capture running, the option on, sounds allowed and our mode
            // without b or u. Packets are decoded and played in batches of 16, or sooner at the
            // end of a block.
            packets.add(block);
            if ((currentvp.currentBlockArrived == currentvp.currentBlockSize) || (packets.size() >= 16)) {
                try {
                    opus.setDecoderSampleRate(currentvp.getBitrate());
                    ShortBuffer decodedFromNetwork = opus.decode(packets);
                    playback.start();

                    playback.play(decodedFromNetwork, nPostId, currentvp.getBitrate());
                    packets.clear();
                } catch (Exception ex) {
                    Log.error("Chat::VoiceBlockArrived: playing error: " + ex);
                }
            }
        }
        // The last block sets the duration shown next to the link.
        if (last) {
            // final received
            addVoicePostLinkDuration(currentvp);
            if (FLog && FAllowLog && o.Chat.LogVoice) {
                // the log's copy, kept when the link came, gets the block's packets too
                Platform.runLater(() -> saveVoicePostLog(String.valueOf(nPostId)));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // VOICE
    private void captureVoice() {
        // Gagged users, and those without FUser, cannot post voice.
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        // if not capturing, start it
        if (!capturing) {
            setButtonCapture(true);
            capturing = true;
            // The post id is (++nSentLine)*2+10000; see nSentLine.
            int nLine = ++nSentLine * 2 + 10000;
            capturingvp = new VoicePost();
            // Capture runs at 16 kHz, 16-bit mono, signed big-endian, and the encoder uses the
            // same rate.
            AudioFormat format = new AudioFormat(16000, 16, 1, true, true);
            capturingvp.format = format;
            capturingvp.Id = nLine;
            capturingvp.metadata.add("poster", s.getNick());
            capturingvp.metadata.add("room", FChannel);
            voiceposts.put(nLine, capturingvp);
            nBlocks = 0;

            Log.debug("Starting VOICE capture");
            capture.setFormat(format);
            capture.start();
            opus.setEncoderSampleRate((int) format.getFrameRate());
            // set on-the-fly compression
            capture.setOnData((samples, last) -> {
                Log.debug("... captured block size: " + samples.remaining());
                // Each captured block is Opus-encoded, added to the local post and sent with a
                // header of room, id, nick, rate, packet count and nick again.
                List<ByteBuffer> packs = opus.encode(samples);
                capturingvp.packets.addAll(packs);
                String strHeader = StringParser.Tokens(FChannel, nLine, s.getNick(),
                        format.getFrameRate(), packs.size(), s.getNick());
                // A capture stops after 60 blocks, or 120 in secure direct rooms.
                int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
                // A recording under 30 packets when the last block arrives is dropped with a
                // warning instead of being sent.
                if (last && capturingvp.packets.size() < 30) {
                    Log.warn("Chat::captureVoice Message too sort, skipping (%d)", capturingvp.packets.size());
                    Platform.runLater(() -> {
                        AlertMsg(Main.i18n.tr("Message too short, keep the button pressed while you speak"));
                        setButtonCapture(false);
                    });
                    capturing = false;
                    return;
                }

                chatClient.SendVoice(packs, nLine, strHeader);
                nBlocks++;

                if (nBlocks == MaxAllowedBlocks) {
                    Log.warn("Chat::captureVoice  maximum blocks reached (%d), stopping capture", MaxAllowedBlocks);
                    capture.stop();
                }
                // The last block ends the capture on the FX thread.
                if (last) {
                    // end of voice stream
                    Platform.runLater(this::capturingStop);
                }
            });

        } else {
            // already capturing, stop 
            capture.stop();
            // Pressing while a capture runs stops it.
            setButtonCapture(false);
            capturingStop();
        }
    }

    // Saves a VoicePost to disk
    private void saveVoicePost(String strId) {
        // The id is read from the link text; unknown ids do nothing.
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            return;
        }
        String strAuthor = vp.metadata.get("poster");
        // A missing origin becomes the poster.
        if (vp.metadata.get("origin").isEmpty()) {
            vp.metadata.add("origin", strAuthor);
        }
        Log.debug("Chat::saveVoicePost  saving post Id=%d", nPostId);
        String strName = vp.metadata.get("name");
        // Without a name, one is built as poster-yy-MMM-dd_HH-mm-id from the current time.
        if (strName.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
            strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
        }
        String fname = strName;
        InputQuery.create(Main.i18n.tr("Enter the Audio name"), strName, getStage(), (bOk, strFileName) -> {
            if (bOk) {
                // Saved under audio/, in a subfolder per poster when CreateSubdirs is set; a
                // changed name is also stored in the post.
                String strFolder = s.home + "audio/" + (o.CreateSubdirs ? strAuthor + "/" : "");
                new File(strFolder).mkdirs();
                if (!strFileName.equals(fname)) {
                    vp.metadata.add("name", strFileName);
                }
                vp.save(strFolder + strFileName);
            }
        });
    }

    // Saves a VoicePost to the room's log folder
    private void saveVoicePostLog(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            return;
        }
        String strAuthor = vp.metadata.get("poster");
        if (vp.metadata.get("origin").isEmpty()) {
            vp.metadata.add("origin", strAuthor);
        }
        Log.debug("Chat::saveVoicePostLog  logging post Id=%d", nPostId);
        String strName = vp.metadata.get("name");
        if (strName.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
            strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
        }
        // Saved without asking, in the room's log folder under audio/, named by the id.
        String strFolder = s.home + "log" + File.separator + FChannel + File.separator + "audio/";
        new File(strFolder).mkdirs();
        vp.metadata.add("name", strName);
        vp.save(strFolder + strId);
    }

    // Posts a saved audio post
    private void postRecordedSound() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }
        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose a recording"));
        File initFile = new File(s.home + "audio/");
        if (initFile.exists()) {
            dlg.setInitialDirectory(initFile);
        }
        // Only .ftaudio recordings can be picked.
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix Audio"), "*.ftaudio"));
        File audio = dlg.showOpenDialog(btnEmoticons.getScene().getWindow());
        if (audio == null) {
            return;
        }
        VoicePost vp = VoicePost.load(audio.getAbsolutePath());
        if (vp != null) {
            Log.debug("Chat: Posting voice recording: %s from %s", audio.getName(), vp.metadata.get("origin"));
            // A loaded recording gets a new id and us as poster, is shown in the view and is sent
            // in blocks.
            int nPostId = ++nSentLine + 10000;
            vp.Id = nPostId;
            vp.metadata.set("poster", s.getNick());
            voiceposts.put(nPostId, vp);

            addVoicePostLink(vp);
            addVoicePostLinkDuration(vp);

            // send the recording in blocks
            int nSentBlocks = 0;   // to limit the amount of traffic
            // Blocks hold up to 144 packets, and at most 5 blocks, 10 in secure direct rooms, are
            // sent. Example: 800 packets send 5 blocks of 144 and the last 80 are cut.
            int MaxAllowedBlocks = FSecureDirect ? 10 : 5;
            int nLeft = vp.packets.size();
            int nCur = 0;
            while (nLeft > 0) {
                int nPacks = nLeft > 144 ? 144 : nLeft;
                String strHeader = StringParser.Tokens(FChannel, nPostId, s.getNick(),
                        vp.getBitrate(), nPacks, vp.metadata.get("origin"), vp.metadata.get("name"));
                List<ByteBuffer> postblock = vp.packets.subList(nCur, nCur + nPacks);
                chatClient.SendVoice(postblock, nPostId, strHeader);
                nCur += nPacks;
                nLeft -= nPacks;
                // limited number of blocks, higher on a secured direct chat
                if (++nSentBlocks == MaxAllowedBlocks && nLeft > 0) {
                    Log.warn("Chat::postRecordedSound: Max recording size reached, post truncated, packets left: %d", nLeft);
                    break;
                }
            }

        }

    }

    // Plays a voice post. Plays only if not already playing
    private void playVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        // A post already playing is not started again.
        if (playback.checkPlaying(nPostId)) {
            return;
        }
        playback.start();
        playback.checkQueue(nPostId);
        VoicePost vp = voiceposts.get(nPostId);
        if (vp == null) {
            Log.error("Chat::playVoicePost post id=%d  NOT FOUND", nPostId);
            return;
        }

        Log.debug("Chat::playVoicePost  playing post Id=%d, bitrate=%d", nPostId, vp.getBitrate());
        int nLeft = vp.packets.size();
        int nCur = 0;
        vp.nPlayedSamples = 0;
        // Progress is reset, then the post is decoded and queued in chunks of 16 packets.
        vp.nTotalSamples = vp.packets.size() * vp.getFrameSize();
        while (nLeft > 0) {
            int nPacks = nLeft > 16 ? 16 : nLeft;   // play up to 16 packets at a time
            List<ByteBuffer> playblock = vp.packets.subList(nCur, nCur + nPacks);
            opus.setDecoderSampleRate(vp.getBitrate());
            ShortBuffer decodedFromNetwork = opus.decode(playblock);
            playback.play(decodedFromNetwork, nPostId, vp.getBitrate());
            nCur += nPacks;
            nLeft -= nPacks;
        }

    }

    // adds a link to last voice post for playing it and puts it on queue
    private void addVoicePostLink(VoicePost vp) {
        // The link line is added on the FX thread; poster, name and origin are HTML-escaped.
        Platform.runLater(() -> {
            String strUser = vp.metadata.get("poster");
            String strName = vp.metadata.get("name");
            String htmlUser = escapeHtml(strUser);
            String htmlName = escapeHtml(strName);

            // Without a name the link says the user posted a voice message.
            String strLink = String.format("<a id=\"p\" href=\"ftopia:audio:%d\" data-origin=\"%s\" title=\"" + Main.i18n.tr("click to play") + "\">%s</a>",
                    vp.Id, escapeHtml(vp.metadata.get("origin")),
                    strName.isEmpty() ? Main.i18n.tr("{0} posted a voice message", htmlUser) : Main.i18n.tr("{0} posted: {1}", htmlUser, htmlName));
            String strImgSave = s.homedir + "home/css/img/save24.png";
            String strSaveLink = String.format("<a href=\"ftopia:audiosave:%d\" title=\"" + Main.i18n.tr("save voice post") + "\"><img src=\"file:/%s\"/></a>",
                    vp.Id, strImgSave);
            if (!OSUtils.isWindows()) {
                strSaveLink = strSaveLink.replace("file:/", "file:");
            }
            // The line has the post class and close button like chat posts, an empty cell for the
            // duration, a save link only when logging is allowed, and a progress bar div.
            String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + vp.Id + "\">"
                    + getCloseButton(strUser, vp.Id)
                    + "<table class=\"play\"><tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"ptd\">"
                    + "<span  class=chatlink2>" + strLink + "</span>"
                    + "</td><td id=\"d\" style=\"width:25%\"> </td>"
                    + ((FAllowLog) ? "<td width=60>" + strSaveLink + " </td>" : "")
                    + "</tr></table><div class=bar></div></div>";
            // play link entry
            JSViewRun("addLine('" + lineData + "')");
            WM.markTab("#" + FChannel, "red");

            if (FLog) {
                addLog(lineData);
            }
        });
    }

    // encodes plain text for use inside the HTML line passed to the chat view
    private static String escapeHtml(String text) {
        // null becomes an empty string. Besides the usual entities, backslash, line breaks, U+2028
        // and U+2029 become numeric entities, so the result can also sit in a single-quoted script
        // string.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\u2028': sb.append("&#8232;"); break;
                case '\u2029': sb.append("&#8233;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // sets the total length to the last voice post line added to view
    private void addVoicePostLinkDuration(VoicePost vp) {
        // set the duration
        int duration = (int) Math.round(vp.getDuration() + 0.5);
        // Math.round(duration+0.5) rounds up for most values: 3.2 s shows 4 s, and 3.0 s also
        // shows 4 s.
        Log.debug("Chat: setting voice post %d  duration: %f s", vp.Id, vp.getDuration());
        String strDuration = String.format("%d s", duration);
        Platform.runLater(() -> {
            JSViewRun("voiceduration('" + vp.Id + "', '" + strDuration + "')");
        });
    }

    private void updateVoicePostProgress(int id, int addedSamples) {
        VoicePost vp = voiceposts.get(id);
        // Posts without a known length show no progress.
        if (vp.nTotalSamples == 0) {
            return;
        }
        vp.nPlayedSamples += addedSamples;
        // Fraction of the post played, from 0 to 1.
        double percent = (double) vp.nPlayedSamples / vp.nTotalSamples;
        Platform.runLater(() -> {
            JSViewRun("voiceprogress('" + vp.Id + "', " + percent + ")");
        });
    }

    // Called when button is pressed
    @FXML
    private void handleVoiceAction(MouseEvent event) {
        // Pressing the mic starts a capture, or stops one already running.
        Log.debug("Voice pressed");
        captureVoice();
    }

    // Called when button is released
    @FXML
    private void handleVoiceStop(MouseEvent event) {
        Log.debug("Voice released");
        // Releasing stops the capture unless Alt+V started it or Shift is held.
        if (!FKeyCapture && !GarnoNo.ShiftDown) {
            setButtonCapture(false);
            capture.stop();

        }
        FKeyCapture = false;
    }

    // end voice capture
    private void capturingStop() {
        // Runs once per capture: shows the post and its duration, then disables the mic for 5
        // seconds.
        if (!capturing) {
            return;
        }
        Log.debug("VOICE capture ended");
        capturing = false;
        setButtonCapture(false);
        addVoicePostLink(capturingvp);
        addVoicePostLinkDuration(capturingvp);
        // temporarily disable mic button
        btnVoice.setDisable(true);
        Tools.delayRun(5, () -> {
            btnVoice.setDisable(false);
        });
        FocusEditor(false);
    }

    // Turns on/off the button state by adding/removing shadow effect
    private void setButtonCapture(boolean bActive) {
        // Glow colors depend on whether the light theme is active.
        ImageView iv = (ImageView) btnVoice.getGraphic();
        boolean blnLight = GarnoNo.isLightTheme();
        if (bActive) {
            btnVoice.setEffect(new DropShadow(55, (blnLight) ? Color.BLUEVIOLET : Color.YELLOW));
            iv.setEffect(new DropShadow(10, (blnLight) ? Color.YELLOW : Color.BLUE));
        } else {
            iv.setEffect(null);
            btnVoice.setEffect(null);
        }
    }

    // Sets up voice capture and playback subsystem, and sets up ui controls for
    // visual feedback of the status.
    private void setupVoice() {
        btnVoice.setTooltip(new Tooltip(Main.i18n.tr("Post voice Message - Keep Pressing while talking")));
        // Playback events are forwarded to the chat page's voice scripts on the FX thread;
        // progress updates go to updateVoicePostProgress.
        playback.onEvent(new Playback.PlayEvent() {

            @Override
            public void onStart(int id) {
                Log.debug("Voice post started: " + id);
                Platform.runLater(() -> JSViewRun("voiceplay('" + id + "')"));
            }

            @Override
            public void onEnd(int id) {
                Log.debug("Voice queue emptied, block stopped: " + id);
                Platform.runLater(() -> JSViewRun("voicestop('" + id + "')"));
            }

            @Override
            public void onQueue(int id) {
                Log.debug("Voice post queued: " + id);
                Platform.runLater(() -> JSViewRun("voicequeue('" + id + "')"));
            }

            @Override
            public void onQueueRemove(int id) {
                Log.debug("Voice post removed from queue: " + id);
                Platform.runLater(() -> JSViewRun("voicequeueremove('" + id + "')"));
            }

            @Override
            public void onUpdate(int id, int addedSamples) {
                updateVoicePostProgress(id, addedSamples);
            }
        });

    }

  public static Chat setup(TagValues joinVars) {

    // Configures the controller held in instance, set by initialize during the FXML load, so it
    // must be called right after loading this tab.
    final Chat me = instance;
    me.FChannel = joinVars.get("Channel");
    me.FPassword = joinVars.get("Pass");
    me.FHost = joinVars.get("Host");
    me.FHostIP = joinVars.get("HostAddress");
    me.FHostLocalIP = joinVars.get("HostLocalAddress");
    me.FSecureDirect = joinVars.getBoolean("DCC");
    me.FCSS = joinVars.get("Theme");
    me.FPort = joinVars.getInt("HostPort");
    me.FHostFlags = joinVars.get("flags");
    me.FPrivateRoom = joinVars.getBoolean("Private");
    me.FMode = joinVars.get("Mode");
    // The whole join tag set is kept for later use.
    me.joinTags = joinVars;

    me.setupWindow();
    return me;
  }

  private void setupWindow() {

    // Without the editor script or the default stylesheet, a reinstall dialog is shown and nothing
    // else is set up.
    String home = s.homedir + "home";
    File editorScript = new File(home + "/js/chateditor.js");
    if (!editorScript.exists() || !Utils.FileExists(home + "/css/style.css")) {
      VBox pane = new VBox();
      pane.getStyleClass().add("FTDialog");
      pane.setPrefHeight(200);
      pane.setPrefWidth(300);
      pane.getChildren().add(new Label(Main.i18n.tr("Norlenix needs to be re-installed!")));
      pane.getChildren().add(new Label(Main.i18n.tr("Important Files are missing")));
      GarnoNo.showModalMessage(pane);
      return;
    }

    // be sure room is fixed up
    if (!rooms.get(FChannel, "Theme").equals(FCSS)) {
      // The room's saved theme is kept in step with the join theme.
      rooms.put(FChannel, "Theme", FCSS);
    }

    // The room's override setting wins over the chat option.
    FOverride = rooms.isProperty(FChannel, "override") ? rooms.getBoolean(FChannel, "override") : o.Chat.Override;

    String CSS = FCSS, strFile = home + "/css/" + CSS + ".css";
    // With override on, a room preset copied to the data folder, else data/custom.css, replaces
    // the theme stylesheet.
    if (FOverride) {
      if (rooms.isProperty(FChannel, "preset")
          && Utils.FileExists(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css")) {
        Utils.CopyFile(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css", s.home + "data");
        strFile = s.home + "data/" + rooms.get(FChannel, "preset") + ".css";
      } else if (Utils.FileExists(s.home + "data/custom.css")) {
        CSS = "custom";
        strFile = s.home + "data/custom.css";
      }
      checkCustomIcons();
    }

     // An empty or missing choice falls back to style.css.
     if (CSS.isEmpty() || !Utils.FileExists(strFile)) {
      CSS = "style";
      strFile = home + "/css/" + CSS + ".css";
    }

     FontColor = WM.windows.get("Style-" + FCSS, "FontColor");  // get the current saved font color

     Log.debug("Chat::setupWindow  CSS=%s,  color=%s, Mode=%s", CSS, FontColor, FMode);

     // Both pages are built from their templates with {HOME} and {CSS} filled in and loaded
     // through pageURL.
     String sInit = initialChatview;
    sInit = sInit.replace("{HOME}", home);
    if (!OSUtils.isWindows()) {
      sInit = sInit.replace("file:/", "file:");  // remove second / on Linux & Mac
    }
    sInit = sInit.replace("{CSS}", strFile);
    chatView.getEngine().load(pageURL(sInit));

    // editor page
    sInit = initialEditview;
    sInit = sInit.replace("{HOME}", home);
    if (!OSUtils.isWindows()) {
      sInit = sInit.replace("file:/", "file:");  // remove second / on Linux & Mac
    }
    sInit = sInit.replace("{CSS}", strFile);
    editView.getEngine().load(pageURL(sInit));

    FAllowLog = Base.isMode(FMode, "l");
    FAllowInvites = Base.isMode(FMode, "i");

    // The load listeners install the bridges, and the chat page listener also starts the
    // connection; a second editor listener sets up the editor.
    chatView.getEngine().getLoadWorker().stateProperty().addListener(this::onChatLoadStateChanged);
    editView.getEngine().getLoadWorker().stateProperty().addListener(this::onEditorLoadStateChanged);

    editView.getEngine().getLoadWorker().stateProperty().addListener(
        (ObservableValue<? extends Worker.State> observable, Worker.State oldValue, final Worker.State newState) -> {
          if (newState == Worker.State.SUCCEEDED) {
            setupEditor();
          }
        });

    setupMenus();
    setupMessages();
    setupColorPicker();

    // With mouse wheel fading on, wheel deltas are passed to the page.
    chatView.setOnScroll((ScrollEvent event) -> {
      if (o.MouseWheelFade) {
        Platform.runLater(() -> {
          JSViewRun("MouseWheel(" + event.getDeltaY() + "," + event.getDeltaX() + ")");
        });
      }
    });

    // Double clicks go to the page scripts, and any press resets the idle timer.
    editView.setOnMousePressed((MouseEvent t) -> {
      if (t.getClickCount() == 2) {
        JSEditRun("EditorDoubleClicked()");
      }
      s.nodeClient.resetIdleTime();
    });
    chatView.setOnMousePressed((MouseEvent t) -> {
      if (t.getClickCount() == 2) {
        JSViewRun("MessageDoubleClicked()");
      }
      s.nodeClient.resetIdleTime();
    });
    chatWindow.setOnMousePressed((MouseEvent t) -> {
      s.FocusedNode = Base.CHATNODE;
      s.nodeClient.resetIdleTime();
    });
    // Clicks in a tab that is not current report attention to this room.
    editView.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onChatTabClickedA);
    chatView.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onChatTabClickedB);
    chatWindow.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onChatTabClickedC);

    // The editor starts at the saved height, 80 when unset, and may be resized up to 400 px after
    // 0.2 s.
    if (s.editorHeight == 0) {
      s.editorHeight = 80;
    }
    pnlEditor.setMaxHeight(s.editorHeight);
    pnlEditor.setPrefHeight(s.editorHeight);

    Tools.delayRun(0.2, () -> {
      pnlEditor.setMaxHeight(400);
    });
    s.nodeClient.resetIdleTime();
  }

  // A page may read local files (css, js, images) only when it is a file itself, so the page
  // text is written to a temporary file that the view loads.
  private static String pageURL(String html) {
    try {
      File page = File.createTempFile("garnono", ".html");
      // deleteOnExit removes the temporary page file when the JVM exits; on failure the view loads
      // about:blank.
      page.deleteOnExit();
      Files.writeString(page.toPath(), html);
      return page.toURI().toString();
    } catch (IOException e) {
      Log.error(e);
      return "about:blank";
    }
  }

  /////////////////// CHAT CLIENT HANDLER
  private void setupChatClient() {
    // Creates or replaces the room connection and registers the listeners for room and node
    // events.
    Log.debug("setupChatClient:  entered #%s,  Private=%s  @%s:%d", FChannel, FPrivateRoom, FHost, FPort);

    if (o.ShowJoins && !FReconnecting) {
      Platform.runLater(() -> {
        SystemMsg(Main.i18n.tr("Entering the chat.  Your host is {0}", FHost));
      });
    }

    if (FHostIP.equals("127.0.0.1") && !FSecureDirect) {
      FHostIP = System.getProperty("garnono.lanhost", "192.168.5.132");
    }

    // save the password for the room
    if (!FSecureDirect && !FPassword.isEmpty() && !FPassword.equals(rooms.get(FChannel, "password")) && !FPassword.equals("<invited>")) {
      // A new room password is saved unless it is the <invited> marker or the room is secure
      // direct.
      rooms.put(FChannel, "password", FPassword);
    }

    // From here the room is visible to the other rooms through allRooms.
    allRooms.put(FChannel, instance);

    FOwnIP = s.FOwnIP;
    if (FOwnIP.isEmpty()) {
      FOwnIP = "127.0.0.1";
    }

    // Secure direct rooms use a peer-to-peer client with the host's local address and flags; other
    // rooms use the hosted client.
    if (FSecureDirect) {  // secure direct
      chatClient = P2PChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FHostLocalIP, FPort, FHostFlags);
      
    } else {  // norlenix host
      chatClient = FTNChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FPort, false);
    }
    // Without a client only an error is logged.
    if (chatClient == null) {
      Log.error("setupChatClient: chatclient unavailable");
      return;
    }

    Log.debug("setupChatClient: creating listener function");
    chatClient.addListener(FChannel, new ChatClient.ChatListener() {

      @Override
      public void onNotify(ChatClient.ChatNotify event, String strRequest) {

        // Every event except chat messages is logged.
        if (event != ChatClient.ChatNotify.cnChatMessage) { 
          Log.debug("chatClient.addListener:  event: " + event);
        }
        switch (event) {
          // On disconnect the message depends on the state: still connected, the host closed a
          // secure direct chat (users are cleared), or the connection failed. A room that never
          // got its topic makes the node check auto-join.
          case cnDisconnect:
            Log.error("Chat: Disconnected from chat: #" + FChannel);
            Platform.runLater(() -> {
              if (chatClient.IsConnected()) {
                SystemMsg(Main.i18n.tr("Disconnected from Chat"));
              } else if (FSecureDirect) {
                SystemMsg(Main.i18n.tr("Host user {0} closed the chat", FHost));
                userList.clear();
              } else {
                SystemMsg(Main.i18n.tr("Error connecting to {0}", FHost));
              }
            });
            if (FTopic == null) {
              s.nodeClient.checkAutoJoin(); // chat didn't get off the ground
            }
            break;
            
          case cnReconnect:
            Platform.runLater(() -> SystemMsg(Main.i18n.tr("Reconnected to Chat")));
            SilentRejoin();
            break;
            
          // The reconnecting notice appears once per outage.
          case cnReconnecting:
            if (!FReconnecting) {
              Platform.runLater(() -> SystemMsg(Main.i18n.tr("Disconnected from Chat. Reconnecting")));
            }
            FReconnecting = true;
            break;
            
          case cnJoin:
            break;
            
          case cnPrivateChatStarted:
            break;
            
          // Chat messages are processed on the FX thread.
          case cnChatMessage:
            Platform.runLater(() -> {
              processMessage(strRequest);
            });
            break;
            
          case cnVarsData:
            roomVars.append(strRequest);
            Log.debug("Chat: Vars data arrived for #" + FChannel);
            roomVars.debug();
            break;
            
          case cnSetData:
            if (!FEditorSetup) {
              Platform.runLater(() -> {
                Log.warn("Chat: backup setup Editor");
                setupEditor();
              });
            }
            Tools.delayRun(1, () -> {
              setupRoom(strRequest);
            });
            if (joinTags.getBoolean("PrivateChat")) {
              setupPrivateChat();
            }
            if (!FReconnecting) {
              Utils.RunLater(1500, new TimerTask() {
                @Override
                public void run() {
                  s.nodeClient.checkAutoJoin(); // only check once chat is ready
                }
              });
            }
            break;
            
          case cnLogged:
            if (o.ShowJoins && !FRefreshingUsers && !FReconnecting) {
              Platform.runLater(() -> {
                SystemMsg(Main.i18n.tr("#{0} entered on {1}", FChannel, Tools.getTimestamp()));
              });
            }
            if (!FPrivateRoom && !Base.isMode(FMode, "s")) {  // not private and not norlenix secure
              SetLastChatRoom(FChannel);
            }
            FRefreshingUsers = false;
            break;
            
          case cnVoiceData:
            VoicePostArrived(strRequest);
            break;
            
          case cnSystemMsg:
            Platform.runLater(() -> {
              SystemMsg(strRequest);
            });
            break;

          case cnWelcomeInfo:
            Platform.runLater(() -> {
              setWelcomeMessage(strRequest);
              btnIndex.setDisable(false);
            });
            break;

          case cnRedirect:
            Log.debug("Chat: Redirection (new HOST): " + strRequest);
            StringParser redirect = new StringParser(strRequest);
            String strHost = redirect.GetToken();
            String strIP = redirect.GetToken();
            int nPort = redirect.GetTokenInt();
            FHost = strHost;
            FHostIP = strIP;
            FPort = nPort;
            FReconnecting = true;
            chatClient.ReturnChatClient(FChannel);
            setupChatClient();
            Platform.runLater(() -> {
              SystemMsg(Main.i18n.tr("Your new HOST is: {0}", strHost));
            });
            break;

          case cnFirewallPassed: // firewall test passed
            Log.debug("Chat: NOTIFY FIREWALL PASSED: notify all others");
            SendLine(StringParser.Tokens("<sep>", "FWPASS", s.getNick()));
            chatClient.SendRequest(232, "");  // also tell chat host
            chatClient.Operator("FW" + FChannel + StringParser.CH_SEP + s.getNick());
            break;

          case cnStatusChange:  // a change in my status - or initial 
            if (!statusChanged(strRequest)) { // make system make it quiet
              return;
            }
            Log.debug("Chat: #%s NOTIFY Status change to " + strRequest, FChannel);
            SendLine(StringParser.Tokens("<sep>", "STATUS", strRequest));
            chatClient.Operator("ST" + FChannel + StringParser.CH_SEP + s.getNick() + StringParser.CH_SEP + strRequest);
            break;

          case cnClose:
            Platform.runLater(() -> {
              WM.close("#" + FChannel);
            });
            break;

          default:
            Log.error("Listener for " + FChannel + " UNKNOWN event: " + event);
            break;
        }// switch       
      }

      @Override
      public void onVoiceBlock(int nPostId, ByteBuffer block, boolean last) {
        VoiceBlockArrived(nPostId, block, last);
      }

    });
    if ((chatClient instanceof FTNChatClient) && chatClient.IsConnected()) {
      ((FTNChatClient) chatClient).sendRequest(303, StringParser.Tokens(FChannel, FPassword, false));
    }

    // handler for the node client
    //  NODE NOTIFICATIONS HANDLER
    s.nodeClient.addListener(FChannel, (event, strRequest) -> {
      switch (event) {
        case nnTick:
          if (isDCC()) {
            return; // dont ask in DCC rooms
          }
          FTickCount++;
          if ((FTickCount % 15) == 0) {
            if (chatClient.IsConnected() && Utils.SecondsElapsed(FLastMsg) < 60) { // we on & they there
              Log.debug("Chat: Automatic REFRESH of users for " + FChannel);
              chatClient.RefreshList(FChannel, FUser.Mode); // keeps status & attendance correct
              FRefreshingUsers = true;
            }
          }
          break;

        case nnFocusEditor:
          FocusEditor(false);
          break;
          
        case nnChatAttention:
          if (FUser == null) {
            return;
          }
          if (FChannel.equals(strRequest)) {
            if (Base.isMode(FUser.Mode, "u")) {
              FUser.Mode = Base.resetMode(FUser.Mode, "u");
              SendLine(StringParser.Tokens("<sep>", "ATTEND"));
              chatClient.Operator("AT" + FChannel + StringParser.CH_SEP + s.getNick());
            }
          } else {
            if (!Base.isMode(FUser.Mode, "u")) {
              FUser.Mode = Base.setMode(FUser.Mode, "u");
              SendLine(StringParser.Tokens("<sep>", "UNATTEND"));
              chatClient.Operator("UA" + FChannel + StringParser.CH_SEP + s.getNick());
            }
          }
          break;
          
        case nnClose:
          Platform.runLater(() -> {
            WM.close("#" + FChannel);
          });
          break;
          
        case nnWelcome:
          Platform.runLater(() -> {
            setWelcomeMessage(strRequest);
          });
          break;
          
        case nnRedoCustomMessages:
          setCustomMessages();
          break;
      }
    });

  }

  /////////////// COLOR PICKER
  private void setupColorPicker() {
    colorPicker.setPrefHeight(35);
    colorPicker.setMinWidth(35);

    chatToolbar.getChildren().add(1, colorPicker);
    colorPicker.setTooltip(new Tooltip(Main.i18n.tr("Color chooser")));
    colorPicker.getStyleClass().add("button");
    colorPicker.setStyle("-fx-color-label-visible: false;");

    showFontColor();

    colorPicker.setOnAction(this::onColorPicked);
    colorPicker.setOnHidden(t -> {
      FocusEditor(false);
    });
  }

  // Shows the saved color in the picker: with none, the picker's default (white). Any failure
  // reading it, including text Color.web cannot parse, leaves the picker black.
  private void showFontColor() {
    try {
      colorPicker.setValue(FontColor.isEmpty() ? Color.WHITE : Color.web(FontColor));
    } catch (Exception e) {
      colorPicker.setValue(Color.BLACK);
    }
  }

  private void setupMessages() {

    btnMessages.setVisible(!FPrivateRoom);
    if (btnMessages.isVisible()) {
      Utils.RunInThread(() -> {
        String sMessages = Utils.webRequest(RoomProperties.WALL_SERVICE + "getMessageCount",
            new Object[]{FChannel});
        try {
          FMessageCount = Integer.valueOf(sMessages);
        } catch (NumberFormatException e) {
          FMessageCount = 0;
        }

        Log.debug("Chatroom: %s,  has %s Messages", FChannel, sMessages);
        if (FMessageCount > 0) {
          Platform.runLater(() -> {
            btnMessages.setText((Main.i18n.tr("Messages: {0}", sMessages)));
          });
        }
      });
    }
  }

  private void setupFont() {

    JSEditRun("savedSize=" + s.FontSize);
    JSEditRun("savedBold=" + (s.FontBold ? 800 : 200));
    JSEditRun("savedStyle='" + s.FontStyle + "'");
    JSEditRun("savedcolor='" + FontColor + "'");
    JSEditRun("SetInitialFont()");

    try {
      chkBold.setSelected(s.FontBold);
      rmItalic.setSelected((s.FontStyle.equals("italic")));
      rmNormal.setSelected((s.FontStyle.equals("normal")));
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
    } catch (Exception e) {
    }

  }

  private void addRecentSound(String strSoundFile) {
    s.RecentSounds.remove(strSoundFile);
    s.RecentSounds.add(strSoundFile);
    if (s.RecentSounds.size() > MAX_RECENT_SOUNDS) {
      s.RecentSounds.remove(0);
    }
    Status.save();
    Platform.runLater(() -> {
      setRecentSounds();
    });
  }

  private void checkCustomMenuAccelerators(String strKey) {
    final MenuItem cmCustom = accels.get(strKey);
    if (cmCustom != null) {
      cmCustom.getOnAction().handle(null);
    }
  }

  public void fixHiding() {
    FAdjustDone = false;
    clearCustomMessages();
  }

  public void fixJava8bug() {
    JSViewRun("repaint()");
  }

  public void fixShowing() {
    fixJava8bug();
    if (FAdjustDone) {
      return;
    }
    FAdjustDone = true;
    setCustomMessages();
  }

    private void onColorPicked(ActionEvent event) {
        Color c = colorPicker.getValue();
        String sWebColor = Tools.getWebColor(c);

        if (!isTextSelected()) {
            System.out.println("New Color's RGB = " + c.getRed() + " " + c.getGreen() + " " + c.getBlue());
            FontColor = sWebColor;
            WM.windows.put("Style-" + FCSS, "FontColor", FontColor);   // Save color for current style
        } else {
            showFontColor(); // Restore for new selection of text
        }
        try {
            JSEditRun("SetFontColor('" + sWebColor + "')");
        } catch (Exception e) {
            colorPicker.hide();
            Log.error("Chat::setupColorPicker javascript error:" + e.getMessage());
        }
    }

    private void onChatTabClickedA(MouseEvent event) {
        String strID = "#" + FChannel;
        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
            WM.setClass(strID, "");
        }
    }

    private void onChatTabClickedB(MouseEvent event) {
        String strID = "#" + FChannel;
        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
            WM.setClass(strID, "");
        }
    }

    private void onChatTabClickedC(MouseEvent event) {
        String strID = "#" + FChannel;
        if (!strID.equals(WM.getCurrentChatTab())) {
            s.nodeClient.ChatAttention(FChannel);
            WM.setClass(strID, "");
        }
    }

    private void onChatScroll(ScrollEvent scrollEvent) {
        // Scrolling up temporarily freezes the chat view
        if (scrollEvent.getDeltaY() > 0) {
            JSViewRun("tempFreeze=true");
        }
    }

    private void onEditorLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            JSObject window = (JSObject) JSEditRun("window");
            appEdit = new JavaApplicationEdit();
            window.setMember("app", appEdit);
        }
    }

    private void onChatLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            JSObject window = (JSObject) JSViewRun("window");
            appChat = new JavaApplication();
            window.setMember("app", appChat);
            setupChatClient();

            JSViewRun(String.format("closedCopy=%s", !FAllowLog)); // If logging not allowed - then copying from the chat is prevented
            if (o.StopGifAnimations) {
                JSViewRun("stopGifs=true");
            }
            chatView.widthProperty().addListener( (observableValue, oldVal, newVal) -> Platform.runLater( () -> JSViewRun("scrolltobottom()")));
        }
    }

    private void onUserListRefreshClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            Log.debug("Chat: Requesting a REFRESH of users for " + FChannel);
            chatClient.RefreshList(FChannel, FUser.Mode);
            SystemMsg(Main.i18n.tr("Refreshing room users"));
            FRefreshingUsers = true;
        }
    }

    private void onEditorHeightChanged(ObservableValue observable, Number oldValue, Number newValue) {
        if (chatClient != null && chatClient.IsConnected()) {
            s.editorHeight = (double) newValue;
        }
    }

    private void onUserDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            ObservableList<ChatUser> selection = tbUsers.getSelectionModel().getSelectedItems();
            if (selection.isEmpty()) {
                return;
            }
            ChatUser user = selection.get(0);
            String strUser = user.getName();
            if (GarnoNo.ControlDown) {
                handlePrivateChat(null);
            } else   if (GarnoNo.ShiftDown) {
                handleSendMessage(null);
            } else {
                getList(strUser);
            }
        }
    }

    private void onPopupHidden(WindowEvent event) {
        editView.requestFocus();
    }

    private void onEditCustomMessages(ActionEvent event) {
        EditCustomChatMessages(getStage());
    }

    // Custom message menu item: fill in $nick and $room and send it
    private void onCustomMessage(String strMsg, ActionEvent event) {
        // Ignore repeats fired within 800 ms
        if (Utils.MillisElapsed(FLastCustomAction) < 800L) {
            return;
        }
        String strID = "#" + FChannel;
        Log.debug(".... strId: %s,  current chat tab: %s", strID, WM.getCurrentChatTab());
        if (!WM.getCurrentChatTab().isEmpty() && !strID.equals(WM.getCurrentChatTab())) {
            return;
        }
        FLastCustomAction = Utils.now();
        String strUser = GetSelectedUser();
        if (strUser == null) {
            strUser = "";
        }
        // The match is case-insensitive. quoteReplacement stops a '$' or '\' in the nick or room from
        // being read as a group reference.
        String sMessage = strMsg.replaceAll("(?i)" + Pattern.quote("$nick"), Matcher.quoteReplacement(strUser));
        sMessage = sMessage.replaceAll("(?i)" + Pattern.quote("$room"), Matcher.quoteReplacement(FChannel));
        sMessage = sMessage.replace("|", "<br/>");
        sMessage = replaceBulkIcons(sMessage);
        try {
            sMessage = Utils.toSafeHtml(sMessage);
        } catch (Exception ex) {
            Main.ErrorNotify(ex.getMessage(), getStage());
            return;
        }
        SendLine(sMessage);
        FocusEditor(false);
    }

    private void onRecentSound(String path, ActionEvent event) {
        String sound = path.substring((s.homedir + "home/sounds/").length());
        SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + sound);
        addRecentSound(path);
    }

    private void onSoundPopOverAction(PopOver pop, ActionEvent event) {
        pop.hide();
        cmSounds.hide();
        cmChat.hide();
    }

    private void onSoundPackageSelected(String folder, PopOver pop, ActionEvent event) {
        Log.debug("... Sound package to show: " + folder);
        cmSounds.hide();
        pop.show(btnSend, cmChat.getX(), cmChat.getY());
    }

    private void onPostRecordedSound(ActionEvent event) {
        postRecordedSound();
    }

    private void onInviteMenuShowing(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            handleInviteMenuShow(null);
        }
    }

    private void onFontSizeChanged(ObservableValue observableValue, Number oldValue, Number newValue) {
        // A fixed font size in the options overrides the slider
        if (o.FontSize > 0.0) {
            return;
        }
        chatView.setFontScale(newValue.doubleValue());
        editView.setFontScale(newValue.doubleValue());
        s.chatFontSize = newValue.doubleValue();
    }

    private void onEditMenuShowing(MenuItem cmCopy, MenuItem cmPaste, WindowEvent event) {
        cmCopy.setDisable(editSelected() == null);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        cmPaste.setDisable(!clipboard.getContentTypes().contains(DataFormat.HTML)
                && !clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT));
    }

    private void onChatMenuShowing(MenuItem cmChatCopy, WindowEvent event) {
        String strSel = chatSelected();
        cmChatCopy.setDisable(strSel == null || strSel.isEmpty() || !FAllowLog);
        cmLog.setDisable(!FAllowLog);
    }

    private void onPaste(ActionEvent event) {
        FocusEditor(false);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String sClip;
        if (clipboard.hasHtml()) {
            sClip = (String) clipboard.getContent(DataFormat.HTML);
            sClip = sClip.replaceAll("<canvas(.+?)src", "<img src");
            sClip = sClip.replace("</canvas>", "");
            if (!Main.isFTClipboardData(sClip)) {
                // Keep HTML only where allowed, otherwise paste plain text
                if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                    sClip = Utils.stripHTML(sClip);
                } else {
                    FHTML = true;
                    try {
                        sClip = Utils.toSafeHtml(sClip);
                    } catch (Exception ex) {
                        Main.ErrorNotify(ex.getMessage(), getStage());
                        return;
                    }
                    if (!sClip.contains("</fhtml>") && isPublic()) {
                        sClip = "<fhtml usr=" + s.getNick() + ">" + sClip + "</fhtml>";
                    }
                }
            }
        } else {
            sClip = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
        }
        // The clip is escaped because it is placed inside a single-quoted JavaScript string
        // literal.
        sClip = jsStringContent(sClip);
        String sCmd = "insertHTML('" + sClip + "')";
        JSEditRun(sCmd);
    }

    private void onEditCopy(ActionEvent event) {
        String strSelected = editSelected();
        if (strSelected == null) {
            return;
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putHtml(strSelected);
        content.putString(Utils.stripHTML(strSelected));
        clipboard.setContent(content);
    }

    private void onChatCopy(ActionEvent event) {
        String strSelected = chatSelected();
        if (strSelected == null) {
            return;
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putHtml(strSelected);
        content.putString(Utils.stripHTML(strSelected));
        clipboard.setContent(content);
    }

    private void onOverrideToggled(CheckMenuItem cmOverride, ActionEvent event) {
        FOverride = cmOverride.isSelected();
        rooms.put(FChannel, "override", FOverride);
        if (!FOverride) {
            loadCSS(FCSS);
        } else {
            // Room preset if there is one, else the custom CSS, else let the user edit the colors
            String home = s.homedir + "home";
            if (rooms.isProperty(FChannel, "preset")
                    && Utils.FileExists(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css")) {
                Utils.CopyFile(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css", s.home + "data");
                loadCSS(s.home + "data/" + rooms.get(FChannel, "preset") + ".css");
            } else if (Utils.FileExists(s.home + "data/custom.css") && !GarnoNo.ControlDown) {
                loadCSS("custom");
            } else {
                editCustomColors();
            }
        }
    }

    private void onBeepToggled(CheckMenuItem cmBeep, ActionEvent event) {
        FBeep = cmBeep.isSelected();
        rooms.put(FChannel, "Beep", FBeep);
    }

    private void onLogToggled(ActionEvent event) {
        if (!FAllowLog) {
            return;
        }
        FLog = cmLog.isSelected();
        rooms.put(FChannel, "Log", FLog);
        if (FLog) {
            addLog("<div  class=\"system\">" + Main.i18n.tr("Starting log  of #{0} with {1} users at {2}", FChannel,
                    userList.size(), Tools.getTimestamp()));
        } else {
            new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel)
                    .addLine("<div  class=\"system\">"
                    + Main.i18n.tr("Stopped log of #{0} at {1}", FChannel, Tools.getTimestamp()) + "</div><hr/>");
        }
    }

    private void onClearChat(ActionEvent event) {
        handleClearChat(null);
    }

    // Freeze scrolling; it is turned back on after the configured freeze time
    private void onFreezeToggled(RadioMenuItem cmFreeze, ActionEvent event) {
        if (cmFreeze.isSelected()) {
            JSViewRun("ScrollOff()");
            Tools.delayRun(o.Chat.freezeTime.intValue() * 60, () -> {
                cmFreeze.setSelected(false);
                JSViewRun("ScrollOn()");
            });
        } else {
            JSViewRun("ScrollOn()");
        }
    }

    public void setupEditviewKeys() {
        Platform.runLater(() -> chatWindow.setOnKeyPressed(keyEvent -> {
            // .... Global Shift+Ctrl+w and  Ctrl+d
            if (keyEvent.getCode() == KeyCode.W && keyEvent.isControlDown() && keyEvent.isShiftDown()) {
                // .... Here work even if focus not in chat box
                Log.debug("Chat: CTRL+SHIFT+W: Whisper detected (in Scene)");
                keyEvent.consume();
                handleWhisper(null);
            } else if (keyEvent.getCode() == KeyCode.D && keyEvent.isControlDown()) {
                Platform.runLater(() -> {
                    if (!isPrivateChat()) {
                        handleAddToFavourites(null);
                    }});
            } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                FocusEditor(false);
            }
            if (keyEvent.isAltDown()) {
                checkCustomMenuAccelerators(keyEvent.getText().toLowerCase()); // check custom menu Alt+key accelerators
            }
        }));

        editView.setOnKeyPressed(keyEvent -> {
            String strLine = null;
            if (keyEvent.getCode() == KeyCode.RIGHT) {
                FocusEditor(false);
                return;
            } // Up or down clicked while there is no pointer - then start browsing the history
            else if ((keyEvent.getCode() == KeyCode.UP || keyEvent.getCode() == KeyCode.DOWN) && (FHistoryPointer == -1)) {
                FHistoryPointer = historyLines.size();  // Set to after last item
                Fcurline = (String) JSEditRun("getcurline()"); // Save the current (probably new) line
                Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                keyEvent.consume();
            }
            // .... Process Up and Down keys
            if (keyEvent.getCode() == KeyCode.UP && FHistoryPointer > 0) {
                FHistoryPointer--;
                strLine = historyLines.get(FHistoryPointer);
                Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                keyEvent.consume();
            } else if (keyEvent.getCode() == KeyCode.DOWN && FHistoryPointer <= historyLines.size() - 1) {
                FHistoryPointer++;

                if (FHistoryPointer == historyLines.size()) {
                    strLine = Fcurline; // After last item we put the edited new line
                } else {
                    strLine = historyLines.get(FHistoryPointer);
                }

                Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                keyEvent.consume();
            } else {

                if (keyEvent.getCode() == KeyCode.TAB && keyEvent.isControlDown()) {
                    return; // Ctrl - +Tab catching not consuming, goes to menu navigation
                } else if (keyEvent.getCode() == KeyCode.TAB) {
                    tabKeyProcess();
                    keyEvent.consume();
                    return;
                }  // .... Ctrl+Shift+W: whisper
                else if (keyEvent.getCode() == KeyCode.W && keyEvent.isControlDown() && keyEvent.isShiftDown()) {
                    Log.debug("Chat: CTRL+SHIFT+W: Whisper detected");
                    handleWhisper(null);
                    Platform.runLater(() -> JSEditRun("cursorAtEnd()"));
                    keyEvent.consume();
                    return;
                } else if (keyEvent.getCode() == KeyCode.V && keyEvent.isAltDown()) {
                    if (btnVoice.isDisabled()) {
                        return;
                    }
                    Log.debug("Chat: capture key (ALT-V) pressed, capturing = " + capturing);
                    if (!capturing) {
                        FKeyCapture = true;
                        captureVoice();
                    } else {
                        FKeyCapture = false;
                        setButtonCapture(false);
                        capture.stop();
                        capturingStop();
                    }
                } else // Anything else goes to the global key handler
                {
                    GarnoNo.globalKeyEventHandler.handle(keyEvent);
                }
            }

            FLastTab = "";  // any key other than tab resets the tab completion

            if (strLine != null) { // show the selected history line in the editor
                FHTML = strLine.contains("</fhtml>");
                JSEditRun("setcurline('" + jsStringContent(strLine) + "')");
            }
        }); // End of Editview onkeypressed
        // When focus goes to user list, ESC key brings back to text
        tbUsers.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                FocusEditor(false);
            }
        });

        // When focus goes to chat actions, ESC key brings back to text
        actions.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                FocusEditor(false);
            }
        });
    }

    public void initialize(URL url, ResourceBundle rb) {
        instance = this;
        SplitPane.setResizableWithParent(pnlEditor, Boolean.FALSE);
        SplitPane.setResizableWithParent(pnlUsers, Boolean.FALSE);
        btnA.setVisible(s.TestMode);
        btnB.setVisible(s.TestMode);
        btnIndex.setDisable(true);
        setupUserTable();
        setupIcons();
        setupEditviewKeys();
        setupVoice();

        // ... Set Icons for bar buttons
        fontMenu.setGraphic(imgFont);
        btnEmoticons.setGraphic(imgEmoticon);
        btnIndex.setGraphic(imgIndex);
        btnVoice.setGraphic(new ImageView(imgMic));
        searchField.setPromptText(Main.i18n.tr("Search files"));
    }

    private static String jsEscape(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static String htmlEscape(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void inviteUser(String strUser, Chat chat, String strRoom, boolean blnPrivate, boolean blnDCC, ActionEvent event) {

        if (strUser == null) {
            Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
            return;
        }

        String strHost = chat.FHost;
        String strIP = strHost.equalsIgnoreCase(o.User.Nick) ? s.FOwnIP : chat.FHostIP;
        String strLocalIP = strHost.equalsIgnoreCase(o.User.Nick) ? DownloadManager.getLocalIpAddress() : chat.FHostLocalIP;
        int nPort = chat.chatClient.getPort();

        Log.debug("Chat::Inviting %s to join %s, @%s:%d  Private=%s, mode =%s",
                    strUser, strRoom, strHost, nPort, blnPrivate, chat.FMode);

        // set the mode so it would be a transfered to new chat window
        chat.joinTags.set("Mode", chat.FMode);

        chatClient.InviteToChannel(strUser, strRoom, strHost, strIP, strLocalIP, nPort, FUser.Mode, blnPrivate, blnDCC, chat.joinTags.export());

        Main.MessageNotify(Main.i18n.tr("{0} was invited to join #{1}", strUser, strRoom), getStage(), 5.0);

    }

    public class UserFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            this.setText(item);
            this.setGraphic(null);

            if (item != null) {

                ChatUser u = this.getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                this.setOpacity(1);

                Node genIcon = null;

                if (u.user.isGagged()) {
                    genIcon = new ImageView(imgGag);
                    this.setGraphic(genIcon);
                } else if (u.user.isAway()) {
                    genIcon = new ImageView(imgAway);
                    this.setGraphic(genIcon);
                } else if (u.user.isBusy()) {
                    genIcon = new ImageView(imgBusy);
                    this.setGraphic(genIcon);
                } else {
                    this.setGraphic(null);
                }

                if (Base.isMode(u.user.Mode, "u")) {
                    this.setOpacity(UNATTEND_OPACITY);
                    if (genIcon != null) {
                        genIcon.setOpacity(UNATTEND_OPACITY);
                    }
                }
            }

        }

    }

    public class IconFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            this.setGraphic(null);

            if (item != null) {

                ChatUser u = this.getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                Node genIcon = null;

                if (u.user.isFirewalled()) {
                    StackPane st = new StackPane();
                    genIcon = st;

                    Boolean fullWall = false;

                    if (u.getName().equals(FWhisperLock)) {
                        st.getChildren().add(new ImageView(imgWhisper));
                    } else if (u.user.isOwner()) {
                        st.getChildren().add(new ImageView(imgOwner));
                    } else if (Base.isMode(u.user.Mode, "o")) {
                        st.getChildren().add(new ImageView(imgOperator));
                    } else if (u.user.isHelper()) {
                        st.getChildren().add(new ImageView(imgHelper));
                    } else {
                        fullWall = true;
                    }

                    if (fullWall) {
                        st.getChildren().add(new ImageView(imgWall));
                    } else {
                        st.getChildren().add(new ImageView(imgSemiWall));
                    }

                } else {
                    if (u.getName().equals(FWhisperLock)) {
                        genIcon = new ImageView(imgWhisper);
                    } else if (u.user.isOwner()) {
                        genIcon = new ImageView(imgOwner);
                    } else if (Base.isMode(u.user.Mode, "o")) {
                        genIcon = new ImageView(imgOperator);
                    } else if (u.user.isHelper()) {
                        genIcon = new ImageView(imgHelper);
                    }
                }

                this.setGraphic(genIcon);

                if (Base.isMode(u.user.Mode, "u") && genIcon != null) {
                    genIcon.setOpacity(UNATTEND_OPACITY);
                }
            }
        }

    }

    class UserComparator implements Comparator {

        @Override
        public int compare(Object u1, Object u2) {
            ChatUser user1 = (ChatUser) u1;
            ChatUser user2 = (ChatUser) u2;

            if (Base.isMode(user1.user.Mode, "ow")) {
                if (!Base.isMode(user2.user.Mode, "ow")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "ow")) {
                return 1;
            }

            if (Base.isMode(user1.user.Mode, "o")) {
                if (!Base.isMode(user2.user.Mode, "o")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }

            if (Base.isMode(user2.user.Mode, "o")) {
                if (!Base.isMode(user1.user.Mode, "o")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }

            if (Base.isMode(user1.user.Mode, "H")) {
                if (!Base.isMode(user2.user.Mode, "H")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "H")) {
                if (!Base.isMode(user1.user.Mode, "H")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }

            return stringCompare(user1.getName(), user2.getName());
        }

        private int stringCompare(String str1, String str2) {
            return str1.toLowerCase().compareTo(str2.toLowerCase());
        }

    }

    public class JavaApplication {

        ContextMenu mnuCapture = new ContextMenu();

        public void click(String href) {
            String decoded;
            try {
                decoded = URLDecoder.decode(href, "UTF-8");
            } catch (Exception ex) {
                Log.error("JavaApplication::click: decoding exception: " + ex.getMessage());
                decoded = href;
            }

            Log.debug("JavaApplication::click:  intercepted: " + decoded);

            if (decoded.trim().startsWith("ftopia:list:")) {
                String strList = decoded.substring(12);
                Lists.OpenList(strList, FChannel, false);
                return;
            }

            if (decoded.trim().startsWith("ftopia:search:")) {
                String strSearch = decoded.substring(14);
                Chat.this.activateSearchTab(strSearch);
                return;
            }

            if (decoded.trim().startsWith("ftopia:file:")) {
                String strFile = decoded.substring(12);
                DM.downloadLink(strFile);
                return;
            }
            
             if (!Chat.this.FAllowInvites && decoded.contains("chat:")) {
                Main.MessageNotify(Main.i18n.tr("This room does not allow links to other rooms"), Chat.this.getStage());
                return;
            }
             
            if (decoded.trim().startsWith("ftopia:audio:")) {
                String strVoice = decoded.substring(13);
                playVoicePost(strVoice);
                return;
            }
             
             if (decoded.trim().startsWith("ftopia:audiosave:")) {
                String strVoice = decoded.substring(17);
                saveVoicePost(strVoice);
                return;
            }
            
            Main.handleURL(decoded);
        }

        public void hidePost(String strUser, int nLine) {
            Log.debug("Chat: Hiding post %d from %s", nLine, strUser);

            if (isRoomModerator() && !GarnoNo.ShiftDown) {
                SendLine(StringParser.Tokens("<sep>", "PURGE", strUser, nLine));
            } else {

                if (nLine == 0) {
                    return;
                }

                final String html = Main.i18n.tr("Post hidden from {0}- click so see", htmlEscape(strUser));
                String sHtml = "<div id=\"link\"><a href=javascript:ftShow(\"" + jsEscape(strUser) + "\"," + nLine + ")>" + html + "</a></div>";

                Platform.runLater(() -> {
                    Chat.this.JSViewRun("hideFromView('" + jsEscape(strUser) + "', " + nLine + ", '" + jsEscape(sHtml) + "')");
                });
            }

        }

        public void scrolling() {
            JSViewRun("tempFreeze=true");
        }

        public void captureImage(String strURL, String strName, String strOrigin) {

            Log.debug("Capturing: %s, %s  from %s", strName, strURL, strOrigin);
            
            Point p = MouseInfo.getPointerInfo().getLocation();
            mnuCapture.getItems().clear();

            MenuItem itm = new MenuItem(Main.i18n.tr("Save Emoticon"));
            itm.setOnAction((ActionEvent event) -> {
                Utils.RunInThread(() -> {
                    PopupIcons.addCustomIcon(strName, strURL, strOrigin, Chat.this.getStage());
                });
                Chat.this.FocusEditor(false);
            });
            mnuCapture.getItems().add(itm);

            // hide if we had  a previous menu , then show it in new location
            mnuCapture.hide();
            mnuCapture.show(Chat.this.chatView, p.getX(), p.getY());
        }

        public void log(String text) {
            Log.debug("Javascript: " + text);
        }
    }

    public class JavaApplicationEdit {

        public void sendtext() {
            try {
                Chat.this.handleSendAction(null);
            } catch (Exception e) {
                Log.error(e);
            }
        }

        public boolean checkspecial(String html, int nKeyCode) {
            String stripped = Utils.stripHTML(html);
            int nTextSize = stripped.length();

            if (nTextSize == 0 && nKeyCode == 8) {
                return true;
            }

            return false;
        }
        // Clean up the clipboard contents before they are pasted into the editor
        // Return true if you want to consume the paste event

        public boolean checkclipboard(String text) {
            if (text != null && !text.isEmpty()) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                if (!clipboard.getContentTypes().contains(DataFormat.HTML) && !clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {
                    return true;
                }

                String strClip;
                if (!clipboard.hasHtml()) {
                    strClip = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
                    strClip = strClip.replaceAll("(?m)^[ \t]*\r?\n", ""); // remove empty lines
                    ClipboardContent content = new ClipboardContent();
                    content.putString(strClip);
                    clipboard.setContent(content);
                } else {
                    strClip = (String) clipboard.getContent(DataFormat.HTML);

                    // our own FTopia data (dragged from a list) is left untouched
                    if (!Main.isFTClipboardData(strClip)) {

                        if (!s.properties.getBoolean("allowHTML") && Chat.this.isPublic()) {
                            strClip = Utils.stripHTML(strClip);
                            Log.debug("checkclipboard: striped html = " + strClip);
                            ClipboardContent content = new ClipboardContent();
                            content.putString(strClip);
                            clipboard.setContent(content);
                        } else {
                            FHTML = true;
                            try {
                                strClip = Utils.toSafeHtml(strClip);
                            } catch (Exception ex) {
                                Main.ErrorNotify(ex.getMessage(), getStage());
                                return true;
                            }

                            if (!strClip.contains("</fhtml>") && Chat.this.isPublic()) {
                                strClip = "<fhtml usr=" + s.getNick() + ">" + strClip + "</fhtml>";
                            }
                            ClipboardContent content = new ClipboardContent();
                            content.putHtml(strClip);
                            clipboard.setContent(content);
                        }
                    }
                }
                return checktext(text + strClip, ""); // call checktext to process any concatinated words 
            }
            return false;
        }

        public boolean checktext(String html, String strLastChar) {
            String stripped = Utils.stripHTML(html).trim();
            String lastWord = Utils.getLastWord(stripped) + strLastChar;

            // check for incomplete smiley for editing, then return true to avoid line handling
            if (checkemoticons(html)) {
                return true;
            }

            int lines = stripped.split(System.getProperty("line.separator")).length;

            if (lines > 15) {
                AlertMsg(Main.i18n.tr("Too many Lines !"));
                return true;
            }

            int nTextSize = stripped.length();
            if (!FHTML && nTextSize > 1500) {
                AlertMsg(Main.i18n.tr("Line too long !"));
                JSEditRun("closepaste=true;");
                return true;
            } else {
                JSEditRun("closepaste=false;");
            }

            String checkWord = "";
            if (lastWord.startsWith("_") && lastWord.length() > 3) {
                checkWord = lastWord.substring(1);
            } else if (lastWord.startsWith(":") && lastWord.endsWith(":") && lastWord.length() > 2) {
                checkWord = lastWord.substring(1, lastWord.length() - 1);
            }

            if (!checkWord.isEmpty()) {
                String strURL = PopupIcons.findIcon(checkWord);

                if (strURL != null) {
                    
                    Log.debug("Icon image found: " + strURL);
                    Boolean sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji"); // only shown these emoticons sizes differently.

                    String home = s.homedir + "home/img/emoticons/";
                    home = home.replace("\\", "/");
                    strURL = strURL.replace("{HOME}", home);
                    
                    String imgNode;

                    if (strURL.toLowerCase().startsWith("http")) {
                        StringParser sp = new StringParser(strURL);
                        String sURL = htmlEscape(sp.GetToken());
                        String sOrigin = htmlEscape(sp.GetToken());
                        if (!s.properties.getBoolean("allowHTML") && Chat.this.isPublic()) {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\" title=\""
                                    + checkWord + "\" style=\"max-height:128\"/>";
                        } else {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" title=\""
                                    + checkWord + "\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                        }
                    } else if (rmSmall.isSelected() && sizeable) {
                        imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\" height=20 width=20/>";
                    } else if (rmMedium.isSelected() && sizeable) {
                        imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\" height=24 width=24/>";
                    } else {
                        imgNode = "<img src=\"" + strURL + "\" title=\"" + checkWord + "\"/>";
                    }

                    // Removed emoticon word form the source editor and add emoticon image
                    String script = "chatImageReplace('" + jsStringContent(lastWord) + "','" + jsStringContent(imgNode) + "')";
                    JSEditRun(script);
                    popup.add2Recent(strURL,checkWord);
                    return true;
                }
            }

            if ((stripped + strLastChar).equalsIgnoreCase("/su")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                
                String strImg = "file:/"+home+"console.png";
                
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                
                String imgNode = "<img src='" + strImg + "'/>";

                // Removed emoticon word form the source editor and add emoticon image
                String script = "chatImageReplace(\"/su\",\"" + imgNode + "\")";
                JSEditRun(script);
                return true;
            }

            if ((stripped + strLastChar).equalsIgnoreCase("/wh")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                
                String strImg = "file:/"+home+"whisper.png";
                
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                
                String imgNode = "<img src='" + strImg + "'/>";

                // Removed emoticon word form the source editor and add emoticon image
                String script = "chatImageReplace(\"/wh\",\"" + imgNode + "\")";
                JSEditRun(script);
                return true;
            }

            return false;
        }

        public void log(String text) {
            Log.debug("Javascript: " + text);
        }

        public void setup() {
            Log.debug("Chat: setup called from JS!!");
            Platform.runLater(() -> {
                Chat.this.setupEditor();
            });
        }

    }

    public class NameComparator implements Comparator<Label> {

        @Override
        public int compare(Label t, Label t1) {
            return t.getText().toLowerCase().compareTo(t1.getText().toLowerCase());
        }

    }

    public class ListTransferFutureImpl implements P2PFileClient.FileTransferFuture {

        private final String strUser;
        private final P2PFileClient listclient;

        public ListTransferFutureImpl(String strUser, P2PFileClient listclient) {
            this.strUser = strUser;
            this.listclient = listclient;
        }

        @Override
        public void onTransferError(FileTransfer transfer) {
            Platform.runLater(() -> {
                SystemMsg(Main.i18n.tr("Error getting the list from {0}", strUser));
            });
        }

        @Override
        public void onTransferComplete(FileTransfer transfer) {
            Main.setTransfersDirty();
            Platform.runLater(() -> {
                String strList = (transfer.tags.get("list").startsWith(strUser) ? "" : strUser + " ") + transfer.tags.get("list");
                String strPartial = transfer.tags.getBoolean("partial") ? Main.i18n.tr("Incomplete") : "";
                if (transfer.tags.getBoolean("isMeta")) {
                    strList += ".ftmeta";
                }

                SystemMsg(String.format(Main.i18n.tr("List arrived") + ": <span class=chatlink><a href=\"ftopia:list:%s\" title=\"" + Main.i18n.tr("click to view") + "\">%s</a> </span> %s"
                        , htmlEscape(strList), htmlEscape(strList), strPartial));
                Lists.OpenList(strList, FChannel, false);
                retrievedLists.put(strUser, strList);
            });
        }

        @Override
        public void onServerReady() {
            if (!DM.checkTransferReady(strUser, listclient)) {
                DM.checkLocalQueue(strUser, listclient);
            }
        }
    }
}
