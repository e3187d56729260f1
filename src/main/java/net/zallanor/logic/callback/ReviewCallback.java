package net.zallanor.logic.callback;

import java.util.List;

import net.zallanor.data.model.ReviewResult;

public interface ReviewCallback {
    void onReviewSuccess(List<ReviewResult> results, String summary);

    void onReviewFailure(String errorMsg);
}
