package org.norlenix.gui;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import garnono.GarnoNo;
import garnono.Main;
import org.norlenix.core.util.Log;

/**
 * Small GUI utilities.
 */
public class Tools {

    // node property holding the style class set by setStyleClass
    private static final String STYLE_CLASS_KEY = "Tools.styleClass";

    /**
     * Runs r on the FX thread after the given seconds. Callable from any thread.
     */
    public static void delayRun(double seconds, Runnable r) {
        Platform.runLater(() -> {
            PauseTransition pause = new PauseTransition(Duration.seconds(seconds));
            pause.setOnFinished(e -> r.run());
            pause.play();
        });
    }

    /**
     * Plays a sound file.
     */
    public static void play(String strFile) {
        try {
            new AudioClip(new File(strFile).toURI().toString()).play();
        } catch (RuntimeException ex) {
            Log.error("Tools::play  can't play " + strFile + ": " + ex);
        }
    }

    /**
     * Runs an editing command (document.execCommand: "copy", "paste", ...) in a web view.
     */
    public static void execCMD(String strCmd, WebView view) {
        view.getEngine().executeScript("document.execCommand('" + strCmd + "')");
    }

    /**
     * Copies the items of menu src into menu dst (text, accelerator and action; submenus too).
     * A MenuItem can only belong to one menu, so each item is cloned.
     */
    public static void copyMenu(Menu src, Menu dst) {
        for (MenuItem item : src.getItems()) {
            MenuItem copy;
            if (item instanceof SeparatorMenuItem) {
                copy = new SeparatorMenuItem();
            } else if (item instanceof Menu) {
                copy = new Menu(item.getText());
                copyMenu((Menu) item, (Menu) copy);
            } else {
                copy = new MenuItem(item.getText());
                copy.setAccelerator(item.getAccelerator());
                copy.setOnAction(item.getOnAction());
            }
            copy.setDisable(item.isDisable());
            copy.setVisible(item.isVisible());
            dst.getItems().add(copy);
        }
    }

    /**
     * The current date and time, e.g. "2016-10-18 22:49:05".
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The colour as "#rrggbb".
     */
    public static String getWebColor(Color c) {
        return String.format("#%02x%02x%02x",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }

    /**
     * Opens a file with the program the system has for it.
     */
    public static void open(String strPath) {
        try {
            GarnoNo.instance.getHostServices().showDocument(new File(strPath).toURI().toString());
        } catch (Exception ex) {
            Log.error("Tools::open  can't open " + strPath + ": " + ex);
        }
    }

    /**
     * Sets the node's style class, replacing the one set before through this method.
     */
    public static void setStyleClass(Node node, String strClass) {
        Object old = node.getProperties().put(STYLE_CLASS_KEY, strClass);
        if (old != null) {
            node.getStyleClass().remove(old);
        }
        node.getStyleClass().add(strClass);
    }

    /**
     * The time elapsed since ts, in words: "12 seconds", "1 min", "5 min", "1 hour", "3 days"...
     */
    public static String readableDistanceOfTime(Timestamp ts) {
        long secs = (System.currentTimeMillis() - ts.getTime()) / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        long days = hours / 24;
        if (mins < 1)
            return Main.i18n.trn("1 second", "{0} seconds", secs, secs);
        if (hours < 1)
            return mins == 1 ? Main.i18n.tr("1 min") : Main.i18n.tr("{0} min", mins);
        if (days < 1)
            return hours == 1 ? Main.i18n.tr("1 hour") : Main.i18n.tr("{0} hours", hours);
        return days == 1 ? Main.i18n.tr("1 day") : Main.i18n.tr("{0} days", days);
    }
}
