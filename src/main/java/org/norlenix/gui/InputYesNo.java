package org.norlenix.gui;

import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import garnono.FTStage;

/**
 * A modal yes/no question. create() shows it and returns at once; the callback gets true for
 * Yes (on the FX thread).
 */
public class InputYesNo {

    public static void create(String strQuestion, FTStage owner, Consumer<Boolean> cb) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, strQuestion, ButtonType.YES, ButtonType.NO);
        alert.setHeaderText(null);
        if (owner != null)
            alert.initOwner(owner);
        alert.setOnHidden(e -> cb.accept(alert.getResult() == ButtonType.YES));
        alert.show();
    }
}
