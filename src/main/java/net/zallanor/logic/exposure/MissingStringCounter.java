package net.zallanor.logic.exposure;

/**
 * Counts the codes asked for that the language pack lacks.
 */
public class MissingStringCounter extends CodeCounter {

    private static final MissingStringCounter INSTANCE = new MissingStringCounter();

    public static MissingStringCounter getInstance() {
        return INSTANCE;
    }
}
