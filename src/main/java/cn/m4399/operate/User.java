/*
 * The account model, filled from the sign-in reply. AppContext holds one instance, and isValid
 * tells whether anyone is signed in.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The signed-in account; empty fields when nobody is signed in.
 */
public class User {
    public String uid = "";
    public String nick = "";
    public String state = "";
    public String token = "";
    public String server = "";
    public int realName;

    void parse(JSONObject json) {
        uid = json.optString("uid");
        nick = json.optString("nick");
        state = json.optString("state");
        // server is not read from the reply; OperateCenter.setServer sets it.
        token = json.optString("token");
        realName = json.optInt("realname");
    }

    public boolean isValid() {
        // Both uid and state must be non-empty, so the empty default user fails.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return nick;
    }

    public String getState() {
        return state;
    }
}
