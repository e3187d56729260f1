package net.zallanor.logic.callback;

public interface OnTranslationPreparedListener {
    /**
     * Called on the main thread once a language pack is loaded.
     *
     * @param cacheWasUsed true when the cached pack was loaded instead of a download
     */
    void onTranslationPrepared(boolean cacheWasUsed);
}
