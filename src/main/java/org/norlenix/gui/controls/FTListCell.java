package org.norlenix.gui.controls;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.norlenix.core.model.FTList;

/**
 * The graphic of a file list's row in the lists view. For now it shows the list's name; the
 * full row is filled in by a later issue.
 */
public class FTListCell extends HBox {

    public FTListCell(FTList lst, Boolean mine, double width) {
        setPrefWidth(width);
        getChildren().add(new Label(lst.getName()));
    }
}
