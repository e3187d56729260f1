package net.zallanor.logic.callback;

public interface SuggestSubmitCallback {
    void onSuccess(int ratingCount, int suggestionCount);

    void onFailure(String errorMsg);
}
