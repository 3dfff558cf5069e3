package com.dravelor.screencapture.videoedit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.dravelor.screencapture.videoedit.listener.OnHgLVideoListener;
import com.dravelor.screencapture.videoedit.listener.OnTrimVideoListener;
import com.dravelor.screencapture.videoedit.utils.TrimOutput;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.BetterFragmenter;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

/**
 * Shows a video and lets the user choose a span of it, at most the max duration long, with a
 * start and an end seek bar. Save cuts that span out of the source file with mp4parser on a
 * background thread and writes it to the destination path; Cancel only reports the cancel.
 */
public class HgLVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView infoText;

    private OnTrimVideoListener trimListener;
    private OnHgLVideoListener videoListener;
    private Uri source;
    private String destinationPath;
    /** Longest span the user may choose, in ms. */
    private int maxDuration = Integer.MAX_VALUE;
    /** Video length in ms from the prepared player; 0 until then. */
    private int duration;
    private int startMs;
    private int endMs;

    public HgLVideoTrimmer(Context context) {
        this(context, null);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoBox = new FrameLayout(context);
        videoView = new VideoView(context);
        videoBox.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(videoBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        infoText = new TextView(context);
        infoText.setGravity(Gravity.CENTER);
        column.addView(infoText);
        startBar = new SeekBar(context);
        column.addView(startBar);
        endBar = new SeekBar(context);
        column.addView(endBar);

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button save = new Button(context);
        save.setText("Save");
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons);

        videoView.setOnPreparedListener(player -> {
            duration = Math.max(player.getDuration(), 0);
            startBar.setMax(duration);
            endBar.setMax(duration);
            setSelection(0, duration);
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
        });
        // A tap on the video plays or pauses it.
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // The other end follows, so the span stays between 0 and maxDuration long.
                if (bar == startBar) {
                    setSelection(progress, (int) clamp(endMs, progress, (long) progress + maxDuration));
                    videoView.seekTo(startMs);
                } else {
                    setSelection((int) clamp(startMs, (long) progress - maxDuration, progress), progress);
                    videoView.seekTo(endMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        startBar.setOnSeekBarChangeListener(barListener);
        endBar.setOnSeekBarChangeListener(barListener);
        cancel.setOnClickListener(v -> {
            if (trimListener != null) {
                trimListener.onTrimCancelled();
            }
        });
        save.setOnClickListener(v -> save());
        updateInfo();
    }

    /** Longest span that can be chosen and saved, in ms. */
    public void setMaxDuration(int maxDurationMs) {
        maxDuration = maxDurationMs;
        setSelection(startMs, endMs);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnHgLVideoListener(OnHgLVideoListener listener) {
        videoListener = listener;
    }

    /** Full path of the file Save writes; missing parent directories are created. */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    /** The video to show and cut: a file uri or a plain file path. */
    public void setVideoURI(Uri uri) {
        source = uri;
        videoView.setVideoURI(uri);
    }

    /** Shows or hides the start / end / length text. */
    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Stops playback and frees the player. */
    public void release() {
        videoView.stopPlayback();
    }

    /**
     * Sets the chosen span in ms, kept within the video (once its length is known) and at most
     * maxDuration long by moving the end.
     */
    void setSelection(int start, int end) {
        long limit = duration > 0 ? duration : Integer.MAX_VALUE;
        startMs = (int) clamp(start, 0, limit);
        endMs = (int) clamp(end, startMs, Math.min(limit, (long) startMs + maxDuration));
        startBar.setProgress(startMs);
        endBar.setProgress(endMs);
        updateInfo();
    }

    /**
     * What the Save button does: reports onTrimStarted on the calling (UI) thread, then cuts the
     * current selection with {@link #trim(int, int)} on a background thread.
     */
    void save() {
        videoView.pause();
        if (trimListener != null) {
            trimListener.onTrimStarted();
        }
        final int start = startMs;
        final int end = endMs;
        new Thread(() -> trim(start, end), "HgLVideoTrimmer-trim").start();
    }

    /**
     * Cuts [fromMs, toMs] out of the source into the destination path, then sets
     * TrimOutput.filePath and reports onTrimResult, or reports onError. Blocks while cutting.
     */
    void trim(int fromMs, int toMs) {
        OnTrimVideoListener listener = trimListener;
        File out;
        try {
            if (destinationPath == null || destinationPath.isEmpty()) {
                throw new IOException("No destination path");
            }
            out = new File(destinationPath).getAbsoluteFile();
            cut(sourceFile(), out, fromMs, toMs);
        } catch (Exception | OutOfMemoryError e) {
            if (listener != null) {
                String why = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                listener.onError("Cannot trim video: " + why);
            }
            return;
        }
        TrimOutput.filePath = out.getAbsolutePath();
        if (listener != null) {
            listener.onTrimResult(Uri.fromFile(out));
        }
    }

    private File sourceFile() throws IOException {
        if (source == null) {
            throw new IOException("No video set");
        }
        String scheme = source.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            throw new IOException("Unsupported video uri " + source);
        }
        String path = source.getPath();
        if (path == null || path.isEmpty() || !new File(path).canRead()) {
            throw new FileNotFoundException("Cannot read " + source);
        }
        return new File(path);
    }

    /**
     * Writes [startMs, endMs] of in to out. The start moves back to the nearest sync sample
     * (keyframe) of the first track that has sync samples, so the cut file starts decodable; the
     * end is cut at the first sample starting at or after endMs. All tracks are cut at the same
     * times.
     */
    static void cut(File in, File out, long startMs, long endMs) throws IOException {
        if (endMs <= startMs) {
            throw new IOException("Empty selection");
        }
        checkBoxes(in);
        try (FileDataSourceImpl data = new FileDataSourceImpl(in)) {
            Movie movie = MovieCreator.build(data);
            List<Track> tracks = movie.getTracks();
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            for (Track track : tracks) {
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    start = syncTimeAtOrBefore(track, start);
                    break;
                }
            }
            Movie result = new Movie();
            result.setMatrix(movie.getMatrix());
            for (Track track : tracks) {
                long from = firstSampleAtOrAfter(track, start);
                long to = firstSampleAtOrAfter(track, end);
                if (from < to) {
                    result.addTrack(new CroppedTrack(track, from, to));
                }
            }
            if (result.getTracks().isEmpty()) {
                throw new IOException("No samples to cut in " + in.getName());
            }
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The builder's default chunking gives no chunk at all to a track with one keyframe
            // under a second long, which writes an unreadable file; such a track gets one chunk.
            BetterFragmenter chunks = new BetterFragmenter(2);
            builder.setFragmenter(track -> {
                long[] starts = chunks.sampleNumbers(track);
                return starts.length > 0 && starts[0] == 1 ? starts : new long[] {1};
            });
            Container container = builder.build(result);
            File dir = out.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                container.writeContainer(stream.getChannel());
            } catch (IOException | RuntimeException e) {
                out.delete();
                throw e;
            }
        }
    }

    /**
     * Throws unless the file is a sequence of whole top-level boxes including a moov box; the
     * parser can loop forever on other data.
     */
    private static void checkBoxes(File in) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(in, "r")) {
            long length = file.length();
            long pos = 0;
            boolean moov = false;
            while (pos + 8 <= length) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt();
                if (size == 1 && pos + 16 <= length) {
                    size = file.readLong();
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < 8 || size > length - pos) {
                    break;
                }
                moov |= type == 0x6d6f6f76; // "moov"
                pos += size;
            }
            if (!moov || pos != length) {
                throw new IOException(in.getName() + " is not a whole MP4 file");
            }
        }
    }

    /** Start time in seconds of the last sync sample starting at or before seconds. */
    private static double syncTimeAtOrBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples(); // 1-based sample numbers, ascending
        long timescale = track.getTrackMetaData().getTimescale();
        long target = Math.round(seconds * timescale);
        long time = 0;
        long best = 0;
        int next = 0;
        for (int i = 0; i < durations.length && time <= target; i++) {
            while (next < sync.length && sync[next] < i + 1) {
                next++;
            }
            if (next < sync.length && sync[next] == i + 1) {
                best = time;
            }
            time += durations[i];
        }
        return (double) best / timescale;
    }

    /** Index of the first sample starting at or after seconds, or the sample count if none. */
    private static long firstSampleAtOrAfter(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long target = Math.round(seconds * track.getTrackMetaData().getTimescale());
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time >= target) {
                return i;
            }
            time += durations[i];
        }
        return durations.length;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    private void updateInfo() {
        infoText.setText(String.format(Locale.US, "Start %s   End %s   Length %s",
                format(startMs), format(endMs), format(endMs - startMs)));
    }

    private static String format(int ms) {
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }
}
