/*
 * Streams an AI chat reply as server-sent events and passes each event to a ChatStreamCallback on
 * the UI thread. sendMessage hands the work to a background executor. There doSendMessage builds a
 * JSON POST with the session id, language and optional image, then reads the response line by line
 * and feeds each "data: " payload to processEvent. processEvent turns the error, thinking,
 * content, tool_call and tool_result fields into notify calls, and it times the thinking phase
 * from server timestamps. The worker shares currentCall, errorReceived and the thinking timing
 * fields with cancel() and getLastThinkingDurationSeconds(), and every message from one instance
 * carries the same sessionId.
 */
package net.zallanor.logic.presenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.zallanor.base.util.concurrent.ApiExecutorFactory;
import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.logic.callback.ChatStreamCallback;
import net.zallanor.utils.TLog;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * AI Copilot 对话 Presenter。
 * 通过 OkHttp SSE 流式获取 AI 回复，支持 thinking/content/toolCall/toolResult 事件。
 */
public class ChatPresenter {

    private static final String TAG = "ChatPresenter";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The 120-second read timeout limits the wait between reads from the stream, not the length of
     * the whole reply.
     */
    private final OkHttpClient sseClient;
    private String sessionId;
    private String chatLanguage;
    /**
     * Written by the worker thread and read by cancel(), so cancel() only affects the message
     * started most recently.
     */
    private Call currentCall;

    /**
     * SSE 首个 thinking 事件的 timestamp（epoch ms）。
     * 0L 表示尚未收到 thinking 事件（或上一轮已重置）。
     */
    private long firstThinkingServerTs = 0L;

    /** 最近一轮思考秒数，content/tool_result 到来时计算并缓存，供 onComplete 时读取。 */
    private volatile int computedThinkingDuration = 0;

    /** Set once an error event has been passed on, so the same request gets no onComplete after it. */
    private boolean errorReceived;

    public ChatPresenter() {
        // Made once per presenter, so every message sent through this instance carries the same
        // sessionId.
        this.sessionId = UUID.randomUUID().toString();
        this.sseClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    }

    /** 设置当前聊天界面语言。 */
    public void setChatLanguage(String language) {
        this.chatLanguage = language;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void sendMessage(String message, String imageBase64, String imageMimeType, ChatStreamCallback callback) {
        // The network I/O runs off the calling thread, and each callback is later posted back to
        // the UI thread.
        ApiExecutorFactory.getHandlerExecutor().runAsync(new Runnable() {
            @Override
            public void run() {
                doSendMessage(message, imageBase64, imageMimeType, callback);
            }
        });
    }

    public void sendMessage(String message, ChatStreamCallback callback) {
        sendMessage(message, null, null, callback);
    }

    /** 取消当前 SSE 流式请求。 */
    public void cancel() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

    private void doSendMessage(String message, String imageBase64, String imageMimeType, ChatStreamCallback callback) {
        // Reset for each message, so an error in an earlier stream does not suppress this stream's
        // onComplete.
        errorReceived = false;
        Response response = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("appKey", Const.APP_KEY);
            bodyJson.put("sessionId", sessionId);
            bodyJson.put("message", message);
            // Falls back to the SDK target language when setChatLanguage has not been called.
            bodyJson.put("language", chatLanguage != null ? chatLanguage : Const.TARGET_LAN);
            bodyJson.put("stream", true);
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                bodyJson.put("imageBase64", imageBase64);
                // The MIME type is sent only together with a non-empty image, and it defaults to
                // image/jpeg.
                bodyJson.put("imageMimeType",
                        imageMimeType != null ? imageMimeType : "image/jpeg");
            }

            String url = API.REQUEST_SCHEME + API.HOST_URL + API.AGENT_CHAT_URL;
            RequestBody requestBody = RequestBody.create(JSON_TYPE, bodyJson.toString());

            Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Accept", "text/event-stream")
                .build();

            currentCall = sseClient.newCall(request);
            // Blocks this worker thread until the response headers arrive.
            response = currentCall.execute();

            // A non-2xx reply is reported with its status code and body text, and no events are
            // parsed.
            if (!response.isSuccessful()) {
                String errBody = response.body() != null ? response.body().string() : "Unknown error";
                notifyError(callback, "HTTP " + response.code() + ": " + errBody);
                return;
            }

            if (response.body() == null) {
                notifyError(callback, "Empty response body");
                return;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.body().byteStream(), "UTF-8"));

            String line;
            boolean doneReceived = false;
            while ((line = reader.readLine()) != null) {
                if (currentCall.isCanceled()) break;
                // Only "data: " lines carry payloads, so blank separator lines and other SSE
                // fields are skipped.
                if (!line.startsWith("data: ")) continue;

                // Drops the six-character "data: " prefix.
                String dataStr = line.substring(6).trim();
                // "[DONE]" ends the loop, so onComplete fires once for this path, unless an error
                // event came first.
                if ("[DONE]".equals(dataStr)) {
                    doneReceived = true;
                    if (!errorReceived) notifyComplete(callback);
                    break;
                }

                try {
                    JSONObject data = new JSONObject(dataStr);
                    processEvent(data, callback);
                } catch (Exception e) {
                    // A malformed event is logged and skipped, and reading continues with the next
                    // line.
                    TLog.e(TAG, "Failed to parse SSE event: " + e.getMessage());
                }
            }

