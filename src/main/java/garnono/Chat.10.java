package garnono;
import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import netscape.javascript.JSObject;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.voice.Capture;

/** Chat tab code (for both chat rooms and direct messages) */
public class Chat implements Initializable {

    @FXML private Button btnSend;
    @FXML private Button btnEmoticons;
    @FXML private Button btnVoice;
    @FXML private Button btnIndex;
    @FXML private Button btnA;
    @FXML private Button btnB;

    @FXML private WebView chatView;
    @FXML private WebView editView;
    @FXML private TableView tbUsers;
    @FXML private TextField searchField;
    @FXML private MenuButton fontMenu;
    @FXML private MenuButton actions;
    @FXML private AnchorPane chatWindow;

    private void onColorPicked(ActionEvent event) {
        Color c = (Color) colorPicker.getValue();
        String sWebColor = Tools.getWebColor(c);

        // With no text selected, the picked color becomes the default for new text and is saved
        // for the current style. With a selection, only the selection is recolored, and the picker
        // goes back to the default color.
        if (!isTextSelected()) {
            System.out.println("New Color's RGB = " + c.getRed() + " " + c.getGreen() + " " + c.getBlue());
            FontColor = sWebColor;
            WM.windows.put("Style-" + FCSS, "FontColor", FontColor);   // Save color for current style
        } else {
            colorPicker.setValue(Color.web(FontColor)); // Restore for new selection of text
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
        // Clicking a tab that is not current signals attention for the room and clears the tab's
        // style class.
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
            // A positive deltaY is an upward scroll.
            JSViewRun("tempFreeze=true");
        }
    }

