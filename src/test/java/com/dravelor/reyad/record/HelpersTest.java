/*
 * Checks small helpers directly against worked values: ShakeDetector counting, the recorder's
 * orientation hint, size and duration formatting, PrefsHelper defaults, the reward threshold,
 * BroadcastManager delivery, the choice of logger by VM name, delay and resolution lookups, and
 * renaming files to hidden and visible names. Most tests call one static or singleton method and
 * compare it with a literal, so a change in rounding or defaults shows up here first. Private
 * timing state is moved by reflection so that no test has to sleep.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.BroadcastManager;
import app.util.MediaUtils;
import app.util.PointUtils;
import app.util.PrefsHelper;
import app.util.RecorderHelper;
import app.util.RecorderUtils;
import app.util.ShakeDetector;

import com.googlecode.mp4parser.logging.AbstractLogger;
import com.googlecode.mp4parser.logging.AndroidLogger;
import com.googlecode.mp4parser.logging.JulLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 19 and the rules the jobs rest on: shake counting, formats, defaults, events, points, paths. */
public class HelpersTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shakeCountsWithinThreeSecondsAndIgnoresHalfSecondRepeats() {
        List<Integer> counts = new ArrayList<>();
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(counts::add);
        // each step: how long ago the last counted shake was, in ms (-1: no shift)
        for (long ago : new long[] {-1, -1, 600, 600, 3100}) {
            if (ago > 0) {
                // Moving the last counted time back by ago ms has the same effect as that much
                // time passing, with no real wait.
                long last = ReflectionHelpers.getField(detector, "lastShakeTime");
                ReflectionHelpers.setField(detector, "lastShakeTime", last - ago);
            }
            detector.onSensorChanged(SensorEventBuilder.newBuilder(
                    ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {25f, 0f, 0f}).build());
        }
        detector.onSensorChanged(SensorEventBuilder.newBuilder(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0f, 0f, 9.8f}).build());
        assertEquals(List.of(1, 2, 3, 1), counts);
    }

    @Test
    public void recorderWithNoOrientationTakesThePortraitHintOfTheRotation() {
        int[] hint = {-1};
        // The anonymous subclass records the hint the helper passes, so the test can read the
        // degrees without a real recorder.
        MediaRecorder recorder = new MediaRecorder() {
            @Override public void setOrientationHint(int degrees) { hint[0] = degrees; }
        };
        // With no orientation given, the default display rotation of 0 must produce a 90-degree
        // portrait hint.
        RecorderHelper.configureRecorder(recorder, (WindowManager) app.getSystemService(Context.WINDOW_SERVICE),
                720, 1280, false, null, app.getCacheDir() + "/a.mp4", 0);
        assertEquals(90, hint[0]);
    }

    @Test
    public void mediaFormats() throws Exception {
        // Under 1024 stays in bytes. 1536 / 1024 gives "1.5 KB" with one decimal. Exactly 2 MiB
        // prints "2.0 MB".
        assertEquals("512 B", MediaUtils.formatSize(512));
        assertEquals("1.5 KB", MediaUtils.formatSize(1536));
        assertEquals("2.0 MB", MediaUtils.formatSize(2 * 1024 * 1024));
        // 3725000 ms gives 3725 whole seconds. A path without metadata gives 0, and a path whose
        // read throws formats as "?:??".
        ShadowMediaMetadataRetriever.addMetadata("/long.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        assertEquals(3725, MediaUtils.getDurationSeconds("/long.mp4", new MediaMetadataRetriever()));
        assertEquals(0, MediaUtils.getDurationSeconds("/none.mp4", new MediaMetadataRetriever()));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp4"), new IllegalArgumentException());
        assertEquals("?:??", MediaUtils.formatDuration("/bad.mp4", new MediaMetadataRetriever()));
    }

    @Test
    public void prefsDefaultsPointsAndEvents() {
        PrefsHelper prefs = PrefsHelper.getInstance(app);
        // Two defaults for an unset key: getBoolean gives true but isEnabled gives false.
        assertTrue(prefs.getBoolean("unset"));
        assertFalse(prefs.isEnabled("unset"));
        assertEquals("", prefs.getString("unset"));
        assertEquals(0, prefs.getInt("unset"));

        // 10 points is the smallest amount that can be rewarded, and a bare Activity with no
        // points totals 0.
        assertFalse(PointUtils.canReward(9));
        assertTrue(PointUtils.canReward(10));
        assertEquals(0, PointUtils.getTotalPoints(Robolectric.buildActivity(android.app.Activity.class).get()));

        List<Integer> events = new ArrayList<>();
        BroadcastManager.ReceiverListener listener = events::add;
        BroadcastManager.getInstance().addListener(listener);
        // The listener is added twice, but each event reaches it once: start gives 4 and stop
        // gives 5. After removal, the next start is not delivered.
        BroadcastManager.getInstance().addListener(listener);
        RecorderUtils.startRecording();
        RecorderUtils.stopRecording();
        BroadcastManager.getInstance().removeListener(listener);
        RecorderUtils.startRecording();
        assertEquals(List.of(4, 5), events);
    }

    @Test
    public void loggerFollowsTheVm() {
        assertTrue(AbstractLogger.getLogger(HelpersTest.class) instanceof JulLogger);
        String vm = System.getProperty("java.vm.name");
        // The logger is chosen from java.vm.name. The property is JVM-wide, so it is restored in
        // finally.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            assertTrue(AbstractLogger.getLogger(HelpersTest.class) instanceof AndroidLogger);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Test
    public void delayResolutionAndScreenSizeRules() {
        // Delay indices 0 to 3 map to 0, 3, 5 and 10 seconds; index 4 is out of range and falls
        // back to 0.
        assertArrayEquals(new int[] {0, 3, 5, 10, 0},
                new int[] {RecorderUtils.toDelaySeconds(0), RecorderUtils.toDelaySeconds(1),
                        RecorderUtils.toDelaySeconds(2), RecorderUtils.toDelaySeconds(3), RecorderUtils.toDelaySeconds(4)});
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // With no saved resolution, the size is the display's and it is listed first. An unknown
        // "1x1" maps to position 0, and a saved "640x480" is parsed back into width and height.
        assertArrayEquals(new int[] {screen.widthPixels, screen.heightPixels}, RecorderUtils.getScreenSize(app));
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, RecorderUtils.getResolutions(app).get(0));
        assertEquals(RecorderUtils.getResolutions(app).indexOf("640x480"), RecorderUtils.getResolutionPosition("640x480", app));
        assertEquals(0, RecorderUtils.getResolutionPosition("1x1", app));
        PrefsHelper.getInstance(app).putString("pref_video_res", "640x480");
        assertArrayEquals(new int[] {640, 480}, RecorderUtils.getScreenSize(app));
    }

    @Test
    public void hiddenAndVisibleNamesRenameTheFile() throws Exception {
        String path = RecorderUtils.buildOutputPath("Recording-1");
        assertTrue(new File(path).createNewFile());
        // Hiding adds a leading dot and renames the file on disk. Hiding an already hidden path
        // returns it unchanged, and the visible name removes the dot and renames the file back.
        String hidden = RecorderUtils.toHiddenName(path);
        assertEquals(".Recording-1.mp4", new File(hidden).getName());
        assertTrue(new File(hidden).exists());
        assertFalse(new File(path).exists());
        assertEquals(hidden, RecorderUtils.toHiddenName(hidden));
        assertEquals(path, RecorderUtils.toVisibleName(hidden));
        assertTrue(new File(path).exists());
    }
}
