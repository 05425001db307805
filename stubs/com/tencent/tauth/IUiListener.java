// Stand-in for the Tencent QQ Open SDK (com.tencent.tauth.IUiListener, old JSONObject callback).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
