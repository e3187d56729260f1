package net.zallanor.data.model;

/**
 * A suggested translation and/or a rating (1-5, 0 for none) of one string.
 */
public class TranslationSuggestion {

    private final String stringId;
    private final String suggestedTranslation;
    private final String currentTranslation;
    private final int rating;

    public TranslationSuggestion(String stringId, String suggestedTranslation,
                                 String currentTranslation, int rating) {
        this.stringId = stringId;
        this.suggestedTranslation = suggestedTranslation;
        this.currentTranslation = currentTranslation;
        this.rating = rating;
    }

    public String getStringId() {
        return stringId;
    }

    public String getSuggestedTranslation() {
        return suggestedTranslation;
    }

    public String getCurrentTranslation() {
        return currentTranslation;
    }

    public int getRating() {
        return rating;
    }
}
