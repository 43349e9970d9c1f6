package org.norlenix.gui;

import garnono.Chat;
import garnono.FTStage;
import garnono.GarnoNo;
import garnono.Index;
import garnono.Lists;
import garnono.Main;
import garnono.MyRooms;
import garnono.RoomProperties;
import garnono.Windows;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.gui.dialogs.PreferencesAdvancedDialog;

/**
 * Keeps the program's windows: tabs of the main window's tab area, or detached (floating) stages.
 * Ids: "#room" chat, "&list" list, "$search:window" search, "|Name" special windows.
 */
public class WindowManager {

    public enum WindowType {
        wtChat, wtMessage, wtWall, wtMetaList, wtList, wtIndex, wtSearch, wtLog, wtUserInfo, wtSpecial, wtUnknown
    }

    /** A window of the program. */
    public static class Window {
        public String id;
        public String name;
        public WindowType type;
        public String group = "";
        public String tabClass = "";     // mark: "", "blue", "red", "green", "violet"
        public String topic = "";
        public boolean hidden, floating, pinned;
        Tab tab;
    }

    private static final WindowManager instance = new WindowManager();

    /** Persisted GUI values by window id or room: Alias, pinned, room ... */
    public final Rooms windows = new Rooms("windows.properties");
    public final HashMap<String, FTStage> detached = new HashMap<>();
    /** While true, showing a window does not move the sidebar's selection. */
    public boolean FNoSelect = false;
    public final Image imgPreferences = new Image(getClass().getResourceAsStream("images/16preferences.png"));
    /** Room icons under the shipped home folder, by favicon number - 1. */
    public String[] tabIcons = {};

    private final LinkedHashMap<String, Window> all = new LinkedHashMap<>();
    private TabPane tabs;
    private Tab lastTab;
    private String contextHelp = "";

    public static WindowManager getInstance() {
        return instance;
    }

