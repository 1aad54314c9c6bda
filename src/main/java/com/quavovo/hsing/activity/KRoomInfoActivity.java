/*
 * Hosts a KRoomInfoFragment tagged "KRoomInfoFragment" in frame_layout, under a transparent
 * toolbar with a white back icon. A new fragment gets the intent's "extra_kroom_info" as its
 * argument, and an instance found by tag is reused. Activity results are forwarded to the
 * fragment; a permission result with request code 101 goes to PhotoPicker2.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.KRoomInfoFragment;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * KRoom房间信息
 */
public class KRoomInfoActivity extends BasicActivity {

    private KRoomInfoFragment infoFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onCreate always sets infoFragment, so every result arriving after creation reaches the
        // fragment.
        infoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kroom_info);
        getToolbar().setBackgroundColor(Color.TRANSPARENT);
        hideToolbarLine();
        ToolbarHelper.setTitleWithNavIcon(getToolbar(), this, R.string.kroom_information,
                getResources().getDrawable(R.drawable.btn_back_white_normal), backListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        final String TAG = "KRoomInfoFragment";
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            infoFragment = new KRoomInfoFragment();

            if (getIntent() != null) {
                Bundle args = new Bundle();
                args.putSerializable("extra_kroom_info", getIntent().getSerializableExtra("extra_kroom_info"));
                infoFragment.setArguments(args);
            }
        } else {
            infoFragment = (KRoomInfoFragment) fragment;
            // Removing and re-adding the found instance in one transaction places that same object
            // in frame_layout under TAG, keeping its earlier arguments.
            transaction.remove(fragment);
        }

        transaction.add(R.id.frame_layout, infoFragment, TAG);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 101 is handled; other codes are ignored here.
        switch (requestCode) {
            case 101:
                PhotoPicker2.onPermissionResult(grantResults, this);
                break;
        }
    }
}
