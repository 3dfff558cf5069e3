/*
 * Lists recorded videos read page by page from the file database on background threads, and starts
 * or stops screen recording. Each load calls queryVideoRange, which appends rows not yet in
 * videos, then refreshList, which sorts that shared list under the fragment's lock and binds it to
 * the adapter on the UI thread. Starting goes through the storage and audio permissions, then the
 * screen capture consent screen (request 1001), then startRecording; stopping sends the stop
 * action. The recording flag comes from whether VideoCallRecorderService runs and from broadcast
 * events, and drives the button image, the adapter's fake view and what onClick does. onCreateView
 * must run before onViewCreated, which uses welcomeView and recordButton.
 */
package com.dravelor.reyad.record.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.files.FileDao;
import app.model.VideoInfo;
import app.util.BroadcastManager;
import app.util.Logger;
import app.util.MediaUtils;
import app.util.NotificationHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver;
import com.dravelor.reyad.record.service.VideoCallRecorderService;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.adapter.VideoListAdapter;
import com.dravelor.reyad.record.view.activity.VideoViewActivity;
import com.dravelor.reyad.record.view.customview.WelcomeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows recorded videos, newest first within each view type, with a button that starts or stops
 * recording; listens for recorder events to keep the button and list in step.
 */
public class RecordedVideoListFragment extends Fragment implements View.OnClickListener, BroadcastManager.ReceiverListener {
    /**
     * Request code for the permissions asked before recording; onRequestPermissionsResult retries
     * requestPermissionsAndRecord on a grant.
     */
    private static final int WRITE_PERMISSION = 10;
    /**
     * Request code for the permissions asked when a list item is opened; a grant opens
     * pendingVideoPath.
     */
    private static final int VIDEO_LIST_PERMISSION = 2323;
    /**
     * Passed to the query as its second limit: reloadVideoList reads from offset 0, loadNextPage
     * from just past the last visible row.
     */
    private static final int PAGE_SIZE = 5;
    MediaProjectionManager projectionManager;
    /**
     * Shared by loader threads and the UI thread: queryVideoRange appends to it and refreshList
     * sorts it, both holding this fragment's lock. Nothing here removes entries, so a reload only
     * adds rows whose file_id is not listed yet.
     */
    ArrayList<VideoInfo> videos = new ArrayList<>();
    protected Activity activity;
    protected ImageView recordButton;
    /**
     * True until the first onViewCreated; after that, setUserVisibleHint reloads on each show and
     * onViewCreated no longer loads.
     */
    protected boolean firstLoad = true;
    /**
     * Passed unchanged to the database query and to the adapter constructor.
     */
    protected boolean isEdit = false;
    protected WelcomeView welcomeView;
    protected CardView welcomeTipsCard;
    /**
     * Set once a consent result comes back OK; from then on requestPermissionsAndRecord skips the
     * consent screen and starts recording at once.
     */
    private boolean projectionGranted = false;
    /**
     * Read by onClick to choose between stopping and starting; updateRecordButton keeps it in step
     * with the button image.
     */
    private boolean recording = false;
    private RecyclerView videoRecyclerView;
    private LinearLayoutManager layoutManager;
    private VideoListAdapter adapter;
    /**
     * Last downward scroll delta; set to -1 when a page load fires, so the next load needs a new
     * downward scroll.
     */
    private int scrollDy;
    private FileDao videoDatabase;
    /**
     * Kept while permissions are asked, so the permission callback can open the same video after a
     * grant.
     */
    private String pendingVideoPath;

