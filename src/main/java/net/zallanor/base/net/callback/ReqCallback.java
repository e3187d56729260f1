package net.zallanor.base.net.callback;

/**
 * A BaseCallback whose methods all do nothing; override the ones needed.
 */
public abstract class ReqCallback<T> implements BaseCallback<T> {

    @Override
    public void onReqSuccess(T result) {
    }

    @Override
    public void onAsyncReqSuccess(T result) {
    }

    @Override
    public void onFailure(String url, int errorCode, String result) {
    }

    @Override
    public void onAsyncFailure(String url, int errorCode, String result) {
    }
}