    /** The main window's tab area, where the windows are put. */
    public void setTabPane(TabPane pane) {
        tabs = pane;
        tabs.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> {
            if (tab != null && !FNoSelect) Windows.select(tab.getId());
            // the window is seen now: its mark goes
            if (tab != null && contains(tab.getId()) && !get(tab.getId()).tabClass.isEmpty()) setClass(tab.getId(), "");
        });
        tabs.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            for (Node n = (Node) e.getTarget(); n != null; n = n.getParent())
                if (n.getStyleClass().contains("tab")) press(n.getId(), e);
        });
    }

    /** A press on a window's tab or sidebar entry reaches the window first, while it is not yet the current one. */
    public void press(String id, MouseEvent e) {
        Node content = contains(id) ? get(id).tab.getContent() : null;
        if (content != null) content.fireEvent(e.copyFor(content, content, MouseEvent.MOUSE_PRESSED));
    }

    public void addTab(Tab tab, WindowType type) {
        addTab(tab, type, (Parent) tab.getContent(), tab.getId());
    }

    public void addTab(Tab tab, WindowType type, Parent content, String id) {
        Window win = new Window();
        win.id = id;
        win.name = tab.getText();
        win.type = type;
        win.group = windows.get(id, "Group");
        win.tab = tab;
        tab.setId(id);
        tab.setContent(content);
        all.put(id, win);
        tabs.getTabs().add(tab);
        Windows.refresh(true);
    }

    public void addSpecialTab(Tab tab) {
        addTab(tab, WindowType.wtSpecial);
    }

    public void removeWindow(String id) {
        all.remove(id);
        Windows.refresh(true);
    }

    public void close(String id) {
        Window win = all.get(id);
        if (win == null) return;
        if (win.floating) attachTab(id);
        tabs.getTabs().remove(win.tab);
        if (win.tab.getOnClosed() != null) win.tab.getOnClosed().handle(null);
        removeWindow(id);
    }

    public void closeGroup(String group) {
        for (Window win : getGroup(group)) close(win.id);
    }

    public void closeType(WindowType type) {
        for (Window win : getType(type)) close(win.id);
    }

    public Window get(String id) {
        return all.get(id);
    }

    public boolean contains(String id) {
        return all.containsKey(id);
    }

    public List<Window> getAll() {
        return new ArrayList<>(all.values());
    }

    /** Open windows of that type that are in no group (or in a group that was removed). */
    public List<Window> getType(WindowType type) {
        List<Window> res = new ArrayList<>();
        for (Window win : all.values())
            if (win.type == type && !Status.getInstance().WindowGroups.contains(win.group)) res.add(win);
        return res;
    }

    public List<Window> getGroup(String group) {
        List<Window> res = new ArrayList<>();
        for (Window win : all.values())
            if (win.group.equals(group)) res.add(win);
        return res;
    }

    /** The group's open windows, then its saved rooms that are not open. */
    public List<Window> getAllRoomsInGroup(String group) {
        List<Window> res = getGroup(group);
        for (String id : windows.getRooms()) {
            if (id.startsWith("#") && !all.containsKey(id) && windows.get(id, "Group").equals(group)) {
                Window win = new Window();
                win.id = id;
                win.name = id.substring(1);
                win.type = WindowType.wtChat;
                win.group = group;
                res.add(win);
            }
        }
        return res;
    }

    public void assignGroup(String id, String group) {
        Window win = all.get(id);
        if (win != null) win.group = group;
        windows.put(id, "Group", group);
    }

    public void moveGroupToTop(String group) {
        List<String> groups = Status.getInstance().WindowGroups;
        if (groups.remove(group)) groups.add(0, group);
        Status.save();
    }

    public void moveGroupToBotton(String group) {
        List<String> groups = Status.getInstance().WindowGroups;
        if (groups.remove(group)) groups.add(group);
        Status.save();
    }

    public boolean isChat(Window win) { return win.type == WindowType.wtChat; }
    public boolean isWall(Window win) { return win.type == WindowType.wtWall; }
    public boolean isLog(Window win) { return win.type == WindowType.wtLog; }
    public boolean isList(Window win) { return win.type == WindowType.wtList; }
    public boolean isMetaList(Window win) { return win.type == WindowType.wtMetaList; }
    public boolean isMessage(Window win) { return win.type == WindowType.wtMessage; }
    public boolean isSearch(Window win) { return win.type == WindowType.wtSearch; }
    public boolean isIndex(Window win) { return win.type == WindowType.wtIndex; }
    public boolean isProfile(Window win) { return win.type == WindowType.wtUserInfo; }

    /** Sidebar panes ("|Windows", "|Lists") are not listed among the windows. */
    public boolean isSidebar(String id) {
        return id.equals("|Windows") || id.equals("|Lists");
    }

    /** {total, hidden, floating} */
    public int[] getTotals() {
        int[] res = new int[3];
        for (Window win : all.values()) {
            res[0]++;
            if (win.hidden) res[1]++;
            if (win.floating) res[2]++;
        }
        return res;
    }

    public String getCurrentTabId() {
        Tab tab = tabs == null ? null : tabs.getSelectionModel().getSelectedItem();
        return tab == null || tab.getId() == null ? "" : tab.getId();
    }

    /** The id ("#room") of the selected tab, "" when it is no chat. */
    public String getCurrentChatTab() {
        String id = getCurrentTabId();
        return id.startsWith("#") ? id : "";
    }

    public boolean selectTab(String id) {
        Window win = all.get(id);
        if (win == null) return false;
        show(id);
        return true;
    }

    public void selectTab(Tab tab) {
        tabs.getSelectionModel().select(tab);
    }

    public Tab findTab(String id) {
        Window win = all.get(id);
        return win == null ? null : win.tab;
    }

    public boolean activate(String id) {
        return selectTab(id);
    }

    public void selectLastTab(Tab tab) {
        lastTab = tab;
    }

    public void restoreLastSelectedTab() {
        if (lastTab != null && tabs.getTabs().contains(lastTab)) selectTab(lastTab);
    }

    public void markTab(String id, String cls) {
        Window win = all.get(id);
        if (win == null || id.equals(getCurrentTabId())) return;
        // a blue mark (mention) stays until the window is seen
        if (!win.tabClass.equals("blue")) win.tabClass = cls;
        Windows.refreshSoft();
    }

    public void removeAllMarks(String id) {
        setClass(id, "");
    }

    public void setClass(String id, String cls) {
        Window win = all.get(id);
        if (win == null) return;
        win.tabClass = cls;
        Windows.refreshSoft();
    }

    public void setTopic(String id, String topic) {
        Window win = all.get(id);
        if (win != null) win.topic = topic;
    }

    public void checkTabIconify(Tab tab) {
    }

    public void setContextHelp(String id) {
        contextHelp = id;
    }

    public void show(String id) {
        Window win = all.get(id);
        if (win == null) return;
        win.hidden = false;
        if (win.floating) {
            detached.get(id).setIconified(false);
            detached.get(id).show();
            detached.get(id).toFront();
        } else {
            if (!tabs.getTabs().contains(win.tab)) tabs.getTabs().add(win.tab);
            tabs.getSelectionModel().select(win.tab);
        }
    }

    public void hide(String id) {
        Window win = all.get(id);
        if (win == null) return;
        win.hidden = true;
        if (win.floating)
            detached.get(id).hide();
        else
            tabs.getTabs().remove(win.tab);
    }

    public void showGroup(String group) {
        for (Window win : getGroup(group)) show(win.id);
    }

    public void hideGroup(String group) {
        for (Window win : getGroup(group)) hide(win.id);
    }

    public void showType(WindowType type) {
        for (Window win : getType(type)) show(win.id);
    }

    public void hideType(WindowType type) {
        for (Window win : getType(type)) hide(win.id);
    }

    public void hideAllButGroup(String group) {
        for (Window win : getAll())
            if (!win.group.isEmpty() && !win.group.equals(group)) hide(win.id);
    }

    public void minimizeAll() {
        GarnoNo.stg.setIconified(true);
        for (FTStage stg : detached.values()) stg.setIconified(true);
    }

    public void showAll() {
        for (Window win : getAll()) show(win.id);
        for (FTStage stg : detached.values()) stg.setIconified(false);
        GarnoNo.stg.setIconified(false);
    }

    public boolean isFloatable(String id) {
        return all.containsKey(id);
    }

    public boolean isFloating(String id) {
        return detached.containsKey(id);
    }

    /** Floats a docked window, or docks a floating one; a chat room does it itself, to keep its menu in step. */
    public void floatWindow(String id) {
        Chat chat = chat(id);
        if (chat != null)
            chat.floatWindow();
        else if (isFloating(id))
            attachTab(id);
        else
            detachTab(id);
        Windows.checkFloatQueue();
    }

    /** Moves the window's content from its tab to a stage of its own. */
    public void detachTab(String id) {
        Window win = all.get(id);
        if (win == null || isFloating(id)) return;
        Node content = win.tab.getContent();
        win.tab.setContent(null);
        tabs.getTabs().remove(win.tab);
        FTStage stg = new FTStage();
        stg.setTitle(win.name);
        stg.setScene(new Scene((Parent) content, 800, 500));
        stg.getScene().getStylesheets().addAll(GarnoNo.stg.getScene().getStylesheets());
        stg.setOnCloseRequest(e -> floatWindow(id));
        detached.put(id, stg);
        setFloating(id, true);
        setPinned(id, windows.getBoolean(id, "pinned"));
        stg.show();
    }

    /** Puts a floating window back into its tab. */
    public void attachTab(String id) {
        Window win = all.get(id);
        FTStage stg = detached.remove(id);
        if (win == null || stg == null) return;
        Parent content = stg.getScene().getRoot();
        stg.setScene(null);
        stg.close();
        win.tab.setContent(content);
        tabs.getTabs().add(win.tab);
        setFloating(id, false);
        tabs.getSelectionModel().select(win.tab);
    }

    public void setFloating(String id, Boolean floating) {
        Window win = all.get(id);
        if (win != null) win.floating = floating;
        Windows.refreshSoft();
        // the focus goes back to a chat room's editor, floating or docked
        Chat chat = chat(id);
        if (chat != null) chat.FocusEditor(false);
    }

    // the chat room of a window id "#room", or null
    private static Chat chat(String id) {
        return id.startsWith("#") ? Chat.allRooms.get(id.substring(1)) : null;
    }

    public boolean isPinned(String id) {
        FTStage stg = detached.get(id);
        return stg != null && stg.isAlwaysOnTop();
    }

    public void setPinned(String id, boolean pinned) {
        FTStage stg = detached.get(id);
        if (stg != null) stg.setAlwaysOnTop(pinned);
        Window win = all.get(id);
        if (win != null) win.pinned = pinned;
        windows.put(id, "pinned", pinned);
    }

    /** Floats a sidebar pane ("|Windows", "|Lists": the pane with the id "Windows", "Lists") in a stage of its own. */
    public void detachSidebarTab(String id) {
        Node pane = GarnoNo.stg.getScene().lookup("#" + id.substring(1));
        if (pane == null || isFloating(id)) return;
        Pane parent = (Pane) pane.getParent();
        parent.getChildren().remove(pane);
        FTStage stg = new FTStage();
        stg.setTitle(Main.i18n.tr(id.equals("|Windows") ? "Home" : "File Lists"));
        stg.setUserData(parent);
        stg.setScene(new Scene((Parent) pane, 280, 600));
        stg.getScene().getStylesheets().addAll(GarnoNo.stg.getScene().getStylesheets());
        stg.setOnCloseRequest(e -> attachSidebarTab(id));
        detached.put(id, stg);
        setPinned(id, windows.getBoolean(id, "pinned"));
        stg.show();
        if (id.equals("|Windows"))
            Windows.setFloating();
        else
            Lists.setFloating();
    }

    /** Puts a floating sidebar pane back into the main window, and shows it there. */
    public void attachSidebarTab(String id) {
        FTStage stg = detached.remove(id);
        if (stg == null) return;
        Parent pane = stg.getScene().getRoot();
        stg.getScene().setRoot(new Region());
        stg.close();
        ((Pane) stg.getUserData()).getChildren().add(pane);
        if (id.equals("|Windows")) {
            Windows.setNoFloat();
            Main.me.ShowSideBar();
        } else {
            Lists.setNoFloat();
            Main.me.ShowLists();
        }
    }

    /** Forgets the window's stored GUI values (pinned), so it floats as new. */
    public void resetGUIValues(String id) {
        windows.put(id, "pinned", false);
    }

    /** The rooms browser: My Rooms. */
    public void selectBrowser() {
        openMyRooms(null);
    }

    /** Help on the topic: the page home/help/topic.html of the program's folder. */
    public void openHelp(String topic) {
        WebView view = new WebView();
        view.getEngine().load(new File(Status.getInstance().homedir + "home/help/" + topic + ".html").toURI().toString());
        showTab("|Help", Main.i18n.tr("Help"), WindowType.wtSpecial, view);
    }

    /** My Rooms, with the room (null: none) selected among the favourites. */
    public void openMyRooms(String room) {
        if (!contains("|MyRooms"))
            showTab("|MyRooms", Main.i18n.tr("My Rooms"), WindowType.wtSpecial, MyRooms.getView());
        selectTab("|MyRooms");
        MyRooms.selectFavourites(room);
    }

    /** The preferences at the page: 2 advanced (GUI), 4 custom colours, 6 custom messages. */
    public void openPreferences(int page) {
        if (!contains("|Preferences"))
            showTab("|Preferences", Main.i18n.tr("Preferences"), WindowType.wtSpecial, PreferencesAdvancedDialog.getView());
        selectTab("|Preferences");
        PreferencesAdvancedDialog.selectPage(page);
    }

    /** The room's message wall: the page of the wall service (setting garnono.wall) for me. */
    public void openWallTab(String room, String msg, String theme) {
        WebView view = new WebView();
        view.getEngine().load(RoomProperties.WALL + "/index.php/wall/" + URLEncoder.encode(room, StandardCharsets.UTF_8)
                + "?nick=" + URLEncoder.encode(Status.getInstance().getNick(), StandardCharsets.UTF_8));
        showTab("%" + room, room, WindowType.wtWall, view);
    }

    /** Shows the content in the window's tab, which is made when it is not open. */
    public void showTab(String id, String name, WindowType type, Parent content) {
        if (contains(id)) {
            findTab(id).setContent(content);
            selectTab(id);
            return;
        }
        Tab tab = new Tab(name);
        tab.setOnClosed(e -> removeWindow(id));
        addTab(tab, type, content, id);
        selectTab(tab);
    }

    /** The index tab of the room, or of all public rooms (Index). */
    public void openIndexTab(String room, boolean allRooms) {
        Index.open(room, allRooms);
    }

    /** A multi-list's tab ("&name"): its lists; a double click opens an own one. */
    public void openMetaList(org.norlenix.core.model.FTList list, String room, Boolean mine) {
        ListView<String> view = new ListView<>();
        list.lists.forEach(l -> view.getItems().add(l.getName()));
        view.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && mine && view.getSelectionModel().getSelectedItem() != null)
                Lists.OpenMyList(view.getSelectionModel().getSelectedItem());
        });
        showTab("&" + list.getName(), list.getName(), WindowType.wtMetaList, view);
    }
}
