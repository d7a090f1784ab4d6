/*
 * Receives the Result of an asynchronous SDK call.
 */
package cn.m4399.operate;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
