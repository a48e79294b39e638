// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

/**
 * Splits a string at any of a set of delimiter characters. Every delimiter ends a token, so empty
 * tokens are returned too ("a''b" gives "a", "", "b"). Text between double quotes is taken
 * literally (the quotes are dropped) and the escape character takes the next character literally.
 */
public class QuotedStringTokenizer
{
    private final String str;
    private final String delims;
    private final char escape;
    private int pos = 0;

    public QuotedStringTokenizer(String str, String delims, char escape)
    {
        this.str = str;
        this.delims = delims;
        this.escape = escape;
    }

    public boolean hasMoreTokens()
    {
        return pos <= str.length();
    }

    /** Returns the next token; throws NoSuchElementException when there is none. */
    public String nextToken()
    {
        if (!hasMoreTokens())
            throw new java.util.NoSuchElementException();
        StringBuilder tok = new StringBuilder();
        boolean quoted = false;
        for (; pos < str.length(); pos++) {
            char c = str.charAt(pos);
            if (c == escape && pos + 1 < str.length())
                tok.append(str.charAt(++pos));
            else if (c == '"')
                quoted = !quoted;
            else if (!quoted && delims.indexOf(c) >= 0)
                break;
            else
                tok.append(c);
        }
        pos++;
        return tok.toString();
    }
}
