/*
 * Shows screenshot entities as a grid of 270×270 centre-cropped thumbnails, each with a check
 * toggle and a mask shown while it is selected. Tapping the check flips the entity's select flag
 * and adds it to or removes it from a selected list that the caller passes in and that this
 * adapter edits in place. It then rebinds the row and tells the listener. Each bind also brings
 * that shared list in line with the entity's flag. Tapping the thumbnail opens the preview screen
 * for its path.
 */
package net.zallanor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.zallanor.R;
import net.zallanor.base.ui.image.Picasso;
import net.zallanor.data.model.ScreenshotEntity;
import net.zallanor.ui.activity.PreviewActivity;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ViewHolder> {

    private List<ScreenshotEntity> mImages;
    private List<ScreenshotEntity> mSelectedImages;
    private ScreenshotGroupAdapter.OnCheckStatusChangedListener mListener;
    private Context mContext;

    public ScreenshotAdapter(Context context, List<ScreenshotEntity> images, List<ScreenshotEntity> selectedImages, ScreenshotGroupAdapter.OnCheckStatusChangedListener listener) {
        this.mContext = context;
        this.mImages = images;
        mSelectedImages = selectedImages;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zallanor_item_screenshot, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScreenshotEntity screenshotEntity = mImages.get(position);
        Picasso.get().load(screenshotEntity.getPath()).resize(270, 270).centerCrop().into(holder.imageView);
        holder.ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the check view's current state, not of the
                // entity's flag. The two agree because every bind sets the view from the flag
                // further down.
                screenshotEntity.setSelect(!holder.ivCheck.isSelected());
                if (screenshotEntity.isSelect()) {
                    mSelectedImages.add(screenshotEntity);
                } else {
                    mSelectedImages.remove(screenshotEntity);
                }
                // Rebinding the row runs the sync and view updates below, so the check and the
                // mask follow the new flag.
                notifyItemChanged(position);
                if (mListener != null) {
                    mListener.onCheckChanged();
                }
            }
        });
        // Keeps the shared list in step on every bind: a selected entity is added only if it is
        // absent, so binding the same selected row twice still leaves one entry, and an unselected
        // one is removed.
        if (screenshotEntity.isSelect()) {
            if (!mSelectedImages.contains(screenshotEntity)) {
                mSelectedImages.add(screenshotEntity);
            }
        } else {
            mSelectedImages.remove(screenshotEntity);
        }
        holder.ivCheck.setSelected(screenshotEntity.isSelect());
        holder.maskView.setVisibility(screenshotEntity.isSelect() ? View.VISIBLE : View.GONE);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewActivity.startAct(mContext, screenshotEntity.getPath());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return mImages == null ? 0 : mImages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView ivCheck;
        View maskView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.zallanor_iv_image);
            this.ivCheck = itemView.findViewById(R.id.zallanor_iv_selected);
            this.maskView = itemView.findViewById(R.id.zallanor_mask);
        }
    }
}
