package org.norlenix.gui;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.Node;

import garnono.FTStage;

/**
 * A modal text input. create() shows the dialog and returns at once; the callback gets the
 * answer on the FX thread. An empty text is refused unless acceptEmpty() is called.
 */
public class InputQuery {

    /** The answer: bOk is false when the dialog was cancelled. */
    public interface InputQueryCallback {
        void onResult(Boolean bOk, String strValue);
    }

    /** Also checks the text before OK: onValidate returns "" when valid, otherwise the error shown. */
    public interface InputQueryValidateCallback extends InputQueryCallback {
        String onValidate(String strValue);
    }

    private static InputQuery last;         // the dialog created last (see acceptEmpty)

    private final BooleanProperty acceptEmpty = new SimpleBooleanProperty(false);

    private InputQuery(String strPrompt, String strInitial, FTStage owner, InputQueryCallback cb) {
        TextInputDialog dialog = new TextInputDialog(strInitial);
        dialog.setTitle(strPrompt);
        dialog.setHeaderText(strPrompt);
        if (owner != null)
            dialog.initOwner(owner);

        TextField editor = dialog.getEditor();
        Node btnOk = dialog.getDialogPane().lookupButton(ButtonType.OK);
        btnOk.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !acceptEmpty.get() && editor.getText().trim().isEmpty(),
                editor.textProperty(), acceptEmpty));
        if (cb instanceof InputQueryValidateCallback) {
            // a refused text keeps the dialog open and shows the error
            btnOk.addEventFilter(ActionEvent.ACTION, e -> {
                String strError = ((InputQueryValidateCallback) cb).onValidate(editor.getText().trim());
                if (!strError.isEmpty()) {
                    dialog.setContentText(strError);
                    e.consume();
                }
            });
        }
        dialog.setOnHidden(e -> {
            String strResult = dialog.getResult();
            cb.onResult(strResult != null, strResult == null ? "" : strResult.trim());
        });
        dialog.show();
    }

    public static void create(String strPrompt, FTStage owner, InputQueryCallback cb) {
        create(strPrompt, "", owner, cb);
    }

    public static void create(String strPrompt, String strInitial, FTStage owner, InputQueryCallback cb) {
        last = new InputQuery(strPrompt, strInitial, owner, cb);
    }

    /**
     * Lets the dialog created last accept an empty text.
     */
    public static void acceptEmpty() {
        if (last != null)
            last.acceptEmpty.set(true);
    }
}
