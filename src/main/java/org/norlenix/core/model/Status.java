package org.norlenix.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.TagValues;

/**
 * State of the program kept between runs (font, editor and window choices, recent sounds, ...)
 * plus runtime state (folders, node connection, current room). The public non-transient fields
 * are saved in the file "status.properties" of the user's data folder.
 */
public class Status {

    private static final String FILE = "status.properties";
    private static final Status instance = new Status();

    /** User data folder (logs, lists, audio, settings), ending with a separator. Set by -Dgarnono.home. */
    public final transient String home;
    /** Program folder holding the shipped home/ folder, ending with a separator. Set by -Dgarnono.dir. */
    public final transient String homedir;

    // Saved state
    /** Default editor font size: 14, 16, 20 or 24. */
    public int FontSize = 14;
    public boolean FontBold = false;
    /** Default editor font style: "normal" or "italic". */
    public String FontStyle = "normal";
    /** Chat font scale of the slider; 0 = unset. */
    public double chatFontSize = 0;
    /** Editor height; 0 = unset. */
    public double editorHeight = 0;
    /** Window sidebar font size: 1, 2 or 3. */
    public int WindowManagerFontSize = 1;
    /** Sound files played last, oldest first. */
    public final List<String> RecentSounds = new ArrayList<>();
    /** Emoticons used last, most recent first: "name SEP url" (PopupIcons.add2Recent). */
    public final List<String> RecentIcons = new ArrayList<>();
    /** Custom messages, one per line ("caption: message"). */
    public String CustomMessages = "";
    /** Room preferred to show in Contacts; "" = none. */
    public String ShowContactsRoom = "";
    /** User window groups, in tree order. */
    public final List<String> WindowGroups = new ArrayList<>();
    /** Received lists ordered by date. */
    public boolean OrderListsRecent = false;
    /** Pill of the lists window: 0 Mine, 1 Received. */
    public int ListTabSelected = 0;
    /** Room whose properties are the template of private chats. */
    public String PrivateChatTemplate = "";
    /** Own avatar: gravatar hash or http URL. */
    public String ImageHash = "";

    // Runtime state
    public transient NodeClient nodeClient;
    /** Flags of this session (e.g. "hb", "allowHTML"). */
    public transient TagValues properties = new TagValues();
    /** Contact being edited in ContactProperties. */
    public transient String CurrentContact = "";
    /** Room published as my current room; "" = none. */
    public transient String lastRoom = "";
    /** 0 online, 1 away. */
    public transient int onlineStatus = 0;
    /** Own public IP; "" while unknown. */
    public transient String FOwnIP = "";
    /** Pane that has the focus (Base.CHATNODE, ...). */
    public transient int FocusedNode = 0;
    /** Shows the test buttons of the chat window. */
    public transient boolean TestMode = false;

    Status() {
        home = folder(System.getProperty("garnono.home", System.getProperty("user.home") + File.separator + ".garnono"));
        homedir = folder(System.getProperty("garnono.dir", System.getProperty("user.dir")));
        new File(home).mkdirs();
        Settings.read(this, Settings.load(new File(home + FILE)), "");
    }

    private static String folder(String path) {
        return new File(path).getAbsolutePath() + File.separator;
    }

    public static Status getInstance() {
        return instance;
    }

    /** Writes the saved state to disk. */
    public static void save() {
        Properties props = new Properties();
        Settings.write(instance, props, "");
        Settings.store(new File(instance.home + FILE), props);
    }

    /** Own nick. */
    public String getNick() {
        return Options.getInstance().User.Nick;
    }
}
