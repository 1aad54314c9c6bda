/*
 * Shows the official recommendations by hosting a RecommendFragment3 in its container, under a
 * toolbar with the official-recommend title and a back button. After recreation, the restored
 * fragment is reused, so only one sits in the container.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.RecommendFragment3;
import com.quavovo.hsing.utils.ToolbarHelper;

public class OfficialRankActivity extends BasicActivity {

    /**
     * Refers to the container's fragment, whether it was restored or added here.
     */
    private RecommendFragment3 officialRankFragment;

    private void registerLogoutReceiver() {

        if (getSupportFragmentManager().findFragmentById(R.id.activity_official_rank_container) instanceof RecommendFragment3) {
            officialRankFragment = (RecommendFragment3) getSupportFragmentManager().findFragmentById(R.id.activity_official_rank_container);
            return;
        }
        officialRankFragment = new RecommendFragment3();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adds a fresh fragment only when none was restored into the container.
        ft.add(R.id.activity_official_rank_container, officialRankFragment);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_rank);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.official_recommend, backListener);

        // Must follow setContentView, so the container that the fragment lookup and add rely on
        // exists.
        registerLogoutReceiver();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
