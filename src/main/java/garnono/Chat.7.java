package garnono;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.controlsfx.control.PopOver;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.IconImage;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;
import org.norlenix.voice.Playback;

public class Chat implements Initializable {
	static public final HashMap<String, Chat> allRooms = new HashMap<>();

	
	final Image imgSound = IconImage.get("sound.mp3");
	final Image imgSoundPack = new Image(Chat.class.getResourceAsStream("images/16foldersound.png"));
	final Image imgSoundRecordings = new Image(Chat.class.getResourceAsStream("images/16player.png"));
	final ImageView imgClose = new ImageView(new Image(Chat.class.getResourceAsStream("images/window-close.png")));

	private PopupIcons popup;
	private final ObservableList<ChatUser> userList = FXCollections.observableArrayList();
	private ChatClient chatClient;
	private String FChannel;
	private String FHost = "";

	private String FTopic, FMode, FWelcomeMsg;
	private Integer FNumMessages, FTickCount = 0;
	private User FUser;
	private Boolean FSecureDirect = false, FPrivateRoom = false, FReconnecting = false, FHTML = false;
	private Boolean FAllowLog = true, FAllowInvites = true;
	@FXML
	private AnchorPane pnlUsers, pnlEditor;
	final Options o = Options.getInstance();
	final Status s = Status.getInstance();
	static final WindowManager WM = WindowManager.getInstance();
	@FXML
	private Label lblUsers, lblTopic;
	@FXML
	private Menu mnuOperator, mnuCustomMessages;
	@FXML
	private RadioMenuItem rmMedium, rmSmall;
	@FXML
	private WebView editView;
	@FXML
	private TableView tbUsers;
	@FXML
	private TableColumn name;
	@FXML
	private TableColumn icon;
	final ContextMenu cmChat = new ContextMenu();
	final ContextMenu cmUser = new ContextMenu();
	final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));
	final Menu cmCustomMessages = new Menu(Main.i18n.tr("Custom Messages"));
	final Menu cmSounds = new Menu(Main.i18n.tr("Sounds"));


	static final HashMap<String, ArrayList<String>> soundPacks = new HashMap<>();

	private final HashMap<String, MenuItem> accels = new HashMap<>();
	Playback playback = new Playback();

	/**
	 * Creates sounds menu found in the sounds folder home/sounds and subdirectories
	 */
	public void setSoundsMenu() {
		cmSounds.getItems().clear();
		Path soundsFolder = new File(s.homedir + "home/sounds/").toPath();
		if (soundPacks.isEmpty()) {
			try {
				Log.debug("setSoundsMenu: SCANNING sounds folders");
				Files.walkFileTree(soundsFolder, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path child, BasicFileAttributes attrs) {

						String folder = Utils.getLastFolder(child.toFile().getAbsolutePath());
						String path = child.toFile().getAbsolutePath().toLowerCase();
						if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".ogg")) {
							ArrayList<String> lstFolder = soundPacks.get(folder);
							if (lstFolder == null) {
								lstFolder = new ArrayList<>();
								soundPacks.put(folder, lstFolder);
							}
							lstFolder.add(path);
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path child, BasicFileAttributes bfa) {
						try {
							if (child.equals(new File(s.homedir + "home/sounds/System/").toPath()))
								return FileVisitResult.SKIP_SUBTREE;
							if (child.equals(new File(s.homedir + "home/sounds/").toPath()))
								return FileVisitResult.CONTINUE;
						} catch (Exception ex) {
						}
						return FileVisitResult.CONTINUE;
					}

				});
			} catch (IOException ex) {
				Log.error("Chat:setupSoundsMenu exception : " + ex);
			}
			Log.debug("setSoundsMenu: SCAN ended");
		}
		cmSounds.getItems().clear();
		Menu mnuRecordings = new Menu(Main.i18n.tr("Recordings"), new ImageView(imgSoundRecordings));
		cmSounds.getItems().add(mnuRecordings);
		mnuRecordings.setOnAction(e -> _lambda$setSoundsMenu$39(e));

		soundPacks.forEach((folder, sndFiles) -> {

			Menu mnu = new Menu(folder.equals("default") ? Main.i18n.tr("More") : folder, new ImageView(imgSoundPack));
			mnu.setStyle("-fx-color: red;");
			cmSounds.getItems().add(mnu);

			Group g = new Group();
			PopOver pop = new PopOver(g);
			pop.setArrowSize(0);
			mnu.setOnAction(e -> _lambda$null$40(folder, pop, e));
			pop.setAutoHide(true);

			TilePane pane = new TilePane();
			Label lblTitle = new Label(" " + mnu.getText() + ":");
			lblTitle.setPrefWidth(160);
			lblTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 18;");
			CheckBox chkOpen = new CheckBox(Main.i18n.tr("Keep Open"));
			chkOpen.setPrefWidth(160);
			chkOpen.setAlignment(Pos.CENTER);
			Separator sep1 = new Separator();
			sep1.setPrefWidth(180);
			Button butClose = new Button();
			butClose.setStyle("-fx-padding:  -2 0 -2 0");
			butClose.setGraphic(imgClose);
			butClose.setAlignment(Pos.TOP_RIGHT);
			butClose.setOnAction(e -> _lambda$null$41(pop, e));
			pane.getChildren().addAll(lblTitle, sep1, chkOpen, butClose);
			pane.setStyle("-fx-background-color: transparent;");
			ScrollPane scroll = new ScrollPane();
			scroll.setStyle("-fx-background-color: -fx-color;");
			scroll.setContent(pane);
			scroll.setPrefSize(670, 250);
			g.getChildren().addAll(scroll);

			pane.setPrefColumns(4);
			for (String path : sndFiles) {
				Label cmItem = new Label(Utils.getFilenameOnly(path));
				if (sndFiles.size() < 200)
					cmItem.setGraphic(new ImageView(imgSound));
				cmItem.setPrefWidth(160);
				cmItem.setOnMouseClicked(event -> {
					String sound = path.substring((s.homedir + "home/sounds/").length());
					SendLine(StringParser.CH_SEP + "SND" + StringParser.CH_SEP + sound);
					addRecentSound(path);
					if (!chkOpen.isSelected()) {
						pop.hide();
						cmSounds.hide();
						cmChat.hide();
					}
				});
				pane.getChildren().add(cmItem);
			}

		});

		setRecentSounds();

	}

	/**
	 * Adds recent sounds menu to the soundsPacks menu
	 */
	private void setRecentSounds() {
		List<MenuItem> recents = new ArrayList<>();
		for (Object menu : cmSounds.getItems())
			if (!(menu instanceof Menu))
				recents.add((MenuItem) menu);

		for (MenuItem recent : recents)
			cmSounds.getItems().remove(recent);

		for (String path : s.RecentSounds) {
			MenuItem cmItem = new MenuItem(Utils.getFilenameOnly(path), new ImageView(imgSound));
			cmItem.setOnAction(e -> _lambda$setRecentSounds$44(path, e));
			cmSounds.getItems().add(soundPacks.size(), cmItem);
		}
	}

	/**
	 * Clear custom messages
	 */
	private void clearCustomMessages() {
		for (MenuItem item : mnuCustomMessages.getItems()) {
			item.setOnAction(null);
			item.setAccelerator(null);
		}
		mnuCustomMessages.getItems().clear();
	}

	/**
	 * Creates custom messages menu from the custom messages setting
	 */
	private void setCustomMessages() {
		try {
			StringParser sp = new StringParser(s.CustomMessages);
			sp.NormalizeLines();
			clearCustomMessages();
			accels.clear();
			while (sp.hasnext()) {
				String strLine = sp.GetLine().trim();
				if (strLine.equals("-")) {
					mnuCustomMessages.getItems().add(new SeparatorMenuItem());
					continue;
				}
				while (sp.CopyLine().startsWith("+"))
					strLine += sp.GetLine().substring(1);
				if (strLine.trim().isEmpty()
						|| strLine.trim().startsWith(";")
						|| strLine.trim().startsWith("//"))
					continue;

				String strAccel = "";
				String strCaption, strMessage;
				int nPos = strLine.indexOf(":");
				if (nPos < 0) // caption=message
					strCaption = strMessage = strLine;
				else {
					strCaption = strLine.substring(0, nPos);
					strMessage = strLine.substring(nPos + 1);

					nPos = strCaption.indexOf(",");
					if (nPos > 0) {
						strAccel = strCaption.substring(nPos + 1).trim().toLowerCase();
						strCaption = strCaption.substring(0, nPos);
					}
				}
				MenuItem cmItem = new MenuItem(strCaption);
				final String strMsg = strMessage;
				if (!strAccel.isEmpty()) {
					cmItem.setAccelerator(KeyCombination.keyCombination("ALT+" + strAccel.toUpperCase()));
					accels.put(strAccel, cmItem);
				}
				cmItem.setOnAction(e -> _lambda$setCustomMessages$45(strMsg, e));

				mnuCustomMessages.getItems().add(cmItem);
			}

			MenuItem cmItem = new MenuItem(Main.i18n.tr("Edit Custom Messages"));
			cmItem.setOnAction(e -> _lambda$setCustomMessages$46(e));
			mnuCustomMessages.getItems().addAll(new SeparatorMenuItem(), cmItem);
			cmCustomMessages.getItems().clear();
			Tools.copyMenu(mnuCustomMessages, cmCustomMessages);

		} catch (Exception ex) {
			Log.error("Chat::setCustomMessages  Exception: " + ex);
		}
	}

	public static void EditCustomChatMessages(FTStage stage) {
		WM.openPreferences(6);
	}

	/**
	 * Replaces Bulk icons within sText
	 */
	private String replaceBulkIcons(String sText) {
		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		// processes bulk icons within strLine
		StringParser sp = new StringParser(sText);
		String result = sText;
		while (sp.hasnext(' ')) {
			String word = sp.GetToken(' ');
			if (word.length() < 2)
				continue;
			String strURL = null;
			if (word.startsWith("_"))
				strURL = PopupIcons.findIcon(word.substring(1));
			if (word.startsWith(":") && word.endsWith(":"))
				strURL = PopupIcons.findIcon(word.substring(1, word.length() - 1)); // has icon
			if (strURL == null)
				continue;
			String strImg;
			if (strURL.toLowerCase().startsWith("http")) {
				StringParser sp1 = new StringParser(strURL);
				String sURL = sp1.GetToken();
				String sOrigin = sp1.GetToken();
				if (!s.properties.getBoolean("allowHTML") && isPublic())
					strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\"  style=\"max-height:128\"/>";
				else
					strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:600\" />";
			} 
			else {
				strImg = strURL.replace("{HOME}", home);
				strImg = "<img src=\"" + strImg + "\"/>";
			}
			result = result.replace(word, strImg);
		}
		return result;
	}

	/**
	 * Setup icons
	 */
	private void setupIcons() {
		popup = new PopupIcons();
		popup.setChat(this);

		popup.Register((strURL, strName) -> {
			if (checkemoticons(null))
				return;
			Boolean sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
			String home = s.homedir + "home/img/emoticons/";
			home = home.replace("\\", "/");
			strURL = strURL.replace("{HOME}", home);
			if (strURL.toLowerCase().startsWith("http")) {
				StringParser sp = new StringParser(strURL);
				String sURL = sp.GetToken();
				String sOrigin = sp.GetToken();
				String strImg;
				if (!s.properties.getBoolean("allowHTML") && isPublic())
					strImg = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:128\"/>";
				else
					strImg = "<img src=\"" + sURL + "\"  class=\"freezeframe\" data-origin=\"" + sOrigin
							+ "\" style=\"max-height:600\" />";
				String strLink;
				try {
					strLink = "javascript:app.captureImage(&quot;" + URLEncoder.encode(sURL, "ISO-8859-1")
							+ "&quot;, &quot;" + strName + "&quot;, &quot;" + sOrigin + "&quot;)";
				} catch (UnsupportedEncodingException ex) {
					Log.error(ex);
					return;
				}
				String script = "addImageLink('" + strImg + "', '" + strLink + "', '" + strName + "')";

				JSEditRun(script);
			} else {
				if (rmSmall.isSelected() && sizeable)
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=20 width=20>');");
				else if (rmMedium.isSelected() && sizeable)
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\" height=24 width=24>');");
				else
					JSEditRun("addImage('<img src=\"" + strURL + "\" title=\"" + strName + "\">');");
			}
			editView.requestFocus();
		});

		popup.setOnHidden(e -> _lambda$setupIcons$48(e));

	}

	private void setupUserTable() {

		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		icon.setCellValueFactory(new PropertyValueFactory<>("icon"));
		name.setMinWidth(100);
		icon.setMinWidth(28);
		icon.setMaxWidth(28);
		icon.setCellFactory(column -> new IconFormatCell());
		name.setCellFactory(column -> new UserFormatCell());

		tbUsers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		tbUsers.setOnMouseClicked(e -> _lambda$setupUserTable$51((MouseEvent) e));
		tbUsers.setContextMenu(cmUser);
		pnlEditor.heightProperty().addListener((ov, oldVal, newVal) -> _lambda$setupUserTable$52(ov, oldVal, newVal));
		tbUsers.setPlaceholder(new Text("No users"));
		lblUsers.setOnMouseClicked(e -> _lambda$setupUserTable$53(e));
		pnlUsers.setMaxWidth(pnlUsers.getMinWidth());
		pnlUsers.setPrefWidth(pnlUsers.getMinWidth());
		Tools.delayRun(5, () -> pnlUsers.setMaxWidth(250));
	}

	/**
	 * Performs silent rejoin to a room
	 */
	private void SilentRejoin() {
		Log.warn("Chat: RECONNECTION to %s detected.  Silent Rejoin room: %s", FHost, FChannel);
		chatClient.ReJoin(StringParser.Tokens(FChannel, FPrivateRoom));
		FReconnecting = true;
	}

	/**
	 * Handle the welcome Message
	 */
	private void setWelcomeMessage(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		String strLine = sp.GetToken(); // message

		strLine = strLine.replaceAll("(?i)" + Pattern.quote("$nick"), o.User.Nick);
		strLine = strLine.replaceAll("(?i)" + Pattern.quote("$channel"), FChannel);

		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		strLine = strLine.replace("{HOME}", home);
		if (!OSUtils.isWindows())
			strLine = strLine.replace("file:///", "file:");

		// wraps plain text in html tags
		if (!strLine.trim().startsWith("<"))
			strLine = "<pre><font size=4><b>" + strLine + "</b></font></pre>";
		Boolean oldFHTML = FHTML;
		FHTML = strLine.contains("</fhtml>");
		strLine = strLine.replace("\u200B", "");

		FWelcomeMsg = strLine;
		if (!FWelcomeMsg.isEmpty())
			NotifyMsg(FWelcomeMsg);
		FHTML = oldFHTML;
	}

	/**
	 * Setup ChatRoom with topic and current users
	 */
	private void setupRoom(String strRequest) {
		StringParser sp = new StringParser(strRequest);
		sp.GetToken(); //channel
		String strTopic = sp.GetToken();
		if (strTopic.equals("<refresh>")) {
			RefreshUsersData(sp.toString());
			return;
		}
		FTopic = strTopic; //topic
		FMode = sp.GetToken(); // mode
		FNumMessages = sp.GetTokenInt(); // num-messages
		Log.debug("Chat::setupRoom for #%s  Mode=%s, Messages=%d, Topic=%s", FChannel, FMode, FNumMessages, FTopic);
		FAllowLog = Base.isMode(FMode, "l");
		FAllowInvites = Base.isMode(FMode, "i");
		WM.setTopic("#" + FChannel, FTopic);

		sp.GetToken(); //NumUsers
		Boolean blnCont = sp.GetTokenBool(); // cont
		FTickCount = 0;
		if (!blnCont) {
			userList.clear();
			lblTopic.setText(FTopic);
		}
		while (sp.hasnext() && !sp.toString().startsWith("<end>")) {
			String strUserData = FSecureDirect ? TagValues.Import(sp.GetToken()) : sp.GetToken();
			TagValues userTags = new TagValues(strUserData);
			User user = new User();
			String strNick = userTags.get("name");
			user.Mode = userTags.get("mode");
			user.Address = userTags.get("Address");
			user.ServerPort = userTags.getInt("ServerPort");
			user.LocalAddress = userTags.get("AddressLocal");
			// ignored users are left out of the user list
			if (!User.isIgnored(strNick)) {
				ChatUser cUser = new ChatUser(strNick, user);
				userList.add(cUser);
			}
			if (strNick.equalsIgnoreCase(o.User.Nick)) {
				FUser = user;
				FUser.Mode = NodeClient.getStatusModeString(FUser.Mode);
			}
		}
		/*
		 * sets the Helo for the users in the nick list (other than me)
		 */
		for (ChatUser cuser : userList) {
			if (!cuser.getName().equalsIgnoreCase(o.User.Nick))
				SendHELO(cuser.getName());
		}

		refreshUserList();
		if (!FReconnecting)
			chatClient.Operator("WM" + FChannel + StringParser.CH_SEP + this.s.getNick());

		FReconnecting = false;
		final Boolean blnOperator = Base.isMode(FUser.Mode, "ow") || Base.isMode(FUser.Mode, "o");
		cmOperator.setVisible(blnOperator);
		mnuOperator.setVisible(blnOperator);
	}

	/**
	 * Wrap up changes when closing chat
	 */
	public void close() {
		Log.debug("Chat::close for #%s,  last contacts room=%s", FChannel, s.lastRoom);
		allRooms.remove(FChannel);
		chatClient.ReturnChatClient(FChannel);
		if (s.lastRoom.equals(FChannel))
			SetLastChatRoom("");
		WM.removeWindow("#" + FChannel);
		playback.stop();
	}

}
