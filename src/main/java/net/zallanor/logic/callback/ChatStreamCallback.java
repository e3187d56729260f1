package net.zallanor.logic.callback;

/**
 * Events of one streamed agent reply, delivered on the main thread.
 */
public interface ChatStreamCallback {
    void onThinking(String text);

    void onContent(String text);

    void onToolCall(String toolName, String toolArgs);

    void onToolResult(String toolName, String toolResult);

    void onComplete();

    void onError(String error);
}
