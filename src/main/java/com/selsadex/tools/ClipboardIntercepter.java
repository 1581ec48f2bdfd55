/*
 * Watches the primary clipboard. When the copied text changes under
 * ContentSpannableString.removeAllImgTags, it puts back a plain-text clip with those image tags
 * removed. register and unregister add and remove the same listener instance, so the calls should
 * be paired. The Context is kept so the ClipboardManager can be looked up on each use.
 */
package com.selsadex.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 拦截系统剪切板
 */
public class ClipboardIntercepter {

    private Context context;
    /**
     * Setting the cleaned clip fires this listener again. On that second pass the text no longer
     * changes, so no further set happens and the loop stops.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener primaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Only the first clip item is examined. A cleared clipboard has no clip.
            ClipData clip = getClipboardManager().getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return;
            }
            ClipData.Item item = clip.getItemAt(0);
            CharSequence data = item.getText();

            // Items that carry only a URI or intent have no text and are left untouched.
            if(data != null && !StringUtil.isNullOrEmpty(data.toString())) {
                String newData = ContentSpannableString.removeAllImgTags(data.toString());

                if(!newData.equals(data.toString())) {
                    // The replacement clip has an empty label and keeps only the cleaned first
                    // item's text.
                    ClipData newClipData = ClipData.newPlainText("", newData);
                    getClipboardManager().setPrimaryClip(newClipData);
                }
            }
        }
    };

    public ClipboardIntercepter(Context context) {
        this.context = context;
    }

    public void register() {
        getClipboardManager().addPrimaryClipChangedListener(primaryClipChangedListener);
    }

    public void unregister() {
        getClipboardManager().removePrimaryClipChangedListener(primaryClipChangedListener);
    }

    private ClipboardManager getClipboardManager() {
        // Looked up on every call; CLIPBOARD_SERVICE is a static constant reached through the
        // instance.
        return (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
    }

}
