/*
 * Binds VideoInfo items into RecyclerView rows and handles each row's actions: open, share,
 * delete, hide or unhide, and edit. Opening goes to ItemCallback.onVideoOpen if the file still
 * exists, and otherwise the item is dropped as if it had been deleted. Deletes confirmed in
 * DialogUtils come back through onDeleted, which updates the list, the FileDao records and the
 * gallery. Hiding and unhiding rename through RecorderUtils and FileDao before the item changes.
 * While "key_set_pin" is on and no valid PIN has been entered in this process, showing or playing
 * an item first asks for the PIN.
 */
package com.dravelor.reyad.record.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.data.files.FileDao;
import app.model.VideoInfo;
import app.util.DialogUtils;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.view.activity.VideoEditorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DialogUtils.DeleteListener {


    private Activity activity;
    private ItemCallback listener;
    /**
     * Holds the caller's list as given to setItems; onDeleted and toggleHidden change it in place.
     */
    private List<VideoInfo> items;
    /**
     * When true, row 0 shows the fake view, and its taps go to ItemCallback.onItemClick.
     */
    private boolean fakeViewVisible;
    private FileDao videoDatabase;
    /**
     * Passed through unchanged to FileDao.deleteFile and updateVisibility.
     */
    private boolean isEdit = false;

    public VideoListAdapter(Activity activity, ItemCallback listener, boolean fakeViewVisible, boolean isEdit) {
        this.activity = activity;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.fakeViewVisible = fakeViewVisible;
        this.isEdit = isEdit;
        videoDatabase = new FileDao(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only view type 1 gets a holder, and any other type returns null. getItemViewType takes
        // the type from VideoInfo.getViewType().
        switch (viewType) {
            case 1: {
                View v = inflater.inflate(R.layout.video_list_adapter_item, parent, false);
                return new VideoViewHolder(v);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1: {
                final VideoViewHolder viewHolder = (VideoViewHolder) holder;
                // The listeners below capture this binding's path and videoInfo. They are replaced
                // on every bind, so a recycled holder never keeps another item's actions.
                final VideoInfo videoInfo = items.get(position);
                final String path = videoInfo.getPath();

                viewHolder.nameText.setText(videoInfo.getTitle());
                Logger.log("VideoListRecyclerViewAdapter", "VIEW_TYPE_DEFAULT>>" + videoInfo.getDuration());
                viewHolder.durationText.setText(videoInfo.getDuration());
                viewHolder.sizeText.setText(activity.getString(R.string.total_size, videoInfo.getSize()));
                viewHolder.dayText.setText(videoInfo.getDate());
                RecorderUtils.loadThumbnail(path, viewHolder.thumbView);


                // Holders are recycled, so the else branch must hide the view and clear its
                // listener, or a reused row-0 holder would keep both.
                if (fakeViewVisible && position == 0) {
                    viewHolder.fakeView.setVisibility(View.VISIBLE);
                    viewHolder.fakeView.setOnClickListener(fakeViewClickListener);
                } else {
                    viewHolder.fakeView.setVisibility(View.GONE);
                    viewHolder.fakeView.setOnClickListener(null);
                }
                // Hidden items show the hidden overlay, and a tap on it passes the same PIN check
                // as the play button.
                if (!videoInfo.isVisible()) {
                    viewHolder.hiddenView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.hiddenView.setVisibility(View.GONE);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openVideo(path);
                    }
                });
                viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openVideo(path);
                    }
                });

                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMoreMenu(viewHolder.moreButton, videoInfo.getThumbnail(), path);
                    }
                });
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.showDeleteDialog(activity, path, VideoListAdapter.this);
                    }
                });
                viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RecorderUtils.shareVideo(path, activity);
                    }
                });
                viewHolder.showButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.log("VideoListRecyclerViewAdapter", "Utility.IS_SET_PIN:" + RecorderUtils.isPinSet + ":" + PrefsHelper.getInstance(activity).isEnabled("key_set_pin"));
                        // The PIN is needed only while the preference is on and
                        // RecorderUtils.isPinSet is still false. After one valid entry, isPinSet
                        // stays true and later actions skip the dialog.
                        if (!RecorderUtils.isPinSet && PrefsHelper.getInstance(activity).isEnabled("key_set_pin")) {
                            verifyPinThen(1, videoInfo.getThumbnail());
                        } else {
                            // The show button always unhides, and toggleHidden finds the item by
                            // its thumbnail.
                            toggleHidden(videoInfo.getThumbnail(), true);
                        }
                    }
                });
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!RecorderUtils.isPinSet && PrefsHelper.getInstance(activity).isEnabled("key_set_pin")) {
                            verifyPinThen(2, path);
                        } else {
                            openVideo(path);
                        }
                    }
                });
                viewHolder.hiddenView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!RecorderUtils.isPinSet && PrefsHelper.getInstance(activity).isEnabled("key_set_pin")) {
                            verifyPinThen(2, path);
                        } else {
                            openVideo(path);
                        }
                    }
                });

                break;
            }

        }
    }

    /**
     * Keeps the given list itself and does not notify, so the caller must refresh the view
     * afterwards.
     */
    public void setItems(List<VideoInfo> items) {
        this.items = items;
    }

    /**
     * Takes effect at the next bind; no refresh is triggered here.
     */
    public void setFakeViewVisible(boolean bool) {
        this.fakeViewVisible = bool;
    }

    // Asks for the PIN first; action 1 unhides the item, action 2 opens the video.
    private void verifyPinThen(final int action, final String target) {
        DialogUtils.showPinDialog(activity, new DialogUtils.PinListener() {
            @Override
            public void onPinInvalid() {
            }

            @Override
            public void onPinValid(String pin) {
                // isPinSet is a static field read by every PIN check in this adapter, so one valid
                // entry unlocks them all for the rest of the process.
                RecorderUtils.isPinSet = true;
                if (action == 1) {
                    toggleHidden(target, true);
                } else if (action == 2) {
                    openVideo(target);
                }
            }
        }, true);
    }

    @Override
    public void onDeleted(String path) {
        // Matches the path case-insensitively and removes only the first match. The loop breaks
        // right after remove, which keeps the for-each iterator from running on the changed list.
        // A path that is not in the list changes nothing, but the view is still refreshed.
        for (VideoInfo videoInfo : items) {
            if (videoInfo.getPath() != null && videoInfo.getPath().equalsIgnoreCase(path)) {
                items.remove(videoInfo);
                videoDatabase.deleteFile(path, isEdit);
                RecorderUtils.removeFromGallery(activity, path);
                break;
            }
        }
        VideoListAdapter.this.notifyDataSetChanged();
    }

    /**
     * The path argument is matched against each item's thumbnail, not its path. false renames
     * through toHiddenName and true through toVisibleName. The item takes the new path and flag
     * only when updateVisibility returns 1, so a failed update leaves the row as it was.
     */
    private void toggleHidden(String path, boolean visible) {
        for (VideoInfo videoInfo : items) {
            if (videoInfo.getThumbnail() != null && videoInfo.getThumbnail().equalsIgnoreCase(path)) {
                if (!visible) {
                    String newPath = RecorderUtils.toHiddenName(videoInfo.getPath());
                    if (videoDatabase.updateVisibility(newPath, false, path, isEdit) == 1) {
                        videoInfo.setPath(newPath);
                        videoInfo.setVisible(false);
                    }
                } else {
                    String newPath = RecorderUtils.toVisibleName(videoInfo.getPath());
                    if (videoDatabase.updateVisibility(newPath, true, path, isEdit) == 1) {
                        videoInfo.setPath(newPath);
                        videoInfo.setVisible(true);
                    }
                }
                break;
            }
        }
        VideoListAdapter.this.notifyDataSetChanged();
    }


    private void showMoreMenu(ImageView view, final String thumbnail, final String path) {
        // The wrapper themes the popup with R.style.MyPopupMenu.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);
        popup.getMenuInflater().inflate(R.menu.menu_option, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Hide calls toggleHidden with false and no PIN check. Returning true marks every
                // click as handled, even one with an unknown id.
                switch (item.getItemId()) {
                    case R.id.item_edit_content: {
                        VideoEditorActivity.start(activity, path, thumbnail);
                        break;
                    }
                    case R.id.item_hide_content: {
                        toggleHidden(thumbnail, false);
                        break;
                    }
                    case R.id.delete_content: {
                        DialogUtils.showDeleteDialog(activity, path, VideoListAdapter.this);
                        break;
                    }
                    case R.id.share_content: {
                        RecorderUtils.shareVideo(path, activity);
                        break;
                    }
                }
                return true;
            }
        });
        popup.show();
    }


    /**
     * A missing file is treated as deleted: onDeleted drops it from the list and removes its
     * FileDao record and gallery entry.
     */
    private void openVideo(String path) {
        if (new File(path).exists()) {
            listener.onVideoOpen(path);
        } else {
            onDeleted(path);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each item carries its own view type, and only type 1 is inflated and bound.
     */
    @Override
    public int getItemViewType(int position) {
        Logger.log("VideoListRecyclerViewAdapter", "position:" + position + ":viewtype:" + items.get(position).getViewType());
        return items.get(position).getViewType();
    }


    /**
     * A failed delete leaves the list unchanged.
     */
    @Override
    public void onDeleteFailed() {

    }

    /**
     * Shared by every row-0 binding; it forwards to the callback without naming an item.
     */
    View.OnClickListener fakeViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onItemClick();
        }
    };

    /**
     * Implemented by the hosting screen: onItemClick serves the fake view, and onVideoOpen
     * receives the path of a file that exists.
     */
    public interface ItemCallback {
        void onItemClick();
        void onVideoOpen(String path);
    }

    /**
     * Looks up every row widget once per inflated view, so each bind only sets values.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;
        public final ImageView thumbView;
        public final TextView sizeText;
        public final TextView durationText;
        public final TextView dayText;
        public final ImageView moreButton;
        public final ImageView showButton;
        public final ImageView playButton;
        private final RelativeLayout fakeView;
        private final RelativeLayout hiddenView;
        public final ImageView deleteButton;
        public final ImageView shareButton;


        public VideoViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.text_view_name);
            thumbView = (ImageView) view.findViewById(R.id.image_view_thumb);
            sizeText = (TextView) view.findViewById(R.id.text_view_size);
            durationText = (TextView) view.findViewById(R.id.text_view_duration);
            dayText = (TextView) view.findViewById(R.id.text_view_day);
            moreButton = (ImageView) view.findViewById(R.id.more_btn);
            showButton = (ImageView) view.findViewById(R.id.show_content_btn);
            playButton = (ImageView) view.findViewById(R.id.play_content_btn);
            fakeView = (RelativeLayout) view.findViewById(R.id.fake_view);
            hiddenView = (RelativeLayout) view.findViewById(R.id.content_hidden_view);
            deleteButton = (ImageView) view.findViewById(R.id.delete_btn);
            shareButton = (ImageView) view.findViewById(R.id.share_btn);

        }
    }
}
