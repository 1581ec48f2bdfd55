/*
 * An ImageSpan that also carries the image ID, the URL and the tag's offsets, so code that later
 * finds the span in edited text can tell which image it draws.
 */
package com.selsadex.tools;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CustomImageSpan extends ImageSpan {
    private int start;
    private int end;
    private String imageId;
    private String imageUrl;
    public CustomImageSpan(Drawable drawable,
                           int start,
                           int end,
                           String imageId,
                           String imageUrl) {
        super(drawable);
        // start and end are the offsets at creation and do not move with edits; live positions
        // come from the text's getSpanStart and getSpanEnd.
        this.start = start;
        this.end = end;
        this.imageId = imageId;
        this.imageUrl = imageUrl;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() { return this.end; }

    public String getImageId() {
        return this.imageId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }
}
