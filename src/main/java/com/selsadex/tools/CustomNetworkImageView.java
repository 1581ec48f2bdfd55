package com.selsadex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView that can also show a local bitmap in place of the URL image, until a
 * URL is set again.
 */
public class CustomNetworkImageView extends NetworkImageView {

	private boolean _local;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		// Drops the URL and any load in flight, so that neither replaces the local bitmap.
		super.setImageUrl(null, null);
		_local = true;
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		_local = false;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The network view would put its default image back on layout when it has no URL.
		if (!_local) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
