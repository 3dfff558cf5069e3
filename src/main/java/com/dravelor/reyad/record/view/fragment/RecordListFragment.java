/*
 * A variant of the recorded-video list that hides the record button and resets the list state
 * before the parent setup runs. One second after setup it shows the welcome tips card only if the
 * video list is still empty.
 */
package com.dravelor.reyad.record.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.util.PrefsHelper;

public class RecordListFragment extends RecordedVideoListFragment {

    /**
     * Created in onViewCreated and cleared in onDestroyView, so the delayed card check is dropped
     * once the view is gone.
     */
    private Handler handler;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Marks "key_is_new", empties the video list, picks the edited videos and sets firstLoad
        // before super.onViewCreated, so the parent setup sees this reset state.
        PrefsHelper.getInstance(activity).putBoolean("key_is_new", true);
        recordButton.setVisibility(View.GONE);
        videos.clear();
        isEdit = true;
        firstLoad = true;
        super.onViewCreated(rootView, savedInstanceState);

            handler = new Handler();
            welcomeView.setVisibility(View.GONE);
            // The check reads videos 1000 ms later: any entries hide the tips card, and an empty
            // list shows it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videos.size() > 0) {
                       welcomeTipsCard.setVisibility(View.GONE);
                    } else {
                        welcomeTipsCard.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
    }


}
