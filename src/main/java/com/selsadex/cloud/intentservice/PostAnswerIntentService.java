/*
 * Posts a new answer to a question in the background. The request's images are uploaded first
 * through the inherited saveImages, with a latch holding the worker thread until the callback
 * merges the uploaded entries into a copy of the map. The cloud QA postNewA call then creates the
 * answer, and a second latch waits for the created object. The signal, the created answer and the
 * image map are broadcast locally under POST_ANSWER_COMPLETED_EVENT.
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

public class PostAnswerIntentService extends SaveContentIntentService {

    private static final String TAG = "PostAnswerIntentService";

    public static final String POST_ANSWER_COMPLETED_EVENT = "PostAnswerIntentServiceCompleted";
    public static final String QUESTION_ID = "QUESTION_ID";
    public static final String ANSWER_CONTENT = "ANSWER_CONTENT";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final String IMAGE_URL_MAP = "IMAGE_URL_MAP";
    public static final String CLOUD_SIGNAL = "CLOUD_SIGNAL";
    public static final String ANSWER = "ANSWER";

    /**
     * Both fields are set inside the create callback and read on the worker thread after the
     * latch, which orders the writes before the reads.
     */
    private CloudSignals outSignal;
    private ParcelableAnswer outParcelableAnswer;

    public PostAnswerIntentService() {
        super("PostAnswerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // The answer is attached by question id alone, and no question object is read from the
        // intent.
        String questionId = intent.getStringExtra(QUESTION_ID);
        String answerContent = intent.getStringExtra(ANSWER_CONTENT);
        boolean anonymous = intent.getBooleanExtra(ANONYMOUS, false);
        @SuppressWarnings("unchecked")
        HashMap<String, String> imageUrlMap = (HashMap<String, String>)intent
                .getSerializableExtra(IMAGE_URL_MAP);
        final HashMap<String, String> outImageUrlMap = new HashMap<String, String>();
        // Copy of the request map that keeps entries the upload does not return. The IMAGE_URL_MAP
        // extra must be present, since putAll throws on null.
        outImageUrlMap.putAll(imageUrlMap);

        final CountDownLatch saveImagesDone = new CountDownLatch(1);
        super.saveImages(
                imageUrlMap,
                new CloudEventListeners.OnImagesSavedListener() {
                    @Override
                    public void onSaved(CloudSignals signal, Map<String, String> uploadedMap) {
                        // Each uploaded pair overwrites its key: {a=x, b=y} plus upload {b=w}
                        // gives {a=x, b=w}. A null map changes nothing, and the upload signal is
                        // not used.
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
            // An interrupted wait is logged and posting continues.
            saveImagesDone.await();
        } catch (InterruptedException ie) {

            AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
        }

        final CountDownLatch postAnswerDone = new CountDownLatch(1);
        // Only the question id, text and anonymity flag are sent, and the image map is not passed
        // to the create call.
        CloudServices.get().QA.postNewA(
                questionId,
                answerContent,
                anonymous,
                new CloudEventListeners.OnObjectCreatedListener<ParcelableAnswer>() {
                    @Override
                    public void onCreated(CloudSignals signal, ParcelableAnswer outParcelable) {
                        outSignal = signal;
                        outParcelableAnswer = outParcelable;
                        postAnswerDone.countDown();
                    }
                }
        );


        try {
            postAnswerDone.await();
        } catch (InterruptedException ie) {
            // An interrupted wait yields FAILURE. The answer field then holds whatever the
            // callback had set, which is broadcast as is.
            outSignal = CloudSignals.FAILURE;
            AiLog.e(TAG, "Error in waiting saveImagesDone: " + ie.getLocalizedMessage());
        }

        Intent outIntent = new Intent(POST_ANSWER_COMPLETED_EVENT);
        outIntent.putExtra(CLOUD_SIGNAL, outSignal);
        // The created answer is broadcast under ANSWER next to the signal, so receivers can pair
        // the object with the outcome.
        outIntent.putExtra(ANSWER, outParcelableAnswer);
        outIntent.putExtra(IMAGE_URL_MAP, outImageUrlMap);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(outIntent);
    }
}
