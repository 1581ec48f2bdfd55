package com.selsadex.cloud.intentservice;

import android.app.IntentService;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selsadex.AiApp;
import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.BitmapUtil;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Save content function
 */
public abstract class SaveContentIntentService extends IntentService {

	public SaveContentIntentService(String name) {
		super(name);
	}

	/**
	 * Reports exactly once through savedListener. Decode, compress or upload errors give FAILURE
	 * with a null url. Otherwise it passes the linking step's signal with the file url, even when
	 * the linking is not OK.
	 */
	private void saveImage(final String imageId, final String imageUrl, final CloudEventListeners.OnImageSavedListener savedListener) {
		Uri uri = Uri.parse(imageUrl);

		// decode a sampled bitmap from the local url
		Bitmap bmp = BitmapUtil.decodeSampledBitmapFromUrl(getContentResolver(), uri, AiApp.IMAGE_REQUIRED_DIMENSION, AiApp.IMAGE_REQUIRED_DIMENSION);

		// check if any exception handled
		if(bmp==null) {
			AiLog.e("Failed to load image when calling decodeSampledBitmapFromUrl");
			savedListener.onSaved(CloudSignals.FAILURE, null);
		}
		else {
			// compress & convert to JPEG
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// JPEG quality is 50 on the 0 to 100 scale.
			boolean compressResult = bmp.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);

			// check if any exception handled
			if(!compressResult) {
				AiLog.e("Failed to load image - Compress failed");
				savedListener.onSaved(CloudSignals.FAILURE, null);
			}
			else {

				// get byte array out of bitmap
				byte[] buf = outputStream.toByteArray();

				// check is any exception handled
				if(buf==null || buf.length== 0) {
					AiLog.e("Failed to load image - buf is empty");
					savedListener.onSaved(CloudSignals.FAILURE, null);
				}
				else {
					// put to AVFile for saving
					final AVFile file = new AVFile("image.jpg", buf);
					// The upload is asynchronous; the file must be saved before its url can be
					// linked to imageId.
					file.saveInBackground(new SaveCallback() {

						@Override
						public void done(AVException exception) {
							if (exception != null) {
								AiLog.e("Failed to save image file - " + exception.getLocalizedMessage());
								savedListener.onSaved(CloudSignals.FAILURE, null);

							} else {
								// link the saved file to the image id
								CloudServices.get().IMAGE.saveImage(imageId, file, new CloudEventListeners.OnActionCompleteListener() {
									@Override
									public void onComplete(CloudSignals signal) {
										if(signal == CloudSignals.OK) {
											AiLog.i("Saved image " + imageId + " " + imageUrl);
										}
										else {
											AiLog.i("Error in saving image " + imageId + " " + imageUrl);
										}
										savedListener.onSaved(signal, file.getUrl());
									}
								});
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Only entries whose url scheme is neither http nor https are uploaded. savedListener always
	 * gets OK: with a map of id to server url for successful uploads, or with null when nothing
	 * local was given.
	 */
	protected void saveImages(Map<String,String> imageUrlMap, final CloudEventListeners.OnImagesSavedListener savedListener) {
		// filter local map
		final HashMap<String, String> localImageUrlMap = new HashMap<>();
		if (imageUrlMap != null) {
			for (Map.Entry<String, String> imageUrl : imageUrlMap.entrySet()) {
				Uri uri = Uri.parse(imageUrl.getValue());
				if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
					localImageUrlMap.put(imageUrl.getKey(), imageUrl.getValue());
				}
			}
		}

		// prepare concurrent map collection for parallel function in foreach loop
		final ConcurrentHashMap<String,String> imageToSave = new ConcurrentHashMap<>();
		final ConcurrentHashMap<String,String> outImageUrlMap = new ConcurrentHashMap<>();

		// copy the original collection altogether
		imageToSave.putAll(localImageUrlMap);

		// save image if exist, otherwise just return success immediately
		if(!localImageUrlMap.isEmpty()) {

			for(final Map.Entry<String, String> imageUrl:localImageUrlMap.entrySet()) {
				// id and location from the mapping
				final String imageId = imageUrl.getKey();
				final String url = imageUrl.getValue();

				// report all results once the last image is done
				CloudEventListeners.OnImageSavedListener imageSavedListener = new CloudEventListeners.OnImageSavedListener() {

					@Override
					public void onSaved(CloudSignals signal, String outImageServerUrl) {
						// keep the map updated
						if(signal== CloudSignals.OK && outImageServerUrl!=null) {
							outImageUrlMap.put(imageId, outImageServerUrl);
						}
						// Failures are removed too, so the final report still fires. Failed ids
						// simply have no entry in outImageUrlMap.
						imageToSave.remove(imageId);
						if(imageToSave.isEmpty()) {
							savedListener.onSaved(CloudSignals.OK, outImageUrlMap);
						}
					}
				};

				saveImage(imageId, url, imageSavedListener);
			}
		}
		else {
			savedListener.onSaved(CloudSignals.OK, null);
		}
	}

	private byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
}
