package garnono;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTFile;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Gravatar;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.gui.popup.PopupIcons;

public class Chat implements Initializable {

	private PopupIcons popup;
	private FTList list;
	private ChatClient chatClient;
	private String FChannel;
	private String FMode;
	private String FWhisperLock = "";
	public TagValues joinTags;
	private User FUser;
	private Boolean FSecureDirect = false;
	private Boolean FLog = false;
	private Boolean FPrivateRoom = false;
	private Boolean FHTML = false;

	final Options o = Options.getInstance();
	final Status s = Status.getInstance();
	static final Rooms rooms = Rooms.getInstance();
	static final Contacts contacts = Contacts.getInstance();
	static final FileLists fileLists = FileLists.getInstance();
	static final DownloadManager DM = DownloadManager.getInstance();
	static final WindowManager WM = WindowManager.getInstance();

	private Boolean FEditorSetup = false;

	private void SendRoomIndex(String strUser, Boolean blnAll) {
		Log.info("Chat::SendRoomIndex   #%s, requester: %s,  allrooms=%s",
				FChannel, strUser, blnAll);
		FTList lst;
		String strList;
		StringParser results;
		if ( list==null || list.isMeta() || !list.isMetaData()) {
			strList = "";

			//room's default list, if not default
			if (rooms.isProperty(FChannel, "List"))
				strList = rooms.get(FChannel, "List");
			if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>"))
				strList = contacts.get("#default", "ListToSend");

			Log.debug("Chat::SendRoomIndex  Initializing list for room: [%s]", strList);

			list = fileLists.getItem(strList.trim());
			if (list == null) {
				Log.error("Chat:SendRoomIndex  list not found: " + strList);
				return;
			}

			//Send lastIndex, if within limits
			if (!list.isMeta() && !Index.checkIndex(strUser, strList))
				return;

			list.setMine(true);

			//Transverse Meta list
			if (list.isMeta()) {
				results = new StringParser();
				results.addToken("IR");
				results.addToken(blnAll);
				results.addToken("I1");
				results.addToken(FChannel);
				for (FTList l : list.lists) {
					//Send lastIndex for every list, if within limits
					if (!Index.checkIndex(strUser, l.getName()))
						continue;

					lst = fileLists.getItem(l.getName());
					if (lst == null)
						continue;

					lst.loadMetadata(false);
					if (lst.isMetaData()) {
						results.addToken(lst.getName());       //List
						results.addToken(lst.metadata.export());
						results.addLine();
					} else
						Log.error("Chat:SendRoomIndex  List (in Meta) has no metadata: " + lst.getName());
				}
				SendControlLineToUser(strUser, StringParser.CH_SEP + results.toString());
			} else {
				list.loadMetadata(true);
				SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
			}

		} else {
			//Fully initialized already
			if (!Index.checkIndex(strUser, list.getName()))
				return;
			SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", blnAll, "I1", FChannel, list.getName(), list.metadata.export()));
		}
	}		
	
	private void ProccessIndexResults(String strUser, StringParser results) {
		Index.FeedResults(FChannel, strUser, results);
	}     

	private void SendListNode(String strUser, StringParser sp) {
		/*
		 * strUser, details within a list
		 */

		Boolean bAll = sp.GetTokenBool();
		String strList = sp.GetToken();
		String strPath = sp.GetToken();
		
		Log.debug("Chat:SendListNode  %s requested  %s   from %s", strUser, strPath, strList);
		
		FTList lst = fileLists.getItem(strList);
		if (lst == null) {
			Log.error("Chat::SendListNode  list %s not found",strList);
			return;
		}
		
		if (lst.isLoaded()) {
			doSendListNode(strUser, lst, strPath, bAll);
		} else {
			if (lst.metadata.getBoolean("cached") && lst.exists()) {
				//Load from disk if cached
				Utils.RunInThread(() -> {
					Log.debug("Chat::SendListNode: Loading a cached list from disk ");
					if (!lst.load()) {
						Log.error("Chat::SendListNode  Error Loading list: %s",strList);
						return;
					}
					doSendListNode(strUser, lst, strPath, bAll);	
				});
			} else { //list empty
				//Render a non-cached list
				lst.setOnProgress((nFolders, nFiles, bEnd) -> {
					if (bEnd)
						doSendListNode(strUser, lst, strPath, bAll);
					return false;
				});
				lst.renderList(true);
			}
		}	
	}

