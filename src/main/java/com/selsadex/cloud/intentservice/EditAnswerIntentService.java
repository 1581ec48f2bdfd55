/*
 * Edits an existing answer in the background by uploading the request's images, waiting for that
 * to finish, then asking the cloud QA service to edit the answer and waiting again. Both cloud
 * calls report through callbacks, and CountDownLatch objects turn them into a sequential flow on
 * the IntentService worker thread. The edit's signal, the answer text and the merged image map are
 * then sent as a local broadcast under EDIT_ANSWER_COMPLETED_EVENT.
 */
package com.selsadex.cloud.intentservice;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudServices;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.parcelable.ParcelableAnswer;
import com.selsadex.tools.AiLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EditAnswerIntentService extends SaveContentIntentService {

    private static final String TAG = "EditAnswerIntentService";

    public static final String EDIT_ANSWER_COMPLETED_EVENT = "EditAnswerIntentServiceCompleted";
    public static final String ANSWER = "ANSWER";
    public static final String ANSWER_CONTENT = "ANSWER_CONTENT";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final String IMAGE_URL_MAP = "IMAGE_URL_MAP";
    public static final String CLOUD_SIGNAL = "CLOUD_SIGNAL";

    /**
     * Written by the edit callback and read after the latch wait, where the countDown/await pair
     * makes the write visible to this thread.
     */
    private CloudSignals outSignal;

    public EditAnswerIntentService() {
        super("EditAnswerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ParcelableAnswer answer = intent.getParcelableExtra(ANSWER);
        String answerContent = intent.getStringExtra(ANSWER_CONTENT);
        boolean anonymous = intent.getBooleanExtra(ANONYMOUS, false);
        @SuppressWarnings("unchecked")
        HashMap<String, String> imageUrlMap = (HashMap<String, String>)intent
                .getSerializableExtra(IMAGE_URL_MAP);
        // Starts as a copy of the request map, so images the upload does not return keep their
        // original values. The IMAGE_URL_MAP extra must be present, because putAll throws on a
        // null map.
        final HashMap<String, String> outImageUrlMap = new HashMap<String, String>();
        outImageUrlMap.putAll(imageUrlMap);

        final CountDownLatch saveImagesDone = new CountDownLatch(1);
        super.saveImages(
                imageUrlMap,
                new CloudEventListeners.OnImagesSavedListener() {
                    @Override
                    public void onSaved(CloudSignals signal, Map<String, String> uploadedMap) {
                        // Uploaded entries replace entries with the same key: {a=x, b=y} with
                        // upload {a=z} gives {a=z, b=y}. A null upload map leaves the copy
                        // unchanged, and the signal argument plays no part in the result.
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
            // If this wait is interrupted, the error is logged and the edit still runs.
            saveImagesDone.await();
        } catch (InterruptedException ie) {

            AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
        }

        final CountDownLatch editAnswerDone = new CountDownLatch(1);
        CloudServices.get().QA.editA(
                answer,
                answerContent,
                anonymous,
                new CloudEventListeners.OnActionCompleteListener() {
                    @Override
                    public void onComplete(CloudSignals signal) {
                        outSignal = signal;
                        editAnswerDone.countDown();
                    }
                }
        );


        try {
            editAnswerDone.await();
        } catch (InterruptedException ie) {
            // An interrupted wait is reported as FAILURE, so the broadcast carries a signal even
            // if the callback has not run.
            outSignal = CloudSignals.FAILURE;
            AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
        }

        Intent outIntent = new Intent(EDIT_ANSWER_COMPLETED_EVENT);
        outIntent.putExtra(CLOUD_SIGNAL, outSignal);
        outIntent.putExtra(ANSWER_CONTENT, answerContent);
        outIntent.putExtra(IMAGE_URL_MAP, outImageUrlMap);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(outIntent);
    }
}
