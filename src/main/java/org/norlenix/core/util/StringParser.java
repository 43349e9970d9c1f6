package org.norlenix.core.util;

/**
 * Builds and reads the token streams used on the wire.
 * Tokens are joined by CH_SEP and records (lines) end with a line break. One buffer serves both
 * ways: addToken/addLine append at the end, the Get* calls read from a cursor, and toString()
 * gives the text not read yet.
 */
public class StringParser {

    /** Token separator; a line starting with it is a control line */
    public static final Character CH_SEP = '\u0001';
    /** Written in place of an empty token by the callers of Tokens/addToken */
    private static final String EMPTY_TOKEN = "<sep>";

    private final StringBuilder FData = new StringBuilder();
    private int FPos = 0;

    public StringParser() {
    }

    public StringParser(String strData) {
        FData.append(strData);
    }

    /** Joins the tokens with CH_SEP, no trailing separator. "<sep>" stands for an empty token */
    public static String Tokens(Object... tokens) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < tokens.length; n++) {
            if (n > 0) sb.append(CH_SEP);
            sb.append(token(tokens[n]));
        }
        return sb.toString();
    }

    /** A parser holding the given tokens, ready for more addToken calls */
    public static StringParser InitialTokens(Object... tokens) {
        return new StringParser(Tokens(tokens) + CH_SEP);
    }

    private static String token(Object o) {
        String s = String.valueOf(o);
        return s.equals(EMPTY_TOKEN) ? "" : s;
    }

    /** Appends a token followed by CH_SEP */
    public void addToken(Object token) {
        FData.append(token(token)).append(CH_SEP);
    }

    /** Ends the current record */
    public void addLine() {
        FData.append('\n');
    }

    public void clear() {
        FData.setLength(0);
        FPos = 0;
    }

    /** Next token up to CH_SEP; "" when nothing is left */
    public String GetToken() {
        return GetToken(CH_SEP);
    }

    /** Next token up to the given separator (or the end); "" when nothing is left */
    public String GetToken(char sep) {
        if (FPos >= FData.length()) return "";
        int n = FData.indexOf(String.valueOf(sep), FPos);
        if (n < 0) n = FData.length();
        String s = FData.substring(FPos, n);
        FPos = Math.min(n + 1, FData.length());
        return s;
    }

    /** The next token, left unread */
    public String CopyToken() {
        int pos = FPos;
        String s = GetToken();
        FPos = pos;
        return s;
    }

    /** Next token as int; 0 when empty or not a number */
    public int GetTokenInt() {
        try {
            return Integer.parseInt(GetToken().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int CopyTokenInt() {
        int pos = FPos;
        int n = GetTokenInt();
        FPos = pos;
        return n;
    }

    public float GetTokenFloat() {
        try {
            return Float.parseFloat(GetToken().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "true" (any case) gives true */
    public boolean GetTokenBool() {
        return Boolean.parseBoolean(GetToken().trim());
    }

    /** Next line, without its line break; "" when nothing is left */
    public String GetLine() {
        return GetToken('\n');
    }

    /** The next line, left unread */
    public String CopyLine() {
        int pos = FPos;
        String s = GetLine();
        FPos = pos;
        return s;
    }

    /** Turns \r\n and \r line breaks of the unread text into \n */
    public void NormalizeLines() {
        String rest = toString().replace("\r\n", "\n").replace('\r', '\n');
        FData.setLength(FPos);
        FData.append(rest);
    }

    /** True while unread text other than separators is left */
    public boolean hasnext() {
        return hasnext(CH_SEP);
    }

    public boolean hasnext(char sep) {
        for (int n = FPos; n < FData.length(); n++) {
            if (FData.charAt(n) != sep) return true;
        }
        return false;
    }

    /** The unread text as it is */
    @Override
    public String toString() {
        return FData.substring(FPos);
    }

    /** The unread text with visible separators, for logs */
    public String toPrint() {
        return toString().replace(CH_SEP, '|');
    }
}