    private void doSendListNode(String strUser, FTList lst, String pathf, Boolean blnAll) {
		StringParser results = StringParser.InitialTokens("<sep>","IR", blnAll, "I2", lst.getName(), pathf);
		int nResults=0;
		for (FTFile f: lst.files) {
			if (!f.path.equalsIgnoreCase(pathf) || f.name.isEmpty()) continue;
			TagValues result = new TagValues();
			result.add("user", s.getNick());
			result.add("name", f.name);
			result.add("size", Long.valueOf(f.size));
			result.add("date", f.date);
			result.add("isFolder", f.isFolder);
			result.add("path", f.path);
			result.add("description", f.description);
			results.addToken(result.export());
			nResults++;
			if (nResults >= 500) break;  //limit results here
		}
		SendControlLineToUser(strUser, results.toString());
	}      
    
	private void SearchRoomFiles(String strSearch, String strUser, String strID, String sList) {
		Log.info("Chat::SearchRoomFiles   #%s, search arrived: %s   (list=%s)", FChannel, strSearch, sList);

		//If same room files with metadata loaded, skip straight to doSearch
		if ( list==null || list.isMeta() || !list.isLoaded()) {

			String strList = "";
			//room's default list, if not default
			if (rooms.isProperty(FChannel, "List"))
				strList = rooms.get(FChannel,"List");
			if (strList.isEmpty() || strList.equals(Main.i18n.tr("<default>")) || strList.equals("<default>"))
				strList = contacts.get("#default", "ListToSend");

			//Initialize list for room
			Log.debug("Chat::SearchRoomFiles  Initializing list for room: [%s]", strList);

			list = fileLists.getItem(strList.trim());
			if (list==null) {
				Log.error("Chat:SearchRoomFiles  list not found: " + strList);
				return;
			}

			//Send search
			if (!list.isMeta() && !SearchResults.checkSearch(strUser, strSearch, strList))
				return;

			list.setMine(true);

			//Transverse meta list
			if (list.isMeta()) {
				//Meta lists will be rendered in threads
				Utils.RunInThread(()-> {
					for (FTList l: list.lists) {
						if (!SearchResults.checkSearch(strUser, strSearch, l.getName())) 
							continue;

						//Skip lists not in client selection
						if (!sList.isEmpty() && !l.getName().equals(sList))
							continue;
						
						FTList lst = fileLists.getItem(l.getName());
						if (lst == null) continue;

						if (lst.isLoaded()) {
							doSearch(lst, strSearch, strUser, strID, sList);
						} else {
							if (lst.metadata.getBoolean("cached") && lst.exists()) {
								//Load from disk if cached
								if (!lst.load())
									continue;
								doSearch(lst, strSearch, strUser, strID, sList);
							} else { //list empty
								//Render a non-cached list
								lst.setOnProgress((nFolders, nFiles, bEnd) -> {
									if (bEnd)
										doSearch(lst, strSearch, strUser, strID, sList);
									return false;
								});
								lst.renderList(false);
							}
						}
					}			   	
				});
			} else {
				if (list.isLoaded()) {
					Utils.RunInThread(()-> {
						doSearch(list, strSearch, strUser, strID, sList);						
					});
				} else {
					if (list.metadata.getBoolean("cached") && list.exists()) {
						//Load from disk if cached

						Utils.RunInThread(()-> {
							Log.debug("Chat::SearchRoomFiles: Loading a cached list from disk ");
							if (!list.load()){
								Main.ErrorNotify(Main.i18n.tr("Error Loading list {0}: {1}", list.getName(), list.ListError), getStage()); 
								return;
							}
							doSearch(list, strSearch, strUser, strID, sList);	
						});
					} else { //list empty
						//Render a non-cached list
						list.setOnProgress((nFolders, nFiles, bEnd) -> {
							if (bEnd)
								doSearch(list, strSearch, strUser, strID, sList);
							return false;
						});
						list.renderList(true);
					}
				}
			}
		} else {
			//Previously rendered list
			if (!SearchResults.checkSearch(strUser, strSearch, list.getName()))
				return;
			Utils.RunInThread(()-> doSearch(list, strSearch, strUser, strID, sList));
		}
	}
	
