/*
 * Shows the user's own file lists and the lists received from others, and handles search, editing,
 * export, refresh, deletion and tab opening for them. A Mine/Received toggle sets FMine, and
 * refresh rebuilds the shared observable name list on the FX thread. It builds that list either
 * from the FileLists index or from the .ftlist files in the home list folder, filtered by the
 * selected tags. A search walks the chosen lists on a queued worker thread, loads or renders each
 * one, and feeds matches to the search results window in batches, while FNumSearches and FCancel
 * track when all lists are done or stopped. The static entry points work through the instance
 * stored in me, so initialize must have run before any of them is called.
 */
package garnono;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;
import org.norlenix.core.model.User;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.controls.FTListCell;
import org.norlenix.gui.controls.TagsFilter;
import org.norlenix.gui.dialogs.NewListDialog;

import static garnono.ListExplorer.allLists;
import static garnono.Main.i18n;
import static garnono.SearchResults.isClosedSearch;
import static garnono.SearchResults.resetSearch;
import static org.norlenix.core.util.Utils.isValidFilename;
import static org.norlenix.gui.Tools.readableDistanceOfTime;

/**
 * FXML Controller class
 *
 */
public class Lists implements Initializable {

    /**
     * Set to the controller in initialize. Every static method below (NewList, OpenList, refresh,
     * setFloating and others) dereferences it, so none of them may be called before the FXML has
     * been loaded.
     */
    public static Lists me;
    /**
     * Holds the names shown in lstLists. setupList binds it as the view's items, so the display
     * methods change the view by clearing and refilling it, always on the FX thread through
     * refresh or update.
     */
    private static final ObservableList<String> lists = FXCollections.observableArrayList();
    /**
     * Shared application status that supplies the home folder and the panel preferences read and
     * written here: tab selection and received-list ordering.
     */
    private static final Status s = Status.getInstance();
    private final Options o = Options.getInstance();
    private final FileLists fileLists = FileLists.getInstance();
    static final WindowManager WM = WindowManager.getInstance();
    /**
     * True while the Mine toggle is selected and false for Received. Almost every handler branches
     * on it to choose between the FileLists index and .ftlist files read by name. OpenMyList and
     * OpenMemoryList change it only for the length of one call.
     */
    private Boolean FMine = true;
    /**
     * imgList is the graphic of the new/edit list tabs opened by doEditList; imgMeta is the
     * graphic of the multi-list button.
     */
    final Image imgList = new Image(getClass().getResourceAsStream("images/list.png"));
    final Image imgMeta = new Image(getClass().getResourceAsStream("images/list-meta.png"));

    @FXML
    private ListView lstLists;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnEdit;
    @FXML
    private Button btnMeta;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnCancel;
    @FXML
    private HBox hbButtons;
    @FXML
    private TextField searchField;
    @FXML
    private ProgressIndicator progress;
    @FXML
    private MenuButton btnAction;
    @FXML
    private CheckMenuItem mnuFloat;
    @FXML
    private CheckMenuItem mnuPin;
    @FXML
    private CheckMenuItem mnuOrderRecent;
    @FXML
    private MenuItem mnuEdit;
    @FXML
    private Label lblTittle;
    @FXML
    private Label lblSearch;
    @FXML
    private ImageView imgHelp;
    @FXML
    private Pane pnlFilter;

    /**
     * FCancel stops the search loops between lists and between files. FNumSearches counts lists
     * still to be searched.
     */
    Boolean FCancel = false;
    final AtomicInteger FNumSearches = new AtomicInteger();
    /**
     * The list currently loaded or rendered by the search worker, kept so handleCancelSearchAction
     * can call cancel on it. checkSearches sets it back to null when the last pending search ends.
     */
    FTList curList;
    /**
     * Makes the "Not searching Dynamic lists" notice appear at most once for the life of this
     * controller, however many searches skip missing lists.
     */
    boolean FWarned = false;
    /**
     * Context menu of lstLists. setupMenus fills it and changes item visibility each time it is
     * shown.
     */
    final ContextMenu cmLists = new ContextMenu();
    /**
     * Groups the Mine and Received pill buttons; the listener in setupPillMenu keeps one of them
     * selected.
     */
    final ToggleGroup group = new ToggleGroup();
    TagsFilter tagsFilter;
    /**
     * Tag choices offered by the filter control, rebuilt on every display. setSpecialTags clears
     * it and adds the built-in tags, then the display methods add the tags of each list that
     * passes the filter.
     */
    private final TagList tags = new TagList();
    /**
     * Tags selected in the filter, set by the TagsFilter change callback. It stays null until the
     * first change, and passFilter treats null like an empty selection.
     */
    List<String> FilterTags;

    /**
     * Help
     */
    @FXML
    private void handleImageHelpEnter(Event event) {
        // A light theme highlights the icon by raising its opacity. A dark theme stacks a Bloom
        // over whatever effect the icon already had and keeps that effect as the Bloom's input, so
        // handleImageHelpExit can put it back.
        if (GarnoNo.isLightTheme())
            imgHelp.setOpacity(1.0);
        else {
            Effect previousEffect = imgHelp.getEffect();
            Bloom bloom = new Bloom();
            bloom.setThreshold(0.80);
            bloom.setInput(previousEffect);
            imgHelp.setEffect(bloom);
        }
    }

    @FXML
    private void handleImageHelpExit(Event event) {
        if (GarnoNo.isLightTheme())
            imgHelp.setOpacity(0.8);
        else {
            // Removes the Bloom added on enter by restoring its input. The cast relies on the
            // enter handler having run first in the dark theme.
            Effect previousEffect = ((Bloom) imgHelp.getEffect()).getInput();
            imgHelp.setEffect(previousEffect);
        }
    }

    @FXML
    private void handleHelpContextAction(Event event) {
        WM.openHelp("ListsFilesharing");
    }

    @FXML
    private void handleAddListAction(ActionEvent event) { NewList(); }

    @FXML
    private void handleCancelSearchAction(ActionEvent event) {
        // The flag stops the loops in searchInLists and doSearch, and makes queued search tasks
        // return early.
        FCancel = true;
        if (curList != null)
            curList.cancel();
        // Forcing the counter to 1 makes the checkSearches call below reach zero, so the buttons
        // and search field come back at once instead of waiting for queued lists.
        FNumSearches.set(1);
        checkSearches();
    }

