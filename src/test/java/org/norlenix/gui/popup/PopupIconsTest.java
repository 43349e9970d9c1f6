package org.norlenix.gui.popup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;

/**
 * findIcon finds the shipped emoticons (home/img/emoticons/ of the repo) and the custom ones saved
 * by addCustomIcon (in target/testhome).
 */
class PopupIconsTest {

    @Test
    void findsShippedAndCustomIcons() {
        // any case; {HOME} filled in as the chat does gives a file: url of the shipped picture
        String home = (Status.getInstance().homedir + "home/img/emoticons/").replace("\\", "/");
        String url = PopupIcons.findIcon("Smile");
        assertTrue(url.endsWith("{HOME}basic/smile.png"), url);
        assertTrue(new File(URI.create(url.replace("{HOME}", home))).isFile());
        assertNull(PopupIcons.findIcon("nosuchicon"));

        PopupIcons.addCustomIcon("CatWave", "http://example.com/cat.gif", "bob", null);
        assertEquals("http://example.com/cat.gif" + StringParser.CH_SEP + "bob", PopupIcons.findIcon("catwave"));
    }
}
