package org.norlenix.gui.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.layout.Pane;

import org.norlenix.core.model.TagList;

/**
 * A tag chooser for filtering. Its controls are filled in by a later issue: for now no tag can
 * be selected.
 */
public class TagsFilter {

    private final String prompt;
    private final List<String> selected = new ArrayList<>();    // selected tags
    private Pane parent;                                        // pane that holds the filter
    private TagList tags;                                       // tags offered
    private Consumer<List<String>> onChanged;                   // called with the selected tags

    public TagsFilter(String strPrompt) {
        prompt = strPrompt;
    }

    public void setParent(Pane parent) {
        this.parent = parent;
    }

    public void setOnChanged(Consumer<List<String>> cb) {
        onChanged = cb;
    }

    public void setCustomTags(TagList tags) {
        this.tags = tags;
    }

    /** Whether the tag is selected. */
    public boolean contains(String strTag) {
        return selected.contains(strTag);
    }

    /** Unselects all tags. */
    public void clear() {
        selected.clear();
    }
}
