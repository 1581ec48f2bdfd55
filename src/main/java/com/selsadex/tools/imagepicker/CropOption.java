/*
 * Holds a crop choice's display title and icon with an associated app intent.
 */
package com.selsadex.tools.imagepicker;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
