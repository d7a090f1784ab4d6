/*
 * A response model that accepts any non-null JSON body, whatever the HTTP code, and keeps it for
 * getJson.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * Any JSON body, kept as it is.
 */
public class JsonResponse implements ResponseModel {
    private JSONObject json;

    @Override
    public boolean isValid(int code, JSONObject json) {
        // The code is ignored here; callers such as OperateCenter.request check it themselves.
        return json != null;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
