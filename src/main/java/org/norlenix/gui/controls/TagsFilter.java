package org.norlenix.gui.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;

import org.norlenix.core.model.Tag;
import org.norlenix.core.model.TagList;

/**
 * A tag chooser for filtering: the prompt, the selected tags, then a toggle per other visible tag
 * (in the tag's colour). Toggling one tells onChanged the selected tags.
 */
public class TagsFilter {

    private final String prompt;
    private final List<String> selected = new ArrayList<>();    // selected tags
    private Pane parent;                                        // pane that holds the filter
    private TagList tags = new TagList();                       // tags offered
    private Consumer<List<String>> onChanged;                   // called with the selected tags

    public TagsFilter(String strPrompt) {
        prompt = strPrompt;
    }

    public void setParent(Pane parent) {
        this.parent = parent;
        show();
    }

    public void setOnChanged(Consumer<List<String>> cb) {
        onChanged = cb;
    }

    public void setCustomTags(TagList tags) {
        this.tags = tags;
        show();
    }

    /** Whether the tag is selected. */
    public boolean contains(String strTag) {
        return selected.contains(strTag);
    }

    /** Unselects all tags. */
    public void clear() {
        selected.clear();
        show();
    }

    // the prompt, the selected tags, then a toggle per other visible tag
    private void show() {
        if (parent == null)
            return;
        parent.getChildren().setAll(new Label(prompt));
        for (String strTag : selected)
            addToggle(strTag, tags.stream().filter(t -> t.tag.equals(strTag)).map(t -> t.color).findFirst().orElse(""));
        for (Tag tag : tags)
            if (tag.visible && !selected.contains(tag.tag))
                addToggle(tag.tag, tag.color);
    }

    private void addToggle(String strTag, String strColor) {
        ToggleButton tb = new ToggleButton(strTag);
        tb.setSelected(selected.contains(strTag));
        tb.setStyle((strColor.isEmpty() ? "" : "-fx-background-color: " + strColor + "; -fx-text-fill: white; ")
                + (tb.isSelected() ? "-fx-font-weight: bold;" : "-fx-opacity: 0.7;"));
        tb.setOnAction(e -> {
            if (tb.isSelected())
                selected.add(strTag);
            else
                selected.remove(strTag);
            if (onChanged != null)
                onChanged.accept(new ArrayList<>(selected));
        });
        parent.getChildren().add(tb);
    }
}
