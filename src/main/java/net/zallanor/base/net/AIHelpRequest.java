package net.zallanor.base.net;

import java.io.IOException;

import net.zallanor.base.net.callback.BaseCallback;
import net.zallanor.base.util.concurrent.ApiExecutorFactory;
import net.zallanor.common.API;
import net.zallanor.utils.TLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * JSON requests to the SDK's server at API.REQUEST_SCHEME + API.HOST_URL.
 */
public class AIHelpRequest {

    private static final String TAG = "AIHelpRequest";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final AIHelpRequest INSTANCE = new AIHelpRequest();

    private final OkHttpClient mClient = new OkHttpClient();

    public static AIHelpRequest getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs json to the given path. A 2xx answer goes to onReqSuccess with its body; any other
     * answer to onFailure with its code and body, and a request that gets no answer to onFailure
     * with code -1. The callback runs once, on the main thread.
     */
    public void requestPostByJson(String path, JSONObject json, final BaseCallback<String> callback) {
        final String url = API.REQUEST_SCHEME + API.HOST_URL + path;
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON_TYPE, json.toString()))
                    .build();
        } catch (IllegalArgumentException e) {
            deliver(callback, url, false, -1, e.getMessage());
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TLog.e(TAG, "request " + url + " failed: " + e.getMessage());
                deliver(callback, url, false, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                deliver(callback, url, response.isSuccessful(), response.code(), body);
            }
        });
    }

    private void deliver(final BaseCallback<String> callback, final String url, final boolean successful,
                         final int errorCode, final String result) {
        if (callback == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    callback.onReqSuccess(result);
                } else {
                    callback.onFailure(url, errorCode, result);
                }
            }
        });
    }
}
