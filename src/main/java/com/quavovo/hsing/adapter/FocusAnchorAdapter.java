/*
 * Lists followed anchors as rows with an avatar, a nickname with VIP and noble styling, and a
 * one-line signature. Tapping a row opens that anchor's user space. Each bind first resets the
 * noble styling. It then either blanks the row, when the item has no user info, or fills every
 * view from that info. The divider under the last row starts at the parent's start edge; on other
 * rows it starts under the nickname. The application instance serves as the context both for
 * inflating rows and for starting the activity.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class FocusAnchorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list is kept by reference. getItemCount and the last-row check read its current size.
     */
    private ArrayList<UserItem> userItems = null;

    public FocusAnchorAdapter(ArrayList<UserItem> userItems) {
        super();
        this.userItems = userItems;
        this.context = HSingApplication.getInstance();
    }

    @Override
    public int getItemCount() {
        return this.userItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UserInfo userInfo = this.userItems.get(position).mUserInfo;
        String sign = null;
        // Line breaks in the signature become spaces so it stays on one line. The passes run in
        // order: a CR followed by one or more LF, then runs of CR, then runs of LF. For a, CR LF,
        // CR LF, b, the first pass gives a and b with two spaces between them.
        if (userInfo != null && userInfo.sign != null) {
            sign = userInfo.sign.replaceAll("\r\n{1,}", " ")
                    .replaceAll("\r{1,}", " ")
                    .replaceAll("\n{1,}", " ");
        }

        AnchorViewHolder viewHolder = (AnchorViewHolder) holder;

        // Noble scaling and nick styling are cleared first, because a recycled holder may still
        // carry the styling of an earlier noble user.
        if (viewHolder.avatarView != null) {
            viewHolder.avatarView.setNobleScale(false, 0);
            viewHolder.nickLayout.applyNickStyle(false, 0);
        }

        if (userInfo == null) {
            viewHolder.userItemLayout.setOnClickListener(null);
            viewHolder.avatarView.setAvatar(null);
            viewHolder.nickLayout.setNick("");
            viewHolder.signView.setText("");
        } else {
            // The listener captures this row's userInfo, so the uid extra it sends belongs to the
            // user bound here.
            viewHolder.userItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserSpaceActivity.class);
                    intent.putExtra("uid", userInfo.uid);
                    ActivityNavigator.startActivitySafely(context, intent);
                }
            });

            // The avatar is set to 42dp square on every bind.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    viewHolder.avatarView.getLayoutParams();
            params.width = ScreenUtils.dipToPx(42.0f);
            params.height = ScreenUtils.dipToPx(42.0f);
            viewHolder.avatarView.setNobleScale(userInfo.isNoble(), userInfo.nb_type);
            viewHolder.nickLayout.setNickText(userInfo.nick, userInfo.isVip());
            viewHolder.nickLayout.applyNickStyle(userInfo.isNoble(), userInfo.nb_type);
            viewHolder.avatarView.setAvatarUrl(userInfo.getSmallHeadImg());
            viewHolder.avatarView.setVipInfo(userInfo.isVip(), userInfo.mVipLevel, userInfo.mIdentity);
            viewHolder.avatarView.setIdentity(userInfo.mIdentity);
            viewHolder.nickLayout.setIdentity(userInfo.mIdentity);

            // A signature that is null or only whitespace shows the no_sign string instead.
            if(sign == null || sign.trim().isEmpty()) {
                viewHolder.signView.setText(ResourceManager.getInstance().getString(R.string.no_sign));
            } else {
                viewHolder.signView.setText(sign);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.lineView.getLayoutParams();
            // addRule with an anchor of 0 removes a rule, so each branch clears the other
            // alignment before it adds its own. Start rules are used from API 17, and left rules
            // below it.
            if(position == this.userItems.size() - 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.addRule(RelativeLayout.ALIGN_START, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_START);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    lp.addRule(RelativeLayout.ALIGN_START, R.id.nick_layout);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.nick_layout);
                }
            }
            viewHolder.lineView.setLayoutParams(lp);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_focus_live_anchor, parent, false);
        return new AnchorViewHolder(view);
    }

    private static class AnchorViewHolder extends RecyclerView.ViewHolder {

        public View userItemLayout;
        public GiftSenderView avatarView;
        public NickLayout nickLayout;
        public TextView signView;
        public View lineView;

        public AnchorViewHolder(View itemView) {
            super(itemView);
            userItemLayout = itemView.findViewById(R.id.user_item_layout);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.anchor_head);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            signView = (TextView) itemView.findViewById(R.id.anchor_desc);
            lineView = itemView.findViewById(R.id.line);
        }
    }
}
