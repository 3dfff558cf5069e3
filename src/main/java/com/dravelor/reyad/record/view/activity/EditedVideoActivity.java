/*
 * Shows the list of edited videos by adding a RecordListFragment under the tag "edited" into the
 * frame layout on creation, and hides the layout's container view.
 */
package com.dravelor.reyad.record.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import app.ads.loader.BaseAdActivity;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.view.fragment.RecordListFragment;

public class EditedVideoActivity extends BaseAdActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(R.layout.activity_edited_video, savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, new RecordListFragment(), "edited");
        transaction.commit();

        // The back arrow goes through onBackPressed, so it acts the same as the system back key.
        ImageView imageView = (ImageView) findViewById(R.id.back_btn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The shared layout's container view is not used on this screen, so it is hidden.
        findViewById(R.id.container_view).setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
