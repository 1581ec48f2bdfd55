package com.selsadex.logistics;

import android.app.Activity;
import android.content.Intent;

import com.selsadex.activities.MainPageActivity;
import com.selsadex.parcelable.BaseParcelable;
import com.selsadex.tools.AiLog;

/**
 * LogisticsManager is used to launch activities and manage received data. To use this manager is to create another subclass of this manager
 * class and use the type parameter <T> to specify the data structure used to retrieve data from.
 * <p/>
 * To create a new implementation of this Manager class, these generic methods must be implemented:
 * <p/>
 * <b><code>getType()</code></b><br/>
 * Returns a statically defined TYPE constant used to uniquely identify the type of data stored used for this class.
 * <p/>
 * <b><code>onResultReceived()</code></b><br/>
 * Receives the returned data of type <T> and the result code. The origin is the request
 * code that the activity is launched with. If you have multiple fragments that implement
 * the listener you may want to set the request code to differentiate them.
 * <p/>
 * Aside from hooking onto those abstract methods, you can override any of the other non-abstract methods to change any default
 * behavior.
 *
 * @param <T>
 */

public abstract class LogisticsManager<T extends BaseParcelable> {

    /**
     * Default request code when no origin is given. Other request codes
     * should be unique, so use the ORIGIN_* constants defined.
     */
    public static final int ORIGIN_ROOT = 0;

    /**
     * Each ORIGIN_* value doubles as the startActivityForResult request code. Managers compare it
     * with OnItemUpdatedListener.getOrigin() when a result returns, so the values must stay
     * distinct.
     */
    public static final int ORIGIN_ASK_NEW_Q_ACTIVITY = 1000;
    public static final int ORIGIN_FOLLOWED_Q_FRAG = 2000;
    public static final int ORIGIN_FOLLOWED_T_FRAG = 2100;
    public static final int ORIGIN_HOT_Q_FRAG = 2200;
    public static final int ORIGIN_RANDOM_Q_FRAG = 2300;
    public static final int ORIGIN_T_Q_FRAG = 2400;
    public static final int ORIGIN_SEARCH_Q_FRAG = 2500;
    public static final int ORIGIN_HOT_T_FRAG = 2600;
    public static final int ORIGIN_ADD_T_ACTIVITY = 2700;
    public static final int ORIGIN_SEARCH_T_FRAG = 2800;
    public static final int ORIGIN_USER_ANSWERED_ACTIVITY = 2900;
    public static final int ORIGIN_USER_ASKED_ACTIVITY = 3000;
    public static final int ORIGIN_Q_DETAIL_ACTIVITY = 3200;
    public static final int ORIGIN_ANSWER_DETAIL_ACTIVITY = 3100;
    public static final int ORIGIN_SEARCH_U_FRAG = 3300;
    public static final int ORIGIN_COMMENT_ACTIVITY = 3400;
    public static final int ORIGIN_MAIN_ACTIVITY = 3500;
    public static final int ORIGIN_USER_LIST_ACTIVITY = 3600;
    public static final int ORIGIN_USER_NEWSFEED_ACTIVITY = 3700;
    public static final int ORIGIN_SEARCH_INVITE_FRAG = 3800;
    public static final int ORIGIN_CHAT_LIST = 3900;
    public static final int ORIGIN_CHAT_ROOM = 4000;

    public static final int ORIGIN_NOTIFICATION = 10000;

    /**
     * These codes travel in the RESULT_CODE extra, not as the activity result. RESULT_CANCELED
     * here is 1004 and is unrelated to Activity.RESULT_CANCELED.
     */
    public static final int RESULT_UPDATED = 1002;
    public static final int RESULT_DELETED = 1003;
    public static final int RESULT_CANCELED = 1004;

    /**
     * TYPE_UNKNOWN (-1) is also the "missing" default when reading the origin extra. An origin of
     * -1 is therefore rejected by the intent-based constructor.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_QUESTION = 0;
    public static final int TYPE_TOPIC = 1;
    public static final int TYPE_ANSWER = 2;
    public static final int TYPE_USER = 3;
    /**
     * General constants
     */
    public static final String TYPE = "com.aihu.LogisticsManager.TYPE";
    public static final String RESULT_CODE = "com.aihu.activities.LogisticsManager.RESULT_CODE";
    public static final String ORIGIN = "com.aihu.LogisticsManager.ORIGIN";
    public static final String ID = "com.aihu.LogisticsManager.ID";
    /**
     * Private marker extra. process() skips any intent that lacks it, so only intents built by
     * onSetIntent are handled.
     */
    private static final String SELF = "com.aihu.LogisticsManager.SELF";
    /**
     * Intent key for the payload. It is chosen per subclass so that each manager reads only its
     * own parcelable.
     */
    private final String DATA;
    private T _data;
    private Activity _activity = null;
    private int _origin = ORIGIN_ROOT;
    private int _type = TYPE_UNKNOWN;
    private boolean _destroyed = false;