    /**
     * When the fragment becomes visible after its first view creation, re-reads the service state
     * into the button and reloads the first page; exceptions from the reload are dropped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log("FB_ADS", "isVisibleToUser:" + isVisibleToUser);
        if (isVisibleToUser) {
            if (!firstLoad) {
                if (RecorderUtils.isServiceRunning(VideoCallRecorderService.class)) {
                    recording = true;
                } else {
                    recording = false;
                }
                updateRecordButton(recording);
                try {
                    reloadVideoList();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The record button and the welcome view share this path, so either one toggles recording.
        switch (view.getId()) {
            case R.id.recorded_btn:
            case R.id.welcome_tips:
                if (recording) {
                    stopRecording();
                } else {
                    requestPermissionsAndRecord();
                }
                break;
        }
    }

    private void stopRecording() {
        // The stop action goes to the receiver as a broadcast and also through
        // RecorderUtils.stopRecording.
        Intent intent = new Intent(App.getAppContext(), RecordingBroadcastReceiver.class);
        intent.setAction(NotificationHelper.stopAction);
        activity.sendBroadcast(intent);
        RecorderUtils.stopRecording();
    }

    private void updateRecordButton(boolean recording) {
        // Stores the flag as well as the image, so events handled in onEvent also change what
        // onClick does. Exceptions, such as recordButton still being null before onCreateView, are
        // swallowed.
        this.recording = recording;
        try {
            if (recording) {
                recordButton.setImageResource(R.drawable.stop_rec);
            } else {
                recordButton.setImageResource(R.drawable.record_btn);
            }
        } catch (Exception e) {
        }
    }

    private void refreshList() {
        // Skipped until an activity is attached; loads call this from a worker thread, so sorting
        // and adapter work are posted to the UI thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.log("FB_ADS", "notifyAdapter>>>>size:" + videos.size());
                    // Lower view type first; for equal types, newer first: timestamps 200 and 100
                    // put 200 first.
                    // Holds the lock of queryVideoRange, so a load never reads the list mid-sort.
                    synchronized (RecordedVideoListFragment.this) {
                        Collections.sort(videos, new Comparator<VideoInfo>() {
                            @Override
                            public int compare(VideoInfo o1, VideoInfo o2) {
                                if (o2.getViewType() < o1.getViewType()) {
                                    return 1;
                                } else if (o2.getViewType() > o1.getViewType()) {
                                    return -1;
                                }
                                if (o1.getTimestamp() < o2.getTimestamp()) {
                                    return 1;
                                } else if (o1.getTimestamp() > o2.getTimestamp()) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                    videoRecyclerView.setVisibility(View.VISIBLE);
                    // The welcome view is only hidden here, once the list has rows; onViewCreated
                    // shows it again.
                    if (videos.size() >0) {
                        welcomeView.setVisibility(View.GONE);
                    }
                    // The adapter is built once with the current recording and isEdit values;
                    // later refreshes pass only the recording flag.
                    if (adapter == null) {
                        adapter = new VideoListAdapter(activity, new VideoListAdapter.ItemCallback() {
                            @Override
                            public void onVideoOpen(String videoPath) {
                                // Stored before the check so onRequestPermissionsResult can open
                                // it if permissions must be asked first.
                                pendingVideoPath = videoPath;
                                // Opens the player only when write storage and audio are both
                                // granted; otherwise asks for three permissions under
                                // VIDEO_LIST_PERMISSION and waits for the callback.
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    openVideo(videoPath);
                                } else {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, VIDEO_LIST_PERMISSION);
                                }
                            }

                            @Override
                            public void onItemClick() {
                                // Item clicks reported by the adapter stop recording.
                                stopRecording();
                            }
                        }, recording, isEdit);
                        adapter.setItems(videos);
                        videoRecyclerView.setAdapter(adapter);
                    } else {
                        // Only the recording flag changes on an existing adapter before the sorted
                        // list is bound again.
                        adapter.setFakeViewVisible(recording);
                        adapter.setItems(videos);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Steps run in order: runtime permissions, then the one-time screen capture consent, then
     * startRecording.
     */
    private void requestPermissionsAndRecord() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (!projectionGranted) {
                projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
                // Started from the fragment, so the consent result arrives in this fragment's
                // onActivityResult with code 1001.
                startActivityForResult(screenCaptureIntent, 1001);
            } else {
                startRecording();
            }
        } else {
            // Asks for all three permissions; the callback under WRITE_PERMISSION calls back into
            // this method to check them again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, WRITE_PERMISSION);
        }
    }

    /**
     * Each call starts a new thread; the lock on queryVideoRange makes overlapping loads run one
     * after another, and each one refreshes the list when its query ends.
     */
    private void loadVideos(final int startLimit, final int endLimit) {
        Thread videoListUpdateThread = new Thread() {
            @Override
            public void run() {
                Logger.log("FB_ADS", "loadVideoList>>startLimit:" + startLimit + ":endLimit:" + endLimit);
                queryVideoRange(startLimit, endLimit);
                refreshList();
            }
        };
        videoListUpdateThread.start();
    }

    /**
     * Starts one past the last visible row, reading PAGE_SIZE more rows.
     */
    private void loadNextPage() {
        loadVideos(layoutManager.findLastVisibleItemPosition() + 1, PAGE_SIZE);
    }

    /**
     * The player receives the path and an auto-start flag as extras.
     */
    private void openVideo(String videoPath) {
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("is_auto_start", true);
        activity.startActivity(intent);
    }

    /**
     * Reads the first page again; rows already listed are skipped, so a reload adds newly recorded
     * videos and keeps every existing entry.
     */
    public void reloadVideoList() {
        loadVideos(0, PAGE_SIZE);
    }

    /**
     * Sends the start action to the receiver, tells the listeners, then leaves this screen with a
     * back press.
     */
    private void startRecording() {
        Intent intent = new Intent(App.getAppContext(), RecordingBroadcastReceiver.class);
        intent.setAction(NotificationHelper.startAction);
        activity.sendBroadcast(intent);
        RecorderUtils.startRecording();
        // The back press leaves this screen right after recording is started.
        activity.onBackPressed();
    }

    /**
     * Linear scan comparing titles to fileId, ignoring case; queryVideoRange sets each title to
     * its file_id, so this finds rows loaded earlier.
     */
    private boolean isVideoAdded(String fileId) {
        for (VideoInfo video : videos) {
            Logger.log("FB_ADS", "isExist>>>" + video.getTitle() + ": id:" + fileId);
            if (video.getTitle() != null && video.getTitle().equalsIgnoreCase(fileId)) {
                Logger.log("FB_ADS", "isExist>>>return");
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one VideoInfo per new row. A file whose size is 0, or whose size lookup threw (size
     * stays 0), is not added. The cursor is closed in every case. Loads run one at a time, and
     * never during refreshList's sort, so two overlapping loads can't both add the same row.
     */
    private synchronized void queryVideoRange(final int startLimit, final int endLimit) {
        Cursor cursor = null;
        try {
            // isEdit is passed to the database as a filter along with the two limits.
            cursor = videoDatabase.queryList(startLimit, endLimit, isEdit);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    // The duplicate check comes before the file size and metadata reads, so rows
                    // already listed cost no file access.
                    if (!isVideoAdded(fileId)) {
                        String fullpath = cursor.getString(cursor.getColumnIndex("file_path"));
                        // Stays 0 when getFileSize throws, which keeps the row out of the list.
                        long size = 0;
                        long date = cursor.getLong(cursor.getColumnIndex("cre_date"));
                        try {
                            size = MediaUtils.getFileSize(fullpath);
                        } catch (Exception e) {
                        }
                        // A visibility value of 1 makes the video visible; any other value, 0
                        // included, gives false.
                        int visibility = cursor.getInt(cursor.getColumnIndex("visibility"));
                        boolean visible = false;
                        if (visibility == 1) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                        Logger.log("FB_ADS", "getVideoListFromDirectory>>size:" + size + ":visibility:" + visible);
                        if (size > 0) {
                            VideoInfo videoInfo = new VideoInfo(1);
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            videoInfo.setTitle(fileId);
                            videoInfo.setThumbnail(fileId);
                            videoInfo.setVisible(visible);
                            // Duration and size are stored as formatted strings.
                            videoInfo.setDuration(MediaUtils.formatDuration(fullpath, retriever));
                            videoInfo.setSize(MediaUtils.formatSize(size));
                            videoInfo.setPath(fullpath);
                            // The raw cre_date drives the sort in refreshList; setDate keeps only
                            // the formatted form for display.
                            videoInfo.setTimestamp(date);
                            videoInfo.setDate(MediaUtils.formatDate(date));
                            Logger.log("FB_ADS", "VideoAlbum:" + videoInfo.toString());
                            videos.add(videoInfo);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Rows appended before an exception stay in the list; the finally block still closes
            // the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both onAttach overloads store the host; this one casts, so the context must be an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The DAO is created before the first load starts, since the loader thread reads this
        // field.
        videoDatabase = new FileDao(activity);
        // Only the first view creation loads here; later shows reload through setUserVisibleHint.
        if (firstLoad) {
            reloadVideoList();
        }
        firstLoad = false;
        if (RecorderUtils.isServiceRunning(VideoCallRecorderService.class)) {
            recording = true;
        } else {
            recording = false;
        }
        updateRecordButton(recording);
        // Shown every time the view is created; the refresh after a load hides it once rows exist.
        welcomeView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recorded_fragment, container, false);
        welcomeView = (WelcomeView) rootView.findViewById(R.id.welcome_tips);
        // The welcome view sends its clicks to onClick, same as the record button, and also keeps
        // a reference to this fragment.
        welcomeView.setOnClickListener(this);
        welcomeView.setRecordedVideoListFragment(this);
        welcomeTipsCard = (CardView)rootView.findViewById(R.id.welcome_tips_2);

        videoRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_video);
        layoutManager = new LinearLayoutManager(activity);
        videoRecyclerView.setLayoutManager(layoutManager);
        // A view made again for this fragment gets the adapter it already has; refreshList sets it
        // only when it creates it.
        if (adapter != null) {
            videoRecyclerView.setAdapter(adapter);
        }

        recordButton = (ImageView) rootView.findViewById(R.id.recorded_btn);
        recordButton.setOnClickListener(this);
        // Removed again in onDestroyView().
        BroadcastManager.getInstance().addListener(this);
        // Pages load when a scroll settles at the end of the list after a downward movement.
        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (videoRecyclerView.getAdapter() == null) {
                    return;
                }
                // load the next page once the last item is shown after scrolling down
                boolean endOfList = layoutManager.findLastCompletelyVisibleItemPosition() == videoRecyclerView.getAdapter().getItemCount() - 1;
                if (endOfList) {
                    // The reset to -1 keeps a second settle at the end, without another downward
                    // scroll, from loading again.
                    if (scrollDy > 0) {
                        scrollDy = -1;
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    scrollDy = dy;
                }
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after the load thread starts, not when the load
                // ends.
                reloadVideoList();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // screen capture request
            case 1001:
                // A denied or cancelled consent shows a toast and leaves projectionGranted false,
                // so the next tap asks again.
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(activity, "Screen Cast Permission Denied",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                projectionGranted = true;
                // The field can be null when the result reaches a new fragment instance, so the
                // manager is fetched again.
                if (projectionManager == null)
                    projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The projection is built from the consent result and stored app-wide before the
                // recording is started.
                App.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));

                startRecording();
                break;

            default:
                // Any other request code is only logged.
                Logger.log("FB_ADS", "Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION:
                // Only the first result, write storage, is checked; a grant re-runs
                // requestPermissionsAndRecord, which checks write storage and audio again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsAndRecord();
                } else {
                    Toast.makeText(activity, "Please enable permission from settings", Toast.LENGTH_LONG).show();
                }
                break;
            case VIDEO_LIST_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant the list is rebound, then the saved path is opened; a denial does
                    // nothing.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    openVideo(pendingVideoPath);
                }
                break;
        }
    }

    @Override
    public void onEvent(int event) {
        // 4: recording started, 5: recording stopped
        switch (event) {
            case 4:
                // Both events set the button and reload the first page, so a finished recording
                // appears in the list.
                updateRecordButton(true);
                reloadVideoList();
                break;
            case 5:
                updateRecordButton(false);
                reloadVideoList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes, matching addListener in onCreateView, so events stop
        // reaching a fragment whose view is gone.
        BroadcastManager.getInstance().removeListener(this);
        super.onDestroyView();
    }
}
