/*
 * Tests the recorded-video list in MainActivity and the VideoViewActivity player against real
 * files, the app's FileDao database and a Gallery provider registered under the MediaStore
 * authority. addVideo writes a file, registers its duration and inserts its row. launch builds
 * MainActivity and polls through waitFor until the adapter reaches the expected count, because the
 * list loads on another thread. row() lays the list out at a fixed size so that view holders
 * exist. clickMenuItem and find locate the popup menu among the window manager's views.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.files.FileDao;
import app.data.files.FileRecord;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.view.activity.MainActivity;
import com.dravelor.reyad.record.view.activity.VideoViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 to 10: the recorded list, play, delete, share, hide and unhide, the PIN. */
public class VideoListTest extends AppTestBase {
    /**
     * Set by grant() and launch(), and read by the helpers count() and row().
     */
    private Application app;
    private MainActivity activity;
    private RecyclerView list;

    /** The gallery's provider, keeping the paths it was asked to delete. */
    static class Gallery extends ContentProvider {
        /**
         * Holds the first selection argument of each delete call. Tests compare it with file
         * paths, so they expect the app to pass the path there.
         */
        final List<String> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Operations the tests never check return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) {
            // Each delete is recorded and reported as one removed row.
            deleted.add(args[0]);
            return 1;
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * deleted list.
     */
    private final Gallery gallery = new Gallery();

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore calls to this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        // Granted before any activity is built, so the app's permission checks for storage and
        // audio pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Writes bytes zero bytes at the app's output path for id and inserts a matching FileRecord.
     * The insert must succeed. Returns the path, which tests use to check renames and deletes.
     */
    static String addVideo(Application app, String id, long date, int bytes, boolean edit) throws IOException {
        String path = RecorderUtils.buildOutputPath(id);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[bytes]);
        }
        // Every video gets a duration of 65000 ms, which is 65 s or 1 min 5 s, so the list shows
        // "01:05".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        FileRecord record = new FileRecord();
        record.setFileId(id);
        record.setFilePath(path);
        record.setCreateDate(date);
        record.setEdit(edit);
        assertTrue(new FileDao(app).insertFile(record));
        return path;
    }

    /** The list loads on its own thread: the main looper is run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idle plus a 10 ms sleep, about 3 s, before the test fails.
        for (int i = 0; i < 300; i++) {
            // Each round runs the main looper, so results posted from the loading thread reach the
            // adapter before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private int count() {
        // The adapter may not be set before the first load, and counts as 0 then.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private View row(int position) {
        return row(list, position);
    }

    static View row(RecyclerView list, int position) {
        // Measuring and laying out at an exact 720x1280 makes the RecyclerView bind view holders.
        // Without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void launch(int expected) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recycle_view_video);
        // Waits for the expected count, so callers can use rows right away. With 0 expected, it
        // returns on the first round.
        waitFor(() -> count() == expected);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsRowsWithBytesNewestFirstAndHidesWelcome() throws Exception {
        addVideo(app, "Recording-1", 1000, 2048, false);
        // Rows come newest first, so Recording-2 with date 3000 leads. Its 1536 bytes divided by
        // 1024 give the "1.5 KB" shown.
        String newest = addVideo(app, "Recording-2", 3000, 1536, false);
        ShadowMediaMetadataRetriever.addMetadata(newest, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(newest, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        // The frame is registered at 32500000 µs, which is 32.5 s and half of the 65000 ms
        // duration. The thumbnail is expected to be taken from that time.
        ShadowMediaMetadataRetriever.addFrame(newest, 32500000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // A zero-byte file is left out of the list, which is why launch expects 2 and not 3.
        addVideo(app, "Recording-empty", 5000, 0, false);
        launch(2);
        View first = row(0);
        assertEquals("Recording-2", ((TextView) first.findViewById(R.id.text_view_name)).getText().toString());
        assertEquals("01:05", ((TextView) first.findViewById(R.id.text_view_duration)).getText().toString());
        assertEquals("Size: 1.5 KB", ((TextView) first.findViewById(R.id.text_view_size)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.text_view_day)).getText().length() > 0);
        ImageView thumb = first.findViewById(R.id.image_view_thumb);
        // The thumbnail loads after the row binds, so the test polls for it.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_tips).getVisibility());

        // a view made again keeps the rows
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentByTag("record");
        // Detaching and attaching the fragment makes its view again. The list must be looked up
        // anew, and it must still hold both rows.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        list = activity.findViewById(R.id.recycle_view_video);
        assertEquals(2, count());
    }

    @Test
    public void emptyListKeepsWelcomeViewThatStartsRecording() throws Exception {
        launch(0);
        View welcome = activity.findViewById(R.id.welcome_tips);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        welcome.performClick();
        // Only the low 16 bits are compared, because a request started from a fragment carries the
        // fragment's index in the bits above them.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);
    }

    @Test
    public void fivePerPageNextPageOnScrollToEndAndPullToRefresh() throws Exception {
        // Seven videos with dates 1000 to 7000. The first page shows five rows.
        for (int i = 1; i <= 7; i++) addVideo(app, "Recording-" + i, i * 1000L, 100, false);
        launch(5);
        // The fling plus 3 s of looper time scrolls the list to its end, which must load the next
        // page and bring the count to 7.
        list.fling(0, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> count() == 7);

        addVideo(app, "Recording-8", 9000, 100, false);
        // The refresh listener is read from SwipeRefreshLayout's mListener field by reflection and
        // called as a pull would. The reload must then pick up the eighth video.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        waitFor(() -> count() == 8);
    }

    @Test
    public void rowOpensPlayerAndRowWhoseFileIsGoneIsDropped() throws Exception {
        String kept = addVideo(app, "Recording-1", 1000, 100, false);
        String gone = addVideo(app, "Recording-2", 2000, 100, false);
        launch(2);
        // Newest first, so row 1 is Recording-1, the kept file. A click opens the player with its
        // path and auto start on.
        row(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(kept, play.getStringExtra("video_path"));
        assertTrue(play.getBooleanExtra("is_auto_start", false));

        // With the file of row 0 deleted, a click on that row starts nothing. It must drop the
        // row, ask the gallery to delete the path and remove the database row.
        new File(gone).delete();
        row(0).performClick();
        assertEquals(1, count());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList(gone), gallery.deleted);
        Cursor rows = new FileDao(app).queryList(0, 5, false);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void playerAutoStartsOrShowsThumbnailRotatesAndCloses() {
        // With is_auto_start true, the player hides its play button and thumbnail. Without it,
        // both show until play is clicked.
        ActivityController<VideoViewActivity> auto = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(app, VideoViewActivity.class).putExtra("video_path", "/v.mp4").putExtra("is_auto_start", true)).setup();
        assertEquals(View.GONE, auto.get().findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.GONE, auto.get().findViewById(R.id.image_view_thumb).getVisibility());

        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(app, VideoViewActivity.class).putExtra("video_path", "/v.mp4")).setup().get();
        View play = player.findViewById(R.id.play_btn);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.image_view_thumb).getVisibility());
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        player.findViewById(R.id.imb_rotate).performClick();
        // Rotate switches the player to sensor landscape, and close finishes the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.close_btn).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void deleteDialogRemovesFileRowAndGalleryEntry() throws Exception {
        String path = addVideo(app, "Recording-1", 1000, 100, false);
        launch(1);
        // The delete button opens a confirmation dialog. Its right button removes the file, the
        // list row, the database row and the gallery entry.
        row(0).findViewById(R.id.delete_btn).performClick();
        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.delete_confirmation),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.right_btn).performClick();
        assertFalse(new File(path).exists());
        assertEquals(0, count());
        Cursor rows = new FileDao(app).queryList(0, 5, false);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(Collections.singletonList(path), gallery.deleted);
    }

    @Test
    public void shareVideoSendsTheFile() throws Exception {
        addVideo(app, "Recording-1", 1000, 100, false);
        launch(1);
        // as on a device, the shared Movies folder lies under the external storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        row(0).findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Opens the row's menu and clicks its item at the position. */
    static void clickMenuItem(Activity activity, View row, int position) {
        // The popup opens from more_btn and needs a looper run to show. It sits in its own window,
        // so every view the window manager holds is searched for a ListView, and the item at
        // position is clicked there. The test fails if no popup window shows up.
        row.findViewById(R.id.more_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView items = find(window, ListView.class, null);
            if (items != null) {
                items.performItemClick(null, position, position);
                return;
            }
        }
        fail("no popup menu");
    }

    /** The first view of the type in the tree, a button only with the text when one is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the view is cast to Button, so text may only be used with Button
        // types. The search is depth first, checking each view before its children, and returns
        // the first match.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void hideRenamesFileAndUnhideAsksPinFirst() throws Exception {
        String path = addVideo(app, "Recording-1", 1000, 100, false);
        // The PIN is enabled and set to 1234 before launch, so the hidden row asks for it.
        PrefsHelper.getInstance(app).putBoolean("key_set_pin", true);
        PrefsHelper.getInstance(app).putString("key_pin", "1234");
        launch(1);
        // Menu item 1 hides the video. The file gets a dot prefix in the same folder, the row
        // shows its overlay, and the database row gets visibility 0 and the new path.
        clickMenuItem(activity, row(0), 1);
        String hidden = new File(new File(path).getParentFile(), ".Recording-1.mp4").getPath();
        assertTrue(new File(hidden).exists());
        assertFalse(new File(path).exists());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.content_hidden_view).getVisibility());
        Cursor rows = new FileDao(app).queryList(0, 5, false);
        rows.moveToFirst();
        assertEquals(0, rows.getInt(rows.getColumnIndex("visibility")));
        assertEquals(hidden, rows.getString(rows.getColumnIndex("file_path")));
        rows.close();

        // a finger tap on the hidden row's name lands on the overlay, which asks the PIN
        View hiddenRow = row(0);
        TextView name = hiddenRow.findViewById(R.id.text_view_name);
        int[] rowAt = new int[2];
        int[] nameAt = new int[2];
        hiddenRow.getLocationInWindow(rowAt);
        name.getLocationInWindow(nameAt);
        // The touch point is the centre of the name, given in the row's own coordinates. The row's
        // window position is subtracted from the name's.
        float x = nameAt[0] - rowAt[0] + name.getWidth() / 2f;
        float y = nameAt[1] - rowAt[1] + name.getHeight() / 2f;
        hiddenRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        hiddenRow.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must reach the overlay, which starts no player and opens the PIN dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(latestDialog().findViewById(R.id.enter_pin_edit));
        latestDialog().dismiss();

        // A wrong PIN shows the pin_not toast and keeps the file hidden. The stored 1234 renames
        // the file back, hides the overlay and sets RecorderUtils.isPinSet.
        row(0).findViewById(R.id.show_content_btn).performClick();
        Dialog pin = latestDialog();
        ((EditText) pin.findViewById(R.id.enter_pin_edit)).setText("9999");
        pin.findViewById(R.id.set_pin_btn).performClick();
        assertEquals(app.getString(R.string.pin_not), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(hidden).exists());
        ((EditText) pin.findViewById(R.id.enter_pin_edit)).setText("1234");
        pin.findViewById(R.id.set_pin_btn).performClick();
        assertTrue(new File(path).exists());
        assertEquals(View.GONE, row(0).findViewById(R.id.content_hidden_view).getVisibility());
        assertTrue(RecorderUtils.isPinSet);
    }
}
