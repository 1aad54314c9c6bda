/*
 * Shows a round avatar with a role badge centered beneath it; a negative top margin pulls the
 * badge 8dp up over the avatar's bottom edge. setupViews builds both children and runs from the
 * one-argument constructor or, for XML inflation, from onFinishInflate. setClanRole then sets the
 * avatar's ring color and the badge image for a role.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.ClanPageFragment;
import com.quavovo.hsing.utils.ScreenUtils;

public class ClanLeaderView extends RelativeLayout {

    private RoundImageView avatarView;
    private ImageView roleBadge;

    public ClanLeaderView(Context context) {
        super(context);
        setupViews();
    }

    public ClanLeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupViews() {
        avatarView = new RoundImageView(getContext());
        // The badge's BELOW rule refers to this id, so the two must stay in sync.
        avatarView.setId(101);
        // The avatar is square and takes its size from the fragment's shared avatarSize.
        LayoutParams layoutParams = new LayoutParams(ClanPageFragment.avatarSize, ClanPageFragment.avatarSize);
        avatarView.setLayoutParams(layoutParams);
        addView(avatarView);
        roleBadge = new ImageView(getContext());
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.addRule(RelativeLayout.BELOW, 101);
        badgeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        badgeParams.topMargin = ScreenUtils.dipToPx(-8.0F);
        roleBadge.setLayoutParams(badgeParams);
        addView(roleBadge);
    }

    public ImageView getImageView() {
        return avatarView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void setClanRole(int role) {
        // Roles 0, 1 and 2 are handled; any other value leaves the ring and badge as they were.
        switch (role) {
            case 0: // member
                avatarView.setRing(0.67f, getResources().getColor(R.color.bg_color));
                roleBadge.setBackgroundDrawable(null);
                break;
            case 1: // second leader
                avatarView.setRing(0.67f, 0xFFFFC2AA);
                roleBadge.setBackgroundResource(R.drawable.clan_second_leader);
                break;
            case 2: // leader
                avatarView.setRing(0.67f, 0xFFFFD76A);
                roleBadge.setBackgroundResource(R.drawable.clan_leader);
                break;
        }
    }
}
