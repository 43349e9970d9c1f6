package garnono;

import java.awt.MouseInfo;
import java.awt.Point;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.popup.PopupIcons;

/**
 * FXML Controller class
 *
 */
public class Chat implements Initializable {

    final Image imgOwner = new Image(Chat.class.getResourceAsStream("images/universal.png"));
    final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
    final Image imgHelper = new Image(Chat.class.getResourceAsStream("images/helproom.png"));
    final Image imgWall = new Image(Chat.class.getResourceAsStream("images/wall.png"));
    final Image imgSemiWall = new Image(Chat.class.getResourceAsStream("images/semiwall.png"));
    final Image imgWhisper = new Image(Chat.class.getResourceAsStream("images/whisper.png"));
    final Image imgGag = new Image(Chat.class.getResourceAsStream("images/16gag.png"));
    final Image imgAway = new Image(Chat.class.getResourceAsStream("images/away.png"));
    final Image imgBusy = new Image(Chat.class.getResourceAsStream("images/busy.png"));
    
    
    private PopupIcons popup;

    private ChatClient chatClient;

    private String FChannel;

    private String FHost = "";  // host of the channel
    private String FHostIP = "";
    private String FHostLocalIP = "";
    private String FMode; // room fall modes (like screening,voice, helping,etc)
    private String FOwnIP = "";
    private String FWhisperLock = "";

    public TagValues joinTags;  // room tags
  
    private User FUser; // user information

    private Boolean FHTML = false;  // true once HTML content was pasted into the editor
    
    private Boolean FAllowInvites = true; // do not allow links to other rooms if false
    
    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    final static DownloadManager DM = DownloadManager.getInstance();

    @FXML
    private WebView chatView;
    @FXML
    private WebView editView;
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;

    HashMap<String, String> retrievedLists = new HashMap<>(); // list of all recieved lists
    
    // Chat Popup Menu
    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();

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

    public class ChatViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public ChatViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    cmChat.show(chatView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    public class EditViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public EditViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    cmEdit.show(editView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    public class UserFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            this.setText(item);
            this.setGraphic(null);

            if (item != null) {

                ChatUser u = (ChatUser) this.getTableRow().getItem();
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
                    this.setOpacity(0.7);
                    if (genIcon != null) {
                        genIcon.setOpacity(0.7);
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

                ChatUser u = (ChatUser) this.getTableRow().getItem();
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
                    genIcon.setOpacity(0.7);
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
                return -1;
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

        public boolean checkspecial(String html, int lastl) {
            String stripped = Utils.stripHTML(html);
            int nTextSize = stripped.length();

            if (nTextSize == 0 && lastl == 8) {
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

                String clb;
                if (!clipboard.hasHtml()) {
                    clb = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
                    clb = clb.replaceAll("(?m)^[ \t]*\r?\n", ""); // remove empty lines
                    ClipboardContent content = new ClipboardContent();
                    content.putString(clb);
                    clipboard.setContent(content);
                } else {
                    clb = (String) clipboard.getContent(DataFormat.HTML);

                    // our own FTopia data (dragged from a list) is left untouched
                    if (!Main.isFTClipboardData(clb)) {

                        if (!s.properties.getBoolean("allowHTML") && Chat.this.isPublic()) {
                            clb = Utils.stripHTML(clb);
                            Log.debug("checkclipboard: striped html = " + clb);
                            ClipboardContent content = new ClipboardContent();
                            content.putString(clb);
                            clipboard.setContent(content);
                        } else {
                            FHTML = true;
                            try {
                                clb = Utils.toSafeHtml(clb);
                            } catch (Exception ex) {
                                Main.ErrorNotify(ex.getMessage(), getStage());
                                return true;
                            }

                            if (!clb.contains("</fhtml>") && Chat.this.isPublic()) {
                                clb = "<fhtml usr=" + s.getNick() + ">" + clb + "</fhtml>";
                            }
                            ClipboardContent content = new ClipboardContent();
                            content.putHtml(clb);
                            clipboard.setContent(content);
                        }
                    }
                }
                return checktext(text + clb, ""); // call checktext to process any concatinated words 
            }
            return false;
        }

        public boolean checktext(String html, String lastl) {
            String stripped = Utils.stripHTML(html).trim();
            String lastWord = Utils.getLastWord(stripped) + lastl;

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
                        String sURL = sp.GetToken();
                        String sOrigin = sp.GetToken();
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
                    String script = "chatImageReplace('" + lastWord + "','" + imgNode + "')";
                    JSEditRun(script);
                    popup.add2Recent(strURL,checkWord);
                    return true;
                }
            }

            if ((stripped + lastl).equalsIgnoreCase("/su")) {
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

            if ((stripped + lastl).equalsIgnoreCase("/wh")) {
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
