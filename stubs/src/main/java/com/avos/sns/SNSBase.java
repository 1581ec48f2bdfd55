package com.avos.sns;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LeanCloud SNS's answer to a platform login: the platform, the user id, the access
 * token and its expiry ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC).
 */
public class SNSBase {

    private final Map<String, Object> userInfo = new HashMap<>();

    SNSBase(String platform, String userId, String accessToken, String expiresAt) {
        userInfo.put("platform", platform);
        userInfo.put("userId", userId);
        userInfo.put("access_token", accessToken);
        userInfo.put("expires_at", expiresAt);
    }

    public Map<String, Object> userInfo() {
        return new HashMap<>(userInfo);
    }

    public JSONObject authorizedData() {
        return new JSONObject(userInfo);
    }
}
