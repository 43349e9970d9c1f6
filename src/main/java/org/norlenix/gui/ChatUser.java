package org.norlenix.gui;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.norlenix.core.model.User;

/**
 * A row of a chat room's user table: a nick and the User behind it.
 * The table columns read the "name" and "icon" properties (PropertyValueFactory); the cells
 * draw the icons from the user's state.
 */
public class ChatUser {

    public User user;                       // the room member

    private final StringProperty name;      // nick
    private final StringProperty icon;      // the user state the icon cell shows; never null

    public ChatUser(String strNick, User user) {
        this.user = user;
        name = new SimpleStringProperty(strNick);
        icon = new SimpleStringProperty(iconState());
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getIcon() {
        return icon.get();
    }

    public StringProperty iconProperty() {
        return icon;
    }

    /**
     * Redraws the row's icon after the user's state changed (it may be called off the FX thread):
     * a new state value makes the table update the cell.
     */
    public void refresh() {
        Platform.runLater(() -> icon.set(iconState()));
    }

    // mode letters plus "w" when firewalled: what the icon cell depends on
    private String iconState() {
        return user.Mode + (user.isFirewalled() ? "w" : "");
    }
}
