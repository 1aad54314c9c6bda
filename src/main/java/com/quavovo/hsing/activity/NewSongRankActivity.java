/*
 * Shows the new-song list by hosting a RecommendFragment2 in its container, under a toolbar with
 * the new-song title and a back button. After the activity is recreated, the fragment the system
 * restored is reused instead of a second one being stacked on it.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.RecommendFragment2;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;

public class NewSongRankActivity extends BasicActivity {

    /**
     * Refers to the container's fragment, whether it was restored or added here.
     */
    private RecommendFragment2 songRankFragment;
    private ConfirmDialog dialog;

    private void registerLogoutReceiver() {

        if (getSupportFragmentManager().findFragmentById(R.id.activity_new_song_rank_container) instanceof RecommendFragment2) {
            songRankFragment = (RecommendFragment2) getSupportFragmentManager().findFragmentById(R.id.activity_new_song_rank_container);
            return;
        }
        songRankFragment = new RecommendFragment2();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adds a new fragment only when none was restored into the container.
        ft.add(R.id.activity_new_song_rank_container, songRankFragment);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song_rank);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.new_song_list, backListener);

        // Must follow setContentView, because the fragment lookup and add both need the container
        // to exist.
        registerLogoutReceiver();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
