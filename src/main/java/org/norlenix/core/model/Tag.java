package org.norlenix.core.model;

/**
 * A tag of the lists filter.
 */
public class Tag {
    public String tag = "";
    /** Colour as "#RRGGBB". */
    public String color = "";
    public boolean visible = true;
    /** Built-in tag (Multi List, Cached, ...) rather than one from a list. */
    public boolean special;
}
