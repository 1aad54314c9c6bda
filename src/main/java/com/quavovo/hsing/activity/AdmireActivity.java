/*
 * Hosts AdmireFragment for one user under the admire-rank title. The UserInfo passed as "userInfo"
 * supplies the uid, sex and charm value as fragment arguments; without it the screen finishes at
 * once.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.AdmireFragment;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ToolbarHelper;

public class AdmireActivity extends BasicActivity {
    private AdmireFragment rankFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admire);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.admire_rank, this.backListener);
        UserInfo info = (UserInfo) getIntent().getSerializableExtra("userInfo");
        if (info == null) {
            finish();
            // Returning right after finish keeps the fragment from being built from a null user.
            return;
        }
        rankFragment = new AdmireFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_uid", info.uid);
        bundle.putInt("extra_sex", info.sex);
        bundle.putInt("extra_charm", info.charmValue);
        rankFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.viewer, rankFragment);
        transaction.commit();
    }
}
