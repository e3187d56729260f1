package net.zallanor.data.model;

/**
 * A stored screenshot record.
 */
public class ScreenshotDBEntity {

    private final String pageId;
    private final long createdAt;
    private final String imagePath;
    /** JSON array text of the page's string codes */
    private final String codes;
    private final boolean isAuto;

    public ScreenshotDBEntity(String pageId, long createdAt, String imagePath, String codes, boolean isAuto) {
        this.pageId = pageId;
        this.createdAt = createdAt;
        this.imagePath = imagePath;
        this.codes = codes;
        this.isAuto = isAuto;
    }

    public String getPageId() {
        return pageId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getCodes() {
        return codes;
    }

    public boolean isAuto() {
        return isAuto;
    }
}
