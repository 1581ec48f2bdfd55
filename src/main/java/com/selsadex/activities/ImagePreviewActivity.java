/*
 * Shows one remote image in a preview screen, with a placeholder, an error image and a window
 * title, all taken from the launching Intent's extras. The image is loaded into a ScaleImageView
 * through the app-wide Volley ImageLoader from AiApp. If either resource-id extra is absent, it
 * falls back to R.mipmap.gray.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selsadex.AiApp;
import com.selsadex.tools.ScaleImageView;

public class ImagePreviewActivity extends Activity {
	/**
	 * These extras are read once in onCreate, and none of them is required. If KEY_IMAGE_URL or
	 * KEY_TITLE is missing, getStringExtra returns null.
	 */
	public static final String KEY_IMAGE_URL = "com.aihu.activities.ImagePreviewActivity.KEY_IMAGE_URL";
	public static final String KEY_DEFAULT_IMAGE_RES_ID = "com.aihu.activities.ImagePreviewActivity.KEY_DEFAULT_IMAGE_RES_ID";
	public static final String KEY_ERROR_IMAGE_RES_ID = "com.aihu.activities.ImagePreviewActivity.KEY_ERROR_IMAGE_RES_ID";
	public static final String KEY_TITLE = "com.aihu.activities.ImagePreviewActivity.KEY_TITLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		// getActionBar returns null when the theme has no action bar, so the check is needed.
		// Otherwise the bar keeps only the title, with no up arrow, logo or home icon.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		String imageUrl = this.getIntent().getStringExtra(KEY_IMAGE_URL);
		int errorImageResId = this.getIntent().getIntExtra(KEY_ERROR_IMAGE_RES_ID, R.mipmap.gray);
		int defaultImageResId = this.getIntent().getIntExtra(KEY_DEFAULT_IMAGE_RES_ID, R.mipmap.gray);
		String title = this.getIntent().getStringExtra(KEY_TITLE);
		
		ScaleImageView iv = (ScaleImageView) findViewById(R.id.image);
		// Both fallback images are set before setImageUrl. At that point the loader call receives
		// its URL and the shared ImageLoader.
		iv.setDefaultImageResId(defaultImageResId);
		iv.setErrorImageResId(errorImageResId);
		iv.setImageUrl(imageUrl, AiApp.getVolley().getImageLoader());
		
		setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_image_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
