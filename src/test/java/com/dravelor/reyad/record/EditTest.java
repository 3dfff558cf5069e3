/*
 * Covers the edit flow from start to end. A menu click on a list row opens VideoEditorActivity
 * with the name and length in seconds, or shows a toast when the length is under a second. Save in
 * the editor's trimmer cuts a real sample file, records the result path in TrimOutput.filePath,
 * adds a row to the edited table and opens EditedVideoActivity. The last test checks that the
 * edited screen lists only edited rows and shows its tips only when that list is empty. Shared
 * helpers come from VideoListTest.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.files.FileDao;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.view.activity.EditedVideoActivity;
import com.dravelor.reyad.record.view.activity.MainActivity;
import com.dravelor.reyad.record.view.activity.VideoEditorActivity;
import com.dravelor.screencapture.videoedit.utils.TrimOutput;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 13 and 14: trim a video from the list's menu, and the edited-videos screen. */
public class EditTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void menuEditOpensEditorWithTheLengthAndRefusesAZeroSecondVideo() throws Exception {
        String path = VideoListTest.addVideo(app, "Recording-1", 1000, 100, false);
        // Granted before the activity is built, so it starts with storage and audio already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle_view_video);
        // Polls until the list has loaded its single row, since loading completes asynchronously.
        VideoListTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        VideoListTest.clickMenuItem(activity, VideoListTest.row(list, 0), 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(65, editor.getIntExtra("video_total_dur", 0));
        assertEquals("Recording-1", editor.getStringExtra("video_name"));

        // Changes the duration to 400 ms, which is under one whole second, so the same menu item
        // now starts nothing and shows the too-short toast.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
        VideoListTest.clickMenuItem(activity, VideoListTest.row(list, 0), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Video length is too short", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheCutAddsAnEditedRowAndOpensTheEditedList() throws Exception {
        String path = RecorderUtils.buildOutputPath("Recording-1");
        // The trimmer needs a real MP4 to cut, so a bundled sample is copied to the path the app
        // itself would build.
        try (InputStream sample = getClass().getResourceAsStream("/trim/sample.mp4")) {
            Files.copy(sample, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent(app, VideoEditorActivity.class).putExtra("video_path", path)
                        .putExtra("video_name", "Recording-1").putExtra("video_total_dur", 2)).setup().get();
        View trimmer = editor.findViewById(R.id.timeLine);
        // Registers a 4000 ms duration with no preparation delay for this data source; without
        // this, the shadow player cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Robolectric's VideoView never prepares on its own, so the trimmer's listener is called
        // directly with a prepared player.
        shadowOf(VideoListTest.find(trimmer, VideoView.class, null)).getOnPreparedListener().onPrepared(player);

        VideoListTest.find(trimmer, Button.class, "Save").performClick();
        // Save cuts in the background, so the test waits until the next screen has been started
        // before checking the file.
        VideoListTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(EditedVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        File cut = new File(TrimOutput.filePath);
        // The output is named after the source with "_edited" appended, in the same folder
        // buildOutputPath uses.
        assertEquals(RecorderUtils.buildOutputPath("Recording-1_edited"), cut.getPath());
        assertTrue(cut.length() > 0);
        // The cut must also appear as the first row of the edited table, with the same path.
        Cursor rows = new FileDao(app).queryList(0, 5, true);
        assertTrue(rows.moveToFirst());
        assertEquals(cut.getPath(), rows.getString(rows.getColumnIndex("file_path")));
        rows.close();
    }

    @Test
    public void editedScreenListsEditedVideosAndShowsTipsOnlyWhenEmpty() throws Exception {
        EditedVideoActivity empty = Robolectric.buildActivity(EditedVideoActivity.class).setup().get();
        // Advances one second so the screen's delayed UI updates run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.welcome_tips_2).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recorded_btn).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.welcome_tips).getVisibility());

        // One plain and one edited row are added; the edited screen must list exactly one row and
        // hide the empty-state tip.
        VideoListTest.addVideo(app, "Recording-1", 1000, 100, false);
        VideoListTest.addVideo(app, "edited_1", 2000, 100, true);
        EditedVideoActivity edited = Robolectric.buildActivity(EditedVideoActivity.class).setup().get();
        RecyclerView list = edited.findViewById(R.id.recycle_view_video);
        VideoListTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, edited.findViewById(R.id.welcome_tips_2).getVisibility());
    }
}
