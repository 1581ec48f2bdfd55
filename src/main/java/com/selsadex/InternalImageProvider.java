package com.selsadex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selsadex.activities.EditUserActivity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write a photo into the app's own files folder when there is no external
 * storage. CONTENT_URI names the file that EditUserActivity has ImagePickHelper read back from
 * getFilesDir().
 */
public class InternalImageProvider extends ContentProvider {

	private static final String FILE_NAME = EditUserActivity.TEMP_PHOTO_FILE_NAME;
	public static final Uri CONTENT_URI =
			Uri.parse("content://com.selsadex.aihu.internalimageprovider/" + FILE_NAME);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the one photo file is served.
		if (!CONTENT_URI.equals(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getFilesDir(), FILE_NAME);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
