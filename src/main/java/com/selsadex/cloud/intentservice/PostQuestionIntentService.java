/*
 * Posts a new question from a background intent in two blocking stages: it first uploads any local
 * images through saveImages, then calls the question service, waiting on a CountDownLatch after
 * each asynchronous call so the steps run strictly in order on the worker thread. The callbacks
 * write outSignal, outParcelableQuestion and the merged image map, and the code reads them only
 * after the matching await returns. The result goes out as a local broadcast carrying the signal,
 * the created question and the image map.
 */
package com.selsadex.cloud.intentservice;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.parcelable.ParcelableTopic;
import com.selsadex.tools.AiLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Cloud service for question posting
 *
 */
public class PostQuestionIntentService extends SaveContentIntentService {
	// parameters
	public static final String POST_QUESTION_COMPLETED_EVENT = "PostQuestionIntentServiceCompleted";

	public static final String QUESTION_TEXT = "QUESTION_TEXT";
	public static final String QUESTION_DETAIL = "QUESTION_DETAIL";
	public static final String ANONYMOUS = "ANONYMOUS";
	public static final String TAGS = "TAGS";
	public static final String IMAGE_URL_MAP = "IMAGE_URL_MAP";

	public static final String QUESTION = "QUESTION";
	public static final String CLOUD_SIGNAL = "CLOUD_SIGNAL";

	private static final String TAG = "PostQuestionIntentService";

	// out
	private CloudSignals outSignal;
	private ParcelableQuestion outParcelableQuestion;

	public PostQuestionIntentService() {
		super("PostQuestionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// get parameters
		String questionText = intent.getStringExtra(QUESTION_TEXT);
		String questionDetail = intent.getStringExtra(QUESTION_DETAIL);
		boolean anonymous = intent.getBooleanExtra(ANONYMOUS, false);
		ArrayList<ParcelableTopic> tags = intent.getParcelableArrayListExtra(TAGS);
		final HashMap<String,String> imageUrlMap = (HashMap<String, String>) intent.getSerializableExtra(IMAGE_URL_MAP);
		// The returned map starts as a copy of the input so entries that were not uploaded keep
		// their original location; for example {a: content URI, b: https URL} becomes {a: server
		// URL, b: https URL} once a saves, while a failed upload leaves a unchanged.
		final HashMap<String,String> outImageUrlMap = new HashMap<>();
        outImageUrlMap.putAll(imageUrlMap);

        // save images if any
		final CountDownLatch saveImagesDone = new CountDownLatch(1);
		super.saveImages(imageUrlMap, new CloudEventListeners.OnImagesSavedListener() {
			@Override
			public void onSaved(CloudSignals signal, Map<String,String> outMap) {
				// outMap is null when there were no local images to upload.
				if(outMap!=null) {
					for(Map.Entry<String, String> outMapEntry:outMap.entrySet()) {
						outImageUrlMap.put(outMapEntry.getKey(), outMapEntry.getValue());
					}
				}

				saveImagesDone.countDown();
			}
		});

		// waiting for all image saved
		try {
			// If interrupted, the wait ends early and posting still goes ahead.
			saveImagesDone.await();
		} catch (InterruptedException ie) {
			AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
		}

		// post question
		final CountDownLatch postQuestionDone = new CountDownLatch(1);
		CloudServices.get().QA.postNewQ(questionText, questionDetail, anonymous, tags, 0, new CloudEventListeners.OnObjectCreatedListener<ParcelableQuestion>() {
			@Override
			public void onCreated(CloudSignals signal, ParcelableQuestion parcelableQuestion) {
				outSignal = signal;
				outParcelableQuestion = parcelableQuestion;
				postQuestionDone.countDown();
			}
		});

		// waiting for post question completed
		try {
			postQuestionDone.await();
		} catch (InterruptedException ie) {
			// An interrupted wait counts as a failed post, so the broadcast still fires, with a
			// FAILURE signal.
			outSignal = CloudSignals.FAILURE;
			AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
		}

		// broadcast message
		Intent outIntent = new Intent(POST_QUESTION_COMPLETED_EVENT);
		outIntent.putExtra(CLOUD_SIGNAL, outSignal);
		outIntent.putExtra(QUESTION, outParcelableQuestion);
		outIntent.putExtra(IMAGE_URL_MAP, outImageUrlMap);
		LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(outIntent);
	}
}
