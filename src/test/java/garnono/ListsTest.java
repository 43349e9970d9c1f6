/*
 * Tests the lists pane of the running program, which the setup opens and the teardown swaps back
 * for the sidebar. Each test builds its folders under target/shares with share() and mostly its
 * own lists with ownList(), which scans, saves and registers a list and waits until the pane shows
 * it. Controls are found by id inside pane(), which follows the pane into its floating window when
 * it is detached. onSelected, action, click and pill drive the controls on the FX thread; the
 * tests then poll names(), files under HOME, and tabs by id.
 */
package garnono;

import static garnono.TestApp.answer;
import static garnono.TestApp.fire;
import static garnono.TestApp.fx;
import static garnono.TestApp.item;
import static garnono.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.AccessibleAction;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.NewListDialog;

/**
 * The lists pane: making, editing and managing own lists, export, received lists, search in
 * lists, and the pane's filter, pills, float and pin. Each test uses lists of its own.
 */
class ListsTest {

    static final WindowManager WM = WindowManager.getInstance();
    /**
     * HOME is joined by plain concatenation with cache/, export/ and list, so it has to end with a
     * separator.
     */
    static final String HOME = Status.getInstance().home;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        fx(() -> {
            Main.me.ShowLists();
            return null;
        });
    }

    @AfterAll
    static void back() throws Exception {
        fx(() -> {
            Main.me.ShowSideBar();
            return null;
        });
    }

    /** A folder under target/ with the files, made now. */
    private static File share(String name, String... files) throws IOException {
        // Each file is written with its own relative path as content, and its parent folders are
        // made one file at a time, so nested names such as 2024/snow.png work. With no files
        // given, the folder is not created.
        File dir = new File("target/shares/" + name).getAbsoluteFile();
        for (String file : files) {
            File f = new File(dir, file);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), file);
        }
        return dir;
    }

    /** An own list of the folders, scanned and indexed as the list form leaves it. */
    private static void ownList(String name, boolean cached, String tags, File... folders) throws Exception {
        // Folders are mapped from path to folder name in call order, which the LinkedHashMap
        // keeps. Only a cached list is saved to a cache file. The registry is saved and the pane
        // refreshed before the wait, which fails if the list never shows.
        FTList lst = new FTList(name);
        lst.setMine(true);
        lst.metadata.set("cached", cached);
        lst.metadata.set("tags", tags);
        Map<String, String> shared = new LinkedHashMap<>();
        for (File f : folders) shared.put(f.getPath(), f.getName());
        lst.setFolders(shared);
        lst.renderList(false);
        if (cached) lst.save();
        FileLists.getInstance().addList(lst);
        FileLists.getInstance().save();
        Lists.refresh();
        waitFor(name + " shown", () -> names().contains(name));
    }

    private static Node pane() {
        // While the pane floats, its detached window's scene root is searched; otherwise the
        // #Lists node of the main stage is used.
        return WM.isFloating("|Lists") ? WM.detached.get("|Lists").getScene().getRoot() : GarnoNo.stg.getScene().lookup("#Lists");
    }

    private static <T extends Node> T node(String id) {
        // Unchecked cast: a missing id yields null, and a wrong type fails only where the result
        // is used.
        return (T) pane().lookup("#" + id);
    }

    private static List<String> names() {
        try {
            // Copies the items on the FX thread; any failure, such as the view not being there
            // yet, reads as an empty list so a waitFor keeps polling.
            return fx(() -> new ArrayList<String>(((ListView<String>) node("lstLists")).getItems()));
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Selects the lists, as clicks with ctrl do, then fires the button (by id) or the action menu's
     * item, in one turn of the FX thread, so no redraw of the view comes between.
     */
    private static void onSelected(String control, String... lists) throws Exception {
        fx(() -> {
            ListView<String> view = node("lstLists");
            view.getSelectionModel().clearSelection();
            // A name that is not shown leaves the selection short, and the count check turns that
            // into an error instead of acting on fewer lists.
            for (String name : lists) view.getSelectionModel().select(name);
            if (view.getSelectionModel().getSelectedItems().size() != lists.length)
                throw new IllegalStateException("not all of " + List.of(lists) + " shown");
            // An id starting with btn names a button; any other string is taken as the text of an
            // item in the action menu.
            if (control.startsWith("btn")) ((Button) node(control)).fire();
            else item(((MenuButton) node("btnAction")).getItems(), control).fire();
            return null;
        });
    }

    /** Fires the item of the pane's action menu. */
    private static void action(String text) throws Exception {
        fire(fx(() -> item(((MenuButton) node("btnAction")).getItems(), text)));
    }

    private static void click(String id) throws Exception {
        fx(() -> {
            ((Button) node(id)).fire();
            return null;
        });
    }

    private static void pill(String id) throws Exception {
        fx(() -> {
            ((ToggleButton) node(id)).fire();
            return null;
        });
        // The wait checks the model, not the button: ListTabSelected must read 0 for tbMine and 1
        // for any other pill.
        waitFor(id + " selected", () -> Status.getInstance().ListTabSelected == (id.equals("tbMine") ? 0 : 1));
    }

    private static String read(String path) {
        try {
            // A missing or unreadable file reads as empty text, so waits on exports and cache
            // files keep polling instead of failing.
            return Files.readString(new File(path).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    private static <T extends Node> T formNode(String tabId, String id) throws Exception {
        return fx(() -> (T) WM.findTab(tabId).getContent().lookup("#" + id));
    }

    @Test
    void newListIsScannedSavedAndShownThenEdited() throws Exception {
        File photos = share("photos", "beach.jpg", "2024/snow.png");
        File notes = share("notes", "todo.txt");
        // a form closed with its x is gone; the next New List is a new form
        click("btnAdd");
        waitFor("the new list form", () -> NewListDialog.allNewList.containsKey("º"));
        fx(() -> {
            ((TextField) WM.findTab("º").getContent().lookup("#txtName")).setText("dropped");
            // The form is closed through its tab header's close button, found among the .tab nodes
            // by the tab id and fired as an accessibility action.
            Node header = GarnoNo.stg.getScene().getRoot().lookupAll(".tab").stream().filter(n -> "º".equals(n.getId())).findFirst().get();
            header.lookup(".tab-close-button").executeAccessibleAction(AccessibleAction.FIRE);
            return null;
        });
        waitFor("the form gone", () -> !WM.contains("º"));
        click("btnAdd");
        waitFor("the new list form", () -> NewListDialog.allNewList.containsKey("º"));
        // The reopened form starts with an empty name, so the name typed into the closed form did
        // not carry over.
        assertEquals("", ((TextField) formNode("º", "txtName")).getText());
        // the folders come from the system's folder chooser, which a test cannot drive
        Field folders = NewListDialog.class.getDeclaredField("folders");
        folders.setAccessible(true);
        // The form's own folder map is filled on the FX thread in the same turn as the name, the
        // tags and the save click.
        Map<String, String> shared = (Map<String, String>) folders.get(NewListDialog.allNewList.get("º"));
        fx(() -> {
            shared.put(photos.getPath(), "Photos");
            shared.put(notes.getPath(), "Notes");
            ((TextField) WM.findTab("º").getContent().lookup("#txtName")).setText("holiday");
            ((TextField) WM.findTab("º").getContent().lookup("#txtTags")).setText("trips");
            ((Button) WM.findTab("º").getContent().lookup("#btnSave")).fire();
            return null;
        });
        waitFor("holiday under Mine", () -> names().contains("holiday") && !WM.contains("º"));
        FTList lst = FileLists.getInstance().getItem("holiday");
        assertEquals(3, lst.nFiles);
        assertEquals("trips", lst.metadata.get("tags"));
        String file = read(HOME + "cache/holiday.ftlist");
        assertTrue(file.contains("snow.png") && file.contains("todo.txt"), file);

        // edit: the form shows the list; made dynamic, its cached file goes
        onSelected("btnEdit", "holiday");
        // The edit form's tab id is the new-list id followed by the list name, and its folder list
        // shows both folders.
        waitFor("the edit form", () -> WM.contains("ºholiday"));
        assertEquals("holiday", ((TextField) formNode("ºholiday", "txtName")).getText());
        assertEquals(2, ((ListView<?>) formNode("ºholiday", "lstFolders")).getItems().size());
        // Unchecking chkCached and saving makes the list dynamic, and its cache file is then
        // removed.
        fx(() -> {
            ((CheckBox) WM.findTab("ºholiday").getContent().lookup("#chkCached")).setSelected(false);
            ((Button) WM.findTab("ºholiday").getContent().lookup("#btnSave")).fire();
            return null;
        });
        waitFor("the edit saved", () -> !WM.contains("ºholiday"));
        assertFalse(FileLists.getInstance().getItem("holiday").isCached());
        assertFalse(new File(HOME + "cache/holiday.ftlist").exists());
    }

    @Test
    void listsAreRenamedRefreshedMadeDefaultCombinedAndDeleted() throws Exception {
        File songs = share("songs", "a.mp3");
        ownList("songs", true, "", songs);
        ownList("clips", true, "", share("clips", "c.mp4"));

        // Rename asks for the new name through a dialog; the cache file follows the list to
        // tunes.ftlist.
        onSelected("Rename", "songs");
        answer("tunes", ButtonType.OK);
        waitFor("tunes shown", () -> names().contains("tunes") && !names().contains("songs"));
        assertTrue(new File(HOME + "cache/tunes.ftlist").exists());

        // A file added after the list was built reaches the cache only after Refresh rescans the
        // folder.
        Files.writeString(new File(songs, "b.mp3").toPath(), "b");
        onSelected("Refresh", "tunes");
        waitFor("b.mp3 in the refreshed list", () -> read(HOME + "cache/tunes.ftlist").contains("b.mp3"));

        // Make Default stores the list name as the ListToSend setting under #default.
        onSelected("Make Default", "tunes");
        assertEquals("tunes", Contacts.getInstance().get("#default", "ListToSend"));

        // Combining tunes (a.mp3 and b.mp3) with clips (c.mp4) under the name mix gives a
        // multi-list counting 3 files.
        onSelected("btnMeta", "tunes", "clips");
        answer("mix", ButtonType.OK);
        waitFor("mix shown", () -> names().contains("mix"));
        FTList mix = FileLists.getInstance().getItem("mix");
        assertTrue(mix.isMeta());
        assertEquals(3, mix.nFiles);

        // Deleting clips takes it out of the registry, so getItem returns null, and removes its
        // cache file.
        onSelected("btnDelete", "clips");
        waitFor("clips deleted", () -> !names().contains("clips"));
        assertEquals(null, FileLists.getInstance().getItem("clips"));
        assertFalse(new File(HOME + "cache/clips.ftlist").exists());
    }

    @Test
    void exportWritesTheFilesToAText() throws Exception {
        ownList("papers", true, "", share("papers", "thesis.pdf", "drafts/v1.txt"));
        // Export writes HOME/export/<name>.txt; the wait is for the nested v1.txt, after which the
        // top-level file and the drafts folder name are checked too.
        onSelected("Export List to ASC", "papers");
        waitFor("the export", () -> read(HOME + "export/papers.txt").contains("v1.txt"));
        String text = read(HOME + "export/papers.txt");
        assertTrue(text.contains("thesis.pdf") && text.contains("drafts"), text);
        // a multi-list's export holds the files of its lists
        ownList("letters", false, "", share("letters", "dear.txt"));
        onSelected("btnMeta", "papers", "letters");
        answer("desk", ButtonType.OK);
        waitFor("desk shown", () -> names().contains("desk"));
        onSelected("Export List to ASC", "desk");
        waitFor("the multi-list's export", () -> read(HOME + "export/desk.txt").contains("dear.txt"));
        assertTrue(read(HOME + "export/desk.txt").contains("thesis.pdf"));
    }

    @Test
    void receivedListsAreShownOrderedAndOpened() throws Exception {
        ownList("stock", true, "", share("stock", "cat.gif", "dog.gif"));
        // Received lists are files named "<nick> <list>.ftlist" under HOME/list; three copies of
        // stock's cache make received lists from bob, zed and amy.
        File list = new File(HOME + "list");
        list.mkdirs();
        Files.copy(new File(HOME + "cache/stock.ftlist").toPath(), new File(list, "bob stock.ftlist").toPath());
        Files.copy(new File(HOME + "cache/stock.ftlist").toPath(), new File(list, "zed stock.ftlist").toPath());
        Files.copy(new File(HOME + "cache/stock.ftlist").toPath(), new File(list, "amy stock.ftlist").toPath());
        // bob's copy gets a fixed early modification time and amy's gets zed's time. By name, bob
        // precedes zed; by recency, zed precedes bob; amy and zed tie.
        new File(list, "bob stock.ftlist").setLastModified(1000000000000L);
        new File(list, "amy stock.ftlist").setLastModified(new File(list, "zed stock.ftlist").lastModified());
        // The finally returns the pane to the Mine pill even when an assertion fails, and pill()
        // waits until the model follows.
        try {
            pill("tbReceived");
            waitFor("received lists by name", () -> names().contains("bob stock") && names().indexOf("bob stock") < names().indexOf("zed stock"));
            action("Sort by Recent");
            waitFor("received lists newest first", () -> names().indexOf("zed stock") < names().indexOf("bob stock"));
            assertTrue(names().containsAll(List.of("amy stock", "zed stock")), "lists of the same time: " + names());
            action("Sort by Recent");
        } finally {
            pill("tbMine");
        }

        fx(() -> {
            // Opening a received list by name gives the tab &bob stock. Its file table is read
            // after selecting the tab and must hold cat.gif and dog.gif.
            Lists.OpenList("bob stock", "", false);
            return null;
        });
        waitFor("bob's list open", () -> WM.contains("&bob stock"));
        fx(() -> WM.selectTab("&bob stock"));
        waitFor("bob's files", () -> {
            try {
                TableView<?> files = formNode("&bob stock", "tblFiles");
                return files != null && files.getItems().size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void searchShowsMatchesInTheListsSearchTab() throws Exception {
        ownList("library", true, "", share("library", "Moby Dick.epub", "Ulysses.epub"));
        fx(() -> {
            // The search starts on Enter's key release in searchField, and its result tab is keyed
            // by the term and #Lists.
            TextField field = node("searchField");
            field.setText("moby");
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        waitFor("the search tab", () -> WM.contains("$moby:#Lists"));
        TableView<?> results = (TableView<?>) fx(() -> WM.findTab("$moby:#Lists").getContent());
        // Only Moby Dick.epub matches moby despite the capital M, so the table settles at one row.
        waitFor("one result", () -> results.getItems().size() == 1);
        assertEquals("Moby Dick.epub", ((TagValues) results.getItems().get(0)).get("name"));
        // The test ends only once searchField is enabled again.
        waitFor("the search field back", () -> !((TextField) node("searchField")).isDisable());
    }

    @Test
    void viewFiltersByTagsFloatsAndPins() throws Exception {
        ownList("tagged", true, "jazz", share("tagged", "t.mp3"));
        ownList("plain", false, "", share("plain", "p.mp3"));
        // The filter pane holds toggle buttons labelled by tag; orElseThrow fails the test if no
        // jazz toggle is there.
        ToggleButton jazz = fx(() -> (ToggleButton) ((Pane) node("pnlFilter")).getChildren().stream()
                .filter(n -> n instanceof ToggleButton && ((ToggleButton) n).getText().equals("jazz")).findFirst().orElseThrow());
        fx(() -> {
            jazz.fire();
            return null;
        });
        // With jazz on, only tagged remains; btnClear drops the filter and both lists return.
        waitFor("only the jazz list", () -> names().equals(List.of("tagged")));
        click("btnClear");
        waitFor("all lists again", () -> names().contains("plain") && names().contains("tagged"));

        // Float and Pin act as toggles. Each is fired twice (pin off, then float off), so the pane
        // ends docked and visible in the main stage. The pinned flag is also kept in the windows
        // settings.
        action("Float window");
        waitFor("the lists floating", () -> WM.isFloating("|Lists"));
        action("Pin window");
        assertTrue(WM.isPinned("|Lists"));
        assertTrue(WM.windows.getBoolean("|Lists", "pinned"));
        action("Pin window");
        action("Float window");
        waitFor("the lists docked", () -> !WM.isFloating("|Lists") && GarnoNo.stg.getScene().lookup("#Lists").isVisible());
    }
}