    protected LogisticsManager(Activity activity, String dataKey) {

        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        _activity = activity;

        if (dataKey == null) {
            throw new IllegalArgumentException("Data key cannot be null.");
        }
        DATA = dataKey;

        // getType() runs before the subclass constructor body, so implementations must return a
        // constant and not depend on subclass fields.
        _type = getType();
    }

    protected LogisticsManager(Activity activity, Intent launchingIntent, String dataKey) {
        /*
         * This constructor reads the data, origin and type from the intent
         * that launched the activity.
         */
        this(activity, dataKey);

        // A missing extra and a wrongly typed one both throw here, so this constructor never
        // yields a manager without data.
        _data = launchingIntent.getParcelableExtra(dataKey);
        if (_data == null) {
            throw new IllegalArgumentException(
                    "Data cannot be null or of incorrect type.");
        }

        _origin = launchingIntent.getIntExtra(ORIGIN, TYPE_UNKNOWN);
        if (_origin == TYPE_UNKNOWN) {
            throw new UnknownDataException("Origin");
        }

        // The type read from the intent replaces the one from getType(). It is the value
        // onSetIntent forwards.
        _type = launchingIntent.getIntExtra(TYPE, TYPE_UNKNOWN);
        if (_type == TYPE_UNKNOWN) {
            throw new UnknownDataException("Type");
        }
    }

    public T getData() {
        return _data;
    }

    public void setData(T parcelable) {
        if (parcelable != null) {
            _data = parcelable;
        } else {
            throw new IllegalArgumentException("Cannot have null as data.");
        }
    }

    public int getOriginCode() {
        return _origin;
    }

    /**
     * Idempotent: onDestroy runs once. Afterwards launch, backToMainPage, backToPrevious and
     * process do nothing.
     */
    public final void destroy() {
        if (!_destroyed) {
            _destroyed = true;
            onDestroy();
        }
    }

    /**
     * Subclasses overriding this must call super so the activity reference is dropped.
     */
    protected void onDestroy() {
        _activity = null;
    }

    public void backToMainPage(int resultCode) {
        if (!_destroyed) {
            Intent intent = new Intent(_activity, MainPageActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainPageActivity is brought to the front
            // and receives this intent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(ORIGIN, _origin);
            intent.putExtra(RESULT_CODE, resultCode);
            onSetIntent(intent);
            _activity.startActivity(intent);
        }
    }

    public void backToPrevious(int resultCode) {
        if (!_destroyed) {
            Intent intent = new Intent();
            intent.putExtra(ORIGIN, _origin);
            intent.putExtra(RESULT_CODE, resultCode);
            onSetIntent(intent);
            // The activity result is always RESULT_UPDATED. The real outcome is the RESULT_CODE
            // extra, which process() reads.
            _activity.setResult(RESULT_UPDATED, intent);
            _activity.finish();
        }
    }

    public void launch(int origin, Class<?> launching) {
        if (!_destroyed) {
            Intent intent = new Intent(_activity, launching);
            intent.putExtra(ORIGIN, origin);
            onSetIntent(intent);
            // The origin is sent both as an extra and as the request code, so the reply can be
            // matched either way.
            _activity.startActivityForResult(intent, origin);
        }
    }

    protected void onSetIntent(Intent intent) {
        // Append the data to the intent.
        intent.putExtra(TYPE, _type);
        intent.putExtra(DATA, _data);

        // This lets the manager know that this intent
        // was the one that invoked the launcher.
        intent.putExtra(SELF, SELF);
    }

    /**
     * Intents without SELF are skipped silently, and a type mismatch is logged and ignored. A
     * missing type or result code throws UnknownDataException.
     */
    public void process(Intent returningIntent) {
        if (!_destroyed) {
            if (returningIntent == null) {
                AiLog.e(this, "Intent is null.");
            } else if (returningIntent.hasExtra(SELF)) {
                int type = returningIntent.getIntExtra(TYPE, TYPE_UNKNOWN);
                if (type == TYPE_UNKNOWN) {
                    throw new UnknownDataException("Type");
                }

                //Verify the manager's type.
                if (type == getType()) {
                    //Get the data and results.
                    T data = returningIntent.getParcelableExtra(DATA);
                    // -1 marks a missing result code. All RESULT_* values are positive.
                    int resultCode = returningIntent.getIntExtra(RESULT_CODE, -1);
                    if (resultCode == -1) {
                        throw new UnknownDataException("Result");
                    }

                    // Hollow data is not passed on.
                    if (!data.isHollow()) {
                        // A reply without an origin is treated as ORIGIN_ROOT.
                        int origin = returningIntent.getIntExtra(ORIGIN, ORIGIN_ROOT);
                        onResultReceived(data, resultCode, origin);
                    }
                } else {
                    AiLog.d(this, "Received type " + type
                            + " results but this manager only processes type " + getType()
                            + ". Operation ignored.");
                }
            }
        }
    }

    public abstract int getType();

    /**
     * This abstract method will be implemented, in each Manager-specific code,
     * to handle the data and result code returned from the launched activity.
     */
    protected abstract void onResultReceived(T data, int resultCode, int origin);

    public static final class UnknownDataException extends RuntimeException {
        UnknownDataException(String string) {
            super(string + " is unknown.");
        }
    }
}
