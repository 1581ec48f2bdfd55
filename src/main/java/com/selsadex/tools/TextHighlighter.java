/*
 * Wraps each occurrence of each key in a string with configurable opening and closing tags. One
 * builder is reused across calls.
 */
package com.selsadex.tools;

import java.util.Set;

public final class TextHighlighter
{
    private StringBuilder _sb;
    private String _open;
    private String _close;

    public TextHighlighter(int capacity)
    {
        _sb = new StringBuilder(capacity);
    }

    public void setOpenHtmlTag(String tag)
    {
        _open = tag;
    }

    public void setCloseHtmlTag(String tag)
    {
        _close = tag;
    }

    public String process(Set<String> keys, String input)
    {
        if (input == null)
            return "";
        StringBuilder sb = _sb;
        // Clears whatever the previous call left in the shared builder.
        sb.setLength(0);
        sb.append(input);

        StringBuilder temp = new StringBuilder(32);
        for (String key : keys) {
            // An empty key would match forever; skip it.
            if (key.isEmpty())
                continue;
            int len;
            // After each replacement the index jumps past the inserted text, so the same key is
            // not found again inside it. For example, key "ab" with "<b>" and "</b>" turns "abab"
            // into "<b>ab</b>ab", and the next search starts at 9.
            for (int i = sb.indexOf(key); i != -1; i += temp.length(), i = sb.indexOf(key, i)) {
                len = key.length();
                temp.setLength(0);
                temp.append(_open).append(key).append(_close);
                sb.replace(i, i + len, temp.toString());
            }
        }
        return sb.toString();
    }
}
