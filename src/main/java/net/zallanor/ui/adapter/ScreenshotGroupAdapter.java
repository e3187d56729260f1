/*
 * Shows one row per page, each with the page id and a three-column grid of its screenshots. The
 * page order is fixed at construction from the map's keys, so row positions follow the map's
 * insertion order. Every row's inner ScreenshotAdapter gets the same selection list and listener,
 * so all rows share one selection and one callback.
 */
package net.zallanor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.zallanor.R;
import net.zallanor.data.model.ScreenshotEntity;

/**
 * One row a page: its id and a grid of its screenshots.
 */
public class ScreenshotGroupAdapter extends RecyclerView.Adapter<ScreenshotGroupAdapter.ViewHolder> {

    /**
     * Implemented by ScreenshotActivity, which answers by updating its count label and upload
     * button.
     */
    public interface OnCheckStatusChangedListener {
        void onCheckChanged();
    }

    private final Context mContext;
    private final List<String> mPageIds;
    private final LinkedHashMap<String, List<ScreenshotEntity>> mGroups;
    /**
     * The caller's own list, not a copy, shared with every row, so the owner always reads the
     * current selection.
     */
    private final List<ScreenshotEntity> mSelectedImages;
    private final OnCheckStatusChangedListener mListener;

    public ScreenshotGroupAdapter(Context context, LinkedHashMap<String, List<ScreenshotEntity>> groups,
                                  List<ScreenshotEntity> selectedImages, OnCheckStatusChangedListener listener) {
        mContext = context;
        mGroups = groups;
        // Copied once so onBindViewHolder can map a position to a page id; keys added to the map
        // later are not reflected.
        mPageIds = new ArrayList<>(groups.keySet());
        mSelectedImages = selectedImages;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zallanor_item_screenshot_group, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String pageId = mPageIds.get(position);
        holder.tvPageId.setText(pageId);
        // A new layout manager and inner adapter are built on every bind, so a recycled row never
        // keeps the previous page's images.
        holder.rvImages.setLayoutManager(new GridLayoutManager(mContext, 3));
        holder.rvImages.setAdapter(new ScreenshotAdapter(mContext, mGroups.get(pageId), mSelectedImages, mListener));
    }

    @Override
    public int getItemCount() {
        // Counts every page, including one whose image list is empty.
        return mPageIds.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPageId;
        RecyclerView rvImages;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPageId = itemView.findViewById(R.id.zallanor_tv_page_id);
            rvImages = itemView.findViewById(R.id.zallanor_rv_screenshots);
        }
    }
}
