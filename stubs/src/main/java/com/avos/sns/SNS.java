package com.avos.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.Background;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for LeanCloud SNS sign-in (not served by any registry). No platform is reached and no
 * login screen is shown: a login answers, on the main looper, with a user id made from the
 * platform's app id (a number for Weibo, 32 hex digits for QQ), a new token and an expiry 30
 * days ahead. loginWithAuthData signs the user "<platform>_<user id>" in on the LeanCloud
 * stand-in, and signs it up the first time.
 */
public class SNS {

    private static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000;
    private static final Map<SNSType, String> APP_IDS = new EnumMap<>(SNSType.class);

    public static void setupPlatform(Context context, SNSType type, String appId, String appSecret,
                                     String callbackUrl) throws AVException {
        APP_IDS.put(type, appId);
    }

    public static void loginWithCallback(Activity activity, final SNSType type, final SNSCallback callback) {
        final String appId = APP_IDS.get(type);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null) {
                    callback.done(null, new SNSException(type + " is not set up"));
                    return;
                }
                String userId = type == SNSType.AVOSCloudSNSSinaWeibo
                        ? String.valueOf(1000000000L + (appId.hashCode() & 0xffffffffL))
                        : UUID.nameUUIDFromBytes(appId.getBytes()).toString().replace("-", "").toUpperCase(Locale.US);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String expiresAt = format.format(new Date(System.currentTimeMillis() + TOKEN_LIFETIME));
                String token = UUID.randomUUID().toString().replace("-", "");
                callback.done(new SNSBase(type.platform, userId, token, expiresAt), null);
            }
        });
    }

    /** Results of platform screens; this stand-in starts none. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, SNSType type) {
    }

    public static void loginWithAuthData(Map<String, Object> userInfo, final LogInCallback<AVUser> callback) {
        final String username = userInfo.get("platform") + "_" + userInfo.get("userId");
        final String password = "sns:" + username;
        Background.run(() -> {
            AVQuery<AVUser> query = new AVQuery<>("_User");
            query.whereEqualTo("username", username);
            if (query.count() == 0) {
                AVUser newUser = new AVUser();
                newUser.setUsername(username);
                newUser.setPassword(password);
                newUser.signUp();
            }
            return AVUser.logIn(username, password, AVUser.class);
        }, callback::done);
    }
}
