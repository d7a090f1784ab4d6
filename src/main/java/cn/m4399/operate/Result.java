/*
 * An immutable outcome handed to a ResultCallback. The message is either fixed text or a string
 * resource that ResourceUtils resolves only when asked. The copying constructors carry one
 * result's code, success and message over to new data, as OperateCenter does when it unwraps
 * replies.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The outcome of an SDK call: a code, a success flag, a message and optional data.
 */
public class Result<T> {
    public static final int CODE_SUCCESS = 0;
    /**
     * A request that could not be made or got no answer.
     */
    public static final int CODE_NETWORK_ERROR = 188;
    /**
     * A shared instance; all its fields are final, so it never changes.
     */
    public static final Result<Void> SUCCESS = new Result<>(CODE_SUCCESS, true, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final int msgResId;
    private final T data;

    private Result(int code, boolean success, String message, int msgResId, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.msgResId = msgResId;
        this.data = data;
    }

    public Result(int code, boolean success, String msg) {
        // Carries no data.
        this(code, success, msg, 0, null);
    }

    /**
     * The message is read from the string resource when it is asked for.
     */
    public Result(int code, boolean success, int msgResId) {
        this(code, success, null, msgResId, null);
    }

    public Result(int code, T data) {
        // Success follows the code here: only code 0 counts as success.
        this(code, code == CODE_SUCCESS, "", 0, data);
    }

    public Result(Result<?> other) {
        this(other, null);
    }

    public Result(Result<?> other, T data) {
        // The resource id is copied too, so a message read from a resource still resolves only
        // when asked.
        this(other.code, other.success, other.message, other.msgResId, data);
    }

    public Result(int code, boolean success, String msg, T data) {
        this(code, success, msg, 0, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // A null message means the message comes from a resource; an id of 0 reads as an empty
        // string.
        return message != null ? message : ResourceUtils.getString(msgResId);
    }

    public T getData() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @NonNull
    @Override
    public String toString() {
        return "Result{code=" + code + ", success=" + success + ", message='" + getMessage() + "', data=" + data + '}';
    }
}
