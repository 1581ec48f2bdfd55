package com.selsadex.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Decodes the image at a content, file or http(s) address, sampled down by a power of two
	 * while both sides stay at least the required size. Gives null when the image cannot be read.
	 * An http address is fetched on the calling thread.
	 */
	public static Bitmap decodeSampledBitmapFromUrl(ContentResolver resolver, Uri uri,
			int reqWidth, int reqHeight) {
		byte[] bytes;
		try {
			bytes = readAll(resolver, uri);
		} catch (IOException | RuntimeException e) {
			AiLog.e("BitmapUtil", "Cannot read " + uri + ": " + e);
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth
				&& options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private static byte[] readAll(ContentResolver resolver, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		InputStream in = "http".equals(scheme) || "https".equals(scheme)
				? new URL(uri.toString()).openStream()
				: resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("No stream");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
