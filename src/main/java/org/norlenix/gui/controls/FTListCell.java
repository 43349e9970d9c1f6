package org.norlenix.gui.controls;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import garnono.Lists;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;

import static garnono.Main.i18n;

/**
 * The graphic of a file list's row in the lists view: its icon (own, multi-list or received),
 * name, number of files and tags; the default list says so.
 */
public class FTListCell extends HBox {

    public FTListCell(FTList lst, Boolean mine, double width) {
        super(6);
        setPrefWidth(width);
        if (lst == null)        // a name no more in the index, drawn before the view is refreshed
            return;
        if (!mine)
            lst.loadMetadata(true);
        String strIcon = lst.isMeta() ? "list-meta.png" : mine ? "16lists.png" : "16listrec.png";
        ImageView icon = new ImageView(new Image(Lists.class.getResourceAsStream("images/" + strIcon)));
        icon.setFitWidth(16);
        icon.setFitHeight(16);
        Label lblName = new Label(lst.getName());
        lblName.setStyle("-fx-font-weight: bold;");
        String strDetails = lst.metadata.getInt("nFiles") + " " + i18n.tr("Files") + "  " + lst.metadata.get("tags");
        if (mine && lst.getName().equals(Contacts.getInstance().get("#default", "ListToSend")))
            strDetails += "  (" + i18n.tr("Default List") + ")";
        getChildren().addAll(icon, new VBox(lblName, new Label(strDetails)));
    }
}
