package garnono;

import org.norlenix.core.model.User;
import org.norlenix.core.util.StringParser;

/**
 * Search tabs ("$search:window") and the results fed into them.
 */
public class SearchResults {

    public static boolean isSearchTab(String search, String window) {
        return false;
    }

    public static void resetSearch(String search, String window) {
    }

    public static boolean isClosedSearch(String search, String window) {
        return false;
    }

    /** True when a search of this user may be answered from this list. */
    public static boolean checkSearch(String user, String search, String list) {
        return true;
    }

    public static void FeedResults(String search, String window, User from, StringParser results) {
    }
}
