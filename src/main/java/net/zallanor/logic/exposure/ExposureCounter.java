package net.zallanor.logic.exposure;

/**
 * Counts how often each code is shown, only in a sampled session.
 */
public class ExposureCounter extends CodeCounter {

    private static final ExposureCounter INSTANCE = new ExposureCounter();
    private volatile boolean mSampled;

    public static ExposureCounter getInstance() {
        return INSTANCE;
    }

    @Override
    public void record(String code) {
        if (mSampled) {
            super.record(code);
        }
    }

    public boolean isSampled() {
        return mSampled;
    }

    public void setSampled(boolean sampled) {
        mSampled = sampled;
    }
}
