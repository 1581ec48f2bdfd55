/*
 * Endless-scroll list of system messages that can be patched in place from an item of another
 * Parcelable type T. Subclasses decide which message an item belongs to with matches and how to
 * apply it with onItemUpdate. updateItem and removeItem both scan LIST from the start and act on
 * the first match only.
 */
package com.selsadex.adapters;

import android.content.Context;
import android.os.Parcelable;

import com.selsadex.parcelable.ParcelableSystemMessage;
import com.selsadex.tools.endlessscrollingadapter.EndlessScrollAdapter;

public abstract class SystemMessageAdapter<T extends Parcelable> extends EndlessScrollAdapter<ParcelableSystemMessage> {

    public SystemMessageAdapter(Context context) {
        super(context);
    }

    public SystemMessageAdapter(Context context, boolean disableEndlessScroll) {
        super(context, disableEndlessScroll);
    }

    public SystemMessageAdapter(Context context, boolean disableEndlessScroll, int fixedRowCount) {
        super(context, disableEndlessScroll, fixedRowCount);
    }

    public abstract boolean matches(ParcelableSystemMessage message, T item);
    protected abstract void onItemUpdate(ParcelableSystemMessage message, T item);

    public void updateItem(T item) {
        ParcelableSystemMessage message;
        for(int i=0; i< LIST.size(); i++) {
            message = LIST.get(i);
            if(matches(message, item)) {
                onItemUpdate(message, item);
                break;
            }
        }
    }

    public void removeItem(T item) {
        // -1 means no match, and then the list is left as it is; neither method calls
        // notifyDataSetChanged, so the view is not refreshed here.
        int delete = -1;
        for(int i=0; i< LIST.size(); i++) {
            if(matches(LIST.get(i), item)) {
                delete = i;
                break;
            }
        }
        if(delete != -1) {
            LIST.remove(delete);
        }
    }
}
