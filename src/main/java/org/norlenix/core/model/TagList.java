package org.norlenix.core.model;

import java.util.ArrayList;

/**
 * Tags of the lists filter.
 */
public class TagList extends ArrayList<Tag> {

    /** Adds the tags of a list's "tags" metadata (comma separated) that are not there yet. */
    public void addTags(String strTags) {
        for (String name : strTags.split(",")) {
            String t = name.trim();
            if (!t.isEmpty() && stream().noneMatch(tag -> tag.tag.equals(t))) {
                Tag tag = new Tag();
                tag.tag = t;
                add(tag);
            }
        }
    }
}