    public static void NewList() {
        // Passing null makes doEditList open the tab for a new list rather than for editing one.
        me.doEditList(null);
    }

    @FXML
    private void handleMakeDefaultAction(ActionEvent event) {
        // Cant make local stored list the default
        if (!FMine)
            return;

        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) return;
        // get the list name
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();

        Log.debug("Lists::handleMakeDefaultAction:  Making NEW default list: " +strName);
        // Stores the selected name as the "ListToSend" value of the "#default" contact entry;
        // refresh then redraws the cells.
        Contacts.getInstance().put("#default", "ListToSend", strName);
        refresh();
    }

    @FXML
    private void handleRefreshAction(ActionEvent event) {
        // Cant refresh local stored list
        if (!FMine)
            return;
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) return;
        // get the list name
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        FTList lst = fileLists.getItem(strName);
        // Only a cached list that is not already rendering is refreshed. Dynamic lists and lists
        // in progress are ignored without a message.
        if (lst != null && lst.isCached() && !lst.isRendering()) {
            // for meta-list, refresh all embedded lists
            if (lst.isMeta()) {
                Log.debug("Lists:Refreshing Meta-list %s", lst.getName());
                // Each embedded list gets its own rescan, and each calls refresh when its rescan
                // ends, so this path has no extra refresh call.
                for(FTList l : lst.lists)
                    doRefreshList(l);
                return;
            }
            doRefreshList(lst);
            refresh();
        }
    }

    private void doRefreshList(FTList lst) {
        Log.debug("Lists:Refreshing  %s", lst.getName());
        String strName = lst.getName();
        // Start time taken before rendering, so the completion message can say how long the rescan
        // took.
        Timestamp renderStart = Utils.now();

        // The callback receives progress reports. Only the final one (bEnd) notifies the user,
        // saves the list and the FileLists index, and updates the panel.
        lst.setOnProgress((nFolders, nFiles, bEnd) -> {
            if (bEnd) {
                        Main.MessageNotify(i18n.tr("List Refreshed: {0}.  {1} files in {2}", lst.getName(), nFiles, readableDistanceOfTime(renderStart)), getStage(), 4);
                        Log.debug("Lists:Refreshing  END %s,  Folders: %d, Files: %d",  lst.getName(), nFolders, nFiles);
                        lst.save();
                        fileLists.save();
                        refresh();
                        // process the case of an open List-Explorer tab
                        if (WM.contains("&" + strName)) {
                            ListExplorer explorer = allLists.get(strName);
                            if (explorer != null)
                                // reload the list in explorer
                                Platform.runLater(() -> explorer.loadList());
                            else  {
                                // close and reopen
                                WM.close("&" + strName);
                                OpenMyList(strName);
                            }
                        }
            }
            return false;
        });
        // true asks for a full recursive rescan; the search, export and multi-list paths pass
        // false.
        lst.renderList(true);  // re-scan all folders
    }

    @FXML
    private void handleRenameListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) return;
        // get the list name
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        // The dialog starts with the current name. onValidate returns an empty string to accept a
        // name and a message to reject it. onResult then renames an own list through the FileLists
        // index, or renames a received list's .ftlist file in the home list folder.
        InputQuery.create(i18n.tr("Edit the Lists's name"), strName, getStage(), new InputQuery.InputQueryValidateCallback()
        {
            @Override
            public void onResult(Boolean bOk, String strNewName) {
                if (bOk) {
                    // rename my lists or download list?
                    if (FMine)
                        fileLists.renameList(strName, strNewName);
                    else {
                        File listFile = new File(s.home + "list/" + strName + ".ftlist");
                        listFile.renameTo(new File(s.home + "list/" + strNewName + ".ftlist"));
                    }
                    refresh();
                }
            }

            @Override
            public String onValidate(String strNewName) {
                if (strNewName.isEmpty() || !isValidFilename(strNewName))
                    return i18n.tr("Invalid List Name");
                return "";
            }
         });
    }

    @FXML
    private void handleExportListAction(ActionEvent event) {
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0) return;
        // get the list name
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        // Received lists are built from the name alone. Own lists come from the index and can be
        // missing from it, which is treated as a corrupted entry and removed.
        FTList lst = FMine ? fileLists.getItem(strName) : new FTList(strName);
        // list corrupted?  just delete from index
        if (lst == null) {
            Log.error("Corrupted list %s,  deleting", strName);
            fileLists.deleteList(strName);
            refresh();
            return;
        }

        // list may be dynamic?
        lst.setMine(FMine);
        // Loading, rendering and exporting run off the FX thread. The exported file is opened with
        // Tools.open when done.
        Utils.RunInThread(() -> {
            Log.info("Exporting List: %s", strName);
            // dynamic list: render it, otherwise load it from disk
            if (FMine && (!lst.metadata.getBoolean("cached") || !lst.exists())) {
                lst.renderList(false);
                lst.assignCategories();
            } else {
                if (!lst.load())
                    return;
                lst.assignCategories();
            }
             // list is ready to export
            Log.debug(".... found %d folders in %s", lst.nFolders, lst.getListFileName());
            String strExportedFile =  lst.export();
            Log.debug("List exported to : " + strExportedFile);
            Tools.open(strExportedFile);
        });
    }

    @FXML
    private void handleViewListAction(ActionEvent event) {
        // do nothing with local lists
        if (!FMine)
            return;
        if (lstLists.getSelectionModel().getSelectedItems().size() == 0)
            return;
        // get the list name
        String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
        FTList lst = fileLists.getItem(strName);
        // list corrupted?  just delete from index
        if (lst == null) {
            Log.error("Corruped list %s,  deleting", strName);
            fileLists.deleteList(strName);
            refresh();
            return;
        }
        // multi-lists cant be edited
        if (lst.isMeta())
            return;
        // Received lists and multi-lists return before this call, so only a plain own list opens
        // in the editor.
        doEditList(lst);
    }

    private void doEditList(FTList lst) {
        try {
            // The tab id is the "º" prefix plus the list name, or the prefix alone for a new list.
            // WM.activate is tried first with this id, and when it returns true no new tab is
            // built.
            String strId = lst == null ? "º" : "º" + lst.getName();

            // open a new tab only if one is not already open
            if (WM.activate(strId)) return;
            // Stops when Main.checkWindowMemory reports false, before any FXML is loaded.
            if (!Main.checkWindowMemory()) return;

            // create BASIC Dialog for windows
            Parent window = FXMLLoader.load(NewListDialog.class.getResource("NewListDialog.fxml"), i18n.getResources());
            // The dialog controller is fetched after the FXML load. When editing, setupEdit fills
            // it with the list.
            NewListDialog dialog = NewListDialog.getInstance();
            if (lst != null)
                NewListDialog.setupEdit(lst);
            Tab tab = new Tab();
            tab.setText(lst == null ? i18n.tr("New List") : i18n.tr("Edit")+ ": " + lst.getName());
            tab.setGraphic(new ImageView(imgList));
            tab.setId(strId);
            tab.setClosable(true);
            tab.setContent(window);
            // Closing the tab aborts and closes the dialog, or calls abortLast when no instance
            // was obtained. It then drops the window record and reselects the previously active
            // tab.
            tab.setOnClosed(e -> {
                if (dialog != null) {
                    dialog.setAbort();
                    dialog.close();
                } else
                    NewListDialog.abortLast();
                WM.removeWindow(tab.getId());
                WM.restoreLastSelectedTab();
            });
           tab.setOnSelectionChanged(e -> {
                Windows.select(tab.getId());
                WM.selectLastTab(tab);
          });
            WM.addTab(tab, WindowManager.WindowType.wtList);
            WM.selectTab(tab);
            Windows.select(tab.getId());
            WM.checkTabIconify(tab);
            // Registered under the same id as the tab, so the dialog can be looked up by that id.
            NewListDialog.allNewList.put(strId, dialog);
        } catch (IOException ex) {
           Log.error("Lists::doEditList error: " + ex.getMessage());
       }
    }

    @FXML
    private void handleSearchClearAction(ActionEvent event) {
        // Clears the text, the selected tags and the filter control, so refresh rebuilds the names
        // with no filter at all.
        searchField.setText("");
        // clear tags filter
        if (FilterTags != null)
            FilterTags.clear();
        tagsFilter.clear();
        refresh();
        searchField.requestFocus();
    }

    @FXML
    private void handleSearchKeyTyped(KeyEvent event) {
        String search = searchField.getText();
        // A search starts only on Enter with at least three characters in the field; every other
        // key returns here.
        if (event.getCode() != KeyCode.ENTER || search.length() < 3)
           return;
         // Lowercased because doSearch compares the text with lowercased file fields.
         search = search.toLowerCase();
        String key = event.getText().toLowerCase();
        if (key.matches("[a-z,0-9,á,é,í,ó,ú,ñ]"))
            search += key;
        if (event.getCode() == KeyCode.BACK_SPACE)
            search = search.substring(0, search.length() - 1);
        Log.debug("SearchText: [" + search  + "]");
        searchInLists(search);
    }

    public void searchInLists(String strSearch) {
        List<String> searchLists = new ArrayList<String>();

        // check if some selection
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        // With more than one list selected, only those lists are searched. With one or none
        // selected, every name currently shown is searched. For example, selecting 3 of 10 shown
        // lists searches 3, while selecting 1 searches all 10.
        if (selection.size() > 1)  {
            for(String strCode : selection)
                searchLists.add(strCode);
        } else  {
            // copy all visible lists
            for(String strCode : lists)
                searchLists.add(strCode);
        }

        // Reset before the loop so an earlier cancel or leftover count does not affect this run.
        // The controls stay hidden or disabled until checkSearches brings the counter back to
        // zero.
        FCancel = false;
        FNumSearches.set(0);
        btnAdd.setVisible(false);
        btnEdit.setVisible(false);
        btnMeta.setVisible(false);
        btnDelete.setVisible(false);
        lblSearch.setVisible(true);
        btnCancel.setVisible(true);
        progress.setVisible(true);
        searchField.setDisable(true);
        hbButtons.setDisable(true);

        for(String strList : searchLists) {
            if (FCancel) break;

            // For own lists, getItem looks the name up in the index. Received names are turned
            // into list objects directly.
            FTList lst = FMine ? fileLists.getItem(strList) : new FTList(strList);
            SearchListFiles(strSearch, lst);

            // cleanup queued search, in the same queue, after the search of the list
            Utils.RunInQueuedThread(() -> {
                lst.files.clear();
                lst.directories.clear();
            });
        }
    }