    private void doSearch(FTList searchList, String strSearch, String strUser, String strID, String sList) {
		StringParser results = new StringParser();
		Boolean bAll = strID.equals("all");

		int nResults=0;
		if (searchList == null) return;

		for (FTFile f: searchList.files) {
			String filesearch = f.name + " " + f.category + " " + f.description;
			filesearch = filesearch.replaceAll("[-._]", " ");
			if (!filesearch.toLowerCase().contains(strSearch) || (f.size<=0)) continue;

			TagValues result = new TagValues();
			result.add("user", s.getNick());
			result.add("name", f.name);
			result.add("size", Long.valueOf(f.size));
			result.add("date", f.date);
			String strFolder = searchList.getFolder(f);
			result.add("folder", strFolder);
			result.add("alias", searchList.getAlias(strFolder));
			result.add("isFolder", f.isFolder);
			result.add("slots", DM.slotsString());
			result.add("path", f.path);
			result.add("category", f.category);
			result.add("description", f.description);
			result.add("room", FChannel);
			result.add("list", searchList.getName());

			results.addToken(result.export());
			nResults++;
			if (nResults >= 250) break;  //limit results here
		}

		Log.debug("Chat: Search in #%s: %s in list:%s  %d results found, size = %d", FChannel, strSearch, searchList.getName(), nResults, results.toString().length());
		if (nResults>0) {
			if (sList.isEmpty()) {

				SendControlLineToUser(strUser, StringParser.CH_SEP +"S1"+StringParser.CH_SEP + strSearch+StringParser.CH_SEP + strID+StringParser.CH_SEP + results.toString());
			} else {
				SendControlLineToUser(strUser, StringParser.Tokens("<sep>", "IR", bAll, "S1", sList, results.toString()));
			}

		}
	}	
	
	private void ProccessSearchResults(String strUser, StringParser results) {
		String strSearch = results.GetToken();
		String strID = results.GetToken();
		User user = getUser(strUser);

		//Discard overly long IDs
		if (strID.length()>60) strID = "";
		
		String strWindow = strID.isEmpty() ? FChannel : strID;
		
		Log.debug("Chat: Search RESULTS arrived from %s (port=%d), for search: %s  (size=%d)  ID=[%s]",
				  strUser, user.ServerPort, strSearch, results.toString().length(), strID);

		//Search window closed, discarding
		if (SearchResults.isClosedSearch(strSearch, strWindow)) {
			Log.debug("... dicarding results as search window was closed");
			return;
		}      
		
                
		if (!SearchResults.isSearchTab(strSearch, strWindow)) {
			String strWinId = strID.isEmpty() ? strSearch+":"+FChannel : strSearch+":" +strID;
			SystemMsg(String.format(
					  Main.i18n.tr("Search results arrived for:")+ 
					  " <span class=chatlink><a href=\"ftopia:search:%s\" title=\"" + Main.i18n.tr("click to see") +"\">%s</a></span>",
					  escapeHtml(strWinId), escapeHtml(strSearch)));
		}

		SearchResults.FeedResults(strSearch, strWindow, user, results);
	}

	private void activateSearchTab(String strWinId) {
		WM.selectTab("$" + strWinId);
	}          

