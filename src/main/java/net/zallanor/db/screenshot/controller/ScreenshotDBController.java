package net.zallanor.db.screenshot.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.zallanor.common.zallaNorContext;
import net.zallanor.data.model.ScreenshotDBEntity;

/**
 * Screenshot records in SQLite, one row per image file.
 */
public class ScreenshotDBController {

    private static final String DB_NAME = "zallanor_screenshot.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "screenshots";
    private static final String COL_PAGE_ID = "page_id";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_IMAGE_PATH = "image_path";
    private static final String COL_CODES = "codes";
    private static final String COL_IS_AUTO = "is_auto";
    private static final String WHERE_PATH = COL_IMAGE_PATH + " = ?";

    private static final ScreenshotDBController INSTANCE = new ScreenshotDBController();
    private SQLiteOpenHelper mOpenHelper;

    public static ScreenshotDBController getInstance() {
        return INSTANCE;
    }

    private synchronized SQLiteDatabase db() {
        if (mOpenHelper == null) {
            mOpenHelper = new OpenHelper(zallaNorContext.getInstance().getContext());
        }
        return mOpenHelper.getWritableDatabase();
    }

    public void storeScreenshot(String pageId, long createdAt, String imagePath, String codes, boolean isAuto) {
        ContentValues values = new ContentValues();
        values.put(COL_PAGE_ID, pageId);
        values.put(COL_CREATED_AT, createdAt);
        values.put(COL_IMAGE_PATH, imagePath);
        values.put(COL_CODES, codes);
        values.put(COL_IS_AUTO, isAuto ? 1 : 0);
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the page's image paths, oldest first
     */
    public List<String> getScreenshotsByPageId(String pageId) {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = db().query(TABLE, new String[]{COL_IMAGE_PATH}, COL_PAGE_ID + " = ?",
                new String[]{pageId}, null, null, COL_CREATED_AT)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /**
     * @return the ids of the pages that have screenshots, in alphabetical order
     */
    public List<String> getPageIds() {
        List<String> pageIds = new ArrayList<>();
        try (Cursor cursor = db().query(true, TABLE, new String[]{COL_PAGE_ID}, null, null,
                null, null, COL_PAGE_ID, null)) {
            while (cursor.moveToNext()) {
                pageIds.add(cursor.getString(0));
            }
        }
        return pageIds;
    }

    /**
     * @return the record of the image, or null when there is none
     */
    public ScreenshotDBEntity getTargetScreenshotInfo(String imagePath) {
        try (Cursor cursor = db().query(TABLE, new String[]{COL_PAGE_ID, COL_CREATED_AT, COL_CODES, COL_IS_AUTO},
                WHERE_PATH, new String[]{imagePath}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            return new ScreenshotDBEntity(cursor.getString(0), cursor.getLong(1), imagePath,
                    cursor.getString(2), cursor.getInt(3) == 1);
        }
    }

    /**
     * Stores codes as the screenshot's code list, in place of the one it had.
     */
    public void updateRelatedCodes(String imagePath, String codes) {
        ContentValues values = new ContentValues();
        values.put(COL_CODES, codes);
        db().update(TABLE, values, WHERE_PATH, new String[]{imagePath});
    }

    public void deleteScreenshotRecord(String imagePath) {
        db().delete(TABLE, WHERE_PATH, new String[]{imagePath});
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_PAGE_ID + " TEXT, " + COL_CREATED_AT + " INTEGER, " + COL_IMAGE_PATH + " TEXT UNIQUE, "
                    + COL_CODES + " TEXT, " + COL_IS_AUTO + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
