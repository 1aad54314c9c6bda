/*
 * Shows one gift-list user in a room: an avatar, a nickname, a ticket count drawn as one image per
 * digit, and an info button. The child views are looked up in onFinishInflate, so setUserInfo,
 * setTickets and hideInfo rely on the layout having been inflated from XML. setUserInfo stores the
 * user as the info button's tag, and onClick later reads that tag to pass the user to the room
 * dialog manager's kickUser. fillTickets is static, so other code can draw the same digit row into
 * its own LinearLayout.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.ResourceHelper;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;

public class GiftUserLayout extends RelativeLayout implements View.OnClickListener {
   
    private RoundImageView1 headView;   // 用户头像
    private TextView nickView;          // 用户昵称
    private LinearLayout ticketLayout;  // 票数栏
    private TextView infoView;          // 信息按钮

    public GiftUserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assumes these ids exist in the inflated layout. The click listener is attached once here, so
     * each later setUserInfo only has to change the tag.
     */
    private void initViews() {
        headView = (RoundImageView1) findViewById(R.id.gift_user_layout_head_iv);
        headView.setBorder(0.33f, getResources().getColor(R.color.bg_color));
        nickView = (TextView) findViewById(R.id.gift_user_layout_nick_tv);
        infoView = (TextView) findViewById(R.id.gift_user_layout_info_tv);
        infoView.setOnClickListener(this);
        ticketLayout = (LinearLayout) findViewById(R.id.gift_user_layout_ticket_layout);
    }

    /**
     * Uses the application context because the static fillTickets has no view context of its own.
     * Wrap-content params let each digit image take its drawable's size.
     */
    private static ImageView getImageView() {
        ImageView imageView = new ImageView(HSingApplication.getInstance());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    public void hideInfo() {
        if (infoView != null) {
            infoView.setVisibility(INVISIBLE);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gift_user_layout_info_tv:
                // The tag is whatever setUserInfo stored last; before any call it is null, and
                // that null is passed on as is.
                final KRoomUserInfo user = (KRoomUserInfo) infoView.getTag();
                KRoomDialogManager.getInstance().kickUser(user);
                break;

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setUserInfo(KRoomUserInfo userInfo) {
        // A null user hides the whole row with GONE, so it takes no space; the next non-null user
        // makes it visible again.
        if (userInfo == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), headView, HSingApplication.optionsDefault);
        nickView.setText(userInfo.getNick());
        infoView.setTag(userInfo);
    }

    public void setTickets(FriendsSongMenuGiftItem item, boolean bRed) {
        if (item == null) {
            // INVISIBLE rather than GONE keeps the row's space, so the layout around it does not
            // shift when there is no gift item.
            ticketLayout.setVisibility(INVISIBLE);
        } else {
            ticketLayout.setVisibility(VISIBLE);
            // The count becomes its decimal characters, e.g. 305 becomes '3', '0', '5'.
            char[] tickets = String.valueOf(item.mTicket).toCharArray();
            fillTickets(ticketLayout, tickets, bRed);
        }
    }

    public static void fillTickets(final LinearLayout ticketLayout, final char[] tickets,
                                   final boolean bRed) {
        if (tickets.length == 0) {
            ticketLayout.removeAllViews();
            return;
        }
        ImageView imageView;
        // There is one slot per character plus a trailing ticket icon, so "305" needs 4 image
        // views. Existing children are reused in order, and new ones are appended only when there
        // are too few.
        int length = tickets.length + 1;
        int iconsCount = ticketLayout.getChildCount();
        for (int i = 0; i < length; i++) {
            if (i < iconsCount) {
                imageView = (ImageView) ticketLayout.getChildAt(i);
            } else {
                imageView = getImageView();
                ticketLayout.addView(imageView);
            }
            if (i == (length - 1)) {
                imageView.setBackgroundResource(bRed ? R.drawable.piao_red : R.drawable.piao_bule);
            } else {
                String resName;
                if (bRed) {
                    // Each digit's drawable is looked up by name, e.g. '3' with bRed gives
                    // "red_3".
                    resName = "red_" + tickets[i];
                } else {
                    resName = "blue_" + tickets[i];
                }
                int resId = ResourceHelper.getDrawableId(resName);
                imageView.setBackgroundResource(resId);
            }
        }
        // Removes surplus children from index length onward. With 6 children and length 4, index 4
        // is removed twice; the count then equals length and the loop ends.
        for (; length < iconsCount; iconsCount = ticketLayout.getChildCount()) {
            ticketLayout.removeViewAt(length);
        }
    }
}
