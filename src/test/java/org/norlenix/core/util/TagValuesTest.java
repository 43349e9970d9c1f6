/*
 * Checks TagValues: setting, overwriting and removing tags, typed reads with defaults for missing
 * tags, and two encodings, toString and export. Both round-trip values that hold CH_SEP, line
 * breaks, '&', '=' and '%'.
 */
package org.norlenix.core.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TagValuesTest {

    @Test
    void setGetAndTypedValues() {
        TagValues tv = new TagValues();
        tv.set("name", "bob");
        tv.set("PrivateChat", true);
        tv.set("Port", 4000);
        tv.add("size", 12L);
        // A second set replaces the value. The long added with add reads back through getInt.
        tv.set("name", "ann");
        assertEquals("ann", tv.get("name"));
        assertTrue(tv.getBoolean("PrivateChat"));
        assertEquals(4000, tv.getInt("Port"));
        assertEquals(12, tv.getInt("size"));
        // missing tags
        assertEquals("", tv.get("none"));
        assertFalse(tv.getBoolean("none"));
        assertEquals(0, tv.getInt("none"));
        tv.remove("name");
        assertFalse(tv.tagExists("name"));
        assertTrue(tv.tagExists("Port"));
    }

    @Test
    void toStringParsesBack() {
        TagValues tv = new TagValues();
        tv.set("welcome", "a=b&c d\nè" + StringParser.CH_SEP + "%");
        tv.set("Channel", "room");
        tv.set("empty", "");
        String s = tv.toString();
        // The encoded text has no CH_SEP or newline, so it can travel inside a token or a line.
        assertFalse(s.contains(StringParser.CH_SEP.toString()) || s.contains("\n"));
        TagValues back = new TagValues(s);
        assertEquals(s, back.toString());
        assertEquals("a=b&c d\nè" + StringParser.CH_SEP + "%", back.get("welcome"));
        // A tag with an empty value is kept.
        assertTrue(back.tagExists("empty"));

        TagValues more = new TagValues("x=1");
        // append merges the parsed tags into the existing ones, so x is kept.
        more.append(s);
        assertEquals("room", more.get("Channel"));
        assertEquals(1, more.getInt("x"));
    }

    @Test
    void exportImportRoundTrip() {
        TagValues tv = new TagValues();
        tv.set("name", "song.mp3");
        tv.set("description", "line1\nline2 " + StringParser.CH_SEP);
        tv.set("isFolder", false);
        String e = tv.export();
        assertFalse(e.contains(StringParser.CH_SEP.toString()) || e.contains("\n"));
        // survives being a token of a StringParser stream
        StringParser sp = new StringParser(StringParser.Tokens("S1", e, "next"));
        sp.GetToken();
        // Import undoes export, and the rebuilt tags print the same as the original.
        TagValues back = new TagValues(TagValues.Import(sp.GetToken()));
        assertEquals(tv.toString(), back.toString());
        // The following token is intact, so the exported text did not split the stream.
        assertEquals("next", sp.GetToken());
    }
}