//============================================================== Search thread
    private void SearchListFiles(String strSearch, FTList list) {
        // Takes one of three paths for each list: load its stored file and search it, render an
        // own list that has no file, or skip the list with an error log.
        Log.info("Lists::SearchListFiles in %s   search performed: %s", list.getName(), strSearch);
        // Each call counts one pending search. Every path below ends in exactly one checkSearches
        // call, through cancel, load failure, doSearch or the missing-list branch, so the counter
        // returns to zero once all lists are done.
        FNumSearches.incrementAndGet();
        // assign targer user as #Lists
        resetSearch(strSearch, "#Lists");
        list.setMine(FMine);

        // list is cached on disk? load it and do the search!
        if (list.exists()) {
            Utils.RunInQueuedThread( () -> {
                // Each queued task checks FCancel first and still calls checkSearches, so a
                // cancelled list still counts as finished.
                if (FCancel) { checkSearches(); return; }
                curList = list;
                // Label updates go through runLater because this code runs on the queued worker
                // thread.
                Platform.runLater(() -> lblSearch.setText(list.getName()));
                Log.debug("Lists::SearchListFiles: Loading a cached list from disk ");
                // A failed load shows the list's ListError to the user and counts the list as done
                // without searching it.
                if (!list.load()) {
                    Platform.runLater(() -> Main.ErrorNotify(i18n.tr("Error Loading list {0}: {1}",
                                                    list.getName(), list.ListError), getStage()));
                    checkSearches();
                    return;
                }
                // list is ready to be filtered with the search
                doSearch(strSearch, list);
            });
        } else
        // no, make a dynamic list if this is the local computer
        if (FMine && o.SearchDynamicLists) {
            Utils.RunInQueuedThread(() -> {
                if (FCancel) { checkSearches(); return; }

                curList = list;
                Log.warn("Lists::SearchListFiles: Loading a dynamic list! ");
                Platform.runLater(() -> lblSearch.setText(list.getName()));
                // wait the end of dynamic list making process
                list.setOnProgress((nFolders, nFiles, bEnd) -> {
                    if (bEnd) {
                        // list is rendered now
                        doSearch(strSearch, list);
                    }
                    return false;
                });
                list.renderList(false);  // no recursive rendering
            });
        } else {
              // Only own lists with SearchDynamicLists enabled are rendered; any other missing
              // list is counted as done at once.
              if (!o.SearchDynamicLists && !FWarned) {
                  FWarned = true;
                  Main.MessageNotify(i18n.tr("Not searching Dynamic lists"));
              }
              Log.error("Lists::SearchListFiles:  %s List does not exist: ", list.getName());
              checkSearches();
        }
    }

    private void doSearch(String strSearch, FTList list) {
       // Results go out as a token stream whose first token is always the search text, followed by
       // one exported TagValues token per match.
       StringParser results = new StringParser();
       int nResults = 0;

       if (list == null) {
           checkSearches();
           return;
       }
       // assign the search string
       results.addToken(strSearch);
       // Author, IP, LocalIP, Port and flags from the list metadata make up the user object
       // attached to every batch, so the results carry the list owner's details.
       String strUser = list.metadata.get("Author");

       // Construct minimal user object
       User user = new User();
        user.Address = list.metadata.get("IP");
        user.LocalAddress = list.metadata.get("LocalIP");
        user.ServerPort = list.metadata.getInt("Port");
        user.Mode = list.metadata.get("flags");

       // now search
        for(FTFile f : list.files) {
            // search to be cancelled
            if (FCancel) break;

            // check for string match in name, category or description
            String filesearch = f.name + " " + f.category + " " + f.description;
            // A substring test on name, category and description joined by spaces, so a term can
            // span the end of one field and the start of the next. Entries with size 0 or less are
            // skipped.
            if (filesearch.toLowerCase().contains(strSearch) && f.size > 0) {
                // add this result to parser stream
                TagValues result = new TagValues();
                result.add("user", strUser);
                result.add("name", f.name);
                result.add("size", f.size);
                result.add("date", f.date);
                result.add("folder", list.getFolder(f));
                result.add("isFolder", f.isFolder);
                result.add("path", f.path);  // required in case of folder
                result.add("category", f.category);
                result.add("description", f.description);
                result.add("list", list.getName());
                results.addToken(result.export());

                // run out of space?
                if (++nResults > 500) break;
                // For example, 450 matches send a batch after the 200th and after the 400th, and
                // the final send below carries the remaining 50.
                if (nResults % 200 == 0) {
                    Log.debug("... sending 200 results batch");
                    // send a batch of 200 results
                    ProcessSearchResults(user, results);
                    results = new StringParser();
                    // ProcessSearchResults reads the first token as the search key, so every new
                    // batch must start with the search string again.
                    results.addToken(strSearch);
                }
            }
        }
        Log.debug("List search: %s query: %s,  %d results found, size = %d, searches queued: %d",
                    list.getName(), strSearch, nResults, results.toString().length(), FNumSearches.get());

        // now process all the batch of results
        if (nResults % 200 > 0) {
            Log.debug("... sending FINAL results batch");
            ProcessSearchResults(user, results);
        }
        // Counts this list as finished whether or not anything matched.
        checkSearches();
    }

    private void checkSearches() {
        // Each call removes one pending search. Only the call that reaches zero clears curList
        // and, on the FX thread, restores the buttons and search field and hides the progress;
        // btnEdit and btnMeta return only in Mine mode.
        if (FNumSearches.decrementAndGet() == 0) {
            curList = null;
            Platform.runLater(() -> {
                btnAdd.setVisible(true);
                btnEdit.setVisible(FMine);
                btnMeta.setVisible(FMine);
                btnDelete.setVisible(true);
                lblSearch.setVisible(false);
                btnCancel.setVisible(false);
                progress.setVisible(false);
                searchField.setDisable(false);
                hbButtons.setDisable(false);
                });
        }
    }

    /** Feed a batch of search results to the search window */
    private void ProcessSearchResults(User user, StringParser results) {
        // get the search from stream
        String strSearch = results.GetToken();
        // If the results window for this search is gone, the batch is dropped and the rest of the
        // search is cancelled through the cancel handler on the FX thread.
        if (isClosedSearch(strSearch, "#Lists")) {
            Log.debug("... dicarding results as search window was closed");
            Platform.runLater( () -> handleCancelSearchAction(null));
            return;
        }
        // The parser is handed to the FX thread as it is. doSearch starts a new parser for the
        // next batch, so the worker does not keep adding to a stream that is being read.
        Platform.runLater(() -> SearchResults.FeedResults(strSearch, "#Lists", user, results));
        // Pauses the calling worker half a second after each batch, so batches reach the results
        // window spaced out.
        Utils.sleep(500);
    }
    // activate the tab of this search
    private void activateSearchTab(String strSearch) {
        WM.selectTab("$" + strSearch + ":#Lists");
    }

    private FTStage getStage() {
        // Returns the window stored under "|Lists" in WM.detached; it is passed as the owner of
        // notifications from this panel.
        return  WM.detached.get("|Lists");
    }

    /** Activate a list tab given its name */
    private Boolean activateTab(String strName) {
        // Uses the same "&" + name id as createTab; createTab returns at once when this reports
        // true.
        return  WM.selectTab("&" + strName);
    }

    /**
     * Setup remote list received in a Disk file
     */
    public static void OpenList(String strName, String strRoom, Boolean noload) {
        Log.debug("Lists:Openlist:  list=%s,  room=%s", strName, strRoom);
        // A received list opens in a tab that is not selected but marked, under the given room,
        // and the panel is refreshed afterwards.
        me.createTab(strName, false, strRoom, false, noload);
        refresh();
    }
    public static void OpenMyList(String strName) {
        // a mylist is NOT a remote list!
        Boolean oldMine = me.FMine;
        // createTab takes mine as a parameter. FMine is switched only for this call and then
        // restored, so the toggle state the panel shows is unchanged.
        me.FMine = true;
        me.createTab(strName, true, null, true, false);
        me.FMine = oldMine;
    }
    /**
     * load a list in Memory
     */
    public static void OpenMemoryList(String strName, Boolean mine) {
        Boolean oldMine = me.FMine;
        me.FMine = mine;
        // Opens the tab selected and with noload true, as an own or a received list according to
        // mine.
        me.createTab(strName, true, null, mine, true);
        // restore old state
        me.FMine = oldMine;
    }
    private void createTab(String strName) {
        // Shorthand used by double-click and the Open menu item: opens a selected tab with no
        // room, as own or received according to the current toggle.
        createTab(strName, true, null, FMine, false);
    }
    private void createTab(String strName, Boolean activate, String strRoom, Boolean mine, Boolean noload) {
        // if my list, check it is not busy or a multi-list
        if (mine) {
           // An own list that is rendering is refused with a notice, and an own multi-list opens
           // in a meta-list window instead of a tab.
           FTList lst = fileLists.getItem(strName);
           if (lst != null && lst.isRendering()) {
               Main.MessageNotify(i18n.tr("List is Busy now: {0}", strName), getStage(), 4);
               return;
           }
           if (lst != null && lst.isMeta()) {
               WM.openMetaList(lst, strRoom, mine);
               return;
           }
        }
        // Names ending in .ftmeta are multi-list files. A bare name is resolved under the home
        // list folder, while a path already under home or containing a separator is used as given.
        // For example, "music.ftmeta" becomes home + "list/music.ftmeta", and the tab name is then
        // cut to the file name.
        Boolean bMeta = strName.endsWith(".ftmeta");
        // path for the list
        String strPath = strName;
        if (bMeta &&  !strName.startsWith(s.home) && !strName.contains(File.separator))
            strPath = s.home + "list/" + strName;

        // name only for tabs
        // remove the path
        if(strName.endsWith(".ftlist") || bMeta)
            strName = Utils.getFilenameOnly(strPath);

        // activate the Tab? no new one, used also to process multi-lists
        if (activateTab(strName)) return;

        // process a Multi-List
        if (bMeta) {
            // open the meta list in new windows
            FTList lst = new FTList(strPath);
            // Loaded before openMetaList so the meta-list contents are in memory when its window
            // is built.
            lst.load();  // guarantee tha meta-list is in memory
            WM.openMetaList(lst, strRoom, mine);
            return;
        }
        // Explorer tabs use "&" + name as their id, the same form doRefreshList and activateTab
        // look for. A given room, or any own list, overwrites the room remembered for this id;
        // otherwise the remembered room is read back.
        String strID = "&" + strName;
        // save the list<->room relationship
        // allow to overrride the room of the list
        if((strRoom != null && !strRoom.isEmpty()) || mine) {
            // remember the new assignement
            WM.windows.put(strID, "room", strRoom);
        } else {
            // obtain the remembered assigned room
            strRoom = WM.windows.get(strID, "room");
            // verify we ar in the room?
            if (!strRoom.isEmpty()) {
                // The remembered room is kept only while Chat.allRooms still contains it, and is
                // cleared to an empty string otherwise.
                Log.warn("OpenList: %s, Verify we are in %s", strID, strRoom);
                if (!Chat.allRooms.containsKey(strRoom)) {
                    Log.debug(".... no, we are not");
                    strRoom = "";
                }
            }
        }
        try {
            Parent listWindow = FXMLLoader.load(getClass().getResource("ListExplorer.fxml"), i18n.getResources());
            Tab tab = new Tab();
            tab.setText(strName);
            tab.getStyleClass().add("tab-chat");
            if (mine)
                tab.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/16lists.png"))));
            else
                tab.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/16listrec.png"))));
            tab.setId(strID);
            tab.setClosable(true);
            tab.setContent(listWindow);
            // A null room is passed to the explorer as an empty string.
            ListExplorer explorer = ListExplorer.setup(strPath, mine, strRoom == null ? "" : strRoom, noload);
            tab.setOnClosed(e -> { explorer.close(); WM.removeWindow(tab.getId()); });
            tab.setOnSelectionChanged(new EventHandler<Event>() {
                // fisrt time should *not* set GUI
                Boolean blnFirst = !activate;
                @Override
                public void handle(Event e) {
                    WM.removeAllMarks(tab.getId());
                    if (blnFirst) explorer.restoreGUI();
                    blnFirst = false;
                    Windows.select(strID);
                    WM.selectLastTab(tab);
                }
           });

            // add tab
            WM.addTab(tab, WindowManager.WindowType.wtList, listWindow, strID);
            // Activated tabs are selected; the others are marked "violet" instead.
            if (activate)
                WM.selectTab(tab);
            else
                WM.markTab(tab.getId(), "violet");
            // test if tab requires iconify
            WM.checkTabIconify(tab);
        } catch (IOException ex) {  Log.error(ex); }
    }

    private void saveRoom(String strPath, String strRoom) {
        FTList lst = new FTList(strPath);
        if (!lst.loadMetadata(true)) return;
        // update metadata always!
        if (!lst.metadata.get("room").equals(strRoom)) {
            Log.debug("Lists:saveRoom  saving room: %s  in list: %s", strRoom, lst.getName());
            lst.metadata.set("room", strRoom);
            lst.saveMetadata();
        }
    }
    @FXML
    private void handleListDelete(ActionEvent event) {
        // Every selected name is handled in turn. A received list is removed by deleting its file.
        // An own list has its data deleted and is removed from the FileLists index, except the
        // list named by the translated "Downloads" string, which is refused with a notice.
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return;

        // process each seleccted file
        for(String strCode : selection) {
            // delete local stored list
            if (!FMine) {
                FTList lst = new FTList(strCode);
                lst.setMine(false);
                String strFile = lst.getListFileName();
                File f = new File(strFile);
                f.delete();
            } else {
                // do not delete Downloads list
                if (!strCode.equals(i18n.tr("Downloads"))) {
                    FTList lst = fileLists.getItem(strCode);
                    if (lst != null) {
                        lst.delete(true);
                        fileLists.deleteList(strCode);
                    }
                }  else
                   Main.MessageNotify(i18n.tr("Default Downloads list can NOT be deleted", 5), getStage());
            }
        }
        refresh();
    }
    @FXML
    private void handleOpenListAction(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.setTitle(i18n.tr("Open a received File List"));
        // mkdirs lets the chooser open on the home list folder even before any list has been
        // received.
        File initialFolder = new File(s.home + "list/");
        initialFolder.mkdirs();
        dlg.setInitialDirectory(initialFolder);
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(i18n.tr("Norlenix List"), "*.ftlist", "*.ftmeta"));

        // show the dialog
        File list = dlg.showOpenDialog(btnEdit.getScene().getWindow());
        if (list != null) {
            String strName = list.getAbsolutePath();
            Log.debug("handleOpenListAction: Opening: " + strName);
            // The chosen file opens as a received list in a selected tab, and createTab cuts the
            // absolute path down to the file name for the title.
            createTab(strName, true, null, false, false);
        }
    }
    @FXML
    private void handleListMeta(ActionEvent event) {
        ObservableList<String> selection = lstLists.getSelectionModel().getSelectedItems();
        if (selection.isEmpty()) return;
        // At least two lists must be selected.
        if (selection.size() < 2) {
            Main.MessageNotify(i18n.tr("You must select at least 2 Lists"), getStage(), 5);
            return;
        }

        // create a meta-list
        final FTList lstMeta = new FTList();
        String strDefListName = "";

        // collect  all selected lists
        Boolean blnNeedsOpen = false;
        // Plain lists become members of the new multi-list. A member with no file count in memory
        // or in its metadata sets blnNeedsOpen. A selected multi-list is not added but gives its
        // name as the default in the prompt; if several are selected, the last one wins.
        for(String strCode : selection) {
            FTList lst = fileLists.getItem(strCode);
            if (!lst.isMeta()) {
                lstMeta.lists.add(lst);
                // need to call Open ecause list metadata is not loaded
                if ((lst.nFiles == null || lst.nFiles == 0) && lst.metadata.getInt("nFiles") == 0)
                    blnNeedsOpen = true;
            } else
                 // keep the name of the multi-list
                 strDefListName = lst.getName();
        }

        // Only plain lists count, so two selections of which one is a multi-list fail the check
        // below.
        Log.debug("Creating meta list with %d lists", lstMeta.lists.size());
        // check that list size
        if (lstMeta.lists.size() < 2) {
            Main.ErrorNotify(i18n.tr("Not Enough Lists to create Multi-List"), getStage());
            return;
        }
        // ask for the list name
        Boolean blnOpen = blnNeedsOpen;
        // blnOpen copies blnNeedsOpen because the anonymous callback may capture only effectively
        // final locals, and blnNeedsOpen is reassigned in the loop. The multi-list is named, added
        // to the index, rendered without recursion and saved only when a valid name is confirmed.
        InputQuery.create(i18n.tr("Enter Multi-List's name"), strDefListName, getStage(), new InputQuery.InputQueryValidateCallback()
        {
            @Override
            public void onResult(Boolean bOk, String strName) {
                if (bOk && !strName.isEmpty()) {
                    // save the new merged list
                    lstMeta.setName(strName);
                    lstMeta.setMine(true);
                    fileLists.addList(lstMeta);
                    // render and save
                    lstMeta.renderList(false);
                    fileLists.save();
                    refresh();
                    Main.MessageNotify(i18n.tr("Multi-List created with {0} Lists", lstMeta.lists.size()), getStage(), 5);
                    // The hint about opening lists waits 3 seconds so it follows the creation
                    // message.
                    if (blnOpen)
                        Tools.delayRun(3, () -> Main.MessageNotify(i18n.tr("Some lists must be openned at least once to get meta data")));
                }
            }

            @Override
            public String onValidate(String strName) {
                if (strName.isEmpty() || !isValidFilename(strName))
                    return i18n.tr("Invalid List Name");
                return "";
            }
         });
    }

    /** add/remove No window float setting*/
    public static void setNoFloat() {
        me.mnuFloat.setSelected(false);
        // The 25-pixel title shift and the 0 or 42 top anchor of the action button are the layout
        // differences between the docked and the floating panel. setFloating applies the opposite
        // offsets, so the two calls must alternate or the title drifts.
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX() - 25);
        AnchorPane.setTopAnchor(me.btnAction, 0.0);
        me.btnAction.requestLayout();
        me.mnuPin.setDisable(true);
        me.imgHelp.setVisible(true);
    }
    public static void setFloating() {
        me.lblTittle.setLayoutX(me.lblTittle.getLayoutX() + 25);
        AnchorPane.setTopAnchor(me.btnAction, 42.0);
        me.btnAction.requestLayout();

        me.mnuFloat.setSelected(false);
        // The refresh waits half a second, until the window change has taken effect.
        Tools.delayRun(0.5, () -> refresh());
        me.mnuPin.setDisable(false);
        me.imgHelp.setVisible(false);
        // restore the pinned state
        if (WM.windows.getBoolean("|Lists", "pinned"))
            setPinned();
    }

    // float this list window
    @FXML
    private void handleFloatWindow(ActionEvent event) {
        // A docked panel is detached, the sidebar hidden and the pinned mark restored; a floating
        // panel is attached back. The menu check then shows the new state.
        boolean Floating = !WM.isFloating("|Lists");
        if (Floating) {
                Log.debug("Lists::handleFloatWindow  Detaching");
                WM.detachSidebarTab("|Lists");
                Main.me.HideSideBar();
                // make always top if was pinned
                if (WM.windows.getBoolean("|Lists", "pinned"))
                    setPinned();
        } else   {
            Log.debug("Lists::handleFloatWindow  Re-ataching");
            WM.attachSidebarTab("|Lists");
        }
        mnuFloat.setSelected(Floating);
    }

    @FXML
    private void handleSortRecent(ActionEvent event) {
        // The flag only affects received lists, which refresh leaves in newest-first order while
        // it is set.
        s.OrderListsRecent = !s.OrderListsRecent;
        mnuOrderRecent.setSelected(s.OrderListsRecent);
        refresh();
    }

    // mark this list window as pinned
    public static void setPinned(){
        me.mnuPin.setSelected(true);
    }

    @FXML
    private void handlePinWindow(ActionEvent event) {
        // Flips the pin state kept by the window manager and mirrors it in the menu check.
        boolean Pinned = !WM.isPinned("|Lists");
        if (Pinned) {
            Log.debug("Lists::handlePinWindow:  Pin it!");
            WM.setPinned("|Lists", true);
        } else {
            Log.debug("Lists::handlePinWindow:  Un-Pin it!");
            WM.setPinned("|Lists", false);
        }
        mnuPin.setSelected(Pinned);
    }

    // display mine or received according to active Toggle
    public static void refresh() {
        // Runs on the FX thread, so it can be called from worker threads and callbacks. Own lists,
        // and received lists with OrderListsRecent off, are sorted by name ignoring case. Received
        // lists with it on keep the newest-first order built by displayReceivedList.
        Platform.runLater(() -> {
                if (me.FMine)
                    me.displayMyList();
                else
                    me.displayReceivedList();
                // sort by name unless received lists are ordered by date
                if (me.FMine || !s.OrderListsRecent)
                    Collections.sort(lists, new NameCompare());
            });
    }

    public static void update() {
        // Rebuilds the own-list view whatever the toggle currently shows.
        Platform.runLater(() -> me.displayMyList());
    }

    // Update all my lists names
    private void displayMyList() {
        lists.clear();
        setSpecialTags();
        // Walks the FileLists index. Only lists that pass the tag filter are shown and add their
        // tags to the filter choices.
        for (FTList list : fileLists) {
            if (passFilter(list)) {
                lists.add(list.getName());
                // populate tags
                tags.addTags(list.metadata.get("tags"));
            }
        }
        tagsFilter.setCustomTags(tags);
    }

     // Update all received lists names from disk
    private void displayReceivedList() {
        try {
            lists.clear();
            setSpecialTags();
            // get a list of lists, sort by last modified date
            final HashMap<String, Long> hlists = new HashMap<String, Long>();
            Path folder = new File(s.home + "list").toPath();
            Log.debug("...selecting lists from: " + folder.toString());
            Files.walkFileTree(folder, new SimpleFileVisitor<Path> () {
                    @Override
                    public FileVisitResult visitFile(Path child, BasicFileAttributes attrs){
                    if (child.getParent().equals(folder) && !child.toString().contains("[FTDOWNLOAD]") && Utils.getFileExt(child.toString()).equals("ftlist"))
                            hlists.put(Utils.getFilenameOnly(child.toFile()), child.toFile().lastModified());
                        return FileVisitResult.CONTINUE;
                    }
                });
            // sort list names by last modified
            List<String> lkeys = new ArrayList<>(hlists.keySet());
            // Newest first: o2 is compared with o1 on the last-modified time.
            Collections.sort(lkeys, (o1, o2) -> (hlists.get(o2).compareTo(hlists.get(o1)))); // sort descending
            // add sorted lists into observable list
            for (String key: lkeys) {
                FTList lst = new FTList(key);
                // Metadata is loaded for every file so passFilter and the tag collection have data
                // to read.
                lst.loadMetadata(true);
                if (passFilter(lst)) {
                    lists.add(key);
                    // populate tags
                     tags.addTags(lst.metadata.get("tags"));
                }
            }
            tagsFilter.setCustomTags(tags);
        } catch (IOException ex) { Log.error("displayReceivedList: Scan exception: " + ex); }
    }

    private void setupList() {
        lstLists.setItems(lists);
        // Each row is drawn by FXListCell.
        lstLists.setCellFactory(listView -> new FXListCell());
        // open a list on double click
        lstLists.setOnMouseClicked(event -> {
                    // A double click opens the first selected list through createTab. Errors such
                    // as an empty selection are logged, not thrown.
                    if (event.getClickCount() == 2) {
                        try {
                            // get the list name
                            String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
                            createTab(strName);
                        } catch (Exception ex) { Log.error("Lists::double click error: " + ex.getMessage()); }
                    }
                });
        // multiple selection
        lstLists.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void setupMenus() {
        MenuItem cmOpen = new MenuItem(i18n.tr("Open"));
        cmOpen.setOnAction(e-> {
                 // get the list name
                 if (lstLists.getSelectionModel().getSelectedItems().isEmpty()) return;
                 String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
                 createTab(strName);
             });
        cmOpen.setStyle("-fx-font-weight: bolder;");
        MenuItem cmEdit = new MenuItem(i18n.tr("Edit"));
        cmEdit.setOnAction(e -> handleViewListAction(null));
        MenuItem cmDelete = new MenuItem(i18n.tr("Delete"));
        cmDelete.setOnAction(e -> handleListDelete(null));
        MenuItem cmRename = new MenuItem(i18n.tr("Rename"));
        cmRename.setOnAction(e -> handleRenameListAction(null));
        MenuItem cmRefresh = new MenuItem(i18n.tr("Refresh"));
        cmRefresh.setOnAction(e -> handleRefreshAction(null));
        MenuItem cmMakeDefault = new MenuItem(i18n.tr("Make Default"));
        cmMakeDefault.setOnAction(e -> handleMakeDefaultAction(null));

        // show and hide menus according to the scenario
        cmLists.showingProperty().addListener((observable, oldValue, newValue) -> {
            // Each time the context menu opens, it is set for the first selected list. Refresh is
            // enabled only for a cached list, Edit is disabled for multi-lists, and Refresh, Edit
            // and Make Default appear only in Mine mode. With nothing selected, the items keep
            // their previous state.
            if (newValue  && lstLists.getSelectionModel().getSelectedItems().size()  > 0) {
                // get the list name
                String strName = lstLists.getSelectionModel().getSelectedItems().get(0).toString();
                FTList lst = FMine ? fileLists.getItem(strName) : new FTList(strName);
                if (lst != null)
                    cmRefresh.setDisable(!lst.isCached());
                cmRefresh.setVisible(FMine);
                cmEdit.setVisible(FMine);
                // multi-lists cant be edited
                if (lst != null)
                    cmEdit.setDisable(lst.isMeta());
                cmMakeDefault.setVisible(FMine);
            }
        });

        // update main menu
        btnAction.showingProperty().addListener((observable, oldValue, newValue) -> {
           // In the main menu, Edit is disabled and the recent-order option shown only while
           // received lists are displayed.
           if (newValue) {
                mnuEdit.setDisable(!FMine);
                mnuOrderRecent.setVisible(!FMine);
            }
        });
        mnuOrderRecent.setSelected(s.OrderListsRecent);
        cmLists.getItems().addAll(cmOpen, cmEdit, cmDelete, cmRename, cmRefresh, cmMakeDefault);
        lstLists.setContextMenu(cmLists);
    }

    private void setupPillMenu() {
        ToggleButton tb1 = new ToggleButton(i18n.tr("Mine"));
        tb1.setId("tbMine");
        tb1.getStyleClass().add("left-pill");
        tb1.setTooltip(new Tooltip(i18n.tr("All my Lists")));
        ToggleButton tb2 = new ToggleButton(i18n.tr("Received"));
        tb2.setId("tbReceived");
        tb2.getStyleClass().add("right-pill");
        tb2.setTooltip(new Tooltip(i18n.tr("Lists from other Users")));
        // handle selection changed
        tb1.setToggleGroup(group);
        tb2.setToggleGroup(group);
        group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Clicking the selected pill would leave the group empty, so the old toggle is
            // reselected and one always stays chosen.
            if (newValue == null)  {
                group.selectToggle(oldValue);
                return;
            }
            ToggleButton tb = (ToggleButton) newValue;
            Log.debug("FileLists:  selected Filter: " + tb.getId());
            // The choice is stored in s.ListTabSelected as 0 for Mine and 1 for Received, and
            // restored by the next setupPillMenu.
            FMine =  tb.getId().equals("tbMine");
            s.ListTabSelected = FMine ? 0 : 1;
            searchField.setText("");
            btnEdit.setVisible(FMine);
            btnMeta.setVisible(FMine);
            Log.debug("... about to refresh list");
            refresh();
        });
        // Selecting the initial toggle fires the listener above, which sets FMine and queues the
        // first refresh.
        if (s.ListTabSelected == 0)
            group.selectToggle(tb1);
        else
            group.selectToggle(tb2);
        // add toggle buttons to hbox
        hbButtons.getChildren().addAll(tb1, tb2);
    }

    private void setupFilter() {
        tagsFilter = new TagsFilter(i18n.tr("Filter"));
        tagsFilter.setParent(pnlFilter);
        // Each filter change stores the selected tags and redraws the names.
        tagsFilter.setOnChanged(selectedTags -> {
           Log.debug("Index:  Tags filter changed: %d tags", selectedTags.size());
           FilterTags = selectedTags;
           refresh();
        });
    }

    private void setSpecialTags() {
        // Rebuilds the special tags before each display. In Mine mode, Multi List, Cached and
        // Dynamic are hidden once any of them is selected, and Multi List is also hidden while
        // Checksum is selected. Checksum is offered in both modes unless Multi List is selected,
        // and received lists get no other special tag.
        tags.clear();
        // not use tag for received list
        if (FMine) {
            Boolean invisible =  tagsFilter.contains(i18n.tr("Multi List")) || tagsFilter.contains(i18n.tr("Cached")) || tagsFilter.contains(i18n.tr("Dynamic"));
            Tag tagMulti = new Tag();
            tagMulti.tag = i18n.tr("Multi List");
            tagMulti.color = "#661A99";
            tagMulti.visible = !invisible && !tagsFilter.contains(i18n.tr("Checksum"));
            tagMulti.special = true;
            tags.add(tagMulti);
            Tag tagStatic = new Tag();
            tagStatic.tag = i18n.tr("Cached");
            tagStatic.color = "#3B773D";
            tagStatic.special = true;
            tagStatic.visible =  !invisible;
            tags.add(tagStatic);
            Tag tagDynamic = new Tag();
            tagDynamic.tag = i18n.tr("Dynamic");
            tagDynamic.color = "#192AC4";
            tagDynamic.special = true;
            tagDynamic.visible =  !invisible;
            tags.add(tagDynamic);
        }
        // tag for received and my list
        if (!tagsFilter.contains(i18n.tr("Multi List"))) {
            Tag tagChecksum = new Tag();
            tagChecksum.tag = i18n.tr("Checksum");
            tagChecksum.color = "#A86417";
            tagChecksum.special = true;
            tags.add(tagChecksum);
        }
    }
    // check if a list pass all selected filters
    private Boolean passFilter(FTList lst) {
        // A list must meet every selected tag. Multi List needs a meta-list, Cached a cached list,
        // Dynamic one that is neither cached nor meta, and Checksum one with hasChecksum. Any
        // other tag must appear as a substring of the list's tags metadata; for example, Cached
        // plus "music" shows cached lists whose tags text contains "music".
        if (FilterTags == null || FilterTags.isEmpty()) return true;

        // get the tags string
        String strTags = lst.metadata.get("tags");
        for(String tag : FilterTags) {
            // process especial tags
            if (tag.equals(i18n.tr("Multi List"))) {
                if (!lst.isMeta())
                    return false;
                continue;
            }
            if (tag.equals(i18n.tr("Cached"))) {
                if (!lst.isCached())
                    return false;
                continue;
            }
            if (tag.equals(i18n.tr("Dynamic"))) {
                if (lst.isCached() || lst.isMeta())
                    return false;
                continue;
            }
            if (tag.equals(i18n.tr("Checksum"))) {
                if (!lst.hasChecksum)
                    return false;
                 continue;
            }
            // process custom tags
            if (!strTags.contains(tag))
                return false;
        }
        return true;
    }

     /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Set first because the setup steps and refresh reach the controller through me.
        me = this;
        setupList();
        // refresh only queues work with Platform.runLater. When initialize runs on the FX
        // application thread, the first display therefore runs after setupFilter has created
        // tagsFilter, which the display code uses.
        setupPillMenu();
        setupMenus();
        setupFilter();
        refresh();
        btnAdd.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/list_add.png"))));
        btnDelete.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/list_delete.png"))));
        btnMeta.setGraphic(new ImageView(imgMeta));
        btnEdit.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("images/editlist.png"))));
        searchField.setPromptText(i18n.tr("Search lists"));
    }

    //============================================================== ListCell
    class FXListCell extends ListCell<String> {
         @Override
         public void updateItem(String item, boolean empty) {
             // The ListView reuses cells, so text, graphic, tooltip and effect are reset before
             // each item and empty cells stay blank.
             super.updateItem(item, empty);
             setText(null);
             setGraphic(null);
             setTooltip(null);
             setEffect(null);

             if (item != null) {
             // activate my / remote ListCell
             double cellWidth = Main.me.SIDEPANES_WIDTH - 72;
             FTList lst = FMine ? fileLists.getItem(item) : new FTList(item);
             setGraphic(new FTListCell(lst, FMine, cellWidth));
            }
        }
    }
    // Comparator to sort lists
    public static class NameCompare implements Comparator<String>
    {
        @Override
        public int compare(String name1, String name2) {
            // Ignores case, so names that differ only in case sort next to each other.
            return name1.compareToIgnoreCase(name2);
        }
    }
}
