package org.norlenix.gui.dialogs;

import garnono.ContactsList;
import garnono.FTStage;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Status;

/**
 * Controller of ContactProperties.fxml, the contact's properties dialog (it shows the contact
 * named by Status.CurrentContact): the notes, saved in Contacts as the property "Notes".
 */
public class ContactProperties {

    private static FTStage stage;       // window that opened the dialog, or null
    private static ContactProperties me;    // the dialog shown last

    @FXML
    private AnchorPane root;
    @FXML
    private Label lblContact;
    @FXML
    private TextArea taNotes;
    private String contact;

    @FXML
    private void initialize() {
        me = this;
        contact = Status.getInstance().CurrentContact;
        lblContact.setText(contact);
        taNotes.setText(Contacts.getInstance().get(contact, "Notes"));
        // the modal box that shows the dialog closes on a click: clicks inside stay here
        root.addEventHandler(MouseEvent.MOUSE_CLICKED, Event::consume);
    }

    /** Brings the notes section to the front. */
    public static void showNotes() {
        me.taNotes.requestFocus();
        me.taNotes.end();
    }

    public static void setStage(FTStage stage) {
        ContactProperties.stage = stage;
    }

    @FXML
    private void handleSave(ActionEvent event) {
        Contacts.getInstance().put(contact, "Notes", taNotes.getText());
        ContactsList.refresh();
        handleClose(event);
    }

    @FXML
    private void handleClose(ActionEvent event) {
        root.getScene().getWindow().hide();
    }
}
