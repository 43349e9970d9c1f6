/*
 * Checks the #lounge tools: the actions menu, the font menu, the color picker, the emoticon popup,
 * sounds, the room link, the log and the right-click menus of the chat view and the editor, mostly
 * with a Peer in the room to see what is sent. The tests look up the lounge's controls by id
 * through node(), and run script in its editor through edit(). Every test first selects the
 * #lounge tab, because earlier tests may leave other windows such as |MyRooms or |Preferences in
 * front. Tests that change a saved setting or the editor put back a neutral state afterwards so
 * later tests see the usual room.
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.fire;
import static garnono.TestApp.fx;
import static garnono.TestApp.item;
import static garnono.TestApp.say;
import static garnono.TestApp.select;
import static garnono.TestApp.view;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.io.File;
import java.nio.file.Files;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

/**
 * The chat room's tools: custom messages, editor font, emoticons, sounds, room link, log and the
 * chat view's menu, in #lounge with a Peer as the other member.
 */
class ChatToolsTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared program once; its session, with #lounge joined, is used by every test.
        TestApp.start();
    }

    @BeforeEach
    void showLounge() throws Exception {
        // Selects #lounge before each test, since earlier tests open tabs such as |Help or
        // |PlayList that take the front.
        fx(() -> WindowManager.getInstance().selectTab("#lounge"));
    }

    private static Node node(String id) throws Exception {
        return TestApp.node("lounge", id);
    }

    private static Object edit(String script) throws Exception {
        WebView editor = (WebView) node("editView");
        // Returns whatever the editor script gives back, for example the current line from
        // getcurline().
        return fx(() -> editor.getEngine().executeScript(script));
    }

    // the menu that a right click on the view shows, known by one of its items
    private static ContextMenu rightClickMenu(String view, String item) throws Exception {
        Node target = node(view);
        fx(() -> {
            // Among the flags only secondaryButtonDown is set and popupTrigger is false, so the
            // menu has to open from the secondary-button press itself.
            target.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 10, 10, 100, 100, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            return null;
        });
        // Other windows may be showing, so the menu is picked as the showing ContextMenu that
        // holds the given item; none found fails the test.
        return fx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && ((ContextMenu) w).isShowing() && item(((ContextMenu) w).getItems(), item) != null)
                .findFirst().orElseThrow());
    }

    @Test
    void customMessageNamesTheUserAndRoom() throws Exception {
        try (Peer bob = new Peer("bob", "lounge")) {
            bob.say("here");
            // Three lines: "Greet,g" gives an item named Greet with the key Alt+G and the text
            // after the colon, the middle line is "-", and "Wave" has no key or text.
            Status.getInstance().CustomMessages = "Greet,g:Hello $nick, welcome to $room\n-\nWave";
            // With bob selected, $nick becomes bob and $room becomes lounge, giving "Hello bob,
            // welcome to lounge".
            select("lounge", "bob");
            MenuButton actions = (MenuButton) node("actions");
            MenuItem greet = item(actions.getItems(), "Greet");
            assertEquals("Alt+G", greet.getAccelerator().getDisplayText());
            fire(greet);
            bob.expect("Hello bob, welcome to lounge");
            // Wave must still get an item after the "-" line.
            assertTrue(item(actions.getItems(), "Wave") != null);
        }
    }

    @Test
    void fontItemsStyleTheSentLine() throws Exception {
        try (Peer carl = new Peer("carl", "lounge")) {
            MenuButton font = (MenuButton) node("fontMenu");
            // Large gives font-size 20px and Bold font-weight 800 in the HTML that carl receives.
            fire(item(font.getItems(), "Large"));
            fire(item(font.getItems(), "Bold"));
            edit("setcurline('big words')");
            // Pauses before sending; the line is then sent with the toolbar's Send button rather
            // than Enter.
            TestApp.sleep(1100);
            Button send = (Button) node("btnSend");
            fx(() -> {
                send.fire();
                return null;
            });
            String line = carl.expect("big words");
            assertTrue(line.contains("font-size: 20px"), line);
            assertTrue(line.contains("font-weight: 800"), line);
            // Bold is turned off and Medium set again, so later tests send lines without these
            // styles.
            fire(item(font.getItems(), "Bold"));
            fire(item(font.getItems(), "Medium"));
        }
    }

    @Test
    void colorPickerColorsTheSelectedText() throws Exception {
        Node toolbar = node("chatToolbar");
        ColorPicker picker = (ColorPicker) fx(() -> toolbar.lookup(".color-picker"));
        // The range covers characters 2 to 5 of "a red word", that is "red", so only that word is
        // to be colored.
        edit("setcurline('a red word'); var r = document.createRange(); r.setStart(document.body.firstChild, 2);"
                + " r.setEnd(document.body.firstChild, 5); getSelection().removeAllRanges(); getSelection().addRange(r)");
        fx(() -> {
            // as a click on the palette's red
            picker.setValue(Color.RED);
            // Setting the value alone does not color anything; the ActionEvent is what applies it,
            // as a click on the palette does.
            picker.fireEvent(new ActionEvent());
            return null;
        });
        // Only the selected word is wrapped in a span; red comes out as rgb(255, 0, 0).
        assertEquals("a <span style=\"color: rgb(255, 0, 0);\">red</span> word", edit("getcurline()"));
        // no color saved for the style: the picker shows its default again
        assertEquals(Color.WHITE, fx(picker::getValue));
        edit("setcurline('')");
    }

    @Test
    void emoticonFromThePopupGoesIntoTheEditor() throws Exception {
        Button emoticons = (Button) node("btnEmoticons");
        // The button opens a PopupIcons window, which is then found among the open windows.
        fx(() -> {
            emoticons.fire();
            return null;
        });
        PopupIcons popup = fx(() -> (PopupIcons) Window.getWindows().stream().filter(w -> w instanceof PopupIcons)
                .findFirst().orElseThrow());
        fx(() -> {
            // The smile is the popup button whose tooltip text is exactly "smile".
            Button smile = (Button) popup.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> b instanceof Button && ((Button) b).getTooltip() != null
                            && ((Button) b).getTooltip().getText().equals("smile"))
                    .findFirst().orElseThrow();
            smile.fire();
            return null;
        });
        // edit throws checked exceptions, which the condition cannot pass on, so a failure counts
        // as not yet there.
        waitFor("the smile in the editor", () -> {
            try {
                return String.valueOf(edit("getcurline()")).contains("basic/smile.png");
            } catch (Exception e) {
                return false;
            }
        });
        // a picture saved from a post, with quotes in its address and origin, typed as :name:
        PopupIcons.addCustomIcon("quoted", "http://127.0.0.1:9/a.png?q=\"'", "it's \"here\"", null);
        // The line ends in ":quoted", and checktext with ':' is what turns a :name: into the saved
        // picture.
        edit("setcurline('look :quoted'); cursorAtEnd(); app.checktext(document.body.innerHTML, ':')");
        // The src and data-origin read back must equal the strings given, quotes included.
        assertEquals("http://127.0.0.1:9/a.png?q=\"'", edit("document.querySelector('img').getAttribute('src')"));
        assertEquals("it's \"here\"", edit("document.querySelector('img').getAttribute('data-origin')"));
        edit("setcurline('')");
    }

    @Test
    void soundCommandPlaysAtEveryMember() throws Exception {
        try (Peer dora = new Peer("dora", "lounge")) {
            say("lounge", "/SOUND ding");
            // The SND frame names the file under the default folder, joined with the platform's
            // separator.
            String frame = dora.expect(SEP + "SND" + SEP);
            assertTrue(frame.endsWith("default" + File.separator + "ding.wav"), frame);
            waitForView("lounge", "alice Played SOUND: ding");
            // A sound from a member is shown by file name alone: "fun/tada.wav" becomes tada.
            dora.say(SEP + "SND" + SEP + "fun/tada.wav");
            waitForView("lounge", "dora Played SOUND: tada");
            // a sound's name keeps its capitals
            dora.say(SEP + "SND" + SEP + "Pack/Bell.wav");
            // Capitals stay: "Pack/Bell.wav" becomes Bell, not bell.
            waitForView("lounge", "dora Played SOUND: Bell");
        }
    }

    @Test
    void roomLinkGoesToTheClipboard() throws Exception {
        fire(item(((MenuButton) node("actions")).getItems(), "Copy Room Link"));
        // The link is put on the clipboard as HTML; it must point at the lounge room and carry the
        // room picture.
        String html = fx(() -> Clipboard.getSystemClipboard().getHtml());
        assertTrue(html.contains("href=\"ftopia:chat:lounge\""), html);
        assertTrue(html.contains("bonus/room.png"), html);
    }

    @Test
    void saveAndViewTheLog() throws Exception {
        say("lounge", "a line for the log");
        MenuButton actions = (MenuButton) node("actions");
        fire(item(actions.getItems(), "Save Log"));
        // Save Log writes to log/lounge/lounge.ftlog under the home folder, which must then hold
        // the line sent just before.
        File log = new File(Status.getInstance().home + "log/lounge/lounge.ftlog");
        assertTrue(Files.readString(log.toPath()).contains("a line for the log"));
        // View Log opens the log in a window whose id is "~lounge".
        fire(item(actions.getItems(), "View Log"));
        assertTrue(WindowManager.getInstance().contains("~lounge"));
    }

    @Test
    void chatViewMenuClearsAndRemembersBeep() throws Exception {
        ContextMenu menu = rightClickMenu("chatView", "Beep");
        // The saved Beep flag is read first, since an earlier run may have left it either way; one
        // press must flip it.
        boolean beep = Rooms.getInstance().getBoolean("lounge", "Beep");
        fire(item(menu.getItems(), "Beep"));
        assertEquals(!beep, Rooms.getInstance().getBoolean("lounge", "Beep"));
        // The second press flips Beep back to its value before the test.
        fire(item(menu.getItems(), "Beep"));
        fire(item(menu.getItems(), "Clear"));
        // After Clear, the view must hold nothing but blank space.
        waitFor("an empty chat view", () -> view("lounge").trim().isEmpty());
        fx(() -> {
            // The menu is hidden so that the next lookup finds only the editor's menu.
            menu.hide();
            return null;
        });
        // the editor's Paste puts in the clip as it is
        fx(() -> {
            // The clip holds an apostrophe, which must come through Paste unchanged.
            ClipboardContent clip = new ClipboardContent();
            clip.putString("it's mine");
            return Clipboard.getSystemClipboard().setContent(clip);
        });
        edit("setcurline('')");
        fire(item(rightClickMenu("editView", "Paste").getItems(), "Paste"));
        assertEquals("it's mine", edit("document.body.textContent"));
        edit("setcurline('')");
    }

    @Test
    void favouriteIsKeptAndEditedInMyRooms() throws Exception {
        MenuButton actions = (MenuButton) node("actions");
        // The flag is cleared first, so the first press surely adds the room.
        Rooms.getInstance().put("lounge", "Favourite", false);
        MenuItem favourite = item(actions.getItems(), "Add Room to Favourites");
        fire(favourite);
        assertTrue(Rooms.getInstance().getBoolean("lounge", "Favourite"));
        // With the room already a favourite, the same item opens |MyRooms with lounge selected.
        fire(favourite);
        assertTrue(WindowManager.getInstance().contains("|MyRooms"));
        ListView<?> favourites = fx(() -> (ListView<?>) WindowManager.getInstance().findTab("|MyRooms").getContent().lookup(".list-view"));
        assertEquals("lounge", fx(() -> favourites.getSelectionModel().getSelectedItem()));
        fx(() -> {
            // Hides the notice that may show after the change, so it does not cover later tests.
            Main.notify.hide();
            return null;
        });
    }

    @Test
    void playlistTabShowsTheRoomsMedia() throws Exception {
        // The room's PlayList setting is given a sound file path under the home folder.
        Rooms.getInstance().put("lounge", "PlayList", Status.getInstance().homedir + "home/sounds/fun/tada.wav");
        // The Play Media button is found by its text among the #lounge tab's buttons.
        Button media = fx(() -> (Button) WindowManager.getInstance().findTab("#lounge").getContent().lookupAll(".button")
                .stream().filter(n -> n instanceof Button && "Play Media".equals(((Button) n).getText())).findFirst().orElseThrow());
        fx(() -> {
            media.fire();
            return null;
        });
        // The |PlayList tab's list must name the file set above.
        ListView<?> list = fx(() -> (ListView<?>) WindowManager.getInstance().findTab("|PlayList").getContent().lookup("#lvMedia"));
        assertTrue(fx(() -> list.getItems().toString()).contains("tada.wav"));
    }

    @Test
    void customMessagesEditedInThePreferencesReachTheMenus() throws Exception {
        MenuButton actions = (MenuButton) node("actions");
        fire(item(actions.getItems(), "Edit Custom Messages"));
        // Edit Custom Messages opens |Preferences; the text area is taken from its selected inner
        // tab.
        TextArea text = fx(() -> (TextArea) ((TabPane) WindowManager.getInstance().findTab("|Preferences").getContent())
                .getSelectionModel().getSelectedItem().getContent().lookup(".text-area"));
        fx(() -> {
            text.setText("Cheer,c:Hooray $room");
            ((Button) text.getParent().lookup(".button")).fire();
            return null;
        });
        // The new message must show up in the actions menu without a restart.
        waitFor("the new item", () -> item(actions.getItems(), "Cheer") != null);
        // /HELP must open a |Help window.
        say("lounge", "/HELP");
        assertTrue(WindowManager.getInstance().contains("|Help"));
    }
}
