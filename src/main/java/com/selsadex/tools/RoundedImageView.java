package com.selsadex.tools;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The network image view that the layouts use for profile and topic pictures. None of them asks
 * for rounded corners, an oval or a border, so it draws as CustomNetworkImageView does.
 */
public class RoundedImageView extends CustomNetworkImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
