/*
 * Gets an image from the gallery or camera into one working file, hands that file to the crop
 * activity, and decodes the cropped result. The caller starts with takePicture or openGallery and
 * then passes each activity result's request code and data to processOnActivityResult, which moves
 * the flow one step: gallery results are copied into the file and cropped, camera results are
 * cropped, and crop results are decoded. The three request codes given to the constructor tell the
 * steps apart.
 */
package com.selsadex.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImagePickHelper {

	private Activity _activity;
	
	private File _file;
	
	private Uri _provider;
	
	private boolean _hasExternal;
	
	private final int _codeGallery;
	private final int _codeCamera;
	private final int _codeCrop;
	
	private int _ax;
	private int _ay;
	private int _ox;
	private int _oy;
	
	public ImagePickHelper(Activity activity, String filename, Uri provider, int rGallery, int rCamera, int rCrop,
			int ax, int ay, int ox, int oy) {
		_activity = activity;
		_provider = provider;
		_codeGallery = rGallery;
		_codeCamera = rCamera;
		_codeCrop = rCrop;
		
		_ax = ax;
		_ay = ay;
		_ox = ox;
		_oy = oy;
		
		prepareTempImgFile(filename);
	}
	
	/**
	 * Places the file in the external storage root when storage is mounted, otherwise in the app's
	 * private files directory; takePicture relies on the same flag.
	 */
	private void prepareTempImgFile(String filename) {
		_hasExternal = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		
		if (_hasExternal) {
			_file = new File(Environment.getExternalStorageDirectory(), filename);
		} else {
			_file = new File(_activity.getFilesDir(), filename);
		}

		AiLog.d(this, "Path to temp.jpg: " + _file.getAbsolutePath());
		
		AiLog.d(this, "File exists? " + (_file.exists() ? "yes" : "no"));
	}
	
	public void takePicture() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Uri imgCapUri;
			// The camera writes to the working file directly only when external storage is
			// mounted; otherwise its output goes to the provider Uri supplied by the caller.
			if (_hasExternal) {
				imgCapUri = Uri.fromFile(_file);
			} else {
				imgCapUri = _provider;
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgCapUri);
			intent.putExtra("return-data", true);

			_activity.startActivityForResult(intent, _codeCamera);
		} catch (ActivityNotFoundException e) {
			AiLog.d(this, "No app can take picture.");
		}
	}
	
	public void openGallery() {
		AiLog.i(this, "Opening gallery to pick image.");

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		
		_activity.startActivityForResult(intent, _codeGallery);
	}
	
	private void cropImage() {
		AiLog.i(this, "Begin crop");
		
		Intent intent = new Intent(_activity, CropImage.class);
		intent.putExtra("image-path", _file.getPath()); // src
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", _ax);
		intent.putExtra("aspectY", _ay);
		intent.putExtra("outputX", _ox);
		intent.putExtra("outputY", _oy);
		
		_activity.startActivityForResult(intent, _codeCrop);
	}

	/**
	 * The result code isn't passed in, so the branch is chosen by request code alone, gallery
	 * checked first. Data is read for gallery and crop results, so it must be non-null there. A
	 * bitmap is returned only for a crop result; every other path returns null.
	 */
	public Bitmap processOnActivityResult(int requestCode, Intent data) {
		if (requestCode == _codeGallery) {
			try {
				InputStream inputStream = _activity
						.getContentResolver()
						.openInputStream(data.getData());
				
				FileOutputStream fileOutputStream = new FileOutputStream(_file);
				
				try {
					copyStream(inputStream, fileOutputStream);
				} finally {
					fileOutputStream.close();
					inputStream.close();
				}

				// Cropping starts only after the copy finished without an exception.
				cropImage();
			} catch (FileNotFoundException fnfe) {
				AiLog.e(this, "Unable to locate file.");
				fnfe.printStackTrace();
			} catch (IOException e) {
				AiLog.e(this, "IO error!");
			}
		} else if (requestCode == _codeCamera) {
			cropImage();
		} else if (requestCode == _codeCrop) {
			// The returned path is only tested for null; the bitmap itself is decoded from the
			// working file.
			String path = data.getStringExtra("image-path");
			if (path != null) {
				Bitmap bmp = BitmapFactory.decodeFile(_file.getPath());
				AiLog.d(this, "Width: " + bmp.getWidth() + ", height: " + bmp.getHeight());
				return bmp;
			} else {
				AiLog.e(this, "Path is null!");
			}
		}
		
		return null;
	}

    /**
     * Copies in 1024-byte chunks until read returns -1, leaving both streams open for the caller
     * to close.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
	
}
