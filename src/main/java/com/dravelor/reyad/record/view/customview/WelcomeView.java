package com.dravelor.reyad.record.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.view.fragment.RecordedVideoListFragment;

/**
 * The tip shown over an empty video list: a record sign and a line of text. The list fragment
 * handles its clicks and hides it once there are videos.
 */
public class WelcomeView extends LinearLayout {

    private RecordedVideoListFragment recordedVideoListFragment;

    public WelcomeView(Context context) {
        this(context, null);
    }

    public WelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.record_btn);
        addView(icon);
        TextView text = new TextView(context);
        text.setText(R.string.welcome_tips);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    public void setRecordedVideoListFragment(RecordedVideoListFragment fragment) {
        recordedVideoListFragment = fragment;
    }
}
