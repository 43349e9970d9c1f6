/*
 * Two checks on the running program. The first starts it through TestApp.start, reads the sidebar
 * tree's top-level labels on the JavaFX thread, and checks the main stage, the home button's text
 * and the user's home folder. The second switches the shared translator to Italian for a few
 * lookups, then back to English.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Status;

/**
 * The start opens the main window with the home button and the window sidebar's tree, and makes
 * the user data folder; the texts come from the Italian bundle with an Italian locale.
 */
class StartTest {

    @Test
    void startOpensMainWindowWithSidebarTree() throws Exception {
        TestApp.start();
        // The tree may only be read on the FX application thread, so a future carries the label
        // list back to the test thread.
        CompletableFuture<List<String>> tree = new CompletableFuture<>();
        Platform.runLater(() -> tree.complete(Windows.instance.rootItem.getChildren().stream()
                .map(item -> item.getValue()).collect(Collectors.toList())));
        // get waits at most 10 s; a timeout throws, which fails the test.
        assertEquals(List.of("Rooms", "Messages", "Walls", "Lists", "Indexes", "Searches", "Logs", "Profiles", "Others"),
                tree.get(10, TimeUnit.SECONDS));
        assertTrue(GarnoNo.stg.isShowing());
        assertEquals("Home", Main.getHomeButton().getText());
        assertTrue(new File(Status.getInstance().home).isDirectory());
    }

    @Test
    void italianTextsAndPlurals() {
        // The finally restores English even when an assertion fails, since other tests compare
        // English texts such as "Home" or "alice posted a voice message".
        try {
            Main.i18n.setLocale(Locale.ITALIAN);
            assertEquals("Cancella", Main.i18n.tr("Delete"));
            assertEquals("Tutti i canali", Main.i18n.tr("All rooms"));      // the /INDEXALL tab
            assertEquals("In arrivo: a.txt 3 MB alle 10:00", Main.i18n.tr("Downloading: {0} {1} at {2}", "a.txt", "3 MB", "10:00"));
            assertEquals("Metti l'alias per /tmp/a", Main.i18n.tr("Enter Alias for Share: {0}", "/tmp/a"));
            // trn gets the singular and plural keys, then the count that picks the form and the
            // value for {0}: 1 gives the singular, 3 gives the plural with 3 filled in.
            assertEquals("1 utente", Main.i18n.trn("1 User", "{0} Users", 1, 1));
            assertEquals("3 utenti", Main.i18n.trn("1 User", "{0} Users", 3, 3));
            // a text the bundle lacks stays English
            assertEquals("No such text", Main.i18n.tr("No such text"));
        } finally {
            Main.i18n.setLocale(Locale.ENGLISH);
        }
        // Back in English, a key comes out unchanged and the plural takes the count.
        assertEquals("Delete", Main.i18n.tr("Delete"));
        assertEquals("3 Users", Main.i18n.trn("1 User", "{0} Users", 3, 3));
    }
}