	private static String escapeHtml(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("&#92;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	 private void checkCustomIcons() {
		 if (!Utils.FileExists(s.home+"data/img/player_play32.png")) {
			 Log.debug("Chat::setupWindow  copying custom icons for overriden theme");
			 String sout = s.home+"data/img";
			 String sin = s.homedir+"home/css/img/";
			 Utils.CopyFolder(sin, sout);
		 }
	 }
	 

	public Boolean isPublic() {
		return (!FPrivateRoom && !isDCC() && chatClient.IsConnected());
	}
		    
	public Boolean isPrivate() {
		return FPrivateRoom;
	}

	public Boolean isPrivateChat() {
		return joinTags.getBoolean("PrivateChat");
	}

	public Boolean isDCC() {
		return FSecureDirect;
	}
	
	public Boolean isSecret() {
		return Base.isMode(FMode, "s");
	}
	
	public String getRoomName() {
		return FChannel;
	}
	
	private Boolean isTextSelected() {
		return (Boolean) JSEditRun("isSelected()");
	}
	
	private String chatSelected() {
		String selected;
		
		try {
			selected = (String) chatView.getEngine().executeScript("getSelectedhtml()");
		} catch (Exception e) {
			return null;
		}
		
		if (selected != null && selected.isEmpty()) selected=null;
		
		return selected;
	}      
	
	private String editSelected() {
		String selected;
		
		try {
			selected = (String) JSEditRun("getSelectedhtml()");
		} catch (Exception e) {
			return null;
		}
		
		if (selected != null && selected.isEmpty()) selected=null;
		
		return selected;
	}            
	
	// KEYBOARD & HISTORY LOGIC
	
	private int FHistoryPointer = -1;
	private final List<String> historyLines = new ArrayList<>();
	private void AddLineToHistory(String strLine) {
		 String last = "";
		 // Avoid re-adding a line if repeated
		 FHistoryPointer = -1;
		 strLine = strLine.replace("'", "&#39;");
		 if (historyLines.size() > 0) 
			last = historyLines.get(historyLines.size() - 1);
		 if (!last.equals(strLine))
			historyLines.add(strLine);
			
		 if (historyLines.size() > 50) 
			historyLines.remove(0);
	}
	
	public Boolean checkemoticons(String html) {
		if (html == null)
			html = (String) JSEditRun("getcurline()");
		int nEmoticons = Utils.countTimes("/emoticons/", html);
			if (nEmoticons >= 50) {
				AlertMsg(Main.i18n.tr("Too many emoticons! (max 50 per line)") );
				JSEditRun("closepaste=true;");
				return true;
			} else
				JSEditRun("closepaste=false;");
		return false;
	}
 
	
// BUTTONS / EDITOR
	
	public void setupEditor() {
		if (FEditorSetup) return;
		FEditorSetup = true;

		setupFont();
		
		if (GarnoNo.stg.isFocused())
			FocusEditor(true);
	}

	public void FocusEditor(Boolean goback) {
		Tools.delayRun( 0.25, () -> {  	
			editView.requestFocus();
			JSEditRun("document.getElementById('editor').focus()");	
		});
	}
	
	@FXML
	private Button btnEmoticons;
	
	@FXML
	private WebView chatView;
	@FXML
	private WebView editView;
	@FXML
	private TableView tbUsers;

	final Node imgPlaylist  = new ImageView(new Image(Chat.class.getResourceAsStream("images/16media.png")));
	
	@FXML 
	private void handleSendAction(ActionEvent event) {
		String html = (String) JSEditRun("gethtml()");
		if (!Utils.isEmptyHTML(html) || FHTML) {
			SendLine(html);
		}

		s.nodeClient.resetIdleTime();
		FocusEditor(FWhisperLock.isEmpty());

		if (!FWhisperLock.isEmpty()) {
			if (isUser(FWhisperLock)) {
				doWhisper(FWhisperLock);
				JSEditRun("cursorAtEnd()");
				return;
			}
		}
	}

	@FXML 
	private void handleEmoticonsAction(ActionEvent event) {
		popup.setStage(getStage());
		popup.Show(btnEmoticons);	
	}
	
	@FXML 
	private void handleMultimediaAction(ActionEvent event) {
		if (WM.activate("|PlayList")) {
			PlayList.setup(FChannel);
			return;
		}
		
		if (!Main.checkWindowMemory()) return;
		
		Parent window;
		try {
			window = FXMLLoader.load(getClass().getResource("PlayList.fxml"), Main.i18n.getResources());

			 // Default Playlist server to this room
			 PlayList.setup(FChannel);

			 Tab tab = new Tab();
			 tab.setText(Main.i18n.tr("Playlist"));
			 tab.setGraphic(imgPlaylist);
			 tab.setId("|PlayList");
			 tab.setClosable(true);
			 tab.setContent(window);
			 tab.setOnSelectionChanged(e -> {
										WM.selectLastTab(tab);
									});
			 tab.setOnClosed(e -> {
										WM.restoreLastSelectedTab();
									});

			 WM.addSpecialTab(tab);
			 WM.selectTab(tab);
			 WM.checkTabIconify(tab);
		 } catch (IOException ex) {
			Log.error("Chat::handleMultimediaAction error: " + ex.getMessage());
		 }
	}
	     
	// JAVASCRIPT TOOLS
	private Object JSEditRun(String strCode) {
		try {
			return editView.getEngine().executeScript(strCode);
		} catch (Exception ex) {
			Log.error("JSEditRun exception: %s, when running: %s", ex.getMessage(), strCode);
			return null;
		}
	}
	
	private Object JSViewRun(String strCode) {
		try {
			return chatView.getEngine().executeScript(strCode);
		} catch (Exception ex) {
			Log.error("JSViewRun exception: %s, when running: %s", ex.getMessage(), strCode);
			return null;
		}
	}

	private void scrollOn() {
		JSViewRun("ScrollOn()");
	}
	
	private void scrollOff() {
		JSViewRun("ScrollOff()");
	}
		
	private void hideUserlistHeader() {
		Tools.delayRun( 0.2, () -> {
			Pane header = (Pane) tbUsers.lookup("TableHeaderRow");
			if (header == null) {
				Log.error("Table header not found");
				return;
			}
			header.setPrefHeight(0);
			header.setVisible(false);
		});
	}
		

	private void setBackgroundColor(String webcolor) {
		JSViewRun("setBackgroundColor('"+webcolor+"')");
		JSEditRun("setBackgroundColor('"+webcolor+"')");
	}
	
	public void loadCSS(String css) {
		String home = s.homedir + "home";
		home = home.replace("\\","/");

		String strFile;
		
		//Custom CSS to be loaded
		if (css.endsWith(".css")) {
			strFile = css.replace("\\","/");
			checkCustomIcons();
		} else if (css.equals("custom")) {
			strFile = (s.home+"data/custom.css").replace("\\","/");
			checkCustomIcons();
		} else 
			strFile = home + "/css/"+css+".css";
		
		if (!Utils.FileExists(strFile)) 
			strFile = home + "/css/style.css";
		
		String strCss = "loadCSS('file:/"+strFile + "')";
		
		 if(!OSUtils.isWindows())
			 strCss = strCss.replace("file:/", "file:");
		
		JSViewRun(strCss);
		JSEditRun(strCss);
	}
	
	int nChatLines = 0;
	private void AddLine(String strUser, String strHash, int nLine, String html) {
		nChatLines++;

		String home = s.homedir + "home/img/emoticons/";
		home = home.replace("\\", "/");
		html = html.replace("{HOME}", home);
		
		Boolean aboutme = Utils.stripHTML(html).toLowerCase().contains(o.User.Nick.toLowerCase());
		Boolean mine =  strUser.equalsIgnoreCase(o.User.Nick);
		
		String strImage;
		if (strHash.startsWith("http")) 
			strImage = String.format("<img src=\"%s\" height=32 width=32 />", escapeHtml(strHash) );
		else
			strImage = Gravatar.ImageFromHash(strHash, 28);
		
		String lineData =  "<div class=\"post " + Utils.getValidID(strUser) + " l"+nLine + (mine ? " mine" : " others") + "\">" +
							getCloseButton(strUser, nLine) + 
							"<table" + (!(nChatLines % 2 != 0) ? " class=\"odd\"" : "") + "><tr>" + // odd
							"<td id=\"h\"" + (aboutme ? " class=\"meh\"" : "") + " >" + Utils.getChatHour() + "</td>" +
							"<td id=\"a\">" + strImage + "</td><td id=\"u\">" + escapeHtml(strUser) + ":&nbsp;</td>" +
							"<td id=\"t\"" + (aboutme ? " class=\"me\"" : "") + ">" + PrepareText(html) + "</td></tr></table></div>";

		JSViewRun("addLine('" + lineData + "')");
		
		if (aboutme) {
			WM.markTab("#" + FChannel, "blue");
			if (o.Chat.AlertOnMention)			
				Tools.play(o.Sound.Alert);
			
			if (Base.isMode(FUser.Mode, "a") || Base.isMode(FUser.Mode, "b"))
				if (!ContactsList.getStatusLine().isEmpty())
					SendLine(getAwayLine());
		} else 
			WM.markTab("#" + FChannel, "red");

		if (FLog) addLog(lineData);

		if (contacts.exist(strUser) && !contacts.get(strUser, "AvatarHash").equals(strHash))
			contacts.put(strUser, "AvatarHash", strHash);
	}
	
    private String getAwayLine() {
		String away = replaceBulkIcons(ContactsList.getStatusLine());
		away = "<span style='color: red;'>" + away + "</span>";
		return StringParser.Tokens("<sep>", "AWAY", away);
	}
}
