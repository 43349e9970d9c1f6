/*
 * Keeps a JavaFX tree of the application's open windows, sorted under nine fixed category nodes
 * (rooms, messages, walls, lists, indexes, searches, logs, profiles, others) and under
 * user-defined groups whose names live in the shared status object. setupTreeView rebuilds the
 * top-level nodes, and refreshList fills them from the window manager's records. The inner
 * WindowCell then draws every row with counts, icons, aliases, timestamps and style classes.
 * Static entry points such as refresh, refreshSoft, refreshFull and select work through the single
 * instance recorded in initialize. Context-menu and mouse actions read the tree's multi-selection
 * and pass it to the window manager. A FRefreshNeeded flag holds back the costly rebuild while the
 * sidebar is hidden.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.dialogs.PreferencesAdvancedDialog;

/**
 * FXML controller for the window tree. tvWindows is declared as a raw TreeView, so reading its
 * selection into typed lists is an unchecked conversion; this is what the class-wide suppression
 * covers.
 */
@SuppressWarnings("unchecked")
public class Windows implements Initializable {

    /**
     * Set in initialize. Most static methods below dereference it without a null check, so they
     * may run only after the FXML controller has been initialized.
     */
    public static Windows instance;

    /**
     * Shared status object that holds the group list WindowGroups, the chosen font size, the home
     * path, the contacts room and the node client used here.
     */
    final Status s = Status.getInstance();
    final static Rooms rooms = Rooms.getInstance();
    final static WindowManager WM = WindowManager.getInstance();

    /**
     * Hidden root whose children are the group and category nodes. refreshSoft changes its value,
     * which fires a TreeItem value-change event that makes the view redraw its cells without
     * rebuilding any items.
     */
    TreeItem<String> rootItem = new TreeItem<>("Root");
    /**
     * When true, the next refreshList clears and refills every node. It starts true so that the
     * first refreshList in initialize fills the tree if the sidebar is visible.
     */
    private Boolean FRefreshNeeded = true;

    /**
     * Font sizes used by WindowCell for header rows and window rows; setFontSize replaces these
     * defaults during initialize.
     */
    private Integer FNodeFontSize = 18;
    private Integer FLeafFontSize = 14;

    /**
     * Recreated by every setupTreeView. TreeItem does not override equals, so getType and the isX
     * helpers compare nodes by reference, and these fields must point at the nodes that are
     * currently in the tree.
     */
    private TreeItem<String> itemChats;
    private TreeItem<String> itemMessages;
    private TreeItem<String> itemWalls;
    private TreeItem<String> itemFileLists;
    private TreeItem<String> itemIndexes;
    private TreeItem<String> itemLogs;
    private TreeItem<String> itemSearchResults;
    private TreeItem<String> itemOthers;
    private TreeItem<String> itemProfiles;

    /**
     * Each icon is one Node used as the graphic of a category node. WindowCell moves that same
     * node into its header label, since a scene-graph node can have only one parent.
     */
    private final Node roomsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/rooms.png")));
    private final Node messagesIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/message.png")));
    private final Node wallsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/msg_wall.png")));
    private final Node fileListsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/lists.png")));
    private final Node logsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/log.png")));
    private final Node searchResultsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/searchs.png")));
    private final Node indexIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/index.png")));
    private final Node othersIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/others.png")));
    private final Node profilesIcon = new ImageView(new Image(this.getClass().getResourceAsStream("images/profiles.png")));

    /**
     * Shared Image objects. Each tree row wraps them in its own new ImageView, because a single
     * ImageView node can be shown in only one place at a time.
     */
    private final Image imgGroup = new Image(this.getClass().getResourceAsStream("images/groups.png"));
    private final Image imgChatPublic = new Image(this.getClass().getResourceAsStream("images/16chat.png"));
    private final Image imgChatPrivate = new Image(this.getClass().getResourceAsStream("images/16private.png"));
    private final Image imgChatDCC = new Image(this.getClass().getResourceAsStream("images/16securedirect.png"));

    private final Image imgMessage = new Image(this.getClass().getResourceAsStream("images/16msg.png"));
    private final Image imgWall = new Image(this.getClass().getResourceAsStream("images/16wall.png"));
    /**
     * Icons for lists: imgList marks lists that FileLists contains, imgListRec marks all other
     * lists, as chosen in refreshList.
     */
    public final Image imgList = new Image(this.getClass().getResourceAsStream("images/16lists.png"));
    public final Image imgListRec = new Image(this.getClass().getResourceAsStream("images/16listrec.png"));
    private final Image imgLog = new Image(this.getClass().getResourceAsStream("images/16log.png"));
    private final Image imgInfo = new Image(this.getClass().getResourceAsStream("images/16priv.png"));
    private final Image imgSearch = new Image(this.getClass().getResourceAsStream("images/16search.png"));
    private final Image imgMeta = new Image(this.getClass().getResourceAsStream("images/list-meta.png"));
    private final Image imgTransfers = new Image(this.getClass().getResourceAsStream("images/16transfers.png"));
    private final Image imgHelpWin = new Image(this.getClass().getResourceAsStream("images/help.png"));
    private final Image imgPrefs = new Image(this.getClass().getResourceAsStream("images/16preferences.png"));
    private final Image imgMyRooms = new Image(this.getClass().getResourceAsStream("images/16myrooms.png"));
    private final Image imgLogSearch = new Image(this.getClass().getResourceAsStream("images/16logsearch.png"));

    /**
     * Maps each group name to its top-level node. It is also the lock that setupTreeView and
     * refreshList hold, so a rebuild and a fill never interleave on these nodes.
     */
    private final HashMap<String, TreeItem<String>> itemGroups = new HashMap<>();
    /**
     * Last float state chosen through handleFloatWindow; the window manager's own answer is what
     * decides the toggle.
     */
    private Boolean Floating = false;

    @FXML
    private Button btnClose;
    @FXML
    private TreeView tvWindows;
    @FXML
    private MenuButton btnActions;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private RadioMenuItem mnuSmall;
    @FXML
    private RadioMenuItem mnuMedium;
    @FXML
    private RadioMenuItem mnuLarge;
    @FXML
    private Label lblTittle;
    @FXML
    private Label lblTotals;
    @FXML
    private Label lblMem;
    /**
     * Group move items from the FXML. The context-menu listener shows them only while a user group
     * node is selected.
     */
    @FXML
    private MenuItem mnuGroupTop;
    @FXML
    private MenuItem mnuGroupBotton;
    @FXML
    private ImageView ivPrefs;
    @FXML
    private ImageView imgHelp;
    
