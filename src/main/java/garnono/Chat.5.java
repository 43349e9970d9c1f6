package garnono;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.client.FTNChatClient;
import org.norlenix.core.network.client.P2PChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class Chat implements Initializable {

	@FXML
	private Button btnMessages;
	@FXML
	private Menu mnuOperator;

	final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
	private final ColorPicker colorPicker = new ColorPicker();
	private ChatClient chatClient;
	private String FChannel;
	private String FPassword = "";
	private String FTopic;
	private String FMode;
	private String FCSS;		// Current CSS theme on the room
	private String FontColor;
	private String FOwnIP = "";
	private User FUser;
	private Boolean FSecureDirect = false;
	private Boolean FBeep = false;
	private Boolean FLog = false;
	private Boolean FOverride = false;
	private Boolean FAllowLog = true;
	private Boolean FAllowInvites = true;
	private final TagValues roomVars = new TagValues();
	private int FMessageCount = 0;

	final Options o = Options.getInstance();
	final Status s = Status.getInstance();
	final static Rooms rooms = Rooms.getInstance();
	// to avoid using redundant WindowManager.getInstance() calls
	final static WindowManager WM = WindowManager.getInstance();

	@FXML
	private Label lblTopic;
	final Menu cmOperator = new Menu(Main.i18n.tr("Operator"));



	/**
	 * Handle a control message received from a user of the room.
	 * Procedure:
	 *   1) Parse the control data received
	 *   2) Select a method for the appropriate user or room event
	 * @param strUser  User of the room
	 * @param strCtrlData  The control data arrived from the network
	 * @return  True for the control codes that are fully consumed here
	 */
	private Boolean CtrlMsg(String strUser, String strCtrlData) {
		if( User.isIgnored(strUser) )	return true;

		final StringParser sp = new StringParser(strCtrlData);
		String strCtrl = sp.GetToken();  //first token is always the control code
		String strOp = "";
		if( strCtrl.startsWith("OP")) {
			strOp = strCtrl.substring(2);   //This is a bit trick to shrink the 'case' compare calls in this case
			strCtrl = "OP";
		}
		switch(strCtrl)  {
			case "BYE":
				if( deleteChatUser(strUser) && o.ShowJoins) {
					SystemMsg(Main.i18n.tr("<<<<< Left: {0}", strUser));
				}
				return true;

			case "SR":   //Search from another user
				final String strSearch = sp.GetToken();
				final String strID = sp.GetToken();
				final String sList = sp.GetToken();
				if( !sList.isEmpty() || (!strUser.equalsIgnoreCase(o.User.Nick) && !User.isIgnored(strUser))) {
					SearchRoomFiles(strSearch, strUser, strID, sList);
				}
				return true;

			case "S1":   //Search results
				ProccessSearchResults(strUser, sp);
				return true;

			case "IX":
				SendRoomIndex(strUser, sp.GetTokenBool());
				return true;

			case "IN":
				SendListNode(strUser, sp);
				return true;

			case "IR":	 //The other side SENDS me an index!!!
				ProccessIndexResults(strUser, sp);
				return true;

			case "HOST":
				final String strHost = sp.GetToken();
				final String strAddress = sp.GetToken();
				final int intPort = sp.GetTokenInt();
				final String flags = sp.GetToken();
				SystemMsg(Main.i18n.tr("Transfering to new channel host: {0}", strHost));
				if( FSecureDirect ) {
					chatClient = P2PChatClient.GetChatClient(FChannel, FPassword, strHost, strAddress, "", intPort, flags);
				} else {
					chatClient = FTNChatClient.GetChatClient(FChannel, FPassword, strHost, strAddress, intPort, false);
				}
				break;

			case "WHISP":     //Message from other user, only for my eyes
				if( !User.isIgnored(strUser)) {
					AddWhisperLine(strUser, sp.GetToken(), false);
					if( FBeep )		Tools.play(o.Sound.Beep);
					WM.markTab("#"+FChannel, "blue");
				}
				break;

			case "ME":
				if( !User.isIgnored(strUser) ) {		//Arrived line from other user. Put in Chat log
					AutoMsg(sp.GetToken(), strUser);
					if( FBeep )		Tools.play(o.Sound.Beep);
				}
				break;

			case "NOTIF":     //System info
				SystemMsg(sp.GetToken());
				break;

			case "PING":    //Build number, reply with my build also
				SendControlLineToUser(strUser, StringParser.CH_SEP +"PONG"+ StringParser.CH_SEP+
						Utils.getRbTok("BUILD") +"."+ Utils.getRbTok("TYPE") + OSUtils.getOS().substring(0,1) );
				break;

			case "PONG":	//Reply to our PING
				SystemMsg(Main.i18n.tr("PING arrived from {0}  (build={1})", strUser, sp.GetToken() ));
				break;

			case "PRIV":
				if( !strUser.equalsIgnoreCase(o.User.Nick) ) {		//Avoid our own echo
					SystemMsg(Main.i18n.tr(">>>>> Arrived: {0}", strUser));
					WM.markTab("#"+FChannel, "green");
				}
				return true;

			case "SOUND":
				if( getUser(strUser) !=null && !User.isIgnored(strUser)  &&  !strUser.equalsIgnoreCase(o.User.Nick) ) {
					final String strOn = sp.GetToken();
					if( strOn.equalsIgnoreCase(o.User.Nick) ) {
						SystemMsg(Main.i18n.tr(">>>>> Sound alert from {0}", strUser));
						Tools.play(o.Sound.Alert);
						WM.markTab("#"+FChannel, "blue");
						GarnoNo.instance.setTrayNotifications();
					}
				}
				return true;

			case"MSG":
				final Boolean blnEdit = sp.GetTokenBool();
				final Boolean blnComment = sp.GetTokenBool();
				if( !blnEdit ) {
					FMessageCount +=1;
					btnMessages.setText(Main.i18n.tr("Messages: {0}", FMessageCount));
					SystemMsg(Main.i18n.tr("{0} Posted a message to the room", strUser));
				} else {
					if( blnComment ) {
						SystemMsg(Main.i18n.tr("{0} Posted a COMMENT in the wall", strUser));
					} else {
						SystemMsg(Main.i18n.tr("{0} Modified a wall message", strUser));
					}
				}
				btnMessages.setEffect( new DropShadow(15, Color.YELLOW));
				return true;

			case"AWAY":
			{
				final User u = getUser(strUser);
				if( u!=null ) {
					final String strAway = sp.GetToken();
					if(o.ShowAway) {
						if(strAway.isEmpty() && !User.isIgnored(strUser) && !u.isGagged()) {
							SystemMsg(Main.i18n.tr("<<< {0} is Away", strUser));
						} else if(!User.isIgnored(strUser) && !u.isGagged()) {
							AutoMsg(String.format("[%s] %s", strUser, strAway), strUser);
						}
					}
					refreshUserList();
				}
				return true;
			}

			case"BACK":
				Log.debug("Chat: BACK ctrMsg for "+ strUser);
				final User ub = getUser(strUser);
				if( ub!=null && ub.isAway()) {
					refreshUserList();
				}
				return true;

			case"UNATTEND":
			{
				final User u1 = getUser(strUser);
				if( u1!=null ){
					u1.Mode = Base.setMode(u1.Mode, "u");
					refreshUserList();
				}
				return true;
			}
			case"ATTEND":
			{
				final User u1 = getUser(strUser);
				if( u1!=null ){
					u1.Mode = Base.resetMode(u1.Mode, "u");
					refreshUserList();
				}
				return true;
			}
			case"SND":        //Play a Sound sent from another user
				if( !User.isIgnored(strUser) && !o.Chat.DisableSoundCmd) {
					String strSound = sp.GetToken().toLowerCase();
					strSound = strSound.replace("\\", "/");
					if( !strSound.endsWith(".wav") && !strSound.endsWith(".mp3")) {
						if( Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".wav") ) {
							strSound += ".wav";
						} else	if( Utils.FileExists(s.homedir + "home/sounds/" + strSound + ".mp3") ) {
							strSound += ".mp3";
						} else strSound +="!!!";		//Sound not found
					}

					SystemMsg(Main.i18n.tr("{0} Played SOUND: {1}", strUser, Utils.getFilenameOnly(strSound)));
					Tools.play(s.homedir + "home/sounds/" + strSound);
				}
				return true;

				/* The purged user name arrives with its spaces replaced by low dots */
			case "PURGE":
				final String sPurgeUser = sp.GetToken();
				final int nPurgeLine = sp.GetTokenInt();
				final String sUserName = sPurgeUser.replace("·", " ");

				if( !strUser.equalsIgnoreCase(o.User.Nick)                           //Our own commands always work
						&& (sUserName.equals(o.User.Nick) || User.isFriend(sUserName)) ) {		 //cannot PURGE my self or friends
					return true;
				}
				Log.debug("Chat: PURGE ctrMsg %s purged from %s  (%d)", strUser, sUserName, nPurgeLine);
				final String html = Main.i18n.tr("Message purged:  from {0}   (by {1})", htmlText(sUserName), htmlText(strUser));

				if (isRoomModerator() && nPurgeLine != 0) {  //Moderators can reveal purged individual posts (line !=0)
					final String sHtml = "<div id=\"link\"><a title=\"" + Main.i18n.tr("Click to see") + "\" href=javascript:ftShow(\"" + jsLiteral(sPurgeUser) + "\"," + nPurgeLine + ")>" + html + "</a></div>";
					Platform.runLater(() -> JSViewRun("hidePost('" + jsLiteral(sPurgeUser) + "', " + nPurgeLine + ", '" + jsLiteral(sHtml) + "')"));
					if (FLog) {
						addLog("<cmd>" + StringParser.Tokens("HIDE", sPurgeUser, nPurgeLine, sHtml));
					}
				} else {
					final String sHtml = "<div class=\"hidden\">" + html + "</div>";
					if (nPurgeLine != 0) {
						Platform.runLater(() -> JSViewRun("replacePost('" + jsLiteral(sPurgeUser) + "', " + nPurgeLine + ", '" + jsLiteral(sHtml) + "')"));
					} else {
						Platform.runLater(() -> JSViewRun("replaceAllPosts('" + jsLiteral(sPurgeUser) + "', '" + jsLiteral(sHtml) + "')"));
					}
					if (FLog) {
						addLog("<cmd>" + StringParser.Tokens("PURGE", sPurgeUser, nPurgeLine, sHtml));
					}
				}
				break;

			case "FWPASS":    //Reset firewalled flag
				Log.debug("Chat: REFRESHING fw  Flag for "+ strUser);
				final ChatUser uf = getChatUser(strUser);
				if( uf!=null && uf.user.isFirewalled()) {
					uf.user.setFirewalled(false);
					uf.refresh();
				}
				return true;

			case "STATUS":
			{
				final String strMode = sp.GetToken();
				if( Base.isMode(strMode, "i")) {
					// Command Rejected: user is into a chat room in 'invisibile' state
				} else {
					final ChatUser u1 = getChatUser(strUser);
					if( u1!=null ) {
						if( strMode.isEmpty() && (u1.user.isAway() || u1.user.isBusy())) {
							u1.user.setAway(false);
							u1.user.setBusy(false);
							if( o.ShowAway )	SystemMsg(Main.i18n.tr(">>> {0} is Back", strUser));
						}
						if( Base.isMode(strMode, "a")) {
							u1.user.setAway(true);
							u1.user.setBusy(false);
							// Send my own Away condition if I have a status line
							if(u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty())
								SendLine(getAwayLine());
						}
						else	if( Base.isMode(strMode, "b")) {
							u1.user.setBusy(true);
							u1.user.setAway(false);
							// Send my own Away condition if I have a status line
							if(u1.user.equals(FUser) && !ContactsList.getStatusLine().isEmpty())
								SendLine(getAwayLine());
						}
						Platform.runLater(this::refreshUserList);
					}
				}
				return true;
			}

			case "TV":	   //ROOM VARIABLES   Everybody can change them
			case "TA":
				final String strTag = sp.GetToken();
				final String strVal = sp.GetToken();
				roomVars.set(strTag, strVal);
				Log.debug("Chat::CtrlMsg  %s  SET '%s' TO %s", strUser, strTag, strVal);
				ValueArrived(strUser, strTag, strVal);
				return true;

			case "OP":		  //OPERATOR
				Log.debug("Chat::CtrlMsg: Operator command=%s,   private chat=%s", strOp, isPrivateChat());
				final String strOn = sp.GetToken();
				if( strOp.equals("MO")) {  //Topic + Mode + Password + Aspect
					final String strTopic = sp.GetToken();
					if( !FTopic.equals(strTopic) ) {
						FTopic = strTopic;
						SystemMsg(Main.i18n.tr("{0} changes Topic to : {1}", strUser, FTopic));
						lblTopic.setText(FTopic);
						Chat.WM.setTopic("#" + FChannel, FTopic);
					}
					final String strMode = sp.GetToken();
					if( !FMode.equals(strMode)) {
						FMode = strMode;
						if( !FMode.isEmpty() )		SystemMsg(Main.i18n.tr(">> {0} sets mode to : {1}", strUser, FMode));
						//Translate some of the mode flags
						FAllowLog = Base.isMode(FMode, "l");
						FAllowInvites = Base.isMode(FMode, "i");
						// Refresh the web page according the mode of the room has changed
						JSViewRun(String.format("closedCopy=%s", !FAllowLog));
					}
					final String strPass = sp.GetToken();
					if( !FPassword.isEmpty() && !FPassword.equals(strPass)) {
						FPassword = strPass;
						rooms.put(FChannel, "password", FPassword);
						if( Base.isMode(FMode, "k") )	SystemMsg(Main.i18n.tr("{0} changes Password to : {1}", strUser, FPassword));
					}
					final String strTheme = sp.GetToken();
					if( !FCSS.equals(strTheme) && !strTheme.isEmpty() ) {
						FCSS = strTheme;
						if( !Utils.FileExists(s.homedir + "home/css/" + FCSS+ ".css") ) FCSS = "style";
						if( !FOverride )		loadCSS(FCSS);		// Changed CSS: send the new CSS to the Panel.  Avoid if FOverride is active
						// Change color?
						FontColor = WM.windows.get("Style-"+ FCSS, "FontColor");
						try {
							colorPicker.setValue(Color.web(FontColor));
							final Color c = colorPicker.getValue();
							final String sWebColor = Tools.getWebColor(c);
							JSEditRun("SetFontColor('" + sWebColor + "')");
						} catch(Exception ex) {}
					}
					return true;
				}
				else if( strOp.equals("CR")) {
					Main.MessageNotify(Main.i18n.tr("#{0} was CLOSED by {1}", FChannel, strUser), null);
					WM.close("#"+ FChannel);
					return true;
				}
				final User u = getUser(strOn);
				if( u==null ) {
					Log.debug("Chat::CtrlMsg: User %s not found for [%s]", strOn, strOp);
					return true;
				}
				final Boolean HOnOld = u.isHelper();
				switch(strOp) {
					case "GO":    //Give Operator
						if( !u.isAdmin() ) {
							u.setOperator(true);
							SystemMsg(Main.i18n.tr(">>{0} has now Operator status ({1})", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 1, true);
							}
							//Update OP flag buttons
							if( strOn.equalsIgnoreCase(o.User.Nick) ) {
								cmOperator.setVisible(true);
								mnuOperator.setVisible(true);
								rooms.put(FChannel, "OpStatus", true);
								MyRooms.CheckPublic();
								// Update room information from me as Operator
								s.nodeClient.RoomInfo(FChannel);
								rooms.put(FChannel, "lastUpdate", Utils.now());
							}
						}
						break;
					case "GH":    //Give Helper
						if( !u.isHelper() ) {
							u.setHelper(true);
							SystemMsg(Main.i18n.tr(">> {0} has now Helper status ({1})", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 2, true);
							}
						}
						break;
					case "TO":    //Take Operator
						if( u.isOwner() ) {
							SystemMsg(Main.i18n.tr(">> {0} tried to deop the owner ({1}) in their channel!!", strUser, strOn));
							if( strOn.equalsIgnoreCase(s.getNick()) )  AlertMsg(Main.i18n.tr(">> {0} tried to take away your Op status!!", strUser));
						} else if( u.isAdmin() ) {
							u.setOperator(false);
							SystemMsg(Main.i18n.tr(">> {0} lost Operator status by {1}", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 1, false);
							}
							if( strOn.equalsIgnoreCase(o.User.Nick) ) {  //Me
								Log.debug(">>> Chat: De-activating OP menus in "+ FChannel);
								cmOperator.setVisible(false);
								mnuOperator.setVisible(false);
								rooms.put(FChannel, "OpStatus", false);
								MyRooms.CheckPublic();
							}
						}
						break;
					case "TH":    //Take Helper
						if( u.isHelper() ) {
							u.setHelper(false);
							SystemMsg(Main.i18n.tr(">> {0} lost Helper status by {1}", strOn, strUser));
							if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
								RoomProperties.setOperator(strOn, FChannel, 2, false);
							}
						}
						break;
					case "GA":    //Add to the Gagged users list
						if( !u.isAdmin() ) {   //Don't try to gag an OP
							u.setGagged(true);
							if( !strOn.equals(o.User.Nick) ) {  //Only if it isn't me...
								SystemMsg(Main.i18n.tr(">> {0} was GAGGED by {1}", strOn, strUser));
								String html2 = Main.i18n.tr("Message purged from {0} (Gagging) by {1}", htmlText(strOn), htmlText(strUser));

								JSViewRun("replaceAllPosts('" + jsLiteral(strOn) + "', '" + jsLiteral(html2) + "')");
								if (FLog) {
									addLog("<cmd>" + StringParser.Tokens("PURGE", strOn, 0, html2));
								}
							} else {
								SystemMsg(Main.i18n.tr(">> You have been Gagged"));
							}
						}
						break;
					case "UG":    //Remove from gagged users list
						u.setGagged(false);
						SystemMsg(Main.i18n.tr(">> {0} was UNGAGGED by {1}", strOn, strUser));
						break;
					case "FT":    //Force Aspect
						SystemMsg(Main.i18n.tr(">> {0} changed the aspect of the channel", strUser));
						break;
					case "KB":	 //Kick and Ban
						Log.debug("Chat::BAN  %s  Banned %s from #%s", strUser, strOn, FChannel);
						if (FUser.isAdmin() && !isPrivateChat()) {     //Write on settings...
							RoomProperties.setOperator(strOn, FChannel, 3, true); // Banning
						}
					case "KI":		//ONLY KICK
						Log.debug("Chat::Kick  %s  kicked %s from #%s", strUser, strOn, FChannel);
						if( strOn.equalsIgnoreCase(s.getNick()) ) {    //Kick  (silently)
							if( !u.isOwner() ) {
								Platform.runLater(() -> {
									WM.close("#" + FChannel);
									final VBox st = new VBox();
									final Label lblReason = new Label("\n  " + sp.GetToken());
									lblReason.setStyle("-fx-font-weight: 400; -fx-font-size: 20");
									st.getStyleClass().add("FTDialog");
									st.setPrefHeight(200);
									st.setPrefWidth(600);
									st.getChildren().add(
											new Label(" " + Main.i18n.tr("You were kicked from #{0} by {1}", FChannel, strUser), new ImageView(imgOperator)));
									st.getChildren().add(lblReason);
									showModal(st);
								});
								return true;
							} else {
								AlertMsg(Main.i18n.tr(">> {0} tried to kick you from the channel!! - {1}", strUser, sp.GetToken()));
							}
						}
						if( !u.isOwner() ) {
							SystemMsg(Main.i18n.tr(">> {0} was kicked from the channel by {1}. {2}", strOn, strUser, sp.GetToken()));
							deleteChatUser(strOn);
							if( strOp.equals("KB") )	SystemMsg(Main.i18n.tr(">> {0} is now Banned from the channel ({1})", strOn, strUser));
						} else {
							SystemMsg(Main.i18n.tr(">> {0} tried to kick the owner ({1}) from the channel!!. {2}", strUser, strOn, sp.GetToken()));
						}
						break;
				}

				//Update in line user list with changes (commands)
				refreshUserList();
				return true;		//OP set or change !!

			default:
				Log.error("CtrMsg:  Command not implemented: "+ strCtrl);
				break;
		}
		return false;

	}


	// Content of a JavaScript string literal: letters and digits as they are, any other char as \\uXXXX
	private static String jsLiteral(String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// Plain text to be shown inside HTML
	private static String htmlText(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}


	//Executed when a chat room variable arrives
	//Name and Value are already stored on roomVars
	protected void ValueArrived(String strUser, String strVar, String strValue) {
	}



	/**
	 * Sends a single line to one user
	 *
	 * @param strUser  Receipt user's nick
	 * @param strLine	  Message to send
	 */
	public void SendLineToUser(String strUser, String strLine) {
		if( FUser != null && !FUser.isGagged() ) {
			String strHeader = StringParser.Tokens(FChannel, FOwnIP, "0", s.getNick(), FUser.Mode) +StringParser.CH_SEP;
			String home = s.homedir + "home/img/emoticons/";
			home = home.replace("\\", "/");
			strLine = strLine.replace(home, "{HOME}");
			if( chatClient != null ) {
				chatClient.SendUserMsg(strUser, strHeader, Utils.escapeString(strLine));
			}
		}
	}



}	//END of Class Chat
