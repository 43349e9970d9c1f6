package org.norlenix.core.model;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import org.norlenix.core.network.Base;

/**
 * A member of a room. The static part keeps the per-nick flags (Ignore, Ban), saved in the file
 * "users.properties" of the user's data folder as "nick = flags".
 */
public class User {

    private static final File file = Settings.file("users.properties");
    private static final Properties users = Settings.load(file);

    /** Mode letters: o operator, ow owner, H helper, a away, b busy, u unattended, i invisible. */
    public String Mode = "";
    public String Address = "";
    public String LocalAddress = "";
    /** Port of the user's file server. */
    public int ServerPort;
    /** Mark of the user-list refresh: seen in the latest refresh (not the busy state). */
    public boolean seenInRefresh;

    private boolean gagged;
    private boolean firewalled;

    public boolean isAdmin() {
        return Base.isMode(Mode, "o");
    }

    public boolean isOwner() {
        return Base.isMode(Mode, "ow");
    }

    public boolean isHelper() {
        return Base.isMode(Mode, "H");
    }

    public boolean isAway() {
        return Base.isMode(Mode, "a");
    }

    public boolean isBusy() {
        return Base.isMode(Mode, "b");
    }

    public boolean isGagged() {
        return gagged;
    }

    public boolean isFirewalled() {
        return firewalled;
    }

    public void setOperator(boolean on) {
        setMode("o", on);
    }

    public void setHelper(boolean on) {
        setMode("H", on);
    }

    public void setAway(boolean on) {
        setMode("a", on);
    }

    public void setBusy(boolean on) {
        setMode("b", on);
    }

    public void setGagged(boolean on) {
        gagged = on;
    }

    public void setFirewalled(boolean on) {
        firewalled = on;
    }

    private void setMode(String letter, boolean on) {
        Mode = on ? Base.setMode(Mode, letter) : Base.resetMode(Mode, letter);
    }

    public static boolean isIgnored(String nick) {
        return users.getProperty(nick, "").contains("Ignore");
    }

    /** Banned from own file server. */
    public static boolean isBanned(String nick) {
        return users.getProperty(nick, "").contains("Ban");
    }

    /** The nicks that have flags (ignored or banned). */
    public static Set<String> getFlagged() {
        return users.stringPropertyNames();
    }

    /** Friends are the contacts. */
    public static boolean isFriend(String nick) {
        return Contacts.getInstance().exist(nick);
    }

    /** Ignores the nick from now on. */
    public static void Ignore(String nick) {
        addFlag(nick, "Ignore");
    }

    /** Bans the nick from own file server. */
    public static void Ban(String nick) {
        addFlag(nick, "Ban");
    }

    private static void addFlag(String nick, String flag) {
        String flags = users.getProperty(nick, "");
        if (!flags.contains(flag))
            users.setProperty(nick, (flags + " " + flag).trim());
        Settings.store(file, users);
    }
}
