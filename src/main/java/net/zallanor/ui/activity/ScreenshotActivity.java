/*
 * Lists the stored screenshots grouped by page and uploads the checked ones. refresh() builds a
 * page-to-images map in the order getPageIds returns. It hands that map and the shared selection
 * list to ScreenshotGroupAdapter, whose rows report check changes back through onCheckChanged,
 * which updates the count label and the upload button. uploadSelected() sends each selected file
 * Base64-encoded with its page id and codes. On success it deletes the record and the file and
 * calls refresh() again.
 */
package net.zallanor.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.zallanor.R;
import net.zallanor.base.net.callback.ReqCallback;
import net.zallanor.data.model.ScreenshotDBEntity;
import net.zallanor.data.model.ScreenshotEntity;
import net.zallanor.db.zallaNorDBHelper;
import net.zallanor.logic.local.FileUtil;
import net.zallanor.ui.adapter.ScreenshotGroupAdapter;
import net.zallanor.utils.SyncHelper;

import org.json.JSONArray;

/**
 * The stored screenshots grouped by page; the selected ones are uploaded with their page and codes,
 * then their records and files removed.
 */
public class ScreenshotActivity extends Activity implements ScreenshotGroupAdapter.OnCheckStatusChangedListener {

    /**
     * Passed by reference to every adapter built in refresh(), so the adapters and this activity
     * read and change the same list.
     */
    private final List<ScreenshotEntity> mSelectedImages = new ArrayList<>();
    private RecyclerView mRvGroups;
    private TextView mTvSelectedCount;
    private Button mBtnUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zallanor_activity_screenshot);
        mRvGroups = findViewById(R.id.zallanor_rv_groups);
        mTvSelectedCount = findViewById(R.id.zallanor_tv_selected_count);
        mBtnUpload = findViewById(R.id.zallanor_btn_upload);
        mRvGroups.setLayoutManager(new LinearLayoutManager(this));
        mBtnUpload.setOnClickListener(v -> uploadSelected());
        refresh();
    }

    private void refresh() {
        // Cleared before new adapters are built, so a rebuilt list starts with nothing selected
        // and no entry points at an image from the old list.
        mSelectedImages.clear();
        LinkedHashMap<String, List<ScreenshotEntity>> groups = new LinkedHashMap<>();
        for (String pageId : zallaNorDBHelper.getInstance().getPageIds()) {
            List<ScreenshotEntity> images = new ArrayList<>();
            for (String path : zallaNorDBHelper.getInstance().getScreenshotsByPageId(pageId)) {
                images.add(new ScreenshotEntity(path));
            }
            // The LinkedHashMap keeps pages in getPageIds order, and a page whose path list is
            // empty still gets an empty group.
            groups.put(pageId, images);
        }
        mRvGroups.setAdapter(new ScreenshotGroupAdapter(this, groups, mSelectedImages, this));
        // Brings the label and button in line with the now-empty selection, which leaves the
        // upload button disabled.
        onCheckChanged();
    }

    @Override
    public void onCheckChanged() {
        mTvSelectedCount.setText(getString(R.string.zallanor_selected_count, mSelectedImages.size()));
        // Enabled only while at least one image is checked, so an upload never starts with an
        // empty selection.
        mBtnUpload.setEnabled(!mSelectedImages.isEmpty());
    }

    private void uploadSelected() {
        // Stays disabled while uploads run. It comes back through onCheckChanged, from refresh()
        // after a success or from showUploadFailure() after a failure, and only if something is
        // still selected.
        mBtnUpload.setEnabled(false);
        // Iterates a copy because a success callback calls refresh(), which clears
        // mSelectedImages. The catch sits inside the loop, so one failing image does not stop the
        // others.
        for (ScreenshotEntity image : new ArrayList<>(mSelectedImages)) {
            final String path = image.getPath();
            try {
                // A path with no record returns null here, so info.getPageId() throws and the
                // catch reports it. A file read error or a codes string that is not a JSON array
                // lands in the same catch.
                ScreenshotDBEntity info = zallaNorDBHelper.getInstance().getTargetScreenshotInfo(path);
                String base64 = Base64.encodeToString(FileUtil.readBytes(new File(path)), Base64.NO_WRAP);
                SyncHelper.uploadScreenshot(info.getPageId(), new JSONArray(info.getCodes()), base64, "image/jpeg",
                        "manual", new ReqCallback<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                // The record and file are removed only after the server accepts
                                // the image. refresh() then rebuilds the groups, so a page left
                                // with no records drops out of the list.
                                zallaNorDBHelper.getInstance().deleteScreenshotRecord(path);
                                new File(path).delete();
                                refresh();
                            }

                            @Override
                            public void onFailure(String url, int errorCode, String result) {
                                showUploadFailure(result);
                            }
                        });
            } catch (Exception e) {
                showUploadFailure(e.getMessage());
            }
        }
    }

    /**
     * Does not clear the selection, so a failed image stays checked and can be sent again.
     */
    private void showUploadFailure(String error) {
        Toast.makeText(this, getString(R.string.zallanor_upload_failed, error), Toast.LENGTH_SHORT).show();
        onCheckChanged();
    }
}
