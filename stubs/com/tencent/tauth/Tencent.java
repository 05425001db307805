// Stand-in for the Tencent QQ Open SDK (com.tencent.tauth.Tencent): sign-in and share, answered locally.
package com.tencent.tauth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Tencent {
    /** Lifetime of a new login, in seconds. */
    private static final String EXPIRES_IN = "7776000";

    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Signs in at once: the listener gets openid, access_token and expires_in on the main thread. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject values = new JSONObject();
        try {
            values.put("openid", hex(UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8))));
            values.put("access_token", hex(UUID.randomUUID()));
            values.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            // put only fails on a null name or a bad number
        }
        setOpenId(values.optString("openid"));
        setAccessToken(values.optString("access_token"), EXPIRES_IN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
        return 0;
    }

    private static String hex(UUID uuid) {
        return uuid.toString().replace("-", "").toUpperCase(Locale.US);
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn is the remaining lifetime in seconds. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    /** login completes by itself, so there is nothing to forward. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Answers on a worker thread. Only "share/add_share" is known. */
    public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
            final IRequestListener listener, final Object state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!"share/add_share".equals(graphPath)) {
                    listener.onUnknowException(new Exception("unknown graph path " + graphPath), state);
                    return;
                }
                try {
                    JSONObject reply = new JSONObject();
                    if (!isSessionValid()) {
                        reply.put("ret", 100014).put("msg", "token is invalid");
                    } else if (TextUtils.isEmpty(params.getString("title"))
                            || TextUtils.isEmpty(params.getString("url"))) {
                        reply.put("ret", -1).put("msg", "title and url are required");
                    } else {
                        reply.put("ret", 0).put("msg", "ok");
                    }
                    listener.onComplete(reply, state);
                } catch (JSONException e) {
                    listener.onJSONException(e, state);
                }
            }
        }).start();
    }
}