    /**
     * On a light theme the help icon just becomes fully opaque. On a dark theme the current effect
     * becomes the input of a new Bloom, so that the exit handler can unwrap it and restore the
     * earlier effect.
     */
    @FXML
    private void handleImageHelpEnter(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(1.0);
        } else {
            Effect previousEffect = imgHelp.getEffect();
            Bloom bloom = new Bloom();
            bloom.setThreshold(0.8);
            bloom.setInput(previousEffect);
            imgHelp.setEffect(bloom);
        }
    }

    /**
     * Reverses the enter handler: it sets opacity back to 0.8 on a light theme, and otherwise
     * expects the Bloom installed on enter.
     */
    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme()) {
            imgHelp.setOpacity(0.8);
        } else {
            // Takes the input of the enter handler's Bloom, which may be null, and puts it back as
            // the icon's effect.
            Effect previousEffect = ((Bloom)imgHelp.getEffect()).getInput();
            imgHelp.setEffect(previousEffect);
        }
    }    

    //-------------------------------------------------
    @FXML // handleHelpContextAction:  Alt+F1, context Help
    private void handleHelpContextAction(Event event) {
        WM.openHelp("Homesidebar");        
    }    

    /**
     * Set by the "New Group" item of the Assign Group submenu, so that the group created next is
     * also assigned to the selected windows.
     */
    private Boolean FAddLastGroup = false;
    @FXML // handleAddGroup:  Crear un nuevo grupo
    private void handleAddGroup(Event event) {
        // Callback of the name query. A name already in WindowGroups is silently ignored.
        // FAddLastGroup is cleared whatever the answer, so a later plain "add group" never assigns
        // windows.
        InputQuery.create(Main.i18n.tr("New Group's name"), getStage(), (bOk, strGroup) -> {
            if (bOk) {
                if (s.WindowGroups.indexOf(strGroup) == -1) {
                    s.WindowGroups.add(strGroup);
                    Status.save();
                    
                    if (FAddLastGroup)
                        assignGroupToWindows(strGroup);
                    
                    // refreshFull rebuilds the top-level nodes so the new group node exists before
                    // refreshList looks it up in itemGroups. createGroupMenu adds the group to the
                    // Assign Group submenu.
                    refreshFull();
                    createGroupMenu();
                }
            }
            FAddLastGroup = false;
        });        
    }
    
    @FXML // handleRemoveGroup:  Borrar un grupo
    private void handleRemoveGroup(Event event) {
        // Acts on the first selected node only. Category nodes fail isGroup, so only user group
        // nodes can be removed.
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null || !isGroup(res))
            return;

        // A group node's value is the group name given to it in setupTreeView, so it can be looked
        // up directly in WindowGroups.
        int pos = s.WindowGroups.indexOf(res.getValue());
        if (pos!=-1) {
            s.WindowGroups.remove(pos);
            Status.save();
            refreshFull();
            createGroupMenu();
        }
    }    

   @FXML // handleMinimizeAll:  Minimizar todas las ventanas GUI
    private void handleMinimizeAll(Event event) { 
        WM.minimizeAll();
    }    

    @FXML // handleShowAll:  Show all windows
    private void handleShowAll(Event event) { 
        WM.showAll();
    }    
    
    @FXML // handleMoveGroupToTop
    private void handleMoveGroupToTop(Event event) { 
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null || !isGroup(res))
            return;
        
        // The window manager reorders the group. refreshFull then rebuilds the group nodes in the
        // order of s.WindowGroups.
        WM.moveGroupToTop(res.getValue());
        refreshFull();
    }    
    
    @FXML // handleMoveGroupToBotton
    private void handleMoveGroupToBotton(Event event) { 
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null || !isGroup(res))
            return;

        WM.moveGroupToBotton(res.getValue());
        refreshFull();
    }    
    
    @FXML
    private void handleOpenAllinGroup(Event event) { 
        // The selected node's value is used as a group name. Windows already open are skipped.
        // Chat rooms are only queued for auto-join, and one checkAutoJoin after the loop joins
        // them all. Walls, logs, lists and message conversations are opened right away.
        TreeItem<String> res = getSelectedWindow();
        if (res==null)
            return;
        
        Boolean needCheck = false;
        List<WindowManager.Window> windows = WM.getAllRoomsInGroup(res.getValue());
        for (WindowManager.Window win : windows) {
            Log.debug("Windows::OpenAllinGroup: %s -->> opening: %s  (%s)", res.getValue(), win.id, win.name);
            if (WM.contains(win.id))  // already opened
                continue;
            
            if (WM.isChat(win)) {
                NodeClient.autojoinRooms.add(win.name);
                needCheck = true;
            }

            if (WM.isWall(win)) {
                // Walls reopen as tabs with the theme stored for the room in the rooms properties.
                WM.openWallTab(win.name, "", rooms.get(win.name, "Theme"));
            }

            if (WM.isLog(win)) {
                // Log path built from the home path and the window name; for example, a home of
                // "/data/" and the name "dev" give "/data/log/dev/dev.ftlog". A log is opened only
                // if that file exists.
                String logFile = s.home + "log" + File.separator + win.name + File.separator
                                + win.name + ".ftlog";
                if (Utils.FileExists(logFile))
                    Main.me.OpenLog(logFile);
            }

            if (WM.isList(win) || WM.isMetaList(win)) {
                // Lists that FileLists contains are the user's own and open through OpenMyList;
                // any other list name is opened as a remote list.
                if (FileLists.contains(win.name))
                    Lists.OpenMyList(win.name);
                else
                    Lists.OpenList(win.name, "", false);
            }
            
            if (WM.isMessage(win)) {
                // Message window ids hold the message code before the first '*'; for example, the
                // id "k7*bob" gives the code "k7".
                int pos = win.id.indexOf("*");
                String msgCode = win.id.substring(0, pos);
                Log.debug("WM: Opening message conversation, id=%s,  cod=%s", win.id, msgCode);
                Messages.me.openMessage(msgCode);
            }
            // Pauses 100 ms after each window that was not already open, so opening five such
            // windows takes at least half a second.
            Utils.sleep(100);
        }

        // One auto-join check, made only if at least one chat room was queued above.
        if (needCheck)
            s.nodeClient.checkAutoJoin();        
    }

    @FXML // handleCloseWindowAction:  close the selected windows
    private void handleCloseWindowAction(Event event) {
        closeWindows();
    }    

    @FXML // handleFontSmall:  set Font Small
    private void handleFontSmall(Event event) {
        setFontSize(1);
    }

    @FXML // handleFontMedium:  set Font Medium
    private void handleFontMedium(Event event) {
        setFontSize(2);
    }

    @FXML // handleFontLarge:  set Font Large
    private void handleFontLarge(Event event) {
        setFontSize(3);
    }

    /**
     * Maps the menu choice to header and row sizes: 1 gives 16/14, 2 gives 18/16, 3 gives 22/20.
     * Any other value is still recorded in the status but keeps the current sizes and selects no
     * radio item. It ends with a full rebuild so that every cell is redrawn at the new size.
     */
    private void setFontSize(int nFontSize) {
        s.WindowManagerFontSize = nFontSize;
        
        switch (nFontSize) {
            case 1:
                FNodeFontSize = 16;
                FLeafFontSize = 14;
                mnuSmall.setSelected(true);
                break;
            case 2:
                FNodeFontSize = 18;
                FLeafFontSize = 16;
                mnuMedium.setSelected(true);
                break;
            case 3:
                FNodeFontSize = 22;
                FLeafFontSize = 20;
                mnuLarge.setSelected(true);
                break;
        }
        
        refreshFull();
    }
    
    /**
     * Light refresh. With the sidebar visible, a new random root value makes the view redraw its
     * cells. With it hidden, the tree is only flagged for a rebuild on the next refreshList. The
     * totals, the selection of the current tab and the home button are updated in both cases.
     */
    public static void refreshSoft() {
        if (Main.me.isWindowsSidebarVisible())
            instance.rootItem.setValue(Double.toString(Math.random()));
        else
            instance.FRefreshNeeded = true;
        
        instance.refreshTotals();
        select(WM.getCurrentTabId());
        refreshHomeButton();
    }
    
    /**
     * Updates the Home button's badge. When the sidebar is visible, the badge is hidden and any
     * extra style class is removed. Otherwise the badge counts the windows that have a non-empty
     * tabClass and takes one class from them.
     */
    public static void refreshHomeButton() {
        Button btnHome = Main.getHomeButton();
        
        if (Main.me.isWindowsSidebarVisible()) {
            // Index 0 is kept as the button's base class and only the entry at index 1 is removed,
            // so at most one added class sits on the button at a time.
            if (btnHome.getStyleClass().size() > 1) 
                btnHome.getStyleClass().remove(1);
            Main.getHomeLabel().setVisible(false);
        } else {
            Integer nActive = 0;
            String strClass = "";
            for (WindowManager.Window win : WM.getAll()) {
                if (!win.tabClass.isEmpty()) {
                    nActive ++;
                    // Picks the class: the first one seeds it, and a later one replaces it unless
                    // the current class is "blue" or the new one is "green". For example, green
                    // then red then blue gives blue, while red then green stays red.
                    if (strClass.isEmpty() || !(strClass.equals("blue") || win.tabClass.equals("green")))
                        strClass = win.tabClass;
                }
            }
            // Remove all css classes:
            if (btnHome.getStyleClass().size() > 1) 
                btnHome.getStyleClass().remove(1);

            // With no marked windows the badge is hidden; otherwise it shows the count, such as
            // "3", and the button takes the chosen class.
            if (nActive == 0)
                Main.getHomeLabel().setVisible(false);
            else {
                Main.getHomeLabel().setVisible(true);
                Main.getHomeLabel().setText(nActive.toString());
                btnHome.getStyleClass().add(strClass);
            }
        }        
    }
    
    /**
     * When changed is true, the top-level nodes are rebuilt and a refill is forced. Otherwise only
     * the current tab is selected again. refreshList runs in both cases and rebuilds only if
     * flagged and the sidebar is visible.
     */
    public static void refresh(Boolean changed) {
        if (instance == null)  // still not created?
            return;

        if (changed) {
            instance.setupTreeView();   // This clears the selection...
            instance.FRefreshNeeded = true;
        } else {
            select(WM.getCurrentTabId());
        }
        
        instance.refreshList();
        refreshHomeButton();
    }
    
    /**
     * Unlike refresh, it has no null guard on instance, so it may only run after initialize.
     */
    public static void refreshFull() {
        instance.setupTreeView();   // This clears the selection...
        instance.FRefreshNeeded = true;
        instance.refreshList();
    }
    
    //-------------------------------------------------
    public static void setNoFloat() {
        // Docks the sidebar. The title shift of -25 undoes the +25 of setFloating, so the two must
        // alternate or the title drifts. Pinning is disabled because only a floating sidebar can
        // be pinned, and the help icon is shown only while docked.
        instance.mnuFloat.setSelected(false);
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() - 25);
        AnchorPane.setRightAnchor(instance.btnActions, 9.0);
        instance.mnuPin.setDisable(true);
        instance.imgHelp.setVisible(true);
        // The full rebuild runs after a 0.5 s delay.
        Tools.delayRun(0.5, () -> refreshFull());
    }
    
    /**
     * Floating counterpart of setNoFloat: it moves the actions button to a right anchor of 100 px,
     * enables pinning and hides the help icon.
     */
    public static void setFloating() {
        instance.mnuFloat.setSelected(true);
        AnchorPane.setRightAnchor(instance.btnActions, 100.0);
        instance.lblTittle.setLayoutX(instance.lblTittle.getLayoutX() + 25);        
        Tools.delayRun(0.5, () -> refreshFull());
        instance.mnuPin.setDisable(false);
        instance.imgHelp.setVisible(false);
        // Restores the pinned check mark from the stored "pinned" property of the "|Windows"
        // entry.
        if (WM.windows.getBoolean("|Windows", "pinned"))
            setPinned();
    }
    
    @FXML //Float window:
    private void handleFloatWindow(ActionEvent event) {
        // The new state is the opposite of what the window manager reports, not of the check item.
        // Detaching also hides the docked sidebar.
        Floating = !WM.isFloating("|Windows");
        if (Floating) {
            Log.debug("Windows::handleFloatWindow  Detaching");
            WM.detachSidebarTab("|Windows");
            Main.me.HideSideBar();
        }
        else {
            Log.debug("Windows::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|Windows");
        }
        
        mnuFloat.setSelected(Floating);
    }
    
    public static void setPinned() {
        instance.mnuPin.setSelected(true);        
    }
    
    @FXML //Pin Floating:
    private void handlePinWindow(ActionEvent event) {
        // Toggles the pin state as reported by the window manager and keeps the menu check mark in
        // step with the result.
        boolean Pinned = !WM.isPinned("|Windows");
        if (Pinned) {
            Log.debug("Windows::handlePinWindow:  Pin it!");
            WM.setPinned("|Windows", true);
        }
        else {
            Log.debug("Windows::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|Windows", false);
        }
        
        mnuPin.setSelected(Pinned);        
    }    
    
    //-------------------------------------------------
    private WindowManager.WindowType getType(TreeItem<String> res) {
        if (res.equals(itemLogs))
            return WindowManager.WindowType.wtLog;
        if (res.equals(itemChats))
            return WindowManager.WindowType.wtChat;
        if (res.equals(itemWalls))
            return WindowManager.WindowType.wtWall;
        if (res.equals(itemMessages))
            return WindowManager.WindowType.wtMessage;        
        if (res.equals(itemFileLists))
            return WindowManager.WindowType.wtList;        
        if (res.equals(itemIndexes))
            return WindowManager.WindowType.wtIndex;        
        if (res.equals(itemSearchResults))
            return WindowManager.WindowType.wtSearch;        
        if (res.equals(itemOthers))
            return WindowManager.WindowType.wtSpecial;   
        if (res.equals(itemProfiles))
            return WindowManager.WindowType.wtUserInfo;   
        // Now check group items:
        // because we add the children as the group name... the child will match the group item:
        if (res.getParent().equals(itemLogs))
            return WindowManager.WindowType.wtLog;
        if (res.getParent().equals(itemChats))
            return WindowManager.WindowType.wtChat;
        if (res.getParent().equals(itemWalls))
            return WindowManager.WindowType.wtWall;
        if (res.getParent().equals(itemMessages))
            return WindowManager.WindowType.wtMessage;        
        if (res.getParent().equals(itemFileLists))
            return WindowManager.WindowType.wtList;        
        if (res.getParent().equals(itemIndexes))
            return WindowManager.WindowType.wtIndex;        
        if (res.getParent().equals(itemSearchResults))
            return WindowManager.WindowType.wtSearch;           
        if (res.getParent().equals(itemOthers))
            return WindowManager.WindowType.wtSpecial;       
        if (res.getParent().equals(itemProfiles))
            return WindowManager.WindowType.wtUserInfo; 
        
        return WindowManager.WindowType.wtUnknown;        
    }
    
    /**
     * True only for direct children of the hidden root, which are the group and category nodes.
     */
    private boolean isTopLevel(TreeItem<String> res) {
        return res != null && res.getParent()!=null && res.getParent().equals(rootItem);
    }
    
    /**
     * These helpers test a window row by its parent category node; isRooms, isOthers, isMessages,
     * isFileLists and isWalls instead test whether the node is that category node itself.
     */
    private boolean isIndex(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemIndexes);
    }
    
    private boolean isLog(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemLogs);
    }
    
    private boolean isChat(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemChats);
    }
    
    private boolean isRooms(TreeItem<String> res) {
        return res != null && res.equals(itemChats);
    }
    
    private boolean isOthers(TreeItem<String> res) {
        return res != null && res.equals(itemOthers);
    }
    
    private boolean isMessages(TreeItem<String> res) {
        return res != null && res.equals(itemMessages);
    }

    private boolean isFileLists(TreeItem<String> res) {
        return res != null && res.equals(itemFileLists);
    }
    
    private boolean isWalls(TreeItem<String> res) {
        return res != null && res.equals(itemWalls);
    }
    
    private boolean isWall(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemWalls);
    }

    private boolean isSearch(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemSearchResults);
    }
    
    private boolean isFileList(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemFileLists);
    }        
    
    private boolean isMessage(TreeItem<String> res) {
        return res.getParent()!=null && res.getParent().equals(itemMessages);
    }    
    
    /**
     * A user group node is any top-level node that is none of the nine category nodes.
     */
    private boolean isGroup(TreeItem<String> res) {
        return isTopLevel(res) && !res.equals(itemChats) && !res.equals(itemLogs) 
                            && !res.equals(itemWalls)
                            && !res.equals(itemMessages)
                            && !res.equals(itemFileLists)
                            && !res.equals(itemOthers)
                            && !res.equals(itemIndexes)
                            && !res.equals(itemProfiles)
                            && !res.equals(itemSearchResults);
    }

    /**
     * SecureDirect rooms take the direct icon first. Otherwise a room is public only if it is not
     * marked Private and its name has no "::"; for example, "dev" is public and "a::b" gets the
     * private icon.
     */
    private ImageView getChatIcon(String room) {
        if (rooms.getBoolean(room, "SecureDirect"))
            return new ImageView(imgChatDCC);
        
        return (!rooms.getBoolean(room, "Private") && !room.contains("::")) ? new ImageView(imgChatPublic) : new ImageView(imgChatPrivate);
    }

    /**
     * Selects the row whose value equals the window id. The selection is always cleared first, and
     * the memory label takes focus if the tree had it. An empty id leaves nothing selected, and
     * "|Rooms" selects the Rooms category.
     */
    public static void select(String sId) {
        instance.tvWindows.getSelectionModel().clearSelection();

        if (instance.tvWindows.isFocused()) {
            instance.lblMem.requestFocus();
        }
        
        if (sId.isEmpty())
            return;

        if (sId.equals("|Rooms")) {
            selectRooms();
            return;
        }
 
        WM.setContextHelp(sId);
         
        // Searches two levels, top-level nodes then their children. Group nodes are added to the
        // root before the categories, so a window listed under both is selected in its group, and
        // that group is expanded.
        TreeItem<String> root = instance.tvWindows.getRoot();
        for (TreeItem<String> item : root.getChildren()) {
            for (TreeItem<String> window : item.getChildren()) {
                if (window.getValue().equals(sId)) {
                    item.setExpanded(true);
                    instance.tvWindows.getSelectionModel().select(window);
                    instance.lastSelected = window;
                    return;
                }
            }
        }
        
        // No row matched, so no window row counts as the last selected one.
        instance.lastSelected = null;
    }
    
    /**
     * Selects the Rooms category node itself rather than one of its rooms.
     */
    public static void selectRooms() {
        if (instance == null)  // still not created?
            return;
        instance.tvWindows.getSelectionModel().clearSelection();
        instance.tvWindows.getSelectionModel().select(instance.itemChats);
        instance.lastSelected = null;
    }

    /**
     * Refills all rows from the window manager. Totals are updated on every call, but the rebuild
     * needs both the flag and a visible sidebar. It also needs setupTreeView to have run since
     * WindowGroups last changed, because every group name is looked up in itemGroups; this is why
     * adding or removing a group calls refreshFull.
     */
    public void refreshList() {
        refreshTotals();
        if (!FRefreshNeeded || !Main.me.isWindowsSidebarVisible())
            return;

        // Cleared before filling, so a refresh asked for while this one runs marks the tree for
        // the next call.
        FRefreshNeeded = false;

        // Create list here:
        synchronized (itemGroups) {
            itemChats.getChildren().clear();
            itemMessages.getChildren().clear();
            itemWalls.getChildren().clear();
            itemFileLists.getChildren().clear();
            itemLogs.getChildren().clear();
            itemSearchResults.getChildren().clear();
            itemIndexes.getChildren().clear();
            itemOthers.getChildren().clear();
            itemProfiles.getChildren().clear();

            for (TreeItem<String> groupItem : itemGroups.values())
                groupItem.getChildren().clear();

            // Load Chats
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtChat)) {
                Node icon = getChatIcon(win.name);
                TreeItem<String> item = new TreeItem<>(win.name);
                item.setGraphic(icon);
                // The row's value becomes the window id, replacing the name given in the
                // constructor. WindowCell and the actions look windows up by this id, while the
                // name shown on screen comes from the window record.
                item.setValue(win.id);
                itemChats.getChildren().add(item);
            }

            // Load Messages
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtMessage)) {
                Node icon;
                // With avatars turned on for tabs, the contact's avatar is scaled to a 16×16 icon
                // in place of the generic message icon.
                if (Options.getInstance().UseAvatar4tabs) {
                    ImageView imgAvatar = new ImageView(Contacts.getInstance().getAvatar(win.name));
                    imgAvatar.setFitHeight(16.0);
                    imgAvatar.setFitWidth(16.0);
                    icon = imgAvatar;
                } else
                    icon = new ImageView(imgMessage);

                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemMessages.getChildren().add(item);
            }

            // Load Walls
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtWall)) {
                Node icon = new ImageView(imgWall);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemWalls.getChildren().add(item);
            }

            // Load Meta Lists
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtMetaList)) {
                // Meta lists and ordinary lists share the Lists node, with the meta lists added
                // first.
                ImageView icon = new ImageView(imgMeta);
                icon.setFitHeight(16.0);
                icon.setFitWidth(16.0);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemFileLists.getChildren().add(item);
            }

            // Load Lists
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtList)) {
                Boolean mine = FileLists.contains(win.name);
                ImageView icon = new ImageView(mine ? imgList : imgListRec);
                icon.setFitHeight(16.0);
                icon.setFitWidth(16.0);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemFileLists.getChildren().add(item);
            }

            // Load Indexs
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtIndex)) {
                Node icon = new ImageView(Index.imgIndex);
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemIndexes.getChildren().add(item);
            }

            // Load Searches
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtSearch)) {
                Node icon = new ImageView(imgSearch);

                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemSearchResults.getChildren().add(item);
            }

            // Load Logs
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtLog)) {
                Node icon = new ImageView(imgLog);

                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemLogs.getChildren().add(item);
            }

            // Load User Info Windows
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtUserInfo)) {
                Node icon = new ImageView(imgInfo);

                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                itemProfiles.getChildren().add(item);
            }

            // Load Others
            for (WindowManager.Window win : WM.getType(WindowManager.WindowType.wtSpecial)) {
                // Sidebar windows are not listed under Others.
                if (WM.isSidebar(win.id))
                    continue;
                // getTabImage gives null for ids it does not know, which is why getImage is
                // checked. Only images wider than 16 px are scaled down to 16×16.
                ImageView icon = new ImageView(getTabImage(win.id));
                if (icon.getImage()!=null && icon.getImage().getWidth() > 16) {
                    icon.setFitHeight(16.0);
                    icon.setFitWidth(16.0);                    
                }
                // Renames the shared window record itself, so the translated name is also what
                // WindowCell draws. This entry goes to the top of Rooms instead of Others.
                if (win.id.equals("|MyRooms"))
                    win.name = Main.i18n.tr("My Rooms");
                TreeItem<String> item = new TreeItem<>(win.name, icon);
                item.setValue(win.id);
                if (win.id.equals("|MyRooms"))
                    itemChats.getChildren().add(0, item);
                else
                    itemOthers.getChildren().add(item);
            }

            // Fills each user group with its windows, choosing the icon from the window's type.
            for (String group : s.WindowGroups) {
                itemGroups.get(group).getChildren().clear();

                for (WindowManager.Window win : WM.getGroup(group)) {
                    ImageView icon = null;
                    if (WM.isChat(win)) {
                        // Chat ids start with one prefix character, which is skipped to get the
                        // room name used for the icon choice; for example, "#dev" gives "dev".
                        icon = getChatIcon(win.id.substring(1));
                    } else if (WM.isWall(win)) {
                        icon = new ImageView(imgWall);
                    } else if (WM.isMessage(win)) {
                        icon = new ImageView(imgMessage);
                    } else if (WM.isList(win)) {
                        icon = new ImageView(imgList);
                    } else if (WM.isMetaList(win)) {
                        icon = new ImageView(imgMeta);
                    } else if (WM.isSearch(win)) {
                        icon = new ImageView(imgSearch);
                    } else if (WM.isLog(win)) {
                        icon = new ImageView(imgLog);
                    } else if (WM.isIndex(win)) {
                        icon = new ImageView(Index.imgIndex);
                    } else if (WM.isProfile(win)) {
                        icon = new ImageView(imgInfo);
                    } else {
                        icon = new ImageView(getTabImage(win.id));
                        icon.setFitHeight(16.0);
                        icon.setFitWidth(16.0);
                    }

                    TreeItem<String> item = new TreeItem<>(win.name, icon);
                    item.setValue(win.id);
                    itemGroups.get(group).getChildren().add(item);
                }
            }
        }
        
        // Clearing the children drops the selection, so the current tab is selected again.
        select(WM.getCurrentTabId());
    }
    
    /**
     * Icons for the special windows known here, keyed by id; any other id gives null.
     */
    private Image getTabImage(String id) {
        switch (id) {
            case "|MyRooms":
                return imgMyRooms;
                
            case "|Transfers":
                return imgTransfers;
                
            case "|Help":
                return imgHelpWin;
                
            case "|Preferences":
                return imgPrefs;
                
            case "|LogSearch":
                return imgLogSearch;
        }
        
        return null;
    }
    
    /**
     * getTotals gives, in order, the total, hidden and floating counts; for example, {5, 2, 0}
     * shows "Total: 5, 2 hidden". The counts are read on the calling thread, and the labels are
     * updated later on the FX thread through runLater.
     */
    private void refreshTotals() {
        final int[] totals = WM.getTotals();
        
        Platform.runLater(() -> {
            String strTotals = Main.i18n.tr("Total: {0}", totals[0]);
            if (totals[1] > 0)
                strTotals += ", " + Main.i18n.tr("{0} hidden", totals[1]);
            if (totals[2] > 0)
                strTotals += ", " + Main.i18n.tr("{0} floating", totals[2]);
            lblTotals.setText(strTotals);
            
            long nMem = Utils.getUsedMemory();
            
            lblMem.setText(Utils.readableFileSize(nMem));
            
            // The cast to long comes first, so 1024×1024×1024×1024 is computed in long; in int it
            // would overflow. For example, 600 MiB of used memory exceeds the 524,288,000-byte
            // threshold below and takes the medium style.
            if ( nMem > (long)1024 * 1024 * 1024 * 1024)        // 1 TB
                Tools.setStyleClass(lblMem, "WindowManagerMemoryHigh");
            else if ( nMem > (long)1024 * 1024 * 500)           // 500 MB
                Tools.setStyleClass(lblMem, "WindowManagerMemoryMedium");
            else 
                Tools.setStyleClass(lblMem, "WindowManagerMemoryNormal");
            
            lblMem.setTextAlignment(TextAlignment.RIGHT);
        });
    }
    
    //-------------------------------------------------
    TreeItem<String> lastSelected;
    
    /**
     * Shows every selected node. showType is false for a single click or Enter, and true for the
     * "Show" menu item. The selection is copied first, because showing windows can change it.
     */
    private void showSelectedWindows(Boolean showType, MouseEvent click) {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;
        
        // use a NEW list, to avoid removing the selections:
        List<TreeItem<String>> selected = new ArrayList<>();
        selection.stream().forEach((res) -> {
            selected.add(res);
        });

        for (TreeItem<String> res : selected) {
            Log.debug(">>>>> Showing: %s  (showtype=%s), last=%s, isList=%s, isRooms=%s", res.getValue(), showType, 
                    lastSelected == null ? "none" : lastSelected.getValue(), isTopLevel(res), isRooms(res));
            
            // FNoSelect is raised only while each window manager call runs and is lowered again
            // before the next node.
            WM.FNoSelect = true;
            if (isTopLevel(res)) {
                // On a click, the Rooms category opens the room browser, and Messages and Lists
                // open their views later on the FX thread. Other categories do nothing on a click.
                // From the menu, a group node shows its group and a category shows its whole type.
                if (isRooms(res) && !showType) {
                    WM.selectBrowser();
                } else if (isGroup(res) && showType) {
                    WM.showGroup(res.getValue());
                } else if (isMessages(res) && !showType) {
                    Platform.runLater(() -> Main.me.ShowMessages());
                } else if (isFileLists(res) && !showType) {
                    Platform.runLater(() -> Main.me.ShowLists());
                } else if (showType) {
                    WM.showType(getType(res));                    
                }
            } else {
                // Window rows forward the mouse event when there is one, then show the window.
                if (click != null) WM.press(res.getValue(), click);
                WM.show(res.getValue());
                refreshTotals();
            }
            WM.FNoSelect = false;
            
            lastSelected = res;
        }
                
        // Afterwards the sidebar is refreshed and the main stage is shown and brought to the
        // front.
        WM.checkTabIconify(null);
        refreshSoft();
        GarnoNo.stg.show();
        GarnoNo.stg.toFront();
    }
    
    /**
     * Hides every selected node: a group node hides its group, a category hides its whole type,
     * and a row hides its window.
     */
    private void hideSelectedWindow() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;
        
        // use a NEW list, to avoid removing the selections:
        List<TreeItem<String>> selected = new ArrayList<>();
        for (TreeItem<String> res : selection)
            selected.add(res);
        
        for (TreeItem<String> res : selected) {
            if (isTopLevel(res)) {
                Log.debug("hideSelectedWindow: hiding List: %s", res.getValue());
                if (isGroup(res))
                    WM.hideGroup(res.getValue());
                else
                    WM.hideType(getType(res));
            } else
                WM.hide(res.getValue());
        }
        refreshSoft();
        WM.checkTabIconify(null);
    }
    
    //-------------------------------------------------
    private void hideOtherWindows() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null)
            return;

        // Hide all groups but the selected one
        if (isTopLevel(res) && isGroup(res)) {
            WM.hideAllButGroup(res.getValue());
        }
        
        refreshSoft();
    }
    
    //-------------------------------------------------
    private void resetGUI() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null)
            return;
        
        String id = res.getValue();
        
        if (WM.isFloating(id))
            WM.floatWindow(id);
        
        WM.resetGUIValues(id);
    }
    
    //-------------------------------------------------
    private void showRoom2Contacts() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null || !res.getValue().startsWith("#"))
            return;
        
        String strRoom = res.getValue().substring(1);
        
        Options.getInstance().ShowMyRoom = true;
        s.ShowContactsRoom = strRoom;
        Status.save();
        Options.save();
        
        Chat.SetLastChatRoom(strRoom);
        
        Main.MessageNotify(Main.i18n.tr("{0} is preferred to show contacts.", strRoom), getStage(), 5.0);
    }
    
    //-------------------------------------------------
    private void enterAlias() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        TreeItem<String> res = selection.get(0);
        if (res==null || !res.getValue().startsWith("#"))
            return;
        
        String strRoom = res.getValue().substring(1);
        String strAlias = WM.windows.get(strRoom, "Alias");
        InputQuery.create("Alias for " + strRoom, strAlias, getStage(), (bOk, strNewAlias) -> {
            if (bOk) {
                WM.windows.put(strRoom, "Alias", strNewAlias);
                if (strNewAlias.isEmpty()) strNewAlias = strRoom;
                
                // Set it on the tab opened with this room:
                Tab tab = WM.findTab("#" + strRoom);
                if (tab != null) {
                    tab.setText(strNewAlias);
                    tab.setUserData(strNewAlias);
                }
                
                refreshSoft();
            }
        });            
        // acceptEmpty is called right after create, so the query just opened can be confirmed with
        // an empty answer.
        InputQuery.acceptEmpty();
    }    

    //-------------------------------------------------
    static final List<String> floatQueue = new ArrayList<>();
    
    /**
     * Queues every selected window that the window manager says can float, then starts the queue.
     */
    private void floatSelectedWindows() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;
        
        // use a NEW list, to avoid removing the selections:
        List<TreeItem<String>> selected = new ArrayList<>();
        for (TreeItem<String> res : selection) {
            if (WM.isFloatable(res.getValue()))
                selected.add(res);
        }
        
        // Queue all, they are floated one by one:
        for (TreeItem<String> res : selected) {
            floatQueue.add(res.getValue());
        }
        
        checkFloatQueue();
    }
    
    /**
     * The window is activated first, and floatWindow runs 0.2 s later.
     */
    private void doFloat(String id) {
        WM.activate(id);
        Tools.delayRun(0.2, () -> WM.floatWindow(id));
        refreshTotals();
    }
        
    public static void checkFloatQueue() {
        if (!floatQueue.isEmpty()) {
            String id = floatQueue.get(0);
            floatQueue.remove(0);
            instance.doFloat(id);
        }
    }

    /**
     * Toggles the pin state of each selected window that is floating; the others are left alone.
     */
    private void pinSelectedWindows() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;
        
        for (TreeItem<String> res : selection) {
            if (WM.isFloating(res.getValue())) {
                Boolean pinned = WM.isPinned(res.getValue());
                WM.setPinned(res.getValue(), !pinned);
            }
        }
    }
        
    //-------------------------------------------------
    private void closeWindows() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;

        // Confirm removal:            
        String strSelected;
        // Text for the confirmation: one node gives its value, and several give a count such as "3
        // elements".
        if (selection.size()==1)
            strSelected = selection.get(0).getValue();
        else
            strSelected = Main.i18n.tr("{0} elements", selection.size());

        // use as NEW list, to avoid removing the selections:
        List<TreeItem<String>> selected = new ArrayList<>();
        for (TreeItem<String> res : selection)
            selected.add(res);

        if (!isTopLevel(selected.get(0))) {
            for (TreeItem<String> res : selected) {
                if (isTopLevel(res)) {
                    if (isGroup(res))
                        WM.closeGroup(res.getValue());
                    else
                        WM.closeType(getType(res));
                } else
                    WM.close(res.getValue());
            }
            refresh(true);

        } else {
            InputYesNo.create(Main.i18n.tr("Sure to CLOSE {0} ?", strSelected), getStage(), (result) -> {			
                if (result) {
                    for (TreeItem<String> res : selected) {
                        if (isTopLevel(res)) {
                            if (isGroup(res))
                                WM.closeGroup(res.getValue());
                            else
                                WM.closeType(getType(res));
                        } else
                            WM.close(res.getValue());
                    }
                    refresh(true);
                }
            });
        }
    }
        
    /*-------------------------------------------------
     * Assign the group to the selected tabs
     */
    private void assignGroupToWindows(String strGroup) {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.isEmpty())
            return;
        
        rooms.AutoSave = false;
        for (TreeItem<String> res : selection) {
            WindowManager.Window win = WM.get(res.getValue());
            if (win == null)
                continue;
            Log.debug("WM:  Assigning %s to group: %s", win.name, strGroup);
            
            WM.assignGroup(win.id, strGroup);
        }
        rooms.save();
    }   
    
    /**
     * First node of the selection; the context-menu listener and handleOpenAllinGroup act on this
     * node alone.
     */
    private TreeItem<String> getSelectedWindow() {
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        return selection.get(0);
    }
    
    /**
     * Copy of the selection, so later changes to the selection do not affect the caller's list.
     */
    private List<TreeItem<String>> getSelectedWindows() {
        List<TreeItem<String>> result = new ArrayList<>();
        
        ObservableList<TreeItem<String>> selection = tvWindows.getSelectionModel().getSelectedItems();
        if (selection.size() > 0) {
            for (TreeItem<String> res : selection)
                result.add(res);
        }
        
        return result;
    }
    
    //-------------------------------------------------
    public static void Message(String strMessage) {
        Main.MessageNotify(strMessage, instance.getStage());
    }
    
    //-------------------------------------------------
    final ContextMenu cmWindow = new ContextMenu();
    final Menu cmAssignGroup = new Menu(Main.i18n.tr("Assign Group"));
    /**
     * Builds the context menu items. Their enabled state is not fixed here but set each time the
     * menu opens, according to the first selected node.
     */
    private void setupMenus() {
        MenuItem cmShow = new MenuItem(Main.i18n.tr("Show"));
        cmShow.setOnAction((ActionEvent event) -> {
            showSelectedWindows(true, null);
        });
        
        MenuItem cmHide = new MenuItem(Main.i18n.tr("Hide"));
        cmHide.setOnAction((ActionEvent event) -> {
            hideSelectedWindow();
        });
        
        MenuItem cmHideOther = new MenuItem(Main.i18n.tr("Hide Other Groups"));
        cmHideOther.setOnAction((ActionEvent event) -> {
            hideOtherWindows();
        });
        
        CheckMenuItem cmFloat = new CheckMenuItem(Main.i18n.tr("Float"));
        cmFloat.setOnAction((ActionEvent event) -> {
            floatSelectedWindows();
        });
        
        CheckMenuItem cmPin = new CheckMenuItem(Main.i18n.tr("Pin"));
        cmPin.setOnAction((ActionEvent event) -> {
            pinSelectedWindows();
        });
        
        MenuItem cmClose = new MenuItem(Main.i18n.tr("Close"));
        cmClose.setOnAction((ActionEvent event) -> {
            closeWindows();
        });
        
        // Favourites
        
        MenuItem cmAddFavourite = new MenuItem(Main.i18n.tr("Add Room to Favourites"));
        cmAddFavourite.setOnAction((ActionEvent event) -> {
            TreeItem<String> window = getSelectedWindow();
            if (window==null)
                return;
            addRoomToFavourites(window.getValue().substring(1));  // Skip the # in the tab name
        });

        // Alias
        MenuItem cmAlias = new MenuItem(Main.i18n.tr("Room Alias"));
        cmAlias.setOnAction((ActionEvent event) -> {
            enterAlias();
        });
        
        // Show Contacts in this Room
        MenuItem cmShowContacts = new MenuItem(Main.i18n.tr("Show to Contacts"));
        cmShowContacts.setOnAction((ActionEvent event) -> {
            showRoom2Contacts();
            
        });

        // GUI restore Values to default
        MenuItem cmReset = new MenuItem(Main.i18n.tr("Reset GUI"));
        cmReset.setOnAction((ActionEvent event) -> {
            resetGUI();
        });
        
        // For a top-level node, only Show, Hide and Close stay usable, and only if the node has
        // children. "Hide Other Groups" and the group move items appear only for user groups.
        cmWindow.showingProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {			
            if (newValue) {
                TreeItem<String> window = getSelectedWindow();
                if (window == null)
                    return;
                
                if (isTopLevel(window)) {
                    Boolean isEmpty = window.getChildren().size()==0;
                    
                    cmAssignGroup.setDisable(true);
                    cmFloat.setDisable(true);
                    cmPin.setDisable(true);
                    cmHideOther.setVisible(isGroup(window));
                    cmHideOther.setDisable(isEmpty);
                    cmAddFavourite.setDisable(true);
                    cmAlias.setDisable(true);
                    cmShowContacts.setDisable(true);
                    cmReset.setDisable(true);
                    cmShow.setDisable(isEmpty);
                    cmHide.setDisable(isEmpty);
                    cmClose.setDisable(isEmpty);
                    mnuGroupTop.setVisible(isGroup(window));
                    mnuGroupBotton.setVisible(isGroup(window));
                    
                    return;
                }
                
                // For a window row, the chat-only items follow the window type. Float needs a
                // floatable window that is not hidden, and Pin needs a floating window that is not
                // hidden. If the row has no window record, the remaining items keep their previous
                // state.
                cmShow.setDisable(false);
                cmHide.setDisable(false);
                cmClose.setDisable(false);
                mnuGroupTop.setVisible(false);
                mnuGroupBotton.setVisible(false);
                cmHideOther.setVisible(false);
                
                WindowManager.Window win = WM.get(window.getValue());
                if (win == null)
                    return;
                
                cmAssignGroup.setDisable(false);
                cmAddFavourite.setDisable(!WM.isChat(win));
                cmAlias.setDisable(!WM.isChat(win));
                cmShowContacts.setDisable(!WM.isChat(win));
                // The favourites item reads "Edit" when the room is already a favourite;
                // addRoomToFavourites then opens My Rooms instead of adding it.
                cmAddFavourite.setText(rooms.getBoolean(win.name, "Favourite") ? Main.i18n.tr("Edit Room in Favourites") : Main.i18n.tr("Add Room to Favourites"));
                cmFloat.setSelected(win.floating);
                cmFloat.setDisable(!WM.isFloatable(win.id) || win.hidden);
                cmPin.setSelected(win.pinned);
                cmPin.setDisable(!WM.isFloating(win.id) || win.hidden);
                cmReset.setDisable(!WM.isFloatable(win.id));
                cmHideOther.setDisable(true);
            }
        });

        // The menu order fixes the layout; the FXML group move items are added here next to the
        // context items.
        cmWindow.getItems().addAll(cmShow, cmHide, cmClose, cmFloat, cmPin, new SeparatorMenuItem(), cmAssignGroup, cmAddFavourite, cmAlias, cmShowContacts, cmHideOther, mnuGroupTop, mnuGroupBotton, cmReset);
        createGroupMenu();
    }
    
    /**
     * Adds a room to the favourites, or opens My Rooms on it if it already is one. A SecureDirect
     * room is refused with a notice unless a key password is stored for it. The favourite flag is
     * saved with a single save call.
     */
    private void addRoomToFavourites(String strRoom) {
        if (rooms.getBoolean(strRoom, "Favourite")) {
            WM.openMyRooms(strRoom);
            return;
        }
        
        if (rooms.getBoolean(strRoom, "SecureDirect")) {
            if (!rooms.isProperty(strRoom, "keyPassword")) {
                Main.MessageNotify(Main.i18n.tr("We do NOT have the key to join this room, request it in the chat."), getStage());
                return;
            }
            
            rooms.put(strRoom, "SecureDirect", true);
        }
        rooms.AutoSave = false;
        rooms.put(strRoom, "Favourite", true);
        rooms.save();
        
        Main.MessageNotify(Main.i18n.tr("{0} was added to FAVOURITES", strRoom), getStage(), 4.0); 
        MyRooms.selectFavourites(strRoom);
    }
    
    //-------------------------------------------------
    // This creates a group menu depending on whats created by the user
    private void createGroupMenu() {
        Log.debug("Windows: createGroupMenu");
        
        // Remove existent items
        cmAssignGroup.getItems().clear();
        for (String strGroup : s.WindowGroups) {
            Node groupIcon = new ImageView(imgGroup);
            MenuItem item = new MenuItem(strGroup);
            item.setGraphic(groupIcon);
            cmAssignGroup.getItems().add(item);
            
            item.setOnAction((ActionEvent event) -> {
                assignGroupToWindows(strGroup);
                refresh(true);
            });            
        }
        
        MenuItem item = new MenuItem(Main.i18n.tr("New Group"));
        cmAssignGroup.getItems().add(item);
        item.setOnAction((ActionEvent event) -> {
            FAddLastGroup = true;
            handleAddGroup(null);
        });
        
        MenuItem item2 = new MenuItem(Main.i18n.tr("No Group"));
        cmAssignGroup.getItems().add(item2);
        item2.setOnAction((ActionEvent event) -> {
            assignGroupToWindows("");
            refresh(true);
        });
    }
    
    /**
     * True when no child row has a window record that is not hidden. A group with no rows also
     * counts as hidden and is drawn at 0.7 opacity.
     */
    private Boolean isGroupHidden(TreeItem<String> group) {
        for (TreeItem<String> item : group.getChildren()) {
            WindowManager.Window window = WM.get(item.getValue());
            if (window!=null && !window.hidden)
                return false;
        }
        
        return true;
    }
    
    //-------------------------------------------------
    private FTStage getStage() {
        return WM.detached.get("|Windows");
    }
    
    /**
     * Colour class for a collapsed header, so a collapsed group still shows the state of its
     * windows. The first record seeds the result, even if its class is empty, in which case the
     * next non-empty class takes over. After that, "blue" stays once chosen, a "blue" replaces
     * anything else, and "green" gives way to any later class. For example, green then red gives
     * red, and red then green stays red.
     */
    private String getGroupCSS(TreeItem<String> group) {
        String result = "";
        
        if (!group.isExpanded())   // Only checked when not expanded, so we cab see which color corresponds
            for (TreeItem<String> item : group.getChildren()) {
                WindowManager.Window window = WM.get(item.getValue());
                if (window!=null) {
                    if (result.isEmpty())
                        result = window.tabClass;
                    else if (!window.tabClass.isEmpty()) {
                        if (!result.equals("blue") && (result.equals("green") || window.tabClass.equals("blue")))
                            result = window.tabClass;
                    }
                }
            }
        
        return result;
    }
    
    /**
     * Rebuilds the top-level nodes from scratch. The category nodes are new objects, so any
     * earlier references and the selection no longer apply, and every group name gets a fresh
     * entry in itemGroups. Groups are added to the root before the categories, in WindowGroups
     * order. Each call also replaces the cell factory, context menu and input handlers.
     */
    public void setupTreeView() {
        synchronized (itemGroups) {
            rootItem.getChildren().clear();
            itemGroups.clear();

            tvWindows.setRoot(rootItem);
            tvWindows.setShowRoot(false);
            // A fixed cell size of zero or less turns fixed sizing off in JavaFX, so each row uses
            // the preferred height that WindowCell sets.
            tvWindows.setFixedCellSize(0.0);

            itemChats = new TreeItem<>(Main.i18n.tr("Rooms"), roomsIcon);
            itemMessages = new TreeItem<>(Main.i18n.tr("Messages"), messagesIcon);
            itemFileLists = new TreeItem<>(Main.i18n.tr("Lists"), fileListsIcon);
            itemLogs = new TreeItem<>(Main.i18n.tr("Logs"), logsIcon);
            itemIndexes = new TreeItem<>(Main.i18n.tr("Indexes"), indexIcon);
            itemWalls = new TreeItem<>(Main.i18n.tr("Walls"), wallsIcon);
            itemSearchResults = new TreeItem<>(Main.i18n.tr("Searches"), searchResultsIcon);
            itemOthers = new TreeItem<>(Main.i18n.tr("Others"), othersIcon);
            itemProfiles = new TreeItem<>(Main.i18n.tr("Profiles"), profilesIcon);
            
            tvWindows.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

            // ========================
            // Memory label clicked: run the GC and refresh:
            // ========================
            lblMem.setTooltip(new Tooltip(Main.i18n.tr("Memory used by the program")));
            // A primary click on the memory label asks for a garbage collection and then rebuilds
            // the tree, which also updates the memory reading.
            lblMem.setOnMouseClicked((t) -> {
                if (t.getButton() == MouseButton.PRIMARY) {
                    System.gc();
                    refresh(true);                
                }
            });

            // ========================
            // Create at first the groups:
            for (String group: s.WindowGroups) {
                Node groupIcon = new ImageView(imgGroup);
                TreeItem<String> groupItem = new TreeItem<>(group, groupIcon);
                itemGroups.put(group, groupItem);
                rootItem.getChildren().add(groupItem);
            }

            // ========================
            rootItem.getChildren().addAll(itemChats, itemMessages, itemWalls, itemFileLists, itemIndexes, itemSearchResults, itemLogs, itemProfiles, itemOthers);

            tvWindows.setCellFactory((Object t) -> new WindowCell());
            itemChats.setExpanded(true);

            tvWindows.setContextMenu(cmWindow);

            // ========================        
            // Mouse clicks:
            // ========================
            tvWindows.setOnMouseClicked((MouseEvent event) -> {
                // Only a plain single primary click opens the selection. Ctrl and Shift clicks
                // just change the selection, and a click within 200 ms of following a room link is
                // ignored.
                if (event.getClickCount() == 1 && !event.isControlDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                    event.consume();
                    // ignore clicks right after following a room link:
                    if (!event.isShiftDown() && Utils.MillisElapsed(lastFollowClick) > 200) {
                        showSelectedWindows(false, event);
                    }
                }
            });
            
            // ========================
            // Navigate with keyboard:
            // ========================
            tvWindows.setOnKeyPressed((KeyEvent keyEvent) -> {
                // Enter shows the selection the same way a single click does.
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    showSelectedWindows(false, null);
                    keyEvent.consume();
                }
            });   
        }
    }
        
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The instance must be set first, because setFontSize already triggers a full rebuild
        // through refreshFull, which works through instance.
        instance = this;
        // ========================
        lblTittle.setText(Main.i18n.tr("Home"));
        lblTittle.setOnMouseClicked( event -> {
            if (event.getClickCount() == 2)  // Double click
                refreshFull();
        });
        
        // The preferences icon opens preferences page 2 and selects its GUI section; its opacity
        // rises from 0.6 to 1.0 while hovered.
        ivPrefs.setImage(WM.imgPreferences);
        ivPrefs.setOnMouseClicked( event -> {
            WM.openPreferences(2);
            PreferencesAdvancedDialog.selectGUI();
        });
        ivPrefs.setOnMouseEntered( event -> {
            ivPrefs.setOpacity(1.0);
        });        
        ivPrefs.setOnMouseExited( event -> {
            ivPrefs.setOpacity(0.6);
        });        
        
        // Applies the saved font size before the tree is built again and the menus are created.
        setFontSize(s.WindowManagerFontSize);
        
        setupTreeView();
                
        setupMenus();    

        // ========================
        refreshList();
    }
    
    //-------------------------------------------------
    //-------------------------------------------------
    private Timestamp lastFollowClick = new Timestamp(0);
    
    /**
     * Cell that draws header rows and window rows with their own nodes, sized from FNodeFontSize
     * and FLeafFontSize.
     */
    @SuppressWarnings("UnnecessaryUnboxing")
    final private class WindowCell extends TreeCell<String> {

        /**
         * Cells are reused, so text and tooltip are reset before each draw. A header gets a bold
         * label, a child count such as "(3)", a hidden-state opacity and a group colour. A window
         * row gets its icon, name, alias, tooltip, relative time or room link, depending on its
         * type.
         */
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            this.setText(null);
            this.setTooltip(null);

            if (empty) {
                setGraphic(null);
                return;
            }
            
            TreeItem<String> windowItem = getTreeItem();
            if (Windows.this.isTopLevel(windowItem)) {
                int nWindows = windowItem.getChildren().size();

                HBox hb = new HBox();
                hb.setPrefHeight(FNodeFontSize + 4);
                hb.setAlignment(Pos.CENTER_LEFT);

                Label lblHeader = new Label(getString());
                // The category's graphic node is moved into this label, since a node can have only
                // one parent.
                lblHeader.setGraphic(windowItem.getGraphic());
                lblHeader.setStyle(String.format("-fx-font-weight: bold; -fx-font-size: %d;", FNodeFontSize));

                Region spacer = new Region();
                spacer.setPrefWidth(10);

                Label lblNum;
                if (nWindows == 0) {
                    lblNum = new Label("");
                } else {
                    lblNum = new Label(String.format("(%d)", nWindows));
                    Tools.setStyleClass(lblNum, "ContactsCount");
                }

                hb.getChildren().addAll(lblHeader, spacer, lblNum);
                hb.setOpacity(isGroupHidden(windowItem) ? 0.7 : 1.0);

                String tabClass = getGroupCSS(windowItem);
                if (!tabClass.isEmpty())
                    hb.getStyleClass().add(tabClass);

                // Rows are sized from the font: with the medium sizes, 18 + 12 = 30 px for a
                // header and 16 + 8 = 24 px for a window row.
                setPrefHeight(FNodeFontSize + 12);
                setGraphic(hb);
                return;
            }
            
            // The row's value is a window id; a row with no window record gets no new graphic.
            WindowManager.Window window = WM.get(windowItem.getValue());
            if (window == null)
                return;

            HBox hb = new HBox();
            hb.setPrefHeight(FLeafFontSize + 4);
            setPrefHeight(FLeafFontSize + 8);
            setStyle("-fx-padding: -4");
            hb.setAlignment(Pos.CENTER_LEFT);

            Label lblWindow = new Label(window.name);
            lblWindow.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));
            lblWindow.setMinWidth(100);
            
            Region spacer = new Region();
            spacer.setPrefWidth(4);
            
            // The tree item's own icon node is reused in this row rather than copied.
            Node icon = windowItem.getGraphic();
            
            // Add the floating/pinned style:
            if (window.floating) {
                // A floating window's icon loses all its style classes and takes "pinned" or
                // "floating"; icons of other windows keep their classes as they are.
                icon.getStyleClass().clear();
                if (window.pinned)
                    icon.getStyleClass().add("pinned");
                else
                    icon.getStyleClass().add("floating");
            }
            
            
            // An error while adding the children is logged rather than thrown, so the rest of the
            // row is still drawn.
            try {
                hb.getChildren().addAll(icon, spacer, lblWindow);
                hb.setOpacity(window.hidden ? 0.7 : 1.0);
            } catch (Exception e) {
                Log.error("Windows::cell draw -> " + e);
            }
            
            // Rooms, walls and indexes show their alias, and the room topic in the tooltip.
            if (window.type==WindowManager.WindowType.wtChat || window.type==WindowManager.WindowType.wtWall || window.type==WindowManager.WindowType.wtIndex) {  // Add the alias
                // The alias is stored under the room name, which is the id without its first
                // character; for example, "#dev" gives "dev".
                String strRoom = window.id.substring(1);     // Skipping the first char of the id
                String strAlias = WM.windows.get(strRoom, "Alias");
                if (!strAlias.isEmpty()) {
                    Label lblAlias = new Label("[" + strAlias + "]");
                    lblAlias.getStyleClass().add("ContactsStatusOnline");
                    lblAlias.setStyle(String.format("-fx-font-weight: bold; -fx-font-size: %d;", FLeafFontSize));
                    hb.getChildren().add(lblAlias);
                }
                
                // The tooltip shows the window name, with the room topic on a second line when the
                // topic is not empty.
                String strTooltip = lblWindow.getText();
                
                if (!window.topic.isEmpty()) {
                    strTooltip += "\n" + window.topic;
                }
                setTooltip(new Tooltip(strTooltip));
            }                         
            
            if (window.type==WindowManager.WindowType.wtMessage) {      // Last message TS
                // The key of the message list is the part of the id before the first '*'; a window
                // whose message is not found gets no time label.
                StringParser sp = new StringParser(window.id);
                Message msg = Messages.getList().getItem(sp.GetToken('*'));
                if (msg != null) {
                    Label lblDate = new Label(Tools.readableDistanceOfTime(msg.timestamp));
                    lblDate.getStyleClass().add("ContactsStatusOnline");             
                    lblDate.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));
                    HBox.setHgrow(lblDate, Priority.SOMETIMES);
                    hb.getChildren().add(lblDate);
                }
            }

            if (window.type==WindowManager.WindowType.wtSearch) {
                // The first ':' token is skipped, and the token after it is taken as the room that
                // was searched.
                StringParser sp = new StringParser(window.id);
                sp.GetToken(':');
                final String strRoom = sp.GetToken();
                                    
                // Searches over all lists ("#Lists") or a user (names starting with '@') get no
                // room link.
                if (!strRoom.equals("#Lists") && !strRoom.startsWith("@")) {       // Search on all lists or users, no link
                    // Adding # to the room name and making it a link
                    Label lblRoom = new Label("#" + strRoom);
                    lblRoom.getStyleClass().add("ContactsRoomLink");
                    lblRoom.setStyle(String.format("-fx-font-size: %d;", FLeafFontSize));

                    lblRoom.setOnMouseClicked((t) -> {                            
                        // Follows the link only if more than 1 s has passed since the last one.
                        // Setting the time here also makes the tree's click handler ignore the
                        // click that follows within 200 ms.
                        if (t.getButton() == MouseButton.PRIMARY && Utils.SecondsElapsed(lastFollowClick)>1) {
                            lastFollowClick = Utils.now();
                            Main.EnterRoom(strRoom);
                        }
                    });                

                    HBox.setHgrow(lblRoom, Priority.SOMETIMES);
                    hb.getChildren().add(lblRoom);
                }
            }     
            
            // The window's colour class marks the whole row, the same class that refreshHomeButton
            // counts.
            if (!window.tabClass.isEmpty())
                hb.getStyleClass().add(window.tabClass);
             
            hb.setPadding(new Insets(0,0,0,10));
            setGraphic(hb);
        }

        /**
         * Header text, with an empty string when the cell has no item.
         */
        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }   
}
