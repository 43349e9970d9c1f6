package garnono;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {

    public static final HashMap<String, Chat> allRooms = new HashMap<>(); //all open wall rooms: ##bar, #foo

    int nChatLines = 0;
    private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
    private ChatClient chatClient;
    private String FChannel, FMode;
    private User FUser;
    private Boolean FBeep = false, FLog = false;

    final Options o = Options.getInstance();
    final Status s = Status.getInstance();
    static final Rooms rooms = Rooms.getInstance();

    static final WindowManager WM = WindowManager.getInstance();
    private final Boolean FHB = s.properties.getBoolean("hb");
    static final HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();

    private void AddWhisperLine(String strUser, String html, Boolean mine) {
        String home = s.homedir + "home/img/emoticons/";
        home = home.replace("\\", "/");

        html = html.replace("{HOME}", home);

        String lineData = "<table class=\"" + (mine ? "whisper-mine" : "whisper") + "\">"
                + "<tr><td id=\"h\">" + Utils.getChatHour() + "</td>"
                + "<td id=\"uw\">[" + (mine ? "To " : "") + strUser + "]</td>"
                + "<td id=\"t\">" + PrepareText(html) + "</td></tr></table>";

        JSViewRun("addLine('" + lineData + "')");
        if (!strUser.equalsIgnoreCase(o.User.Nick)) {
            WM.markTab("#" + FChannel, "blue");
        }
        if (FLog) {
            addLog(lineData);
        }

    }

    private Boolean isRoomModerator() {
        if (FUser == null || FUser.Mode == null) {
            return false;
        } else {
            return Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "H") || Base.isMode(FUser.Mode, "o");
        }
    }

    private String getCloseButton(String strUser, int nLine) {
        String button;

        button = "<a id=\"close\" title = \"" + Main.i18n.tr("Hide Post")
                + (isRoomModerator() ? "" : " " + Main.i18n.tr("from view")) + "\""
                + " href=javascript:ftHidePost(\"" + Utils.getValidID(strUser) + "\"," + nLine + ")></a>";
        button = button.replace("\\", "/");
        return button;
    }

    private void AutoMsg(String html, String strUser) {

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
        CtrlMsg(strUser, "BYE");
    }

    private void NewMSG() {
        CtrlMsg("", "MSG");
    }

    private void proccessMessage(String strRequest) {
        //depending on the message, performs one thing or another

        StringParser sdata = new StringParser(strRequest);

        String strHeader = sdata.GetLine();
        StringParser sheader = new StringParser(strHeader);
        String strFlag = sheader.GetToken();

        String strUser = sheader.CopyToken();

        if (User.isIgnored(strUser)) {
            return;
        }

        switch (strFlag) {
            case "HELO":
                Hello(sheader.toString());
                break;
            case "BYE!":
                Bye(strUser);
                break;
            case "CTRL":
                Log.debug("proccessMessage::CTRL: data = " + sdata.toPrint());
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
        String strIP = header.GetToken();
        Integer intLine = header.GetTokenInt();
        String strUser = header.GetToken();
        String strMode = header.GetToken();
        String strHash = header.GetToken();
        Integer intServerPort = header.GetTokenInt();

        if (User.isIgnored(strUser)) {
            return;
        }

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
                user.Mode = strMode; //this is for changing user Mode
                user.ServerPort = intServerPort;
            }
        }

        //Display user's line in the chat room
        if (strLineData.isEmpty()) {
            return; //if the user only has these headers but no data
        }

        Boolean blnCtrl = (strLineData.charAt(0) == StringParser.CH_SEP);

        if (blnCtrl && CtrlMsg(strUser, strLineData.substring(1))) {
            return;
        }

        if (!blnCtrl && !User.isIgnored(strUser) && !user.isGagged()) {
            if (!OSUtils.isWindows()) {
                strLineData = strLineData.replace("file:/", "file:"); //fix file links on non-Windows systems
            }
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
        Boolean blnCont = sp.GetTokenBool();

        if (blnCont) {
            Log.debug("RefreshUsersData: continuing with %s", FChannel);
        } else {
            Log.debug("RefreshUsersData: for channel %s", FChannel);
            for (ChatUser u : userList) {
                u.user.isBusy = false;
            }
        }

        //add users to users list
        while (sp.hasnext() && !sp.toString().startsWith("<end>")) {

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
                ChatUser cUser = new ChatUser(strNick, user);
                userList.add(cUser);
                if (!strNick.equalsIgnoreCase(s.getNick())) {
                    SendHELO(strNick);
                }
                if (o.ShowJoins) {
                    SystemMsg(Main.i18n.tr(">>>>> Joined: {0}", strNick));
                }
                Log.debug("..adding user " + strNick);

            }

            user.isBusy = true;

        }

        //remove users from users list
        if (sp.toString().startsWith("<end>")) {
            for (ChatUser u : userList) {
                if (!u.user.isBusy) {
                    if (o.ShowJoins) {
                        SystemMsg(Main.i18n.tr("<<<<< Left: {0}", u.getName()));
                    }
                    Log.debug("... removing ghost user: " + u.getName());
                    SendCmd(u.getName(), StringParser.Tokens(FChannel, "BYE!", s.getNick()) + StringParser.CH_SEP);
                    userList.remove(u);
                    break;
                }
            }
        }
    }

    private boolean deleteChatUser(String strNick) {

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
        if (FUser != null) {
            strData += FUser.Mode;
        }
        strData += StringParser.CH_SEP;
        chatClient.SendUserMsg(strUser, strData, "");
    }

    private void suCommand(String strCmd) {
        Log.debug("su command: " + strCmd);

        if (s.nodeClient != null) {
            s.nodeClient.RequestStats(FChannel + StringParser.CH_SEP + strCmd);
        }

    }

    private void checkConnection() {
        SystemMsg("Checking connection... to all room users: ");
        for (ChatUser user : userList) {
            if (!user.getName().equalsIgnoreCase(o.User.Nick)) {
                SendControlLineToUser(user.getName(), StringParser.CH_SEP + "PING");
            }
        }

    }

    private Boolean PerformCommand(String strLine) {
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
                    int nsep = stripped.indexOf(","); //get first comma which separates user
                    sUser = stripped.substring(0, nsep);
                    sLine = data.replace(sUser + ",", "");
                    sUser = sUser.trim();

                } catch (Exception ex) {
                    return false;
                }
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
                data = strLine.replace(cmd, s.getNick());
                data = data.replaceAll("(?i)" + cmd, s.getNick()); //(?i) is case insensitivity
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
                String strSound = getSound(stripped.toLowerCase());

                if (strSound.isEmpty()) {
                    Main.ErrorNotify(Main.i18n.tr("Sound {0} was NOT Found.", stripped));
                    return true;
                }
                SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + strSound);
                break;
            case "/SEARCH":
                if (stripped.trim().length() > 2) {
                    SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + stripped.toLowerCase());
                }
                break;
            case "/SEARCHALL":
                if (stripped.trim().length() > 2) {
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
                if (isUser(strUser) == true) {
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
        String strSoundPath = (s.homedir + "home/sounds/").toLowerCase();
        strSoundPath = strSoundPath.replace("/", File.separator);

        if (!Utils.FileExists(strSoundPath + strSound)) {
            for (String folder : soundPacks.keySet()) {
                String strTest = strSound, lfolder = folder.toLowerCase();
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".wav";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".mp3";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
                strTest = strSound + ".ogg";
                if (soundPacks.get(folder).contains(strSoundPath + lfolder + File.separator + strTest)) {
                    return folder + File.separator + strTest;
                }
            }
            return "";
        } else {
            return strSound;
        }

    }
}
