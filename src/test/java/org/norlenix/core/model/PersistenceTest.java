/*
 * Saves Options, Status and Rooms settings and checks that new instances, loading from disk, see
 * them. Status's lastRoom is not read back. Rooms writes each change at once unless AutoSave is
 * off.
 */
package org.norlenix.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Settings survive a restart: what is saved is read back by a fresh instance loading from disk
 * (surefire points -Dgarnono.home at target/testhome).
 */
class PersistenceTest {

    @Test
    void optionsAndStatusSurviveRestart() {
        Options o = Options.getInstance();
        boolean showJoins = o.ShowJoins;    // the program's tests share the instance: put back after
        int port = o.ServerPort;
        String nick = o.User.Nick;
        try {
            saveAndReadBack(o);
        } finally {
            o.ShowJoins = showJoins;
            o.ServerPort = port;
            o.User.Nick = nick;
            Options.save();
        }
    }

    private static void saveAndReadBack(Options o) {
        o.ShowJoins = false;
        o.ServerPort = 6000;
        o.User.Nick = "tester";
        o.Chat.freezeTime = 7;
        Options.save();

        Status s = Status.getInstance();
        s.FontSize = 20;
        s.chatFontSize = 1.2;
        s.FontStyle = "italic";
        s.RecentSounds.clear();
        s.RecentSounds.addAll(List.of("a.wav", "b.mp3"));
        s.lastRoom = "runtime only";
        Status.save();

        Options o2 = new Options();
        assertFalse(o2.ShowJoins);
        assertEquals(6000, o2.ServerPort);
        assertEquals("tester", o2.User.Nick);
        assertEquals(7, o2.Chat.freezeTime);

        Status s2 = new Status();
        assertEquals(20, s2.FontSize);
        assertEquals(1.2, s2.chatFontSize);
        assertEquals("italic", s2.FontStyle);
        assertEquals(List.of("a.wav", "b.mp3"), s2.RecentSounds);
        // Set to "runtime only" before saving, lastRoom comes back empty in a newly loaded Status.
        assertEquals("", s2.lastRoom);
        assertTrue(s2.home.endsWith("testhome" + java.io.File.separator));
    }

    @Test
    void roomsPersistAtOnceOrOnSave() {
        Rooms rooms = Rooms.getInstance();
        rooms.put("lobby.it", "Favourite", true);
        rooms.saveProperty("lobby.it", "Log", "true", false, false);
        // put and saveProperty each write at once, because new Rooms instances already see the
        // values.
        assertTrue(new Rooms().getBoolean("lobby.it", "Favourite"));
        assertTrue(new Rooms().getBoolean("lobby.it", "Log"));

        // with AutoSave off nothing is written until save()
        rooms.AutoSave = false;
        rooms.put("lobby.it", "favicon", 3);
        // While AutoSave is off, a new instance does not see the change.
        assertFalse(new Rooms().isProperty("lobby.it", "favicon"));
        rooms.save();
        assertEquals(3, new Rooms().getInt("lobby.it", "favicon"));
        // save() turns AutoSave back on.
        assertTrue(rooms.AutoSave);
    }
}
