/*
 * Tests run the trimmer's save path end to end: set a source, a destination and a selection, call
 * save, and wait on a Recorder listener that releases a latch on a result or an error. The success
 * test checks the path stored in the static TrimOutput.filePath, the result URI, that
 * onTrimStarted ran on the main thread, and the written length read back with isoparser. The
 * failure test feeds a non-MP4 file and expects an error, no result, an empty filePath and no
 * output file.
 */
package com.dravelor.screencapture.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.dravelor.reyad.record.AppTestBase;
import com.dravelor.screencapture.videoedit.listener.OnTrimVideoListener;
import com.dravelor.screencapture.videoedit.utils.TrimOutput;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Saves a span of trim/sample.mp4 (4 s, 64x64, 5 fps, a keyframe every second) through the
 * trimmer and reads the written file back with isoparser.
 */
public class HgLVideoTrimmerTest extends AppTestBase {

    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Recorder recorder = new Recorder();
    private HgLVideoTrimmer trimmer;

    @Before
    public void setUp() {
        // filePath is static and outlives a test, so it is reset for the failure test's empty
        // check to mean anything.
        TrimOutput.filePath = "";
        trimmer = new HgLVideoTrimmer(RuntimeEnvironment.getApplication());
        trimmer.setMaxDuration(10_000);
        trimmer.setOnTrimVideoListener(recorder);
    }

    @Test
    public void saveWritesTheChosenSpan() throws Exception {
        File source = new File(getClass().getResource("/trim/sample.mp4").toURI());
        // The edited subfolder does not exist yet, so a passing test shows save creates it.
        File out = new File(tmp.getRoot(), "edited/clip_edited.mp4");
        trimmer.setVideoURI(Uri.parse(source.getPath())); // a plain path, as the activity passes
        trimmer.setDestinationPath(out.getPath());
        // 1200 to 3400 ms is 2.2 s, the lower bound checked below.
        trimmer.setSelection(1200, 3400);
        trimmer.save();

        // The trim finishes off the test thread; false here means no result or error arrived
        // within 30 s.
        assertTrue(recorder.done.await(30, TimeUnit.SECONDS));
        assertNull(recorder.error);
        assertTrue(recorder.startedOnMainThread);
        assertEquals(out.getAbsolutePath(), TrimOutput.filePath);
        assertEquals(Uri.fromFile(out), recorder.result);
        // The start moves back to the keyframe at 1.0 s, so up to one second more is kept.
        double seconds = durationSeconds(out);
        // The 0.001 absorbs timescale rounding; starting at the 1.0 s keyframe gives 1.0 to 3.4,
        // or 2.4 s, inside 2.2 to 3.2.
        assertTrue("length " + seconds, seconds >= 2.2 - 0.001 && seconds <= 2.2 + 1.0);
    }

    @Test
    public void unreadableSourceReportsError() throws Exception {
        File source = tmp.newFile("broken.mp4");
        // ASCII text under an .mp4 name, so parsing the source fails.
        Files.write(source.toPath(), "not a video".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "broken_edited.mp4");
        trimmer.setVideoURI(Uri.parse(source.getPath()));
        trimmer.setDestinationPath(out.getPath());
        trimmer.setSelection(0, 1000);
        trimmer.save();

        assertTrue(recorder.done.await(30, TimeUnit.SECONDS));
        assertNotNull(recorder.error);
        assertNull(recorder.result);
        assertEquals("", TrimOutput.filePath);
        // A failed trim must leave no output file behind.
        assertFalse(out.exists());
    }

    /**
     * Only the first track is measured: its duration in timescale units divided by units per
     * second gives seconds, e.g. 2400 at 1000 gives 2.4.
     */
    private static double durationSeconds(File file) throws Exception {
        try (FileDataSourceImpl data = new FileDataSourceImpl(file)) {
            Track track = MovieCreator.build(data).getTracks().get(0);
            return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
        }
    }

    /**
     * Fields are volatile because callbacks may come on another thread; onTrimCancelled does not
     * count down, so a cancel would end the wait only by timeout.
     */
    private static class Recorder implements OnTrimVideoListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean startedOnMainThread;
        volatile Uri result;
        volatile String error;

        @Override
        public void onTrimStarted() {
            // Records whether the start callback came on the main looper.
            startedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onTrimResult(Uri uri) {
            result = uri;
            done.countDown();
        }

        @Override
        public void onTrimCancelled() { }

        @Override
        public void onError(String message) {
            error = message;
            done.countDown();
        }
    }
}
