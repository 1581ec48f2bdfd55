/*
 * Splits a search string into a set of distinct terms, cutting at runs of whitespace and at single
 * CJK or ASCII punctuation marks.
 */
package com.selsadex.tools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TopicSearchProcessor
{
    private final static String DELIMITERS = "\\s+|？|《|》|【|】|﹝|﹞|〈|〉|"
            + "：|！|；|、|。|，|‧|「|」|『|』|"
            + "\\||~|`|!|@|#|\\$|%|\\^|&|\\*|\\(|\\)|-|\\+|=|\\{|\\}|:|;|\"|'|\\.|,|/|\\?";

    public Set<String> process(String str)
    {
        // A delimiter at the start, or two punctuation marks in a row, yields empty tokens, so the
        // set may hold an empty string.
        String[] splitted = str.split(DELIMITERS);
        Set<String> set = new HashSet<>(16);
        Collections.addAll(set, splitted);
        return set;
    }
}
