package com.dravelor.screencapture.videoedit.listener;

/**
 * Playback events of {@link com.dravelor.screencapture.videoedit.HgLVideoTrimmer}.
 */
public interface OnHgLVideoListener {

    /** The trimmer's video view finished preparing the video. */
    void onVideoPrepared();
}
