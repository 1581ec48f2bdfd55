/*
 * Base for list adapters that highlight keyword matches in row text. The regex from
 * setKeywordRegex and the tags from setHtmlTags go to an HtmlHighlighter, and process() turns the
 * marked-up result into Spanned HTML for a TextView.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.selsadex.tools.HtmlHighlighter;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;

public class BaseKeywordAdapter<T> extends EndlessScrollAdapter<T> {

    /**
     * Starts empty, and setKeywordRegex maps null to empty, so process never hands the highlighter
     * a null pattern.
     */
    private String _regex = "";
    private HtmlHighlighter _hl;

    protected BaseKeywordAdapter(Context context) {
        super(context);
        _hl = new HtmlHighlighter();
    }

    protected BaseKeywordAdapter(Context context, boolean disableEndlessScroll, int fixedRowCount) {
        super(context, disableEndlessScroll, fixedRowCount);
        _hl = new HtmlHighlighter();
    }

    /**
     * Tags wrap each keyword match.
     */
    protected void setHtmlTags(String opening, String closing) {
        _hl.setTags(opening, closing);
    }
    protected Spanned process(String s) {
        return Html.fromHtml(_hl.process(s, _regex));
    }

    public void setKeywordRegex(String r) {
        if(r == null) {
            r = "";
        }
        _regex = r;
    }


}
