/*
 * Holds the outcome of one executeSync call, and its fields never change. The status tells network
 * failures apart from answered requests, alongside the HTTP code and the raw body text. getJson
 * parses the body again on every call and returns null instead of throwing. So a null body, an
 * empty body and a body that is not a JSON object all look the same to execute, which turns them
 * into a parse error.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    private final int status;
    private final int httpCode;
    private final String body;

    HttpResponse(int status, int httpCode, String body) {
        this.status = status;
        this.httpCode = httpCode;
        this.body = body;
    }

    /**
     * 0 when the request was made and answered, otherwise the network error code.
     */
    public int getStatus() {
        return status;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBody() {
        return body;
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject getJson() {
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{status=" + status + ", httpCode=" + httpCode + '}';
    }
}