    private void onEditorLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            // The editor page's bridge is set the same way. Until then appEdit is null.
            JSObject window = (JSObject) JSEditRun("window");
            appEdit = new JavaApplicationEdit();
            window.setMember("app", appEdit);
        }
    }

    private void onChatLoadStateChanged(ObservableValue observable, Worker.State oldValue, Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            // The page gets the Java bridge as window.app only once loading has succeeded. Until
            // then appChat is null. The chat client is set up only after the bridge exists.
            JSObject window = (JSObject) JSViewRun("window");
            appChat = new JavaApplication();
            window.setMember("app", appChat);
            setupChatClient();

            // Copying from the chat view is blocked in the page exactly when logging is not
            // allowed.
            JSViewRun(String.format("closedCopy=%s", !FAllowLog)); // If logging not allowed - then copying from the chat is prevented
            if (o.StopGifAnimations) {
                JSViewRun("stopGifs=true");
            }
            // After a width change the view is scrolled to the bottom. This runs later so it comes
            // after the relayout.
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
            // The editor height is only stored while connected.
            s.editorHeight = (double) newValue;
        }
    }

    private void onUserDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            ObservableList<ChatUser> selection;
            selection = tbUsers.getSelectionModel().getSelectedItems();
            if (selection.isEmpty()) {
                return;
            }
            ChatUser user = selection.get(0);
            String strUser = user.getName();
            // On a double click, Ctrl is checked before Shift. Ctrl opens a private chat, Shift
            // sends a message, and a plain double click requests the user's list.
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
        // Only the room whose tab is current sends the message. An empty current-tab id lets it
        // through.
        if (!WM.getCurrentChatTab().isEmpty() && !strID.equals(WM.getCurrentChatTab())) {
            return;
        }
        FLastCustomAction = Utils.now();
        String strUser = GetSelectedUser();
        if (strUser == null) {
            strUser = "";
        }
        // The match is case-insensitive. quoteReplacement stops a '$' or '\' in the nick from
        // being read as a group reference.
        String sMessage = strMsg.replaceAll("(?i)" + Pattern.quote("$nick"), Matcher.quoteReplacement(strUser));
        sMessage = sMessage.replaceAll("(?i)" + Pattern.quote("$room"), FChannel);
        // A '|' in a custom message becomes a line break.
        sMessage = sMessage.replace("|", "<br/>");
        sMessage = replaceBulkIcons(sMessage);
        try {
            // If the HTML can't be sanitised, nothing is sent and the user gets an error notice.
            sMessage = Utils.toSafeHtml(sMessage);
        } catch (Exception ex) {
            Main.ErrorNotify(ex.getMessage(), getStage());
            return;
        }
        SendLine(sMessage);
        FocusEditor(false);
    }

    private void onRecentSound(String path, ActionEvent event) {
        // The path must start with homedir + "home/sounds/"; only the part after it is sent. For
        // example, homedir "/x/" with path "/x/home/sounds/pack/a.wav" sends "pack/a.wav".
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
        // Paste is enabled when the clipboard holds HTML or plain text.
        cmPaste.setDisable(!clipboard.getContentTypes().contains(DataFormat.HTML)
                && !clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT));
    }

    private void onChatMenuShowing(MenuItem cmChatCopy, WindowEvent event) {
        String strSel = chatSelected();
        // Copying is disabled when nothing is selected or logging is not allowed.
        cmChatCopy.setDisable(strSel == null || strSel.isEmpty() || !FAllowLog);
        cmLog.setDisable(!FAllowLog);
    }

    private void onPaste(ActionEvent event) {
        FocusEditor(false);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String sClip;
        if (clipboard.hasHtml()) {
            sClip = (String) clipboard.getContent(DataFormat.HTML);
            // Pasted canvas elements are rewritten as plain img tags.
            sClip = sClip.replaceAll("<canvas(.+?)src", "<img src");
            sClip = sClip.replace("</canvas>", "");
            // Clipboard data recognised by Main.isFTClipboardData is pasted as it is, without
            // stripping or wrapping.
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
                    // HTML pasted into a public room is wrapped once in an fhtml tag with the
                    // sender's nick. A clip that already has the closing tag is not wrapped again.
                    if (!sClip.contains("</fhtml>") && isPublic()) {
                        sClip = "<fhtml usr=" + s.getNick() + ">" + sClip + "</fhtml>";
                    }
                }
            }
        } else {
            sClip = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
        }
        // Single quotes are replaced because the clip is placed inside a single-quoted JavaScript
        // string literal.
        sClip = sClip.replace("'", "&quot;");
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
            // The order is: the room's preset file if it exists, then data/custom.css, then the
            // color editor. The preset is copied into data first and loaded from there. Holding
            // Ctrl skips custom.css.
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
        // When logging is not allowed for this chat, the toggle does nothing.
        if (!FAllowLog) {
            return;
        }
        FLog = cmLog.isSelected();
        rooms.put(FChannel, "Log", FLog);
        if (FLog) {
            addLog("<div  class=\"system\">" + Main.i18n.tr("Starting log  of #{0} with {1} users at {2}", FChannel,
                    Integer.valueOf(userList.size()), Tools.getTimestamp()));
        } else {
            // Stopping writes the closing line straight to log/<channel>/<channel>, because FLog
            // is already off.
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
            // The freeze ends on its own after freezeTime * 60 time units of delayRun (for
            // example, 5 gives 300). Scrolling is then turned back on and the menu item is
            // cleared.
            Tools.delayRun(o.Chat.freezeTime.intValue() * 60, () -> {
                cmFreeze.setSelected(false);
                JSViewRun("ScrollOn()");
            });
        } else {
            JSViewRun("ScrollOn()");
        }
    }

    final Node imgFont = new ImageView(new Image(Chat.class.getResourceAsStream("images/style.png")));
    final Node imgEmoticon = new ImageView(new Image(Chat.class.getResourceAsStream("images/emoticon.png")));
    final Node imgIndex = new ImageView(new Image(Chat.class.getResourceAsStream("images/16index.png")));
    final Image imgMic = new Image(Chat.class.getResourceAsStream("images/mic3.png"));
    private final ColorPicker colorPicker = new ColorPicker();
    private static Chat instance;

    public void setupEditviewKeys() {
        Platform.runLater(() -> chatWindow.setOnKeyPressed(keyEvent -> {
            // .... Global Shift+Ctrl+w and  Ctrl+d
            if (keyEvent.getCode() == KeyCode.W && keyEvent.isControlDown() && keyEvent.isShiftDown()) {
                // .... Here work even if focus not in chat box
                Log.debug("Chat: CTRL+SHIFT+W: Whisper detected (in Scene)");
                keyEvent.consume();
                handleWhisper(null);
            } else if (keyEvent.getCode() == KeyCode.D && keyEvent.isControlDown()) {
                // Ctrl+D adds the room to favourites, except in private chats.
                Platform.runLater(() -> {
                    if (!isPrivateChat()) {
                        handleAddToFavourites(null);
                    }});
            } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                FocusEditor(false);
            }
            if (keyEvent.isAltDown()) {
                // Alt accelerators are checked for every key with Alt held, using the lowercased
                // key text, after the branches above.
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
                    // Ctrl+Tab is left unconsumed so it can still move between tabs or menus.
                    return; // Ctrl - +Tab catching not consuming, goes to menu navigation
                } else if (keyEvent.getCode() == KeyCode.TAB) {
                    tabKeyProccess();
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
                    // Alt+V does nothing while the voice button is disabled. Otherwise it toggles
                    // capture, and FKeyCapture records that the keyboard started it.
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

            // Any key that reaches this point clears the tab-completion state. The TAB branch
            // returns before this, so consecutive TABs keep building on FLastTab.
            FLastTab = "";  // any key other than tab resets the tab completion

            if (strLine != null) { // show the selected history line in the editor
                // A recalled line counts as HTML only if it carries the closing fhtml marker.
                FHTML = strLine.contains("</fhtml>");
                JSEditRun("setcurline('" + strLine + "')");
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
        // The static instance points to the most recently initialized chat.
        instance = this;
        SplitPane.setResizableWithParent(pnlEditor, Boolean.FALSE);
        SplitPane.setResizableWithParent(pnlUsers, Boolean.FALSE);
        // These buttons are visible only in test mode.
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

    JavaApplicationEdit appEdit;
    JavaApplication appChat;

    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();

    private ChatClient chatClient;
    /** The channel ID of the chat room (always without the leading #) */
    private String FChannel;
    /** The CSS style name of the current room */
    private String FCSS;
    /**
     * Web color used for text when nothing is selected, saved per style.
     */
    private String FontColor;
    /** Last tab completion result */
    private String FLastTab = "";
    /** This user */
    private User FUser;
    /** Should we beep for this room? */
    private Boolean FBeep = false;
    /** Should we log the chat to a file? */
    private Boolean FLog = false;
    /** Ignore the theme and load the custom override CSS? */
    private Boolean FOverride = false;
    /** Set while a refresh of the user list has been requested */
    private Boolean FRefreshingUsers = false;
    /**
     * Set when the editor content is HTML, either from a pasted HTML clip or a recalled line with
     * the fhtml marker.
     */
    private Boolean FHTML = false;
    /** Whether logging and copying of this chat is allowed */
    private Boolean FAllowLog = true;
    /** Lines sent in this chat, browsed with Up/Down in the editor */
    private final List<String> historyLines = new ArrayList<>();

    @FXML
    private AnchorPane pnlUsers;
    @FXML
    private AnchorPane pnlEditor;
    /** Position in historyLines while browsing with Up/Down (-1 = not browsing) */
    private int FHistoryPointer = -1;
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final static Rooms rooms = Rooms.getInstance();
    final static WindowManager WM = WindowManager.getInstance();

    /** The line being edited before browsing the history started */
    private String Fcurline;

    // .... Chat right click menu
    final ContextMenu cmChat = new ContextMenu();

    final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));
    final CheckMenuItem cmLog = new CheckMenuItem(Main.i18n.tr("Log"));
    /**
     * This starts at creation time, so custom messages fired in the first 800 ms of the tab are
     * ignored.
     */
    Timestamp FLastCustomAction = Utils.now();

    boolean capturing = false;
    Capture capture = new Capture();
    Boolean FKeyCapture = false;

}
