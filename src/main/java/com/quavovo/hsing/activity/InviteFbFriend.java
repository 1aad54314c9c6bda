/*
 * Sets the Facebook invite layout and a toolbar titled from R.string.Facebook whose back action
 * uses backListener; no other logic runs here.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * 邀请Facebook好友
 */
public class InviteFbFriend extends BasicActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_fb_friend);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.Facebook, backListener);
    }
}
