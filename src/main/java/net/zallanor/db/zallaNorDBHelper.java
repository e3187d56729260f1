package net.zallanor.db;

import java.util.List;

import net.zallanor.data.model.ScreenshotDBEntity;
import net.zallanor.db.screenshot.controller.ScreenshotDBController;

/**
 * Encapsulation class for local database management
 */

public class zallaNorDBHelper {
    /**
     * Assigned once in the private constructor and never reassigned, so every call below goes
     * through the same controller.
     */
    private ScreenshotDBController mScreenDBController;

    public static zallaNorDBHelper getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * Private so that the holder below is the only place an instance is made.
     */
    private zallaNorDBHelper(){
        mScreenDBController = ScreenshotDBController.getInstance();
    }

    /**
     * The holder class is initialized on the first getInstance() call. JVM class initialization
     * runs once, so even concurrent first calls get the same single instance.
     */
    private static class LazyHolder {
        static final zallaNorDBHelper INSTANCE = new zallaNorDBHelper();
    }

    /**
     * Cache screenshot information (including tag code list) to local database
     * @param pageId    current page ID
     * @param createdAt screenshot creation time
     * @param imagePath screenshot file path
     * @param codeArr   tagged code list of current page
     * @param isAuto    if it's automatic screenshot
     */
    public void storeScreenshots(String pageId, long createdAt, String imagePath, String codeArr, boolean isAuto){
        // All arguments, including isAuto, go to the controller unchanged.
        mScreenDBController.storeScreenshot(pageId, createdAt, imagePath, codeArr, isAuto);
    }

    /**
     * Get list of all screenshot file paths for current page from local database
     * @param pageId current page ID
     * @return screenshot path list
     */
    public List<String> getScreenshotsByPageId(String pageId){
        return mScreenDBController.getScreenshotsByPageId(pageId);
    }

    /**
     * Get the IDs of all pages that have screenshots in local database
     * @return page ID list
     */
    public List<String> getPageIds(){
        return mScreenDBController.getPageIds();
    }

    /**
     * Get all information of specified screenshot from local database
     * @param imagePath screenshot file path
     * @return screenshot information
     */
    public ScreenshotDBEntity getTargetScreenshotInfo(String imagePath){
        return mScreenDBController.getTargetScreenshotInfo(imagePath);
    }

    /**
     * Update screenshot tag code list in local database
     * @param imagePath target screenshot file path
     * @param codeArr   screenshot tagged code list
     */
    public void updateRelatedCodes(String imagePath, String codeArr){
        mScreenDBController.updateRelatedCodes(imagePath, codeArr);
    }

    /**
     * Delete screenshot information in local database based on file path
     * @param imagePath screenshot file path
     */
    public void deleteScreenshotRecord(String imagePath){
        mScreenDBController.deleteScreenshotRecord(imagePath);
    }
}
