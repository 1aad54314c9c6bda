/*
 * Hosts a RecommendModuleFragment for the module id in "recom_module_id", using the new song rank
 * layout as its container, and sets the toolbar title from "recom_module_name" only when that
 * extra is given.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.RecommendModuleFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

public class RecomModuleActivity extends BasicActivity {

    private RecommendModuleFragment moduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song_rank);
        Intent intent = getIntent();
        String title = intent.getStringExtra("recom_module_name");
        if (null != title) {
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, title, backListener);
        }

        int moduleId = intent.getIntExtra("recom_module_id", 0);
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager restores the fragment, so a new
        // one is added only when none is found, which avoids a duplicate.
        moduleFragment = (RecommendModuleFragment) fm.findFragmentById(R.id.activity_new_song_rank_container);
        if (moduleFragment == null) {
            moduleFragment = RecommendModuleFragment.newInstance(moduleId);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.activity_new_song_rank_container, moduleFragment);
            // Allowing state loss means the add is not rejected if the activity's state has
            // already been saved.
            transaction.commitAllowingStateLoss();
        }
    }
}
