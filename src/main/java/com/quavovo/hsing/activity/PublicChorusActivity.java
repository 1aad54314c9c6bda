/*
 * Lets the user pick friends for a public chorus. Tapping the next layout opens
 * InviteFriendChorusActivity with request code 17, passing any friends already chosen, and a
 * successful result replaces the avatar strip in the invite entry with the returned list. The list
 * is kept in invitedFriends, so a second visit starts from the previous selection.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.AvatarStripLayout;

import java.util.ArrayList;

public class PublicChorusActivity extends BasicActivity implements View.OnClickListener {
    private RelativeLayout inviteEntryLayout;
    /**
     * Friends returned by the invite screen; null until the first successful result.
     */
    private ArrayList<UserItem> invitedFriends;
    private RelativeLayout nextLayout;

    private void initView() {
        TextView entryInvite = (TextView) findViewById(R.id.public_chorus_invite_friend);
        entryInvite.setText(ResourceManager.getInstance().getString(R.string.public_chorus_invite_friend));
        inviteEntryLayout = (RelativeLayout) findViewById(R.id.public_chorus_entry_invite);
        nextLayout = (RelativeLayout) findViewById(R.id.public_chorus_next_layout);

        nextLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 17 && resultCode == RESULT_OK) {
            // The old strip is removed first so each result shows one strip instead of stacking
            // them.
            this.inviteEntryLayout.removeAllViews();
            invitedFriends = (ArrayList<UserItem>) data.getSerializableExtra("invite_friend_list");
            AvatarStripLayout avatarStripLayout = new AvatarStripLayout(this, invitedFriends,
                    null, true, false, AvatarStripLayout.AvatarAlignment.RIGHT,
                    ScreenUtils.dipToPx(this, 4.0F), ScreenUtils.dipToPx(this, 4.0F), 0, 0);
            this.inviteEntryLayout.addView(avatarStripLayout);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.public_chorus_next_layout:
                Intent intentFriend = new Intent(PublicChorusActivity.this, InviteFriendChorusActivity.class);
                // Only a non-empty selection is passed on, so the first visit opens without this
                // extra.
                if (invitedFriends != null && invitedFriends.size() > 0) {
                    intentFriend.putExtra("invite_friend_list", invitedFriends);
                }
                intentFriend.setAction("action_invite_friend_list");
                startActivityForResult(intentFriend, 17);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_chorus);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.public_chorus_title, backListener);
        initView();
    }
}
