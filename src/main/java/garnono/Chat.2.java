package garnono;
import java.io.File;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.InputYesNo;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.voice.VoicePost;

public class Chat implements Initializable {

	/**
	 * Static and shared by every Chat. It is walked to fill invite menus, run "@" searches and fix
	 * layouts.
	 */
	public static final HashMap<String, Chat> allRooms = new HashMap<>();
	private PopupIcons popup;
	private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
	private ChatClient chatClient;
	private String FChannel;
	private String FMode;
	private String FWhisperLock = "";
	public TagValues joinTags;
	private Boolean FLog = false;
	private Boolean FPrivateRoom = false;
	private Boolean Floating = false;
	private Boolean FAllowLog = true;
	private Boolean FAllowInvites = true;
	@FXML
	private AnchorPane pnlUsers;
	final Options o = Options.getInstance();
	final Status s = Status.getInstance();
	static final Rooms rooms = Rooms.getInstance();
	static final Contacts contacts = Contacts.getInstance();
	static final WindowManager WM = WindowManager.getInstance();
	@FXML
	private Menu miInvite;
	@FXML
	private Menu mnuOperator;
	@FXML
	private MenuItem mnuAddToFavs;
	@FXML
	private MenuItem miWhisper;
	@FXML
	private MenuItem miWhisperLock;
	@FXML
	private MenuItem miPing;
	@FXML
	private MenuItem miIgnoreUser;
	@FXML
	private MenuItem miBanUser;
	@FXML
	private MenuItem miSoundAlert;
	@FXML
	private MenuItem miSendFile;
	@FXML
	private MenuItem miSendMessage;
	@FXML
	private MenuItem miGetList;
	@FXML
	private MenuItem miAddContacts;
	@FXML
	private CheckMenuItem mnuFloat;
	@FXML
	private TextField searchField;
	/**
	 * Keyed by user name, holding the list file name last retrieved from that user.
	 */
	HashMap<String, String> retrievedLists = new HashMap();
	final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
	final Menu mnuInvite = new Menu(Main.i18n.tr("Invite"));
	HashMap<Integer,VoicePost> voiceposts = new HashMap();

	private Boolean FAdjustDone = true;

