/*
 * Checks StringParser round trips. Values joined with CH_SEP by Tokens or addToken are read back
 * by the Get calls, which consume, and the Copy calls, which only peek. The tests also cover the
 * "<sep>" token, lines, custom separators and line-break normalising.
 */
package org.norlenix.core.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.norlenix.core.util.StringParser.CH_SEP;

import org.junit.jupiter.api.Test;

class StringParserTest {

    @Test
    void tokensAreJoinedAndReadBack() {
        String s = StringParser.Tokens("a", 5, true, 1.5f, "", "x");
        // Each value is written as text, e.g. 1.5f as "1.5". The empty string leaves two
        // separators side by side, and no separator follows the last token.
        assertEquals("a" + CH_SEP + "5" + CH_SEP + "true" + CH_SEP + "1.5" + CH_SEP + CH_SEP + "x", s);
        StringParser sp = new StringParser(s);
        assertEquals("a", sp.GetToken());
        assertEquals(5, sp.GetTokenInt());
        assertTrue(sp.GetTokenBool());
        assertEquals(1.5f, sp.GetTokenFloat());
        assertEquals("", sp.GetToken());
        assertEquals("x", sp.GetToken());
        // exhausted: empty token and 0
        assertFalse(sp.hasnext());
        assertEquals("", sp.GetToken());
        assertEquals(0, sp.GetTokenInt());
    }

    @Test
    void sepTokenIsAnEmptyToken() {
        assertEquals(CH_SEP + "SOUND" + CH_SEP + "bob", StringParser.Tokens("<sep>", "SOUND", "bob"));
        // "<sep>" adds an empty token: at the start a leading separator, at the end a trailing
        // one.
        assertEquals("OPCR" + CH_SEP, StringParser.Tokens("OPCR", "<sep>"));
        StringParser sp = new StringParser(StringParser.Tokens("<sep>", "OPMO", "", "topic"));
        assertEquals("", sp.GetToken());
        assertEquals("OPMO", sp.GetToken());
        assertEquals("", sp.GetToken());
        assertEquals("topic", sp.GetToken());
    }

    @Test
    void builtTokensAndLinesReadBack() {
        StringParser sp = new StringParser();
        sp.addToken("IR");
        sp.addToken(Boolean.TRUE);
        sp.addToken(12L);
        // addLine closes the current line, so GetLine later returns it as a unit.
        sp.addLine();
        sp.addToken("list");
        sp.addLine();
        // CopyToken reads "IR" without consuming it.
        assertEquals("IR", sp.CopyToken());
        StringParser line = new StringParser(sp.GetLine());
        assertEquals("IR", line.GetToken());
        assertTrue(line.GetTokenBool());
        // A long written by addToken reads back through GetTokenInt.
        assertEquals(12, line.GetTokenInt());
        // The line built by addToken keeps the separator that follows its last token.
        assertEquals("list" + CH_SEP, sp.CopyLine());
        assertEquals("list", new StringParser(sp.GetLine()).GetToken());
        assertFalse(sp.hasnext());

        StringParser results = StringParser.InitialTokens("<sep>", "IR", false);
        results.addToken("tv");
        // InitialTokens plus addToken gives the same text as Tokens, followed by the trailing
        // separator that addToken adds.
        assertEquals(StringParser.Tokens("<sep>", "IR", false, "tv") + CH_SEP, results.toString());
    }

    @Test
    void readingLeavesTheRemainder() {
        StringParser sp = new StringParser("42" + CH_SEP + "rest" + CH_SEP + "more");
        // CopyTokenInt peeks, so GetTokenInt then reads the same 42, and toString shows only the
        // rest.
        assertEquals(42, sp.CopyTokenInt());
        assertEquals(42, sp.GetTokenInt());
        assertEquals("rest" + CH_SEP + "more", sp.toString());
        sp.clear();
        assertEquals("", sp.toString());
    }

    @Test
    void customSeparatorsAndLineBreaks() {
        StringParser sp = new StringParser("bob,ann,");
        assertEquals("bob", sp.GetToken(','));
        assertTrue(sp.hasnext(','));
        assertEquals("ann", sp.GetToken(','));
        // After the trailing comma, nothing is left that counts as a token.
        assertFalse(sp.hasnext(','));

        StringParser lines = new StringParser("one\r\ntwo\rthree");
        // Turns "\r\n" and a lone "\r" into line breaks that GetLine splits on. Once the lines run
        // out, GetLine returns "".
        lines.NormalizeLines();
        assertEquals("one", lines.GetLine());
        assertEquals("two", lines.GetLine());
        assertEquals("three", lines.GetLine());
        assertEquals("", lines.GetLine());
    }
}
