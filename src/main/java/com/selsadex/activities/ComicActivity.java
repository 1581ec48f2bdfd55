/*
 * Shows one comic that arrives as a Parcelable extra: its picture is loaded through the app's
 * shared Volley image loader, and its title becomes the screen title. The share menu item first
 * asks the cloud service to create a page for the comic. On success it downloads the thumbnail
 * with the activity's own request queue, writes it as a JPEG to a temp file in the external cache,
 * and opens a share dialog carrying the page URL and that file. Back returns the comic as the
 * activity result, and onDestroy deletes the temp file and stops the queue.
 */
package com.selsadex.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.selsadex.AiAPIKeys;
import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableComic;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.CustomNetworkImageView;
import com.selsadex.tools.ProgressControl;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ComicActivity extends Activity {

	/**
	 * Extra key used both to receive the comic and to hand it back in the result intent on Back;
	 * ComicListActivity reads the result under the same key.
	 */
	public static final String KEY_COMIC = "ComicActivity.KEY_COMIC";
	private ParcelableComic parcelableComic;
	/**
	 * Created on the first share and reused afterwards; it stays null if the user never shares,
	 * which is why onDestroy checks it.
	 */
	private RequestQueue requestQueue;
	/**
	 * Fixed file name in the external cache dir, so each share overwrites the thumbnail of the
	 * previous one.
	 */
	private String tempFilePath;
	private ProgressControl _progressControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comic);

		// Disable and hide up button and app logo button.
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		_progressControl = new ProgressControl(this);

		Intent intent = getIntent();
		// The intent must carry a comic under KEY_COMIC, because the lines below use it without a
		// null check.
		parcelableComic = intent.getParcelableExtra(KEY_COMIC);

		// Store thumbnail in external cache dir.
		tempFilePath = new File(getExternalCacheDir(), "comicThumbnail.jpg")
				.getAbsolutePath();
		AiLog.i(this, "temp file path: " + tempFilePath);

		CustomNetworkImageView imageView = (CustomNetworkImageView) findViewById(R.id.comicPicImageView);
		imageView.setDefaultImageResId(R.mipmap.gray);
		imageView.setErrorImageResId(R.mipmap.gray);
		// The screen shows the full picture URL, while sharing downloads the smaller thumbnail
		// URL.
		imageView.setImageUrl(parcelableComic.getPicUrl(), AiApp.getVolley()
				.getImageLoader());
		setTitle(parcelableComic.getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_comic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_share_comic) {
			showShare();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Handing the comic back with RESULT_OK lets the list activity refresh that row in its
		// onActivityResult.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_COMIC, parcelableComic);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_progressControl.destroy();
		// Deleted even if no share happened; File.delete then simply returns false.
		if (tempFilePath != null) {
			(new File(tempFilePath)).delete();
		}
		// A share's request queue stops with the screen, and what it has not loaded is cancelled.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
			requestQueue.stop();
		}
	}

	private void showShare() {
		if(requestQueue == null) { // Initialize request queue
			requestQueue = Volley.newRequestQueue(this);
		}
		
		// The dialog stays up across both asynchronous steps, and each of the three exits (server
		// error, image error, image loaded) dismisses it.
		_progressControl.show(R.string.dialog_title_preparing, R.string.inst_please_wait);
		// The image download starts only when page creation reports OK; the pageId it returns
		// becomes part of the shared URL.
		CloudServices.get().QA.createComicPage(parcelableComic.getId(), new CloudEventListeners.OnPageCreatedListener() {
			@Override
			public void onCreated(CloudSignals signal, final String pageId) {
				if(signal != CloudSignals.OK) {
					_progressControl.dismiss();
					Toast.makeText(ComicActivity.this, R.string.toast_internal_server_error, Toast.LENGTH_SHORT).show();
				} else {
					// Download the image as thumbnail for share
					ImageRequest ir = new ImageRequest(parcelableComic.getThumbnailUrl(),
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap response) {
									_progressControl.dismiss();
									// The thumbnail is saved before the share is built so that
									// setImagePath points at this image; a failed save is only
									// logged and the dialog still opens.
									saveBitmapToTempFile(response);
									
									// Page URL is the base URL plus pageId; it is used as title
									// link, link, site URL and appended to the text.
									String url = AiAPIKeys.AIHU_PAGE_BASE_URL + pageId;
									// Share
		                            ShareSDK.initSDK(ComicActivity.this);
		                            OnekeyShare oks = new OnekeyShare();
		                            oks.disableSSOWhenAuthorize();
		                            // Title reads "[<comic label>] <comic title>", and the text
		                            // repeats it followed by a space and the URL.
		                            oks.setTitle("[" + getString(R.string.comic) + "] " + parcelableComic.getTitle());
		                            oks.setTitleUrl(url);
		                            oks.setText("[" + getString(R.string.comic) + "] " + parcelableComic.getTitle()
		                            		+ " " + url);
		                            oks.setImagePath(tempFilePath);  //Absolute file path
		                            oks.setUrl(url);
		                            oks.setSite(getString(R.string.app_name));
		                            oks.setSiteUrl(url);
		                            // Show share dialog
		                            oks.show(ComicActivity.this);
								}
							}, 0, 0, ImageView.ScaleType.CENTER, null,
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									_progressControl.dismiss();
									Toast.makeText(ComicActivity.this, R.string.toast_internal_server_error, Toast.LENGTH_SHORT).show();
								}
							});
					// Tagging the request with the activity lets cancelAll(this) in onDestroy drop
					// it if it is still pending; the 0, 0 size limits above tell Volley not to
					// scale the image down.
					ir.setTag(ComicActivity.this);
					requestQueue.add(ir);
				}
			}
		});
	}

	private void saveBitmapToTempFile(Bitmap bitmap) {
		FileOutputStream os;
		try {
			os = new FileOutputStream(tempFilePath);
			// JPEG at quality 50 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
			os.close();
		} catch (FileNotFoundException e) {
			// Failures are only logged; the caller still shares, using whatever file is at
			// tempFilePath.
			AiLog.d(this, "File not found: " + e.getMessage());
		} catch (IOException e) {
			AiLog.d(this, "Error accessing file: " + e.getMessage());
		}
	}
}