	@FXML
	private void handleSendMessage(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}
		Messages.SendMessage(strUser, "");
	}

	@FXML
	private void handleDetachMenuShow(Event event) {
		mnuFloat.setSelected(Floating);
	}

	@FXML
	private void handlePrivateChat(Event event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}
        startPrivateChat(strUser);
		Main.MessageNotify(Main.i18n.trn("{0} was invited to Chat Privately with us",
				"{0} were invited to Chat Privately with us", 1L, strUser), getStage(), 5.0);
	}

	@FXML
	private void handleGetRoomLink(Event event) {
		String strData;

		if (isPublic()) {
			strData = FChannel;
		} else {
			// add the Mode, which is not in the join tags
			joinTags.set("Mode", FMode);
			strData = "#";
			// generate the link with the different delimiter
			strData += FastCrypt.Encrypt(joinTags.toString(), "ft-link").replace("+", ";");
		}

		String iconsHome = "file:/" + s.homedir + "home";
		// On other systems the "/" after "file:" is dropped, so the URL is "file:" followed
		// directly by homedir.
		if (!OSUtils.isWindows()) {
			iconsHome = iconsHome.replace("file:/", "file:");
		}

		String sIcon, strIcon;
		if (rooms.isProperty(FChannel, "favicon")) {
			// The favicon property is 1-based. A value of 1 picks tabIcons[0].
			sIcon = WM.tabIcons[rooms.getInt(FChannel, "favicon") - 1];
			strIcon = iconsHome + sIcon;
		} else {
			if (isPublic()) {
				strIcon = iconsHome + "/img/emoticons/bonus/room.png";
			} else {
				if (isDCC()) {
					strIcon = iconsHome + "/img/emoticons/bonus/roomprivatesecure.png";
				} else {
					strIcon = iconsHome + "/img/emoticons/bonus/roomprivate.png";
				}
			}
		}

		String strLink = String.format("<fhtml><span class=chatlink><img src=\"%s\"/>"
				+ "<a href=\"ftopia:chat:%s\" title=\"" + Main.i18n.tr("click to enter")
				+ "\"> %s</a>"
				+ "</span></fhtml>", strIcon, strData, FChannel);
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putHtml(strLink);
		clipboard.setContent(content);
		Main.MessageNotify(Main.i18n.tr("Link to {0} copied to Clipboard", "#" + FChannel));
	}

	@FXML
	private void handleInviteMenuShow(Event event) {
		String strChannel = this.FChannel,
				strUser = this.GetSelectedUser();
		// The match on our own nick ignores case. With no selected user, isMe is false.
		boolean isMe = strUser != null && strUser.equalsIgnoreCase(o.User.Nick);

		Log.debug("handleInviteMenuShow: #%s  to %s", strChannel, strUser);
		// reset the lists
		miInvite.getItems().clear();
		mnuInvite.getItems().clear();

		mnuAddToFavs.setText(rooms.getBoolean(this.FChannel, "Favourite") ? Main.i18n.tr("Edit Room in Favourites")
				: Main.i18n.tr("Add Room to Favourites"));
		miAddContacts.setText(contacts.exist(strUser) ? Main.i18n.tr("Edit Contact")
				: Main.i18n.tr("Add to Contacts"));
		// FWhisperLock is "" when nothing is locked. With no selected user, equals(null) is false,
		// so the item reads "Whisper Lock".
		miWhisperLock.setText(!FWhisperLock.equals(strUser) ? Main.i18n.tr("Whisper Lock")
				: Main.i18n.tr("Unlock Whisper"));

		// some options are disabled if no user or there are no invites allowed here
		mnuAddToFavs.setVisible(!isPrivateChat());
		miPing.setDisable((strUser == null || isMe));
		// The code-built menus (mnuInvite, cmOperator) are enabled and disabled together with
		// their FXML counterparts.
		miInvite.setDisable(isMe || !FAllowInvites);
		mnuInvite.setDisable(isMe || !FAllowInvites);
		mnuOperator.setDisable(isMe);
		cmOperator.setDisable(isMe);
		miSendFile.setDisable(isMe);
		miGetList.setDisable(isMe);
		miWhisper.setDisable(isMe);
		miWhisperLock.setDisable(isMe);
		miSendMessage.setDisable(isMe);
		miSoundAlert.setDisable(isMe);
		miIgnoreUser.setDisable(isMe);
		miBanUser.setDisable(isMe);

		// When invites are not allowed, both invite menus stay empty because they were cleared
		// above.
		if (FAllowInvites) {
            // fill the menus
            for (Chat chat : allRooms.values()) {
                String strRoom = chat.getRoomName();
                boolean blnPrivate = chat.FPrivateRoom;
                boolean blnDCC = chat.isDCC();
                if (!strRoom.equals(strChannel)) {
                    // Two separate items are needed because a JavaFX MenuItem can belong to only
                    // one menu. Both share one handler, and the current room is never listed.
                    MenuItem item1 = new MenuItem(strRoom);
                    MenuItem item2 = new MenuItem(strRoom);
                    EventHandler<ActionEvent> actionHandler = t ->
                            // to the "Invite"
                            _lambda$handleInviteMenuShow$2(strUser, chat, strRoom, blnPrivate, blnDCC, t);
                    item1.setOnAction(actionHandler);
                    item2.setOnAction(actionHandler);
                    miInvite.getItems().add(item1);
                    mnuInvite.getItems().add(item2);
                }
            }
            // end of fill the menus
		}
	}

	@FXML
	private void handleOperatorKick(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		if (isModerator(strUser)) {
			Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
			return;
		}

		Tools.play(o.Sound.System);
		InputQuery.create(Main.i18n.tr("{0}: Enter Kick reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                Log.debug("Chat::Kicking %s from #%s  for %s", strUser, FChannel, strReason);

                // The room hears about the kick before the operator command is sent.
                SendLine(StringParser.Tokens("<sep>", "OPKI", strUser, strReason));
                chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
            }
        });
	}

	@FXML
	private void handleOperatorKickBan(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify("Select a user first", getStage());
			return;
		}

		if (isModerator(strUser)) {
			Main.ErrorNotify(Main.i18n.tr("User {0} is an Operator", strUser), getStage());
			return;
		}

		Tools.play(o.Sound.System);
		InputQuery.create(Main.i18n.tr("{0}: Enter BAN reason", strUser), getStage(), (bOk, strReason) -> {
            if (bOk) {
                // The ban command goes out at once. The room announcement and the kick follow 2
                // seconds later, in that order.
                chatClient.Operator("KB" + FChannel + StringParser.CH_SEP + strUser);
                // announce the ban and kick after a short delay
                Tools.delayRun((double) 2, () -> {
                    // tell the room we require the ban
                    SendLine(StringParser.Tokens("<sep>", "OPKB",
                        strUser, strReason));
                    // kick the user
                    chatClient.Operator("KI" + FChannel + StringParser.CH_SEP + strUser);
                });
            }
        });
	}

	@FXML
	private void handleOperatorGiveOps(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        // Nothing is sent if the user already has mode "o".
        if (Base.isMode(user.Mode, "o")) {
            return;
        }

		chatClient.Operator("GO" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGO", strUser));
		// The admin list on the Wall is saved only for rooms that are not private chats.
		if (!isPrivateChat()) {
			// save the admin to Wall
			RoomProperties.SaveAdminsInWall(FChannel);
		}
	}

	@FXML
	private void handleOperatorTakeOps(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		// this is a local check only
		User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "o")) {
            return;
        }

		chatClient.Operator("TO" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPTO", strUser));
		if (!isPrivateChat()) {
			RoomProperties.SaveAdminsInWall(FChannel);
		}
	}

	@FXML
	private void handleOperatorGiveHelper(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        if (Base.isMode(user.Mode, "H")) {
            return;
        }

		chatClient.Operator("GH" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGH", strUser));
	}

	@FXML
	private void handleOperatorTakeHelper(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        if (!Base.isMode(user.Mode, "H")) {
            return;
        }

		chatClient.Operator("TH" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPTH", strUser));
	}

	@FXML
	private void handleOperatorCloseRoom(ActionEvent event) {
		InputYesNo.create(Main.i18n.tr("Are you sure that you want CLOSE the room?"), getStage(), result -> {
            if (result) {
                // The close notice goes to the room first and is also handled locally through
                // CtrlMsg. Only then is the close command sent.
                chatClient.SendChatMsg(
                    StringParser.Tokens(FChannel, "CTRL", s.getNick()),
                    StringParser.Tokens("OPCR", "<sep>")
                );
                CtrlMsg(s.getNick(), "OPCR");
                chatClient.Operator("CR" + FChannel);
            }
        });
	}

	@FXML
	private void handleOperatorGag(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		User user = getUser(strUser);
        // Operators (mode "o") are never gagged.
        if (Base.isMode(user.Mode, "o")) {
            return;
        }

		chatClient.Operator("GA" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPGA", strUser));
	}

	@FXML
	private void handleOperatorUngag(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		chatClient.Operator("UG" + FChannel + StringParser.CH_SEP + strUser);

		SendLine(StringParser.Tokens("<sep>", "OPUG", strUser));
	}

	@FXML
	private void handleClearChat(ActionEvent event) {
		// This clears the view, so the voice posts tied to it are dropped too.
		JSViewRun("setcurline(' ')");
        voiceposts.clear();
		FocusEditor(true);
	}

	@FXML
	private void handleEditCustomColors(ActionEvent event) {
		editCustomColors();
	}

	@FXML
	private void handleGetList(ActionEvent event) {
		String strUser = GetSelectedUser();
		if (strUser == null) {
			Main.ErrorNotify(Main.i18n.tr("Select a user first"), getStage());
			return;
		}

		getList(strUser);

	}

	/**
	 * Shows a modal message on the detached window if there is one, else on the main window
	 *
	 * @param content
	 */
	private void showModal(Node content) {
		if (Floating) {
			// Modals fall back to the main window when the room is not floating or has no detached
			// stage.
			FTStage stg = WM.detached.get("#"+FChannel);
			if (stg != null) {
				stg.showModalMessage(content);
				return;
			}
		}
		GarnoNo.showModalMessage(content);
	}

	private Boolean isFocused() {
		FTStage stg = WM.detached.get("#"+FChannel);
		// With no detached stage, this reports the main window's focus.
		return (stg == null ? GarnoNo.getStage().isFocused() : stg.isFocused());
	}

	/**
	 * Stage used as owner of the notifications of this room
	 *
	 * @return 
	 */
	private FTStage getStage() {
		return WM.detached.get("?"+FChannel);
	}

	/**
	 * Returns false for an unknown user, when the list tab "&" + name is already open, or when no
	 * client was created. Otherwise returns true.
	 */
	public Boolean getList(String strUser) {
		User user = getUser(strUser);
		if (user == null) {
			return false;
		}

		String strList = retrievedLists.get(strUser);
		if (strList != null) {
			// remove the extension
			if (strList.endsWith(".ftlist") || strList.endsWith(".ftmeta")) {
				strList = Utils.getFilenameOnly(strList);
			}

			// For example, a stored "bob.ftlist" selects the tab "&bob".
			if (WM.selectTab("&" + strList)) {
				// already open
				return false;
			}
		}

		String strMode = user.Mode;
		Log.debug("Chat: requesting list of files from %s, mode=%s",
				strUser, strMode);

		SystemMsg(Main.i18n.tr("Requesting Files List from {0}", strUser));

		P2PFileClient listclient = chatClient.AskForList(strUser, strMode,
				FChannel, user.Address, user.LocalAddress, user.ServerPort, true);

		if (listclient == null) {
			return false;
		}
		// The future is attached only after the client has been created and checked.
		listclient.setFuture(new ListTransferFutureImpl(strUser, listclient));

		return true;
	}

	@FXML
	private void handleShowRoom2Contacts(ActionEvent event) {
		// Both the option and the status value change, so both are saved.
		o.ShowMyRoom = true;
		s.ShowContactsRoom = FChannel;
		Status.save();
		Options.save();

		SetLastChatRoom(FChannel);
		Main.MessageNotify(Main.i18n.tr("{0} is now preferred to show in Contacts.", FChannel), getStage(), 4.0);
	}

	@FXML
	private void handleSaveLog(ActionEvent event) {
		// If logging is already on and allowed, the user is told so and nothing is written. If the
		// room forbids logging, the save is refused.
		if (FLog && FAllowLog) {
			Main.MessageNotify(Main.i18n.tr("Room is already being logged.  Open the Log in the Chat Menu or use 'View Log' from this menu"),
					getStage(), 7.0);
			return;
		}
		if (!FAllowLog) {
			Main.MessageNotify(Main.i18n.tr("This room does NOT allow Logging."), getStage(), 5.0);
			return;
		}

		// The header line is written before the current view's HTML.
		new FTLog(s.home + "log" + File.separator + FChannel + File.separator + FChannel)
				.addLine("<div  class=\"system\">" + Main.i18n.tr("Saving log  of #{0} with {1} user(s) at {2}",
						FChannel, userList.size(),
						Tools.getTimestamp()));
		String html = (String) JSViewRun("gethtml()");
		addLog(html);
		Main.MessageNotify(Main.i18n.tr("Log was SAVED to disk"), getStage(), 3.0);
	}

	@FXML
	private void handleViewLog(ActionEvent event) {
		String logname = s.home + "log" + File.separator + FChannel + File.separator + FChannel + ".ftlog";
		// The first three characters (a drive prefix such as "C:\") are kept, and every later ":"
		// becomes "_". For example, "C:\h\log\a:b\a:b.ftlog" becomes "C:\h\log\a_b\a_b.ftlog".
		logname = logname.substring(0, 3) + logname.substring(3).replace(":", "_");
		Log.debug("Chat: View Log: " + logname);
		if (!Utils.FileExists(logname)) {
			Main.MessageNotify(Main.i18n.tr("There is no Log file for this room, enable logging or save the log first"), getStage());
			return;
		}
		Main.me.OpenLog(logname);
	}

	@FXML
	private void handleDetachWindow(ActionEvent event) {
		floatWindow();
	}

	public void floatWindow() {
		// This toggles the floating state. setDetached sets it to true again so it can also be
		// called on its own.
		Floating = !Floating;

		if (Floating) {
			setDetached();
		} else {
			Log.debug("Chat::handleDetachWindow  Re-ataching: #" + FChannel);
			WM.attachTab("#" + FChannel);
			// The users pane shrinks to its minimum width and may grow up to 250 again after 5
			// seconds.
			pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
			pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
			Tools.delayRun((double) 5, () -> pnlUsers.setMaxWidth(250));
			// The attached popup offset is 170, against 155 when detached.
			popup.setOffsets(170, 390);
			// we have to reattach the textfield
			Platform.runLater(() -> JSEditRun("focusFix()"));
		}
		
		WM.setFloating("#"+FChannel, Floating);
	}

	public void setDetached() {
		// FAdjustDone is cleared before fixShowing runs for the detached layout.
		FAdjustDone = false;
		fixShowing();

		WM.detachTab("#" + FChannel);
		popup.setOffsets(155, 390);
		Floating = true;

		mnuFloat.setSelected(Floating);
	}

	@FXML
	private void handleSearchKeyTyped(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			String search = searchField.getText().toLowerCase();
			// The length is checked before any "@" is stripped, so "@ab" passes with a two-letter
			// term.
			if (search.length() < 3) {
				Main.MessageNotify(Main.i18n.tr("You must enter at least 3 letters to search."), getStage(), 3.0);
				return;
			}

			// An existing search tab for this term and room is reused before any reset.
			if (SearchResults.isSearchTab(search, FChannel)) {
				activateSearchTab(search);
				return;
			}

			SearchResults.resetSearch(search, FChannel);

			if (search.startsWith("@")) {
				/*
				 * strip the @ and search in all public rooms
				 */
				search = search.substring(1);
				// One random id is shared by every public room searched for this term.
				String strId = "@" + FastCrypt.generateKey();

				for (Chat chat : allRooms.values()) {
					if (chat.isPublic()) {
						chat.Search(search, strId);
					}
				}
			} else {
				// A search in this room only is sent without an id.
				SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + search);
			}
			searchField.setText("");
		}
	}

	public void Search(String strSearch, String searchID) {
		SendLine(StringParser.CH_SEP + "SR" + StringParser.CH_SEP + strSearch.toLowerCase()
				+ StringParser.CH_SEP + searchID);
	}

	@FXML
	private void handleSearchClearAction(ActionEvent event) {
		searchField.setText("");
		searchField.requestFocus();
	}

	/**
	 * For each room, hiding is fixed before showing, and only the current tab gets editor focus.
	 * An exception stops the loop for the remaining rooms and is logged.
	 */
	public static void adjustAfterShowing() {
		try {
			String current = WM.getCurrentChatTab();

			for (Chat chat : allRooms.values()) {
				chat.fixHiding();
				chat.fixShowing();
				
				if (chat.getRoomName().equals(current)) {
					chat.FocusEditor(false);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	/**
	 * The current tab is looked up but not used. focusFix runs in every room.
	 */
	public static void fixCurrenChatFocus() {
		try {
			WM.getCurrentChatTab();

			for (Chat chat : allRooms.values()) {
				chat.JSEditRun("focusFix()");
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}
}
