package org.norlenix.i18n;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Base (English) message bundle: every text is its own key, so English needs no table. The
 * Italian texts are in Messages_it, whose missing keys fall through to this bundle.
 */
public class Messages extends ResourceBundle {

    @Override
    public Object handleGetObject(String msgid) {
        return msgid;
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.emptyEnumeration();
    }

    /**
     * The catalog lookup that trn uses: English has no table, so trn chooses the English singular
     * or plural by the count.
     */
    public Object lookup(String msgid) {
        return null;
    }

    public static long pluralEval(long n) {
        return n == 1 ? 0L : 1L;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    /** Holds every text, so that FXMLLoader finds each %key of a view. */
    @Override
    protected Set<String> handleKeySet() {
        return new AbstractSet<String>() {
            @Override
            public boolean contains(Object key) {
                return key instanceof String;
            }

            @Override
            public Iterator<String> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public int size() {
                return 0;
            }
        };
    }
}
