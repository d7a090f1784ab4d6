/*
 * Implemented by reply types that execute creates through InstanceFactory. parse is called only
 * after isValid has returned true for the same body.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A reply body type: it says whether a body is valid for it, then reads it.
 */
public interface ResponseModel {
    boolean isValid(int httpCode, JSONObject json);

    void parse(JSONObject json);
}
