package org.norlenix.gui.popup;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Popup;

import garnono.Chat;
import garnono.FTStage;
import garnono.Main;
import org.norlenix.core.model.Status;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;

/**
 * The emoticons popup of a chat room: a tab of the recently used emoticons, one per subfolder of
 * the shipped folder home/img/emoticons/ and one of the custom emoticons saved from the chat.
 * A shipped emoticon's url is "file:/{HOME}sub/file" ("file:{HOME}sub/file" off Windows), where
 * the chat puts the emoticons folder for {HOME}; a custom one is "http-url SEP origin".
 */
public class PopupIcons extends Popup {

    /** Called with the icon picked: its url ("{HOME}..." or "http-url SEP origin") and name. */
    public interface PopupIconsCallback {
        void onSelected(String strURL, String strName);
    }

    private static final int MAX_RECENT = 20;
    /** Custom emoticons in the user's data folder: name=url SEP origin. */
    private static final String CUSTOM_FILE = "data/customicons.properties";

    private Chat chat;                      // room that owns the popup
    private FTStage stage;                  // detached window of the room, or null
    private PopupIconsCallback callback;
    private int offsetX, offsetY;           // popup position left of / above the button

    public PopupIcons() {
        setAutoHide(true);
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public void setStage(FTStage stage) {
        this.stage = stage;
    }

    public void Register(PopupIconsCallback cb) {
        callback = cb;
    }

    public void setOffsets(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Shows the popup above the button, moved by the offsets. The tabs are built anew each time,
     * so recent and custom emoticons are current.
     */
    public void Show(Button btn) {
        getContent().setAll(buildTabs());
        Point2D p = btn.localToScreen(0, 0);
        show(btn, p.getX() - offsetX, p.getY() - offsetY);
    }

    private TabPane buildTabs() {
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setPrefSize(340, 380);
        tabs.setStyle("-fx-background-color: white; -fx-border-color: gray;");

        Map<String, String> recent = new LinkedHashMap<>();
        for (String entry : Status.getInstance().RecentIcons) {
            StringParser sp = new StringParser(entry);
            recent.put(sp.GetToken(), sp.toString());
        }
        addTab(tabs, Main.i18n.tr("Recently used"), recent);
        for (File dir : sorted(new File(home()).listFiles(File::isDirectory)))
            addTab(tabs, dir.getName(), folderIcons(dir));
        Properties custom = customIcons();
        Map<String, String> icons = new LinkedHashMap<>();
        for (String name : new TreeSet<>(custom.stringPropertyNames()))
            icons.put(name, custom.getProperty(name));
        addTab(tabs, Main.i18n.tr("Custom icons"), icons);
        return tabs;
    }

    /** A tab of image buttons, name to url; none when there are no icons. */
    private void addTab(TabPane tabs, String strTitle, Map<String, String> icons) {
        if (icons.isEmpty())
            return;
        FlowPane pane = new FlowPane(4, 4);
        pane.setPadding(new Insets(6));
        icons.forEach((name, url) -> {
            // the picture itself: {HOME} filled in, a web picture's origin left out
            String src = new StringParser(url.replace("{HOME}", home())).GetToken();
            Button btn = new Button(null, new ImageView(new Image(src, 32, 32, true, true, true)));
            btn.setTooltip(new Tooltip(name));
            btn.setOnAction(e -> {
                hide();
                add2Recent(url, name);
                callback.onSelected(url, name);
            });
            pane.getChildren().add(btn);
        });
        ScrollPane scroll = new ScrollPane(pane);
        scroll.setFitToWidth(true);
        tabs.getTabs().add(new Tab(strTitle, scroll));
    }

    /**
     * The url of the emoticon with this name (file name without extension, any case), or null when
     * there is none. A custom emoticon comes before a shipped one of the same name.
     */
    public static String findIcon(String strName) {
        Properties custom = customIcons();
        for (String name : custom.stringPropertyNames()) {
            if (name.equalsIgnoreCase(strName))
                return custom.getProperty(name);
        }
        for (File dir : sorted(new File(home()).listFiles(File::isDirectory))) {
            for (Map.Entry<String, String> icon : folderIcons(dir).entrySet()) {
                if (icon.getKey().equalsIgnoreCase(strName))
                    return icon.getValue();
            }
        }
        return null;
    }

    /**
     * Saves a picture from the chat as a custom emoticon, kept as "url SEP origin"; one of the same
     * name is replaced.
     */
    public static void addCustomIcon(String strName, String strURL, String strOrigin, FTStage stage) {
        Properties custom = customIcons();
        custom.setProperty(strName, strURL + StringParser.CH_SEP + strOrigin);
        File file = new File(Status.getInstance().home + CUSTOM_FILE);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            custom.store(out, null);
        } catch (IOException e) {
            Log.error("PopupIcons: cannot write " + file + ": " + e);
        }
    }

    /**
     * Records an emoticon as recently used (Status.RecentIcons, saved). A url with the emoticons
     * folder filled in gets {HOME} back.
     */
    public void add2Recent(String strURL, String strName) {
        String url = strURL.replace(home(), "{HOME}");
        Status s = Status.getInstance();
        s.RecentIcons.removeIf(entry -> entry.substring(entry.indexOf(StringParser.CH_SEP) + 1).equals(url));
        s.RecentIcons.add(0, strName + StringParser.CH_SEP + url);
        if (s.RecentIcons.size() > MAX_RECENT)
            s.RecentIcons.remove(MAX_RECENT);
        Status.save();
    }

    /** The shipped emoticons folder, with "/" separators, as the chat fills in {HOME}. */
    private static String home() {
        return (Status.getInstance().homedir + "home/img/emoticons/").replace("\\", "/");
    }

    /** The emoticons of a subfolder by file name: name to url. */
    private static Map<String, String> folderIcons(File dir) {
        Map<String, String> icons = new LinkedHashMap<>();
        for (File file : sorted(dir.listFiles(File::isFile))) {
            String url = "file:/{HOME}" + dir.getName() + "/" + file.getName();
            if (!OSUtils.isWindows())
                url = url.replace("file:/", "file:");
            icons.put(Utils.getFilenameOnly(file), url);
        }
        return icons;
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    private static Properties customIcons() {
        Properties custom = new Properties();
        File file = new File(Status.getInstance().home + CUSTOM_FILE);
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                custom.load(in);
            } catch (IOException e) {
                Log.error("PopupIcons: cannot read " + file + ": " + e);
            }
        }
        return custom;
    }
}
