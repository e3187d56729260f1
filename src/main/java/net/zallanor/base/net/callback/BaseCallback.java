package net.zallanor.base.net.callback;

/**
 * Result of a request. AIHelpRequest delivers onReqSuccess or onFailure, once, on the main thread.
 */
public interface BaseCallback<T> {

    void onReqSuccess(T result);

    void onAsyncReqSuccess(T result);

    void onFailure(String url, int errorCode, String result);

    void onAsyncFailure(String url, int errorCode, String result);
}
