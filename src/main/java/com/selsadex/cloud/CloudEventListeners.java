/*
 * Groups the callback interfaces that cloud operations use to report results. Every callback
 * except the log-in one gets a CloudSignals value for the outcome together with its payload.
 * Payloads include names, Parcelable details or pairs, raw file bytes, a new object, a count, AVOS
 * Cloud AVObjects, an HTML page, image URLs, a string-keyed map, or nothing at all. The class is
 * final and holds only nested interfaces.
 */
package com.selsadex.cloud;

import android.os.Parcelable;

import com.selsadex.cloud.tasks.LogInTask;
import com.avos.avoscloud.AVObject;

import java.util.List;
import java.util.Map;

public final class CloudEventListeners {

    public interface OnNamesRetrievedListener {
        public void onRetrieved(CloudSignals signal, List<String> names);
    }

    /**
     * Each pair is a ParcelablePair typed on one T and one S value.
     */
    public interface OnDetailPairsRetrievedListener<T extends Parcelable, S extends Parcelable> {
        public void onRetrieved(CloudSignals signal, List<ParcelablePair<T, S>> pairs);
    }

    public interface OnDetailsRetrievedListener<T extends Parcelable> {
        public void onRetrieved(CloudSignals signal, List<T> details);
    }

    public interface OnDetailRetrievedListener<T extends Parcelable> {
        public void onRetrieved(CloudSignals signal, T detail);
    }

    /**
     * Log-in results arrive as a LogInTask.TaskOutput instead of a CloudSignals value.
     */
    public interface OnLogInListener {
        public void onLogIn(LogInTask.TaskOutput out);
    }

    public interface OnFileLoadedListener {
        public void onLoaded(CloudSignals signal, byte[] bytes);
    }

    public interface OnObjectCreatedListener<T extends Parcelable> {
        public void onCreated(CloudSignals signal, T newObject);
    }

    public interface OnCountedListener {
        public void onCounted(CloudSignals signal, int count);
    }

    public interface OnObjectsRetrievedListener<T extends AVObject> {
        public void onRetrieved(CloudSignals signal, List<T> objects);
    }

    public interface OnObjectSavedListener<T extends AVObject> {
        public void onSaved(CloudSignals signal, T object);
    }

    /**
     * The generated page is delivered as an HTML string.
     */
    public interface OnPageCreatedListener {
        public void onCreated(CloudSignals signal, String htmlPage);
    }

    public interface OnImageSavedListener {
        public void onSaved(CloudSignals signal, String imageUrl);
    }

    /**
     * Results come as a map from string keys to image URLs.
     */
    public interface OnImagesSavedListener {
        public void onSaved(CloudSignals signal, Map<String, String> urls);
    }

    public interface OnMapRetrievedListener<T> {
        public void onRetrieved(CloudSignals signal, Map<String, T> map);
    }

    public interface OnActionCompleteListener {
        public void onComplete(CloudSignals signal);
    }
}
