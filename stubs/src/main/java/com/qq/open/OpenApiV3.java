package com.qq.open;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for the QQ OpenAPI V3 SDK (not served by any registry). No server is reached:
 * "/v3/user/get_info" answers with a profile made from the openid: nickname "QQ <openid>",
 * gender "female" or "male" by the openid's hash, and no avatar address. Other calls, or a call
 * without an openid, fail with an OpensnsException.
 */
public class OpenApiV3 {

    public OpenApiV3(String appId, String appKey) {
    }

    public void setServerName(String serverName) {
    }

    public String api(String scriptName, HashMap<String, String> params, String protocol)
            throws OpensnsException {
        String openid = params.get("openid");
        if (!"/v3/user/get_info".equals(scriptName) || openid == null) {
            throw new OpensnsException(1801, "Unsupported call " + scriptName);
        }
        try {
            JSONObject user = new JSONObject();
            user.put("ret", 0);
            user.put("nickname", "QQ " + openid);
            user.put("gender", openid.hashCode() % 2 == 0 ? "female" : "male");
            user.put("figureurl", "");
            return user.toString();
        } catch (JSONException e) {
            throw new OpensnsException(-1, e.getMessage());
        }
    }
}
