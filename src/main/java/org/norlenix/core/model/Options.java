package org.norlenix.core.model;

import java.io.File;
import java.util.Properties;

/**
 * User options, saved in the file "options.properties" of the user's data folder. Each public
 * field keeps the default below until the user changes it.
 */
public class Options {

    private static final String FILE = "options.properties";
    private static final Options instance = new Options();

    public static class UserOptions {
        /** Own nick. */
        public String Nick = System.getProperty("user.name");
    }

    public static class ChatOptions {
        /** Play Sound.Alert when a line mentions me. */
        public boolean AlertOnMention = true;
        /** Ignore the sounds others play (SND). */
        public boolean DisableSoundCmd = false;
        public boolean DisableSounds = false;
        /** Log rooms that have no Log setting of their own. */
        public boolean LogRoom = false;
        /** Also keep the voice posts of logged rooms. */
        public boolean LogVoice = false;
        /** Own theme overrides the room's theme, for rooms with no override setting. */
        public boolean Override = false;
        public boolean PlayVoicePostsOnArrival = true;
        /** Minutes a frozen chat stays frozen. */
        public Integer freezeTime = 5;
    }

    public static class SoundOptions {
        private static final String DIR = Status.getInstance().homedir + "home" + File.separator + "sounds"
                + File.separator + "System" + File.separator;
        /** Sound of operator notices. */
        public String System = DIR + "system.wav";
        /** Sound of a mention or a sound alert. */
        public String Alert = DIR + "alert.wav";
        /** Sound of a new line in a room with Beep on. */
        public String Beep = DIR + "beep.wav";
    }

    public final UserOptions User = new UserOptions();
    public final ChatOptions Chat = new ChatOptions();
    public final SoundOptions Sound = new SoundOptions();

    /** Folder the file dialogs start in. */
    public String DownloadPath = System.getProperty("user.home") + File.separator + "Downloads";
    /** Saved voice posts go into a folder per author. */
    public boolean CreateSubdirs = false;
    /** Fixed chat font scale; 0 = use the slider. */
    public double FontSize = 0;
    /** Send mouse wheel moves to the chat page. */
    public boolean MouseWheelFade = false;
    /** Searches also scan own lists that are not cached. */
    public boolean SearchDynamicLists = false;
    /** Port of own file server. */
    public int ServerPort = 5050;
    public boolean ShowAway = true;
    public boolean ShowJoins = true;
    /** Publish the room I am in to my contacts. */
    public boolean ShowMyRoom = false;
    public boolean StopGifAnimations = false;
    /** Contact avatars as icons of message windows. */
    public boolean UseAvatar4tabs = false;

    Options() {
        Settings.read(this, Settings.load(Settings.file(FILE)), "");
    }

    public static Options getInstance() {
        return instance;
    }

    /** Writes the options to disk. */
    public static void save() {
        Properties props = new Properties();
        Settings.write(instance, props, "");
        Settings.store(Settings.file(FILE), props);
    }
}
