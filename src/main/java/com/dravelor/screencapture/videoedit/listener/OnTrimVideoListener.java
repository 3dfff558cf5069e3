package com.dravelor.screencapture.videoedit.listener;

import android.net.Uri;

/**
 * Outcome of a trim started from {@link com.dravelor.screencapture.videoedit.HgLVideoTrimmer}.
 * onTrimStarted comes on the UI thread; the others may come from the trimming thread.
 */
public interface OnTrimVideoListener {

    /** The user pressed Save; the cut is about to run in the background. */
    void onTrimStarted();

    /** The cut span was written; the uri is a file uri of the written file. */
    void onTrimResult(Uri uri);

    /** The user pressed Cancel. */
    void onTrimCancelled();

    /** The source could not be read or cut, or the result could not be written. */
    void onError(String message);
}
