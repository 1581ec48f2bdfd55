/*
 * Edits an existing question in the background, with an optional image upload first. Unless
 * IGNORE_IMAGES is true, the images go to the inherited saveImages, and the worker thread blocks
 * on a latch until the callback merges the uploaded entries. The cloud QA editQ call then runs,
 * and a second latch waits for its signal. The signal and the image map are broadcast locally
 * under EDIT_QUESTION_COMPLETED_EVENT.
 */
package com.selsadex.cloud.intentservice;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableQuestion;
import com.selsadex.tools.AiLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EditQuestionIntentService extends SaveContentIntentService {

    private static final String TAG = "EditQuestionIntentService";

    public static final String EDIT_QUESTION_COMPLETED_EVENT = "EditQuestionIntentServiceCompleted";
    public static final String QUESTION = "QUESTION";
    public static final String IMAGE_URL_MAP = "IMAGE_URL_MAP";
    public static final String IGNORE_IMAGES = "IGNORE_IMAGES";
    public static final String CLOUD_SIGNAL = "CLOUD_SIGNAL";

    /**
     * Filled by the editQ callback and read only after its latch is released or the wait is
     * interrupted.
     */
    private CloudSignals outSignal;

    public EditQuestionIntentService() {
        super("EditQuestionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        ParcelableQuestion questionDetail = intent.getParcelableExtra(QUESTION);
        @SuppressWarnings("unchecked")
        HashMap<String, String> imageUrlMap = (HashMap<String, String>)intent
                .getSerializableExtra(IMAGE_URL_MAP);
        // Defaults to false when the extra is absent, so images are uploaded unless the caller
        // opts out.
        boolean ignoreImages = intent.getBooleanExtra(IGNORE_IMAGES, false);
        // When images are skipped, this unchanged copy of the request map is what gets broadcast.
        // The extra must be present, because putAll throws on null.
        final HashMap<String, String> outImageUrlMap = new HashMap<String, String>();
        outImageUrlMap.putAll(imageUrlMap);

        if (! ignoreImages) {
            final CountDownLatch saveImagesDone = new CountDownLatch(1);
            super.saveImages(
                    imageUrlMap,
                    new CloudEventListeners.OnImagesSavedListener() {
                        @Override
                        public void onSaved(CloudSignals signal, Map<String, String> uploadedMap) {
                            // Returned URLs overwrite same-key entries, for example {a=x} with
                            // upload {a=z} gives {a=z}. A null map keeps the copy as it was.
                            if (uploadedMap != null) {
                                for (Map.Entry<String, String> entry : uploadedMap.entrySet()) {
                                    outImageUrlMap.put(entry.getKey(), entry.getValue());
                                }
                            }
                            saveImagesDone.countDown();
                        }
                    }
            );
            try {
                // An interrupted wait is only logged, and the question edit goes ahead.
                saveImagesDone.await();
            } catch (InterruptedException ie) {

                AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
            }
        }

        final CountDownLatch editQuestionDone = new CountDownLatch(1);
        // Only the question parcelable and the listener are passed, so the image map plays no part
        // in the edit call itself.
        CloudServices.get().QA.editQ(
                questionDetail,
                new CloudEventListeners.OnActionCompleteListener() {
                    @Override
                    public void onComplete(CloudSignals signal) {
                        outSignal = signal;
                        editQuestionDone.countDown();
                    }
                }
        );


        try {
            editQuestionDone.await();
        } catch (InterruptedException ie) {
            // Interruption is reported as FAILURE, so receivers get a signal even without the
            // callback.
            outSignal = CloudSignals.FAILURE;
            AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
        }

        Intent outIntent = new Intent(EDIT_QUESTION_COMPLETED_EVENT);
        outIntent.putExtra(CLOUD_SIGNAL, outSignal);
        outIntent.putExtra(IMAGE_URL_MAP, outImageUrlMap);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(outIntent);
    }
}
