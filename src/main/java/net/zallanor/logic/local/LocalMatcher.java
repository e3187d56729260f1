/*
 * Matches on-screen texts against the in-memory code-to-value cache and merges those local hits
 * with AI review results. matchLocally reads the cache from MemoryManager, compares each screen
 * text to every cached value by trimmed, lower-cased equality, and builds an "ok" ReviewResult for
 * each hit. mergeResults then puts the AI results first and appends only the local results whose
 * text the AI did not already cover.
 */
package net.zallanor.logic.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zallanor.data.model.ReviewResult;

/**
 * 本地精确匹配（纯静态方法）。
 * 当本地缓存里存在"文本值与当前屏幕截图中的文本相同"的翻译 code 时，直接构造 code 级命中结果，无需调用 AI。
 */
public class LocalMatcher {

    /**
     * 根据屏幕文本与本地缓存，计算命中结果（code 级）。
     * <p>
     * - 仅当 value 与屏幕文本【完全】相等（忽略首尾空白与大小写）才视为命中，每条屏幕文本取第一个命中的 code；
     * - issue/suggestion 置空。
     * - severity 统一为 ok。
     * - sourceText 置空。
     *
     * @param screenTexts 当前屏幕抽取到的文本列表
     * @return 本地命中的 ReviewResult 列表（按屏幕文本顺序）
     */
    public static List<ReviewResult> matchLocally(List<String> screenTexts) {
        List<ReviewResult> results = new ArrayList<>();

        // The cache is read before screenTexts is checked, so an empty cache returns an empty list
        // whatever the input.
        ConcurrentHashMap<String, String> allStrings = MemoryManager.getInstance().getAll();
        if (allStrings.isEmpty() || screenTexts == null || screenTexts.isEmpty()) {
            return results;
        }

        // Null or blank texts are skipped, and a text that appears twice on screen produces two
        // results.
        for (String text : screenTexts) {
            if (text == null || text.trim().isEmpty()) continue;

            // 获取需要进行匹配的文本内容
            String normalized = text.trim().toLowerCase();
            // ConcurrentHashMap does not keep insertion order, so when two codes share a value,
            // which code is picked depends on the map's own order. Example: " Save " normalizes to
            // "save" and matches a cached value "SAVE ".
            for (Map.Entry<String, String> entry : allStrings.entrySet()) {
                String code = entry.getKey();
                String value = entry.getValue();
                // 完全字符串比较
                if (value != null && value.trim().toLowerCase().equals(normalized)) {
                    // 存在命中情况
                    ReviewResult r = new ReviewResult();
                    // Stores the screen text untrimmed, so mergeResults has to normalize it again.
                    r.setText(text);
                    r.setStringId(code);
                    r.setSourceText(null);
                    r.setSeverity("ok");
                    r.setIssue(null);
                    r.setSuggestion(null);
                    results.add(r);
                    // Stops at the first hit, so each screen text yields at most one result.
                    break;
                }
            }
        }
        return results;
    }

    /**
     * 合并本地结果与 AI 结果（按 text 去重，AI 优先）。
     */
    public static List<ReviewResult> mergeResults(List<ReviewResult> localResults, List<ReviewResult> aiResults) {
        // When one side is empty, the other list is returned as it is rather than copied, so the
        // caller gets that same reference back.
        if (aiResults == null || aiResults.isEmpty()) {
            return localResults != null ? localResults : new ArrayList<>();
        }
        if (localResults == null || localResults.isEmpty()) {
            return aiResults;
        }

        List<ReviewResult> merged = new ArrayList<>(aiResults);
        for (ReviewResult local : localResults) {
            boolean duplicate = false;
            for (ReviewResult ai : aiResults) {
                // A local result with null text never counts as a duplicate and is always
                // appended. An AI result with null text compares as "", so it only shadows local
                // texts that are blank after trimming.
                if (local.getText() != null
                        && local.getText().trim().toLowerCase()
                            .equals(ai.getText() != null ? ai.getText().trim().toLowerCase() : "")) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                merged.add(local);
            }
        }
        return merged;
    }
}
