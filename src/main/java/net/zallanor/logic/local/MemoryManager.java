package net.zallanor.logic.local;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded language pack: string code to translated value.
 */
public class MemoryManager {

    private static final MemoryManager INSTANCE = new MemoryManager();
    private final ConcurrentHashMap<String, String> mStrings = new ConcurrentHashMap<>();

    public static MemoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the live map, not a copy
     */
    public ConcurrentHashMap<String, String> getAll() {
        return mStrings;
    }

    public String get(String code) {
        return code == null ? null : mStrings.get(code);
    }

    public void putAll(Map<String, String> strings) {
        mStrings.putAll(strings);
    }

    public void clear() {
        mStrings.clear();
    }
}
