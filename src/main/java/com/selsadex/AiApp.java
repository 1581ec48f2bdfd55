package com.selsadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.selsadex.cloud.CloudServices;
import com.selsadex.tools.AiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

/**
 * The application: starts the cloud, and keeps the context for the static helpers below (network
 * state, alerts, the Volley queue, answer drafts and cached files).
 */
public class AiApp extends Application {

	/** The largest width and height, in pixels, of an image decoded for upload. */
	public static final int IMAGE_REQUIRED_DIMENSION = 1024;

	private static Context _context;
	private static VolleyHolder _volley;

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
		_volley = new VolleyHolder(_context);
		CloudServices.get().initializeCloud(this);
	}

	/** The process-wide Volley request queue and image loader. */
	public static final class VolleyHolder {
		private final RequestQueue _queue;
		private final ImageLoader _imageLoader;

		VolleyHolder(Context ctx) {
			_queue = Volley.newRequestQueue(ctx);
			// Decoded images are kept in memory up to an eighth of the heap.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
					(int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
			_imageLoader = new ImageLoader(_queue, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}

		public RequestQueue getQueue() {
			return _queue;
		}

		public ImageLoader getImageLoader() {
			return _imageLoader;
		}
	}

	public static VolleyHolder getVolley() {
		return _volley;
	}

	// Network state and alerts

	public static boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void alertNoInternet(Activity activity) {
		alertFailure(activity, R.string.dialog_title_no_internet, R.string.no_network_connectivity,
				R.string.dialog_pos_no_internet, null);
	}

	public static void alertIfNoInternet(Activity activity) {
		if (!hasConnection()) {
			alertNoInternet(activity);
		}
	}

	/** The retry button runs the listener; cancel only closes the dialog. */
	public static void alertRetry(Activity activity, DialogInterface.OnClickListener retry) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_retry)
				.setMessage(R.string.conn_failure)
				.setPositiveButton(R.string.dialog_pos_retry, retry)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public static void alertFailure(Activity activity, int titleRes, int messageRes, int positiveRes,
			DialogInterface.OnClickListener positive) {
		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(positiveRes, positive)
				.show();
	}

	public static void toastNoConnection(Context ctx) {
		Toast.makeText(ctx, R.string.no_network_connectivity, Toast.LENGTH_SHORT).show();
	}

	// Answer drafts: one per question, the text in "<question id>.txt" and the image URL map,
	// Java-serialised, in "<question id>.map". A draft older than max_store_draft_days is dropped.

	private static File draftFolder() {
		File folder = new File(_context.getFilesDir(), "drafts");
		folder.mkdirs();
		return folder;
	}

	/** The draft text file, or null when the question has no draft. */
	public static File getDraftAnswer(String questionId) {
		File draft = getDraftAnswerText(questionId);
		if (!draft.exists()) {
			return null;
		}
		long maxAge = _context.getResources().getInteger(R.integer.max_store_draft_days) * 24L * 3600 * 1000;
		if (System.currentTimeMillis() - draft.lastModified() > maxAge) {
			deleteDraftAnswer(questionId);
			return null;
		}
		return draft;
	}

	private static File getDraftAnswerText(String questionId) {
		return new File(draftFolder(), questionId + ".txt");
	}

	/** The file for the draft's image URL map; it may not exist. */
	public static File getDraftAnswerImageUrlMap(String questionId) {
		return new File(draftFolder(), questionId + ".map");
	}

	public static void saveDraftAnswer(String questionId, String content, HashMap<String, String> imageUrlMap) {
		File map = getDraftAnswerImageUrlMap(questionId);
		try {
			Writer writer = new OutputStreamWriter(
					new FileOutputStream(getDraftAnswerText(questionId)), "UTF-8");
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
			if (imageUrlMap == null) {
				map.delete();
				return;
			}
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(map));
			try {
				out.writeObject(imageUrlMap);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			AiLog.e("AiApp", "Unable to save the answer draft: " + e.getLocalizedMessage());
		}
	}

	public static void deleteDraftAnswer(String questionId) {
		getDraftAnswerText(questionId).delete();
		getDraftAnswerImageUrlMap(questionId).delete();
	}

	/** A file in the cache folder subFolder, which is made if missing; the file may not exist. */
	public static File getCachedFile(String subFolder, String id) {
		File folder = new File(_context.getCacheDir(), subFolder);
		folder.mkdirs();
		return new File(folder, id);
	}
}
