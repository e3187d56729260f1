package net.zallanor.data.model;

/**
 * A screenshot file shown on the screenshot screen, with its selection state.
 */
public class ScreenshotEntity {

    private final String path;
    private boolean select;

    public ScreenshotEntity(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
