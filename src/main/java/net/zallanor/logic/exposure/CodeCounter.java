package net.zallanor.logic.exposure;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts string codes until the counts are taken.
 */
public class CodeCounter {

    private Map<String, Integer> mCounts = new HashMap<>();

    public synchronized void record(String code) {
        if (code == null) return;
        Integer count = mCounts.get(code);
        mCounts.put(code, count == null ? 1 : count + 1);
    }

    /**
     * @return the counts so far; the counter starts again from empty
     */
    public synchronized Map<String, Integer> snapshotAndClear() {
        Map<String, Integer> snapshot = mCounts;
        mCounts = new HashMap<>();
        return snapshot;
    }
}
