/*
 * Callback interface that receives a thumbnail Bitmap once it has loaded.
 */
package com.selsadex.parcelable;

import android.graphics.Bitmap;

@Deprecated
public interface OnLoadThumbnailListener {
    void onLoaded(Bitmap thumbnailBitmap);
}
