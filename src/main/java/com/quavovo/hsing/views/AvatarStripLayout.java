/*
 * Builds a horizontal row of round avatars, one per entry in the user list passed in, each loaded
 * from the user's head image URL through ImageLoader. When clickable, tapping an avatar removes
 * that view from the row, removes the user with the same mUid from the caller's list, and asks the
 * adapter, if any, to refresh. avatarViews and displayedUsers are kept in the same order, so a
 * view's index in avatarViews gives its user. In live mode each avatar gets a fixed size and
 * margins through layoutAvatar.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

public class AvatarStripLayout extends LinearLayout {

    public enum AvatarAlignment {
        RIGHT(Gravity.END), LEFT(Gravity.START);

        private int gravity;

        AvatarAlignment(int gravity) {
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }
    }

    private ArrayList<UserItem> users;
    private ArrayList<UserItem> displayedUsers;
    private List<RoundImageView> avatarViews;
    private UserItem selectedUser;

    public AvatarStripLayout(final Context context, final ArrayList<UserItem> data, final BaseLoadMoreAdapter adapter, boolean liveMode, boolean clickable, AvatarAlignment alignment, int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
        super(context);
        this.users = data;
        // displayedUsers is the same list object as users, not a copy. When the click handler
        // removes a user from users, displayedUsers shrinks with it, which keeps its indexes in
        // step with avatarViews after each removal.
        displayedUsers = users;
        int num = displayedUsers.size();
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The chosen horizontal gravity is combined with vertical centring, so the row hugs the
        // start or end edge.
        setGravity(alignment.getGravity() | Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        if (avatarViews == null) {
            avatarViews = new ArrayList<>();
        }
        for (int i = 0; i < num; i++) {
            RoundImageView avatar = (RoundImageView) View.inflate(getContext(), R.layout.item_roundimagelistlayout, null);
            avatar.setClickable(clickable); //there is click to remove listener
            final RoundImageView finalAvatar = avatar;

            final UserItem userItem;
            userItem = data.get(i);
            if (avatar.isClickable()) {
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (avatarViews.contains(finalAvatar)) {
                            // The index is read before the view leaves avatarViews. For example,
                            // with three avatars, tapping the second gives index 1 and the user at
                            // index 1. After both removals the third avatar and its user both move
                            // to index 1.
                            int index = avatarViews.indexOf(finalAvatar);
                            selectedUser = displayedUsers.get(index);
                            avatarViews.remove(finalAvatar);
                            AvatarStripLayout.this.removeView(finalAvatar);
                            // The match is by mUid, and only the first match is removed. The loop
                            // breaks right after the remove, so the for-each never advances over
                            // the list it has just changed.
                            for (UserItem user : users) {
                                if (selectedUser.mUid == user.mUid) {
                                    users.remove(user);
                                    break;
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
            String headImg = userItem.mUserInfo.headImg;
            ImageLoader.getInstance().displayImage(headImg, avatar, HSingApplication.optionsDefault);
            // In live mode the first avatar gets no left margin, the last gets no right margin,
            // and the ones in between get both. With a single avatar only the i == 0 branch runs,
            // so it keeps its right margin. Outside live mode layoutAvatar is not called, and
            // addView applies default LinearLayout params.
            if (liveMode) {
                if (i == 0) {
                    layoutAvatar(avatar, 0, rightMargin, topMargin, bottomMargin);
                } else if (i == num - 1) {
                    layoutAvatar(avatar, leftMargin, 0, topMargin, bottomMargin);
                } else {
                    layoutAvatar(avatar, leftMargin, rightMargin, topMargin, bottomMargin);
                }
            }
            addView(avatar);
            avatarViews.add(avatar);
        }
    }

    /**
     * Gives the avatar a fixed 34.67dp square and the margins passed in. When
     * ApiConfig.isGosingChannel() is true, the left and right values are swapped before they are
     * applied.
     */
    public void layoutAvatar(RoundImageView avatar, int left, int right, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dipToPx(34.67F), ScreenUtils.dipToPx(34.67F));
        // horizontal margins are mirrored in this mode
        if (ApiConfig.isGosingChannel()) {
            params.setMargins(right, top, left, bottom);
        } else {
            params.setMargins(left, top, right, bottom);
        }
        avatar.setLayoutParams(params);
    }
}
