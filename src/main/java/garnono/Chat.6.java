package garnono;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {

    /**
     * Starts at a random value from 0 to 4999 and is shared by every chat; startPrivateChat also
     * takes room names from it.
     */
    static int nSentLine = (int)(Math.random() * 5000);

    /**
     * A Node can have only one parent, so each chat keeps its own icon.
     */
    final Node imgFontsize = new ImageView(
        new Image(Chat.class.getResourceAsStream("images/fontsize.png")));

    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    private ChatClient        chatClient;
    private String            FChannel;
    private String            FHostLocalIP = "";
    private String            FMode;
    private String            FCSS;
    private String            FOwnIP       = "";
    private String            FLastTab     = "";
    private String            FLastTabUser = "";
    public TagValues          joinTags;
    private User              FUser;
    private Boolean           FBeep        = false;
    private Boolean           FLog         = false;
    private Boolean           FOverride    = false;
    private Boolean           FHTML        = false;
    private Timestamp         FLastMsg     = Utils.now();
    private long              FFloodThreshold = 1000;
    private int               FFlods = 0;
    private int               FFLodNum = 3;
    final Options  o = Options.getInstance();
    final Status   s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * Read once, when the chat is created.
     */
    private final Boolean FHB  = s.properties.getBoolean("hb");

    @FXML
    private Label           lblUsers;
    @FXML
    private Menu            mnuOperator;
    @FXML
    private MenuItem        miWhisper;
    @FXML
    private MenuItem        miWhisperLock;
    @FXML
    private MenuItem        miEditNotes;
    @FXML
    private MenuItem        miProfile;
    @FXML
    private MenuItem        miPing;
    @FXML
    private MenuItem        miIgnoreUser;
    @FXML
    private MenuItem        miBanUser;
    @FXML
    private MenuItem        miSoundAlert;
    @FXML
    private MenuItem        miSendFile;
    @FXML
    private MenuItem        miSendMessage;
    @FXML
    private MenuItem        miGetList;
    @FXML
    private MenuItem        miAddContacts;
    @FXML
    private MenuItem        miPrivateChat;
    @FXML
    private WebView         chatView;
    @FXML
    private WebView         editView;
    @FXML
    private TableView       tbUsers;
    @FXML
    private MenuButton      actions;

    Boolean FPrivateChatSet = false;
    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmUser = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();

    final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
    final Menu mnuInvite = new Menu(Main.i18n.tr("Invite"));
    final Menu cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages"));
    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    static final HashMap<String,ArrayList<String>> soundPacks = new HashMap<>();

    public void SendControlLineToUser(String strUser, String strLine)
    {
        // Control lines to one user carry "0" in place of a line number and no image hash or port.
        // FUser and chatClient must already be set.
        String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode )+ StringParser.CH_SEP;
        chatClient.SendUserMsg(strUser, strHeader, strLine);
    }

    public void SendLine(String strLine)
    {
        // Nothing happens until the user's own User is set.
        if (FUser == null) return;
        if (chatClient == null || !chatClient.IsConnected()) {
            AlertMsg( Main.i18n.tr("You are not connected at this time"));
            Log.debug("Chat::SendLine  chatClient disconnected");
            return;
        }

        Boolean blnCtrl = strLine.startsWith(StringParser.CH_SEP.toString());
        Timestamp tmpTime = Utils.now();
        long elapsed = (tmpTime.getTime() -  FLastMsg.getTime());
        // Flood control applies only to normal lines. Control lines, and any line sent at least
        // FFloodThreshold ms after the previous one, reset the counter. With the starting values
        // of 1000 ms and 3, the fourth line in a row sent less than a second apart is dropped.
        if (!blnCtrl && (elapsed < FFloodThreshold)) {
            FFlods ++;
            if (FFlods > FFLodNum)  {
                Log.debug("SendLine: Flooding... line ignored");
                AlertMsg( Main.i18n.tr("Please don't type so fast. That is flooding!"));
                // A dropped line restarts the timer and tightens both limits: the threshold grows
                // by 100 ms and the allowed burst shrinks by one, never below 1. The counter is
                // not reset, so further quick lines keep being dropped until a slower one arrives.
                FLastMsg = Utils.now();
                FFloodThreshold += 100;
                if (FFLodNum > 1) FFLodNum--;
                return;
            }
        } else FFlods = 0;

        FLastMsg = Utils.now();

        if (!blnCtrl) {
            // Zero-width spaces are removed before the command check so they cannot hide a leading
            // '/'.
            strLine = strLine.replace("\u200B", "");
            String stripped = Utils.stripHTML(strLine);
            // Commands are detected on the text without markup, but the full HTML line is passed
            // on.
            if (stripped.trim().startsWith("/")) {
               PerformCommand(strLine);
               AddLineToHistory(strLine);
               return;
            }
            // a leading whisper icon turns the line into a whisper command
            if (strLine.contains("whisper.png")) {
                int nstart = strLine.indexOf("<img");
                int nicon  = strLine.indexOf(".png");
                // Cuts out the icon tag from "<img" up to six characters past the first ".png".
                // That covers ".png" plus the two characters closing the tag, such as a quote and
                // '>'. Both indexOf calls take the first hit, so the whisper icon must be the
                // first image in the line.
                strLine = strLine.substring(0,nstart) + strLine.substring(nicon+6);
                PerformCommand("/WHISPER " + strLine);
                return;
            }

            if (strLine.contains("console.png")) {
                suCommand(stripped);
                AddLineToHistory(strLine);
                return;
            }
        }

        // The same number is used for the local echo and in the outgoing header.
        int nLine = ++nSentLine;
        if (!blnCtrl) {
            AddLine(s.getNick(), s.ImageHash, nLine, strLine);
            AddLineToHistory(strLine);
        }
        else CtrlMsg(s.getNick(), strLine.substring(1));

        String strHeader;
        // The BYE control line gets a short header with no trailing separator.
        if (strLine.equals(StringParser.CH_SEP + "BYE")) {
            strHeader = StringParser.Tokens(FChannel,"BYE!", s.getNick());
        } else {
            strHeader = StringParser.Tokens(FChannel, FOwnIP, nLine, s.getNick(),
                    FUser.Mode, s.ImageHash, o.ServerPort) + StringParser.CH_SEP;
        }
        if (!blnCtrl) {
            // Clearing FHTML makes PrepareText turn newlines in shown text into <br />.
            FHTML = false;
            // Backslashes become slashes first so Windows paths to the local emoticon folder
            // match. That folder is then replaced by the {HOME} placeholder, so the sent line
            // carries no local path.
            String home = s.homedir + "home/img/emoticons/";
            home = home.replace("\\", "/");
            strLine = strLine.replace(home, "{HOME}");
            // On non-Windows systems "file:" becomes "file:/".
            if (!OSUtils.isWindows()) {
                strLine = strLine.replace("file:", "file:/");
            }
            strLine = Utils.escapeString(strLine);
        }
        // A gagged user still sees the line locally and in history, but it is not sent.
        if ((chatClient != null) && !FUser.isGagged()) {
            // With the "hb" property set, the line goes only to friends in this room, one message
            // each, skipping the user's own nick.
            if (FHB) {
                for (ChatUser user : userList) {
                    if (User.isFriend(user.getName()) && !(user.getName().equalsIgnoreCase(o.User.Nick)))
                        chatClient.SendUserMsg(user.getName(), strHeader, strLine);
                }
            } else
                chatClient.SendChatMsg(strHeader, Utils.escapeString(strLine));
        }
        // Sending clears any marks on this room's tab.
        WM.removeAllMarks("#" + FChannel);
    }

    private String PrepareText(String html) {
        // Single quotes become &#39; and every backslash becomes a slash. Newlines, with \r\n
        // counted as one, become <br /> unless FHTML is set.
        String result = html.replace("'","&#39;");
        result= result.replace("\\", "/");
        result = Utils.replaceURLs(result,"");
        if (!FHTML) result = result.replaceAll("(\r\n|\n)", "<br />");
        return result;
    }

    private void refreshUserList() {
        // Sorts the list in place, so this order also drives Tab completion.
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
        // The count is passed twice: once to pick the plural form and once as {0}.
        lblUsers.setText(Main.i18n.trn("1 User", "{0} Users", intUsers, intUsers));
    }

    /**
     * Returns null when nothing is selected, and the first name when several are.
     */
    public String GetSelectedUser() {
        ObservableList<ChatUser> selection = tbUsers.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return null;
        ChatUser cUser = selection.get(0);
        return cUser.getName();
    }

    /**
     * Exact, case-sensitive match; null when the nick is not listed.
     */
    private User getUser(String strNick) {
        for (ChatUser user: userList) {
            if (user.getName().equals(strNick)) {
               return user.user;
            }
        }
        return null;
    }

    /**
     * Unknown nicks are not moderators.
     */
    private Boolean isModerator(String strNick) {
        User user = getUser(strNick);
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
        // Token order: nick, address, local address, mode, three ignored tokens, then the server
        // port.
        StringParser sp = new StringParser(strData);
        String strUser = sp.GetToken();
        String strIP = sp.GetToken();
        String strLocalIP = sp.GetToken();
        String strMode = sp.GetToken();
        sp.GetToken();
        sp.GetToken();
        sp.GetToken();
        Integer intServerPort = sp.GetTokenInt();

        // A known user only has its addresses, port and mode refreshed, with no re-sort or join
        // message.
        User user = getUser(strUser);
        if (user == null) {
            user = new User();
            // Set the client IP address
            user.Address = strIP;
            user.LocalAddress = strLocalIP;
            user.ServerPort = intServerPort;
            user.Mode = strMode;
            // A new user with an empty address is not listed and gets no join message.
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
        User user = getUser(strNick);
        // No HELO goes to unknown or ignored users, or before the user's own User is set.
        if (user == null) return;
        if (User.isIgnored(strNick)) return;
        if (FUser == null) return;
        // Create the header for the HELO message
        String strHelo = StringParser.Tokens(FChannel, "HELO", s.getNick(), FOwnIP,
            DownloadManager.getLocalIpAddress(), FUser.Mode, "PK", "", "FX", o.ServerPort);
        // Send the message to the named user
        chatClient.SendUserMsg(strNick, strHelo, "");

        if (Base.isMode(FMode, "v")) {
        }
    }

    /**
     * called when tab key pressed.
     */
    private void tabKeyProccess() {
        String curline =  (String)JSEditRun("getcurline()");
        String stripped = Utils.stripHTML(curline).trim();
        String lastWord = Utils.getLastWord(stripped).toLowerCase();
        if (lastWord.isEmpty()) return;
        String lastWordReplace = Utils.getLastWord2Replace(stripped);
        String lastUser = "";
        String firstUser = "";
        // If the line still ends with the last completed name, that name becomes the word to
        // replace, so repeated Tab presses keep cycling.
        if (!FLastTabUser.isEmpty() && stripped.endsWith(FLastTabUser)) {
            lastWord =  FLastTabUser.toLowerCase();
            lastWordReplace = lastWord;
        }
        lastWordReplace = lastWordReplace.trim();
        String checkWord = lastWord;
        // FLastTab holds the prefix being cycled; a word that no longer starts with it ends the
        // cycle.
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
        // Cycles through matching users in list order. With Ann, Anna and Bob, "an" plus Tab gives
        // Ann and stores "an" in FLastTab. The next Tab skips up to Ann and takes Anna. The next
        // finds nothing after Anna and wraps to the first match, Ann.
        for (ChatUser u: userList) {
            String strUser = u.getName();
            String struser = strUser.toLowerCase();
            if (!struser.startsWith(checkWord)) continue;
            if (n==0)  firstUser =strUser;
            n++;
            if (!lastUser.isEmpty() && (lastUser.compareTo(struser) != 0)) continue;
            if (struser.equals(lastUser)) {  // went full circle
               lastUser = "";
               continue;
            }
            // A name equal to the typed word is not offered as a replacement.
            if (!strUser.equalsIgnoreCase(checkWord)) {
               word2replace = strUser;
               FLastTab = checkWord;
            }
            break;
        }
        if (!FLastTab.isEmpty() && word2replace.isEmpty()) word2replace = firstUser;

        if (!word2replace.isEmpty()) {
            FLastTabUser = word2replace;
            JSEditRun("chatReplace(\"" + jsStringContent(lastWordReplace) + " \",\"" + jsStringContent(word2replace) + "\")");
        } else {
            // With no match, Tab inserts a space and four non-breaking spaces.
            JSEditRun("insertHTML(\" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\")");
        }
        FocusEditor(false);
    }

    private void editCustomColors() {
        WM.openPreferences(4);
    }

    /**
     * Escapes a value for embedding between quotes in a script run in the editor view.
     */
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
        // Runs only once per chat; invites go to each comma-separated name in the PC_Dest tag.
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
            // Each invitee gets a copy of the join tags without keys, welcome text, status,
            // favourite flag and moderation lists. The copy is marked as a private chat owned by
            // this user, with this room's theme.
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
        TagValues tags = new TagValues(rooms.getTags(s.PrivateChatTemplate));
        tags.add("PrivateChat", Boolean.TRUE);
        tags.add("Private", Boolean.TRUE);
        tags.add("PC_Owner", s.getNick());
        tags.add("PC_Dest", strUsers);
        // The template's own allowOutvites and allowLog values win; true is only a default.
        if (!tags.tagExists("allowOutvites")) tags.add("allowOutvites", true);
        if (!tags.tagExists("allowLog")) tags.add("allowLog", true);
        // Gives names such as "Private::1234".
        String strRoom = "Private::" + (nSentLine ++);
        s.nodeClient.openPrivateRoom(strRoom, tags.toString());
    }

    public Boolean isOverriding() {
        return FOverride;
    }

    private void setupMenus() {
        // A per-room Log setting overrides the global default.
        if (!rooms.isProperty(FChannel,"Log"))
            FLog = o.Chat.LogRoom;
        else
            FLog = rooms.getBoolean(FChannel, "Log");
        FBeep = rooms.getBoolean(FChannel, "Beep");
        setSoundsMenu();

        RadioMenuItem cmFreeze = new RadioMenuItem(Main.i18n.tr("Freeze chat"));
        cmFreeze.setOnAction((ActionEvent event) -> {
            Boolean blnFreeze = cmFreeze.isSelected();
            JSEditRun("freezeChat(" + blnFreeze.toString() + ",204)");
        });

        MenuItem cmClear =  new MenuItem(Main.i18n.tr("Clear"));
        cmClear.setOnAction((ActionEvent e) -> {
            chatView.getEngine().executeScript("document.body.innerHTML = '';");
        }
        );

        cmLog.setSelected(FLog);
        cmLog.setOnAction((ActionEvent e) -> {
            FLog = cmLog.isSelected();
            String strDest = "#" + FChannel;
            Log.LogRoom(strDest, FLog);
            // Log and Beep choices are saved per room; the theme override stays in memory only.
            rooms.saveProperty(FChannel, "Log", FLog.toString(), false, false);
        });

        CheckMenuItem cmBeep = new CheckMenuItem(Main.i18n.tr("Beep"));
        cmBeep.setSelected(FBeep);
        cmBeep.setOnAction((ActionEvent e) -> {
            FBeep = cmBeep.isSelected();
            rooms.saveProperty(FChannel, "Beep", FBeep.toString(), false, false);
        });

        CheckMenuItem cmOverride = new CheckMenuItem(Main.i18n.tr("Override chat theme"));
        cmOverride.setSelected(FOverride);
        cmOverride.setOnAction((ActionEvent e) -> {
            FOverride = cmOverride.isSelected();
        });

        MenuItem cmChatCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmChatCopy.setOnAction((ActionEvent e) -> {
            Tools.execCMD("selection().copy()", chatView);
        }
        );

        MenuItem cmCopy = new MenuItem(Main.i18n.tr("Copy"));
        cmCopy.setOnAction((ActionEvent e) -> {
            Tools.execCMD("copy", editView);
        }
        );

        MenuItem cmPaste = new MenuItem(Main.i18n.tr("Paste"));
        cmPaste.setOnAction((ActionEvent e) -> {
            Tools.execCMD("paste", editView);
        }
        );

        cmChat.setOnShowing((WindowEvent t) -> {
            Object selection = chatView.getEngine().executeScript("window.getSelection().toString()");
            if (selection == null || selection.toString().isEmpty())
                cmChatCopy.setDisable(true);
            else
                cmChatCopy.setDisable(false);
        } );

        cmEdit.setOnShowing((WindowEvent t) -> {
            Object selection = editView.getEngine().executeScript("window.getSelection().toString()");
            if (selection == null || selection.toString().isEmpty()) {
                cmCopy.setDisable(true);
                cmPaste.setDisable(true);
            } else {
                cmCopy.setDisable(false);
                cmPaste.setDisable(false);
            }
        }
        );

        cmChat.getItems().addAll(new MenuItem[]{cmFreeze, cmClear, cmLog, cmBeep, cmOverride, cmSounds, cmChatCopy});
        cmEdit.getItems().addAll(new MenuItem[]{cmCopy, cmPaste});

        Tools.copyMenu(mnuOperator, cmOperator);
        mnuInvite.setOnShowing(this::handleInviteMenuShow);

        cmUser.getItems().addAll(new MenuItem[]{miProfile, miAddContacts, mnuInvite,
            cmOperator, cmCustomMessages, miGetList, miPrivateChat, miWhisper, miWhisperLock, miSendFile, miSendMessage,
            miEditNotes, miIgnoreUser, miBanUser, new SeparatorMenuItem(), miSoundAlert, miPing});

        // A stored size of 0 means unset and is treated as 1.0.
        if (s.chatFontSize == 0) s.chatFontSize = 1.0;
        Slider fontSize = new Slider(0.7, 1.3, s.chatFontSize);
        fontSize.setTooltip(new Tooltip(Main.i18n.tr("Make font larger or smaller")));
        // A major tick every 0.3 with two minor ticks between gives steps of 0.1. With snapping,
        // the values are 0.7, 0.8 … 1.3.
        fontSize.setMajorTickUnit(0.3); // delta 0.3
        fontSize.setMinorTickCount(2);
        fontSize.setSnapToTicks(true);
        fontSize.setShowTickMarks(true);
        fontSize.setBlockIncrement(0.1); // delta 0.1
        fontSize.valueProperty().addListener((observableValue, oldValue, newValue) -> {
            chatView.setFontScale(newValue.doubleValue());
            editView.setFontScale(newValue.doubleValue());
            s.chatFontSize = newValue.doubleValue();
        });
        // At start, a positive global font size wins over the stored size, though the slider
        // itself starts at the stored value.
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

        // The original dispatchers are wrapped, so right-clicks open this class's menus while
        // other events still reach the WebViews.
        EventDispatcher originalDispatcher = chatView.getEventDispatcher();
        chatView.setEventDispatcher(new ChatViewmenuEventDispatcher(originalDispatcher));
        EventDispatcher originalDispatcher2 = editView.getEventDispatcher();
        editView.setEventDispatcher(new EditViewmenuEventDispatcher(originalDispatcher2));

        EventHandler<WindowEvent> inviteHandler = this::handleInviteMenuShow;
        cmUser.setOnShowing (inviteHandler);
        actions.showingProperty().addListener((
            ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // Opening the actions menu closes the custom messages submenu.
            if (newValue == true) {
                 cmCustomMessages.hide();
            }
        });
        setCustomMessages();
        cmSounds.setOnShowing((Event e) -> {
            cmSounds.setStyle("-fx-color: transparent;");
        });

    }

    /**
     * The sound pack cache is static, so clearing it affects every chat.
     */
    public static void resetSoundPacks() {
        soundPacks.clear();
    }

    /**
     * Shows cmChat at the pointer on any mouse event with the secondary button, then hands the
     * event to the wrapped dispatcher.
     */
    public class ChatViewmenuEventDispatcher implements EventDispatcher {
        private final EventDispatcher originalDispatcher;

        public ChatViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == ((MouseEvent) event).getButton()) {
                    event.consume();
                    cmChat.show(chatView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            // pass on to original dispatcher
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    /**
     * Works like the chat view dispatcher, but opens cmEdit over the editor.
     */
    public class EditViewmenuEventDispatcher implements EventDispatcher {
        private final EventDispatcher originalDispatcher;

        public EditViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == ((MouseEvent) event).getButton()) {
                    event.consume();
                    cmEdit.show(editView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            // pass on to original dispatcher
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

}
