package org.norlenix.gui.popup;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.stage.Popup;

import garnono.Chat;
import garnono.FTStage;

/**
 * The emoticons popup of a chat room. Its icons are filled in by a later issue: for now it
 * knows no icons and shows empty.
 */
public class PopupIcons extends Popup {

    /** Called with the icon picked: its url ("{HOME}..." or "http-url SEP origin") and name. */
    public interface PopupIconsCallback {
        void onSelected(String strURL, String strName);
    }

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
     * Shows the popup above the button, moved by the offsets.
     */
    public void Show(Button btn) {
        Point2D p = btn.localToScreen(0, 0);
        show(btn, p.getX() - offsetX, p.getY() - offsetY);
    }

    /**
     * The url of the emoticon with this name, or null when there is none.
     */
    public static String findIcon(String strName) {
        return null;    // no emoticons yet (later issue)
    }

    /**
     * Saves a picture from the chat as a custom emoticon (later issue).
     */
    public static void addCustomIcon(String strName, String strURL, String strOrigin, FTStage stage) {
    }

    /**
     * Records an emoticon as recently used (later issue).
     */
    public void add2Recent(String strURL, String strName) {
    }
}
