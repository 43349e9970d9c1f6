package org.norlenix.gui.dialogs;

import garnono.Main;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Log;

/**
 * The preferences window ("|Preferences"): page 2 the advanced options of the GUI (the yes/no
 * Options, saved at once), page 4 the custom colours of the chat (data/custom.css, the theme that
 * overrides the rooms'), page 6 the custom messages of the chat menus (Status.CustomMessages).
 */
public class PreferencesAdvancedDialog {

    private static final List<Integer> PAGES = List.of(2, 4, 6);
    private static TabPane pages;

    /** The window's content. */
    public static Parent getView() {
        Options o = Options.getInstance();
        Status s = Status.getInstance();
        VBox gui = new VBox(6);
        gui.setPadding(new Insets(8));
        for (Field f : Options.class.getFields()) {
            if (f.getType() != boolean.class) continue;
            CheckBox cb = new CheckBox(f.getName());
            try {
                cb.setSelected(f.getBoolean(o));
            } catch (IllegalAccessException e) {
                Log.error("Preferences: " + e);
            }
            cb.setOnAction(e -> {
                try {
                    f.setBoolean(o, cb.isSelected());
                    Options.save();
                } catch (IllegalAccessException ex) {
                    Log.error("Preferences: " + ex);
                }
            });
            gui.getChildren().add(cb);
        }
        Path custom = Path.of(s.home, "data", "custom.css");
        Path css = Files.exists(custom) ? custom : Path.of(s.homedir, "home", "css", "style.css");
        String text = "";
        try {
            text = Files.readString(css);
        } catch (IOException e) {
            Log.error("Preferences: " + e);
        }
        pages = new TabPane(new Tab(Main.i18n.tr("Advanced"), gui),
                textPage(Main.i18n.tr("Custom Colors"), text, colours -> {
                    try {
                        Files.createDirectories(custom.getParent());
                        Files.writeString(custom, colours);
                    } catch (IOException e) {
                        Main.ErrorNotify(e.getMessage());
                    }
                }),
                textPage(Main.i18n.tr("Custom Messages"), s.CustomMessages, messages -> {
                    s.CustomMessages = messages;
                    Status.save();
                    s.nodeClient.notifyListeners(NodeClient.NodeNotify.nnRedoCustomMessages, "");
                }));
        pages.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        return pages;
    }

    // a text to edit, which Save hands to the saver
    private static Tab textPage(String title, String text, Consumer<String> saver) {
        TextArea area = new TextArea(text);
        Button save = new Button(Main.i18n.tr("Save"));
        save.setOnAction(e -> saver.accept(area.getText()));
        VBox page = new VBox(6, area, save);
        page.setPadding(new Insets(8));
        return new Tab(title, page);
    }

    /** Shows the page (2, 4 or 6) of an open preferences window. */
    public static void selectPage(int page) {
        if (pages != null && PAGES.contains(page)) pages.getSelectionModel().select(PAGES.indexOf(page));
    }

    /** Brings the GUI section, the advanced page, to the front. */
    public static void selectGUI() {
        selectPage(2);
    }
}
