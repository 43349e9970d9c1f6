package garnono;
import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {

  static public final HashMap<String, Chat> allRooms = new HashMap<>();
  private final javafx.scene.control.ColorPicker colorPicker = new ColorPicker();
  private static Chat instance;
  private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
  private Boolean FAllowLog = true;
  private Boolean FAllowInvites = true;
  private Timestamp FLastMsg = Utils.now();
  private int FMessageCount = 0;
  @FXML
  private AnchorPane pnlEditor;

  // shared stuff
  final Options o = Options.getInstance();
  final Status s = Status.getInstance();
  static final Rooms rooms = Rooms.getInstance();
  static final WindowManager WM = WindowManager.getInstance();
  @FXML
  private Button btnMessages;
  @FXML
  private Button btnIndex;
  @FXML
  private HBox chatToolbar;
  @FXML
  private CheckMenuItem chkBold;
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
  private AnchorPane chatWindow;
  private Boolean FEditorSetup = false;

  private final HashMap<String, MenuItem> accels = new HashMap<>();
  private ChatClient chatClient;
  private String FChannel;
  private String FPassword = "";
  private String FHost = "";
  private String FHostIP = "";
  private String FHostLocalIP = "";
  private String FHostFlags = "";
  private int FPort = 0;
  private String FTopic;
  private String FMode;
  private String FCSS;
  private String FontColor;
  private String FOwnIP = "";
  public TagValues joinTags;
  private Integer FTickCount = 0;
  private User FUser;
  
  private Boolean FSecureDirect = false;
  private Boolean FOverride = false;
  private Boolean FPrivateRoom = false;
  private Boolean FRefreshingUsers = false;
  private Boolean FReconnecting = false;
  private final TagValues roomVars = new TagValues();

  private Boolean FAdjustDone = true;

  public static Chat setup(TagValues joinVars) {

    // Fills in the single existing controller instead of creating one, so instance must already be
    // assigned.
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
    me.joinTags = joinVars;

    me.setupWindow();
    return me;
  }

  private void setupWindow() {

    String home = s.homedir + "home";
    File showProblem = new File(home + "/js/chateditor.js");
    // Returning here adds no load listeners, so no chat client or editor is ever set up for this
    // window.
    if (!showProblem.exists() || !Utils.FileExists(home + "/css/style.css")) {
      VBox sp = new VBox();
      sp.getStyleClass().add("FTDialog");
      sp.setPrefHeight(200);
      sp.setPrefWidth(300);
      sp.getChildren().add(new Label((Main.i18n.tr("Norlenix needs to be re-installed!"))));
      sp.getChildren().add(new Label((Main.i18n.tr("Important Files are missing"))));
      GarnoNo.showModalMessage(sp);
      return;
    }

    // be sure room is fixed up
    if (!rooms.get(FChannel, "Theme").equals(FCSS)) {
      rooms.put(FChannel, "Theme", FCSS);
    }

    // A per-room "override" property takes precedence over the global chat option.
    FOverride = rooms.isProperty(FChannel, "override") ? rooms.getBoolean(FChannel, "override") : o.Chat.Override;

    String CSS = FCSS, strFile = home + "/css/" + CSS + ".css";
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

     // This fallback always exists, because style.css was checked at the top of this method. It
     // catches an empty theme name and a missing custom or theme file.
     if (CSS.isEmpty() || !Utils.FileExists(strFile)) {
      CSS = "style";
      strFile = home + "/css/" + CSS + ".css";
    }

     FontColor = WM.windows.get("Style-" + FCSS, "FontColor");  // get the current saved font color

     Log.debug("Chat::setupWindow  CSS=%s,  color=%s, Mode=%s", CSS, FontColor, FMode);

     String sInit = "<html><head>"
        + "<link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
        + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
        + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
        + "<script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script></head><body id='content' onLoad='pageScroll()'></body></html>";
    sInit = sInit.replace("{HOME}", home);
    if (!OSUtils.isWindows()) {
      sInit = sInit.replace("file:/", "file:");  // remove second / on Linux & Mac
    }
    sInit = sInit.replace("{CSS}", strFile);
    chatView.getEngine().loadContent(sInit);

    // editor page
    sInit = "<html><head>"
        + "<link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
        + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
        + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
        + "<script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script></head><body contenteditable='true' id='editor'></body></html>";
    sInit = sInit.replace("{HOME}", home);
    if (!OSUtils.isWindows()) {
      sInit = sInit.replace("file:/", "file:");  // remove second / on Linux & Mac
    }
    sInit = sInit.replace("{CSS}", strFile);
    editView.getEngine().loadContent(sInit);

    // Mode letters "l" and "i" decide whether logging and invites are allowed in this room.
    FAllowLog = Base.isMode(FMode, "l");
    FAllowInvites = Base.isMode(FMode, "i");

    // The chat client is created only once the view page has loaded, so incoming messages have a
    // document to be written into.
    chatView.getEngine().getLoadWorker().stateProperty().addListener(
        (ObservableValue<? extends Worker.State> observable, Worker.State oldValue, final Worker.State newState) -> {
          if (newState == Worker.State.SUCCEEDED) {
            setupChatClient();
          }
        });

    editView.getEngine().getLoadWorker().stateProperty().addListener(
        (ObservableValue<? extends Worker.State> observable, Worker.State oldValue, final Worker.State newState) -> {
          if (newState == Worker.State.SUCCEEDED) {
            setupEditor();
          }
        });

    setupMenus();
    setupMessages();
    setupColorPicker();

    chatView.setOnScroll((ScrollEvent event) -> {
      if (o.MouseWheelFade) {
        Platform.runLater(() -> {
          JSViewRun("MouseWheel(" + event.getDeltaY() + "," + event.getDeltaX() + ")");
        });
      }
    });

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

    // A zero height means none has been saved yet; 80 is used as the default.
    if (s.editorHeight == 0) {
      s.editorHeight = 80;
    }
    pnlEditor.setMaxHeight((double) s.editorHeight);
    pnlEditor.setPrefHeight((double) s.editorHeight);

    // The max height pins the editor to its saved height during the first layout. After 0.2 s the
    // max is raised to 400 so the user can resize it.
    Tools.delayRun(0.2, () -> {
      pnlEditor.setMaxHeight(400);
    });
    s.nodeClient.resetIdleTime();
  }

  /////////////////// CHAT CLIENT HANDLER
  private void setupChatClient() {
    Log.debug("setupChatClient:  entered #%s,  Private=%s  @%s:%d", FChannel, FPrivateRoom, FHost, FPort);

    if (o.ShowJoins && !FReconnecting) {
      Platform.runLater(() -> {
        SystemMsg(Main.i18n.tr("Entering the chat.  Your host is {0}", FHost));
      });
    }

    if (FHostIP.equals("127.0.0.1") && !FSecureDirect) {
      FHostIP = "192.168.5.132";
    }

    // save the password for the room
    if (!FSecureDirect && !FPassword.isEmpty() && !FPassword.equals(rooms.get(FChannel, "password")) && !FPassword.equals("<invited>")) {
      rooms.put(FChannel, "password", FPassword);
    }

    // Keyed by channel name; joining the same channel again replaces the earlier entry.
    allRooms.put(FChannel, instance);

    FOwnIP = s.FOwnIP;
    if (FOwnIP.isEmpty()) {
      FOwnIP = "127.0.0.1";
    }

    if (FSecureDirect) {  // secure direct
      chatClient = P2PChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FHostLocalIP, FPort, FHostFlags);
      
    } else {  // norlenix host
      chatClient = FTNChatClient.GetChatClient(FChannel, FPassword, FHost, FHostIP, FPort, false);
    }
    if (chatClient == null) {
      Log.error("setupChatClient: chatclient unavailable");
      return;
    }

    Log.debug("setupChatClient: creating listener function");
    chatClient.addListener(FChannel, new ChatClient.ChatListener() {

      @Override
      public void onNotify(ChatClient.ChatNotify event, String strRequest) {

        if (event != ChatClient.ChatNotify.cnChatMessage) { 
          Log.debug("chatClient.addListener:  event: " + event);
        }
        switch (event) {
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
            
          case cnReconnecting:
            // Only the first of consecutive reconnecting notices is shown. The flag also
            // suppresses join messages and the auto-join check until the room is set up again.
            if (!FReconnecting) {
              Platform.runLater(() -> SystemMsg(Main.i18n.tr("Disconnected from Chat. Reconnecting")));
            }
            FReconnecting = true;
            break;
            
          case cnJoin:
            break;
            
          case cnPrivateChatStarted:
            break;
            
          case cnChatMessage:
            Platform.runLater(() -> {
              proccessMessage(strRequest);
            });
            break;
            
          case cnVarsData:
            roomVars.append(strRequest);
            Log.debug("Chat: Vars data arrived for #" + FChannel);
            roomVars.debug();
            break;
            
          case cnSetData:
            // Covers set-data arriving before the editor page's load listener has run.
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

          // The payload holds host, IP and port tokens in that order. The old client is returned
          // before setupChatClient builds one for the new host. Setting the reconnecting flag
          // keeps the "Entering the chat" notice quiet.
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
            SendLine(StringParser.Tokens(new Object[]{"<sep>", "FWPASS", s.getNick()}));
            chatClient.SendRequest(232, "");  // also tell chat host
            chatClient.Operator("FW" + FChannel + StringParser.CH_SEP + s.getNick());
            break;

          case cnStatusChange:  // a change in my status - or initial 
            // When statusChanged reports false, nothing is broadcast to the room or the host.
            if (!statusChanged(strRequest)) { // make system make it quiet
              return;
            }
            Log.debug("Chat: #%s NOTIFY Status change to " + strRequest, FChannel);
            SendLine(StringParser.Tokens(new Object[]{"<sep>", "STATUS", strRequest}));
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
      public void onVoiceBlock(int nBlockId, ByteBuffer block, boolean last) {
        VoiceBlockArrived(nBlockId, block, last);
      }

    });
    // An FTN client that is already connected is sent request 303 with channel, password and false
    // right away.
    if ((chatClient instanceof FTNChatClient) && chatClient.IsConnected()) {
      ((FTNChatClient) chatClient).sendRequest(303, StringParser.Tokens(new Object[]{FChannel, FPassword, false}));
    }

    // handler for the node client
    //  NODE NOTIFICATIONS HANDLER
    s.nodeClient.addListener(FChannel, (event, strRequest) -> {
      switch (event) {
        case nnTick:
          // Secure direct rooms skip the periodic user refresh entirely.
          if (isDCC()) {
            return; // dont ask in DCC rooms
          }
          FTickCount++;
          // A refresh is attempted only on every 15th tick (15, 30, 45...), and only while
          // connected with a message seen in the last 60 seconds.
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
          // FUser is not available until the room is set up; attention events before that are
          // ignored.
          if (FUser == null) {
            return;
          }
          // strRequest names the channel that now has attention. The "u" mode is cleared or set
          // only on a change, so ATTEND or UNATTEND is sent once per transition.
          if (FChannel.equals(strRequest)) {
            if (Base.isMode(FUser.Mode, "u")) {
              FUser.Mode = Base.resetMode(FUser.Mode, "u");
              SendLine(StringParser.Tokens(new Object[]{"<sep>", "ATTEND"}));
              chatClient.Operator("AT" + FChannel + StringParser.CH_SEP + s.getNick());
            }
          } else {
            if (!Base.isMode(FUser.Mode, "u")) {
              FUser.Mode = Base.setMode(FUser.Mode, "u");
              SendLine(StringParser.Tokens(new Object[]{"<sep>", "UNATTEND"}));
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

    // Inserts at index 1, the second slot. The toolbar must already hold at least one child, or
    // add throws IndexOutOfBoundsException.
    chatToolbar.getChildren().add(1, colorPicker);
    colorPicker.setTooltip(new Tooltip(Main.i18n.tr("Color chooser")));
    colorPicker.getStyleClass().add("button");
    colorPicker.setStyle("-fx-color-label-visible: false;");

    // Any failure reading the saved color, including text Color.web cannot parse, leaves the
    // picker black.
    try {
      if (!FontColor.isEmpty()) {
        colorPicker.setValue(Color.web(FontColor));
      }
    } catch (Exception e) {
      colorPicker.setValue(Color.BLACK);
    }

    colorPicker.setOnAction((ActionEvent t) -> {
      // Color.toString() returns "0xrrggbbaa", and characters 2 to 8 are the RGB hex. For example,
      // "0xff8000ff" becomes "ff8000".
      JSEditRun("foreColor('" + colorPicker.getValue().toString().substring(2, 8) + "');");
    });
    // Returns keyboard focus to the editor once the color popup closes.
    colorPicker.setOnHidden(t -> {
      FocusEditor(false);
    });
  }

  private void setupMessages() {

    btnMessages.setVisible(!FPrivateRoom);
    if (btnMessages.isVisible()) {
      // The web request runs off the FX thread; only the button update goes back through runLater.
      Utils.RunInThread(() -> {
        String sMessages = Utils.webRequest("https://messages.example/wall/index.php/websvc/getMessageCount",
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
    // Bold is passed to the editor as font weight 800, and normal as 200.
    JSEditRun("savedBold=" + (s.FontBold ? 800 : 200));
    JSEditRun("savedStyle='" + s.FontStyle + "'");
    JSEditRun("savedcolor='" + FontColor + "'");
    JSEditRun("SetInitialFont()");

    try {
      chkBold.setSelected(s.FontBold);
      rmItalic.setSelected((s.FontStyle.equals("italic")));
      rmNormal.setSelected((s.FontStyle.equals("normal")));
      // Only sizes 14, 16, 20 and 24 map to a menu item; any other size leaves no size item
      // selected.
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

  /**
   * Saves status on every call, then rebuilds the recent-sounds menu on the FX thread.
   */
  private void addRecentSound(String strSoundFile) {
    s.RecentSounds.remove(strSoundFile);
    s.RecentSounds.add(strSoundFile);
    // Removing before adding moves a repeated sound to the end, so the list holds no duplicates.
    // Capped at 15 entries: the 16th add drops index 0, the oldest.
    if (s.RecentSounds.size() > 15) {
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
      // The action is fired with a null event, so handlers stored in accels must not read their
      // event argument.
      cmCustom.getOnAction().handle(null);
    }
  }

  public void fixHiding() {
    // Marks custom messages as needing restore; fixShowing puts them back once on the next show.
    FAdjustDone = false;
    clearCustomMessages();
  }

  public void fixJava8bug() {
    JSViewRun("repaint()");
  }

  public void fixShowing() {
    fixJava8bug();
    // Repaint always happens, but custom messages are rebuilt only once after each fixHiding.
    if (FAdjustDone) {
      return;
    }
    FAdjustDone = true;
    setCustomMessages();
  }

}