            // A stream that closes without "[DONE]" still completes, unless it sent an error event.
            // A cancelled stream gets neither onComplete nor onError.
            if (!doneReceived && !errorReceived && !currentCall.isCanceled()) {
                notifyComplete(callback);
            }

            reader.close();
            response.close();

        } catch (Exception e) {
            // Cancelling usually shows up as an I/O exception from the blocked read, and that
            // exception is swallowed here rather than reported through onError.
            if (currentCall != null && currentCall.isCanceled()) {
                return;
            }
            TLog.e(TAG, "sendMessage error: " + e.getMessage());
            notifyError(callback, e.getMessage());
        } finally {
            // Closing the response also closes the body stream the reader wraps, on every path.
            if (response != null) response.close();
        }
    }

    /**
     * 处理单个 SSE 事件：解析 thinking / content / tool_call / tool_result 字段。
     */
    private void processEvent(JSONObject data, ChatStreamCallback callback) {
        // An event with no type is treated as "message", so it is handled only through its
        // thinking or content fields.
        String type = data.optString("type", "message");
        boolean isError = data.optBoolean("isError", false);

        if (isError || "error".equals(type)) {
            String errorContent = data.optString("content", data.optString("error", "Unknown error"));
            // Only this event stops here. The stream keeps being read, but the flag blocks the
            // final onComplete.
            errorReceived = true;
            notifyError(callback, errorContent);
            return;
        }

        // server 端发回的 event.timestamp (epoch ms)；思考秒数 = (首个content到达的server ts - 首个thinking到达的server ts) / 1000
        long serverTs = data.optLong("timestamp", System.currentTimeMillis());

        // 1) thinking 事件：首次到达时记录起点 ts，之后透传给 UI
        String thinking = data.optString("thinking", null);
        if (thinking != null && !thinking.isEmpty()) {
            // 0 means no thinking round is open, so only the first thinking chunk of a round sets
            // its start time.
            if (firstThinkingServerTs == 0L) {
                firstThinkingServerTs = serverTs;
            }
            notifyThinking(callback, thinking);
        }

        // 2) content 事件：到达时计算思考秒数，并透传 content 给 UI
        String content = data.optString("content", null);
        if (content != null && !content.isEmpty()) {
            if (firstThinkingServerTs > 0L) {
                // Example: thinking at 1000 ms and the first content at 3500 ms gives 2500 / 1000
                // = 2 seconds, while content at 1400 ms gives 0, which is raised to the minimum of
                // 1. Resetting the start to 0 lets later thinking open a new round.
                computedThinkingDuration = Math.max(1, (int) ((serverTs - firstThinkingServerTs) / 1000L));
                firstThinkingServerTs = 0L;
            }
            notifyContent(callback, content);
        }

        // 3) tool_call
        if ("tool_call".equals(type)) {
            String toolName = data.optString("toolName", "");
            // The tool arguments are passed on as a JSON string, or "{}" when the field is absent.
            String toolArgs = data.has("toolArgs")
                    ? data.optJSONObject("toolArgs").toString()
                    : "{}";
            notifyToolCall(callback, toolName, toolArgs);
        }

        // 4) tool_result：工具调用结束也视为思考结束
        if ("tool_result".equals(type)) {
            String toolName = data.optString("toolName", "");
            String toolResult = data.has("toolResult")
                    ? data.opt("toolResult").toString()
                    : "{}";
            // 若本轮还没出现 content，也以工具结束作为计时终点
            if (firstThinkingServerTs > 0L) {
                computedThinkingDuration = Math.max(1, (int) ((serverTs - firstThinkingServerTs) / 1000L));
                firstThinkingServerTs = 0L;
            }
            notifyToolResult(callback, toolName, toolResult);
        }
    }

    /**
     * 返回最近一轮思考的秒数，供 {@code onComplete} 回调内消费。
     * 跨线程访问用 volatile，保证网络线程写入后 UI 线程能拿到最新值。
     */
    public int getLastThinkingDurationSeconds() {
        // Keeps the last computed value until another round ends, and returns 0 only if no round
        // has finished yet on this instance.
        return computedThinkingDuration;
    }


    private void notifyThinking(final ChatStreamCallback cb, final String text) {
        // Each notify method drops the event when there is no callback, and otherwise runs the
        // callback on the UI thread.
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onThinking(text);
            }
        });
    }

    private void notifyContent(final ChatStreamCallback cb, final String text) {
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onContent(text);
            }
        });
    }

    private void notifyToolCall(final ChatStreamCallback cb, final String toolName, final String toolArgs) {
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onToolCall(toolName, toolArgs);
            }
        });
    }

    private void notifyToolResult(final ChatStreamCallback cb, final String toolName, final String toolResult) {
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onToolResult(toolName, toolResult);
            }
        });
    }

    private void notifyComplete(final ChatStreamCallback cb) {
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onComplete();
            }
        });
    }

    private void notifyError(final ChatStreamCallback cb, final String error) {
        // Used for HTTP failures, empty bodies, error events and exceptions, and the message can
        // be null when an exception carried none.
        if (cb == null) return;
        ApiExecutorFactory.getHandlerExecutor().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.onError(error);
            }
        });
    }
}
