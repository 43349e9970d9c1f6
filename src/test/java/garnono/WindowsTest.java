/*
 * Drives the window sidebar through the running GUI. Each test enters rooms of its own and picks
 * tree items as a ctrl-click would. It then fires entries of the tree's context menu or of the
 * sidebar's actions button, answers any dialog, and checks the result in WindowManager state, the
 * tree, labels or the saved settings. The helpers run every JavaFX access through fx, so it
 * happens on the FX thread, and waitFor polls for results that come later, such as a peer's line
 * or a reopened room. Each test closes its rooms and removes its groups before it ends.
 */
package garnono;

import static garnono.TestApp.answer;
import static garnono.TestApp.fire;
import static garnono.TestApp.fx;
import static garnono.TestApp.item;
import static garnono.TestApp.mouse;
import static garnono.TestApp.node;
import static garnono.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.util.List;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.gui.WindowManager;

/**
 * The window sidebar: its tree, groups, the actions on windows and on the sidebar itself, and a
 * chat room floated from its own menu. Each test uses rooms of its own.
 */
class WindowsTest {

    /**
     * The shared WindowManager. Several tests read its state (isFloating, get, contains) straight
     * from the test thread, without fx.
     */
    static final WindowManager WM = WindowManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Starts the application once for the whole class, so all tests share the main stage and
        // alice's session.
        TestApp.start();
    }

    private static void enter(String room) {
        // Joining is not finished when this call returns. The wait below blocks until
        // Chat.allRooms holds the room with alice listed in it, so later tree lookups find the
        // window.
        Main.EnterRoom(room);
        waitFor("alice in #" + room, () -> Chat.allRooms.containsKey(room) && Chat.allRooms.get(room).isUser("alice"));
    }

    // the sidebar's tree, docked or floating
    private static TreeView<String> treeOf() {
        // A floating sidebar lives in a detached stage kept under the key "|Windows", and its pane
        // is that scene's root. A docked sidebar is looked up by id in the main stage's scene.
        Node pane = WM.isFloating("|Windows") ? WM.detached.get("|Windows").getScene().getRoot()
                : GarnoNo.stg.getScene().lookup("#Windows");
        return (TreeView<String>) pane.lookup("#tvWindows");
    }

    /** The tree item (category, group or window) with that value or label, or null. */
    private static TreeItem<String> treeItem(String value) throws Exception {
        // Runs find on the FX thread and hands its result back.
        return fx(() -> find(value));
    }

    private static TreeItem<String> find(String value) {
        // Searches only two levels: the top items (categories and groups) and their direct
        // children. Each top item is checked before its own children, and the first match in that
        // order wins.
        for (TreeItem<String> top : Windows.instance.rootItem.getChildren()) {
            if (top.getValue().equals(value)) return top;
            for (TreeItem<String> leaf : top.getChildren())
                if (leaf.getValue().equals(value)) return leaf;
        }
        return null;
    }

    /** The label of the top item that holds the window, or null. */
    private static String parentOf(String id) throws Exception {
        TreeItem<String> item = treeItem(id);
        // For a window in the default category this gives the translated "Rooms" label. For a top
        // item it gives the root's value.
        return item == null ? null : item.getParent().getValue();
    }

    /** Selects the tree items, as clicks with ctrl do. */
    private static void select(String... values) throws Exception {
        // Waits until every value shows in the tree, because a newly entered room or group may not
        // be listed yet. An exception from fx counts as not there yet.
        for (String value : values) waitFor(value + " in the tree", () -> {
            try {
                return treeItem(value) != null;
            } catch (Exception e) {
                return false;
            }
        });
        fx(() -> {
            // Clearing first means that, after the loop, only the named items are selected.
            treeOf().getSelectionModel().clearSelection();
            // find is called directly here because this lambda already runs on the FX thread.
            for (String value : values) treeOf().getSelectionModel().select(find(value));
            return null;
        });
    }

    // the tree's context menu, filled as when it opens
    private static List<MenuItem> menu() throws Exception {
        return fx(() -> {
            // Showing the menu is what fills its items for the current selection. Hiding it right
            // away closes the popup, and the filled list is still returned.
            Windows.instance.cmWindow.show(treeOf(), 0, 0);
            Windows.instance.cmWindow.hide();
            return Windows.instance.cmWindow.getItems();
        });
    }

    private static MenuItem action(String text) throws Exception {
        // The Actions MenuButton is a sibling of the tree, found through the tree's parent by its
        // id. The entry is then picked by its text.
        return fx(() -> item(((MenuButton) treeOf().getParent().lookup("#btnActions")).getItems(), text));
    }

    private static String label(String id) throws Exception {
        // Reads a Label in the sidebar pane by id, such as lblMem or lblTotals.
        return fx(() -> ((Label) treeOf().getParent().lookup("#" + id)).getText());
    }

    @Test
    void treeShowsWindowsOpensThemAndMarksHome() throws Exception {
        enter("tree1");
        // A freshly entered room lands under the default category, compared with its translated
        // name.
        assertEquals(Main.i18n.tr("Rooms"), parentOf("#tree1"));
        assertTrue(label("lblMem").endsWith("B"));
        // Switching to #lounge first means the tree room is not the current tab, so opening it
        // later visibly changes the current tab.
        fx(() -> WM.selectTab("#lounge"));
        select("#tree1");
        fire(item(menu(), "Hide"));
        // The totals are polled because they update after the hide. The pattern accepts any total,
        // e.g. "Total: 4, 1 hidden".
        waitFor("the hidden total", () -> {
            try {
                return label("lblTotals").matches("Total: \\d+, 1 hidden");
            } catch (Exception e) {
                return false;
            }
        });
        // a click opens the selected window, Enter too
        select("#tree1");
        // A synthetic click on the tree opens the selected window and also unhides it, so "hidden"
        // drops out of the totals.
        mouse(fx(WindowsTest::treeOf), MouseEvent.MOUSE_CLICKED);
        assertEquals("#tree1", fx(() -> WM.getCurrentTabId()));
        assertFalse(label("lblTotals").contains("hidden"));
        fx(() -> WM.selectTab("#lounge"));
        select("#tree1");
        fx(() -> {
            // An Enter key press on the tree opens the selected window the same way.
            treeOf().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        assertEquals("#tree1", fx(() -> WM.getCurrentTabId()));

        // with the sidebar hidden, a line in another room marks the home button
        fx(() -> WM.selectTab("#lounge"));
        fx(() -> {
            // The home button toggles the sidebar. This first press hides it.
            Main.getHomeButton().fire();
            return null;
        });
        assertFalse(fx(() -> Main.me.isWindowsSidebarVisible()));
        try (Peer bob = new Peer("bob", "tree1")) {
            bob.say("look here");
            // With the sidebar hidden and #lounge current, bob's line in #tree1 should make the
            // home label visible and add the "red" style class to the button. It is polled because
            // the line arrives over the network.
            waitFor("the home mark", () -> {
                try {
                    return fx(() -> Main.getHomeLabel().isVisible() && Main.getHomeButton().getStyleClass().contains("red"));
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals("1", fx(() -> Main.getHomeLabel().getText()));
            fx(() -> WM.selectTab("#tree1"));
            // Going to the room with the news clears the mark.
            assertFalse(fx(() -> Main.getHomeLabel().isVisible()));
        }
        fx(() -> {
            Main.getHomeButton().fire();
            return null;
        });
        // The second press shows the sidebar again.
        assertTrue(fx(() -> Main.me.isWindowsSidebarVisible()));
        fx(() -> {
            WM.close("#tree1");
            return null;
        });
    }

    @Test
    void groupsAreMadeFilledMovedOpenedAndRemoved() throws Exception {
        enter("grp1");
        enter("grp2");
        fire(action("Add Group"));
        // Add Group asks for a name in a dialog, answered here with "Work" and OK.
        answer("Work", ButtonType.OK);
        fire(action("Add Group"));
        answer("Play", ButtonType.OK);
        // The two new groups are the first two entries of the saved group list, in the order they
        // were made.
        assertEquals(List.of("Work", "Play"), Status.getInstance().WindowGroups.subList(0, 2));
        select("#grp1");
        // With a window selected, the context menu lists each group by name, and firing one moves
        // the window into that group.
        fire(item(menu(), "Work"));
        select("#grp2");
        fire(item(menu(), "Play"));
        assertEquals("Work", parentOf("#grp1"));
        assertEquals("Play", parentOf("#grp2"));
        // a room in a group takes an alias too
        select("#grp1");
        fire(item(menu(), "Room Alias"));
        answer("Desk", ButtonType.OK);
        // The alias becomes the tab's text, also for a room inside a group.
        assertEquals("Desk", fx(() -> WM.findTab("#grp1").getText()));

        // A group is selected by its own label.
        select("Play");
        fire(item(menu(), "Move Group to Top"));
        assertEquals(List.of("Play", "Work"), Status.getInstance().WindowGroups.subList(0, 2));
        // Moving a group reorders both the saved list and the tree's top items.
        assertEquals("Play", fx(() -> Windows.instance.rootItem.getChildren().get(0).getValue()));
        select("Play");
        fire(item(menu(), "Move Group to Botton"));
        assertEquals("Work", Status.getInstance().WindowGroups.get(0));

        select("Work");
        // Hides the windows of every other group, here #grp2 in Play, while the windows of Work
        // stay shown.
        fire(item(menu(), "Hide Other Groups"));
        assertTrue(WM.get("#grp2").hidden);
        assertFalse(WM.get("#grp1").hidden);

        // a closed room of the group comes back with "Open all windows in Group"
        fx(() -> {
            WM.close("#grp1");
            return null;
        });
        select("Work");
        // Re-enters the group's closed room. The wait below covers the rejoin.
        fire(action("Open all windows in Group"));
        waitFor("#grp1 again", () -> Chat.allRooms.containsKey("grp1") && Chat.allRooms.get("grp1").isUser("alice"));
        // The reopened room goes back into Work, so its assignment outlived the close.
        assertEquals("Work", parentOf("#grp1"));

        for (String group : new String[] {"Work", "Play"}) {
            select(group);
            // Each group is removed while it is the selection.
            fire(action("Remove Group"));
        }
        assertFalse(Status.getInstance().WindowGroups.contains("Work"));
        // A window whose group was removed falls back to the default category.
        assertEquals(Main.i18n.tr("Rooms"), parentOf("#grp1"));
        fx(() -> {
            WM.close("#grp1");
            WM.close("#grp2");
            return null;
        });
    }

    @Test
    void groupsAndAssignmentsAreKept() throws Exception {
        enter("keep1");
        fire(action("Add Group"));
        answer("Kept", ButtonType.OK);
        select("#keep1");
        fire(item(menu(), "Kept"));
        // as read at the next start
        assertEquals("Kept", new Rooms("windows.properties").get("#keep1", "Group"));
        // Only checks that the group name appears in the saved status file in the Status home
        // folder.
        assertTrue(java.nio.file.Files.readString(java.nio.file.Path.of(Status.getInstance().home, "status.properties"))
                .contains("Kept"));
        fx(() -> {
            WM.close("#keep1");
            return null;
        });
        enter("keep1");
        // After closing and entering again, the room is put back into Kept.
        assertEquals("Kept", parentOf("#keep1"));
        select("Kept");
        fire(action("Remove Group"));
        fx(() -> {
            WM.close("#keep1");
            return null;
        });
    }

    @Test
    void windowActions() throws Exception {
        enter("act1");
        select("#act1");
        fire(item(menu(), "Hide"));
        // Hide takes the tab out of its tab pane, but the window stays known to the manager.
        assertTrue(fx(() -> WM.findTab("#act1").getTabPane() == null));
        select("#act1");
        fire(item(menu(), "Show"));
        // Show puts the tab back and makes it the current one.
        assertEquals("#act1", fx(() -> WM.getCurrentTabId()));

        // (Minimize All is left out: without a window manager a stage never comes back from it)
        select("#act1");
        fire(item(menu(), "Hide"));
        fire(action("Show All"));
        // Show All unhides every hidden window, here the one hidden just before.
        assertFalse(WM.get("#act1").hidden);

        fire(action("Large"));
        // Large sets the sidebar font size to 3, and Small is fired right after.
        assertEquals(3, Status.getInstance().WindowManagerFontSize);
        fire(action("Small"));

        select("#act1");
        fire(item(menu(), "Room Alias"));
        answer("Den", ButtonType.OK);
        assertEquals("Den", fx(() -> WM.findTab("#act1").getText()));
        // The alias is saved under the room name without '#'.
        assertEquals("Den", new Rooms("windows.properties").get("act1", "Alias"));

        // the sidebar floats in a stage of its own, is pinned, and comes back
        fire(action("Float window"));
        // Float window moves the whole sidebar into its own stage. It disappears from the main
        // scene but still counts as visible.
        assertTrue(WM.isFloating("|Windows"));
        assertFalse(fx(() -> GarnoNo.stg.getScene().lookup("#Windows") != null));
        assertTrue(fx(() -> Main.me.isWindowsSidebarVisible()));
        fire(action("Pin window"));
        // Pin window sets always-on-top on the sidebar's stage. The second press unpins it before
        // it docks.
        assertTrue(fx(() -> WM.detached.get("|Windows").isAlwaysOnTop()));
        fire(action("Pin window"));
        // Fired a second time, Float window docks the sidebar back into the main scene.
        fire(action("Float window"));
        assertFalse(WM.isFloating("|Windows"));
        assertTrue(fx(() -> GarnoNo.stg.getScene().lookup("#Windows") != null));

        select("#act1");
        fire(item(menu(), "Close"));
        // Close from the menu removes the window from the manager entirely.
        assertFalse(WM.contains("#act1"));
    }

    @Test
    void closeOfACategoryOrGroupAsksFirst() throws Exception {
        enter("cls1");
        select(Main.i18n.tr("Rooms"));
        fire(item(menu(), "Close"));
        // Closing a whole category asks first. Answering NO leaves every window open, #lounge
        // included.
        answer(null, ButtonType.NO);
        assertTrue(WM.contains("#cls1"));
        assertTrue(WM.contains("#lounge"));

        fire(action("Add Group"));
        answer("Gone", ButtonType.OK);
        select("#cls1");
        fire(item(menu(), "Gone"));
        select("Gone");
        fire(item(menu(), "Close"));
        // Closing a group, confirmed with YES, closes only that group's windows, so #lounge
        // outside it stays open.
        answer(null, ButtonType.YES);
        // Polled because the close can complete after the dialog returns.
        waitFor("#cls1 closed", () -> !WM.contains("#cls1"));
        assertTrue(WM.contains("#lounge"));
        select("Gone");
        fire(action("Remove Group"));
    }

    @Test
    void floatingPinningAndBack() throws Exception {
        enter("flt1");
        select("#flt1");
        // Float on a window detaches it into its own stage. It is polled because the move can
        // complete later.
        fire(item(menu(), "Float"));
        waitFor("#flt1 floating", () -> WM.isFloating("#flt1"));
        // The totals label counts floating windows.
        assertTrue(label("lblTotals").contains("1 floating"));
        select("#flt1");
        fire(item(menu(), "Pin"));
        // Pin sets always-on-top on the window's detached stage.
        assertTrue(fx(() -> WM.detached.get("#flt1").isAlwaysOnTop()));
        // docked and floated again, it is still pinned
        select("#flt1");
        // Float on a window that already floats docks it again.
        fire(item(menu(), "Float"));
        waitFor("#flt1 docked", () -> !WM.isFloating("#flt1"));
        select("#flt1");
        fire(item(menu(), "Float"));
        waitFor("#flt1 floating", () -> WM.isFloating("#flt1"));
        // The new stage is pinned again, so the pin is kept for the window and not only for the
        // old stage.
        assertTrue(fx(() -> WM.detached.get("#flt1").isAlwaysOnTop()));
        // Reset GUI docks it and forgets the pin
        select("#flt1");
        fire(item(menu(), "Reset GUI"));
        assertFalse(WM.isFloating("#flt1"));
        // Reset GUI docks the window and also clears its saved "pinned" flag.
        assertFalse(WM.windows.getBoolean("#flt1", "pinned"));
        fx(() -> {
            WM.close("#flt1");
            return null;
        });
    }

    @Test
    void chatFloatsFromItsMenuAndTheEditorGetsTheFocus() throws Exception {
        enter("det1");
        // The chat's own actions button carries the Float window entry, which toggles between
        // floating and docked.
        MenuItem floatItem = item(((MenuButton) node("det1", "actions")).getItems(), "Float window");
        // The same editor node is followed through both moves.
        Node editor = node("det1", "editView");
        fire(floatItem);
        assertTrue(WM.isFloating("#det1"));
        // After floating, the editor's scene belongs to the detached stage of this room.
        assertTrue(fx(() -> editor.getScene().getWindow() == WM.detached.get("#det1")));
        // Focus is polled because it moves to the editor after the stage change.
        waitFor("the editor focused", () -> {
            try {
                return fx(() -> editor.getScene().getFocusOwner() == editor);
            } catch (Exception e) {
                return false;
            }
        });
        // Fired again, the entry docks the chat, and the editor is back in the main stage.
        fire(floatItem);
        assertFalse(WM.isFloating("#det1"));
        assertTrue(fx(() -> editor.getScene().getWindow() == GarnoNo.stg));
        waitFor("the editor focused", () -> {
            try {
                return fx(() -> editor.getScene().getFocusOwner() == editor);
            } catch (Exception e) {
                return false;
            }
        });
        fx(() -> {
            WM.close("#det1");
            return null;
        });
    }
}
