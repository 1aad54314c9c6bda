/*
 * Binds clan leaderboard rows for a RecyclerView, with one value style per adapter chosen by the
 * rankType given to the constructor. getItemType returns that rankType for every row, so
 * createItemViewHolder builds a single holder subclass (3 DayValueRankViewHolder, 2
 * HotRankViewHolder, 1 ContributionRankViewHolder, anything else DayRankViewHolder) and
 * bindItemViewHolder casts back to it. The shared RankViewHolder.bindItem draws the rank badge,
 * avatar and nick and wires the click that opens UserSpaceActivity, and each subclass then sets
 * the value icon and value text. All styles inflate the same item_clan_billboard layout.
 */
package com.quavovo.hsing.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class ClanBillboardAdapter2 extends BaseLoadMoreAdapter<ClanBillboardItem> {

    /**
     * Selects the row style; 3, 2 and 1 have their own holders and any other value, including the
     * default 0, falls back to DayRankViewHolder.
     */
    private int rankType = 0;

    /**
     * Badge backgrounds for ranks 1 to 3, read as rankIcons[position - 1] in bindItem.
     */
    private int[] rankIcons = {R.drawable.gift_list_1,
            R.drawable.gift_list_2,
            R.drawable.gift_list_3};

    public ClanBillboardAdapter2(int rankType, ArrayList<ClanBillboardItem> items) {
        this.rankType = rankType;
        setItems(items);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Every row reports the same type, so RecyclerView only ever hands bindItemViewHolder holders
     * of the class createItemViewHolder built for rankType, which keeps the casts there valid.
     */
    @Override
    protected int getItemType(int position) {
        return rankType;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(HSingApplication.getInstance());
        View view = inflater.inflate(R.layout.item_clan_billboard, parent, false);
        switch (viewType) {
            case 3:
                return new DayValueRankViewHolder(view);
            case 2:
                return new HotRankViewHolder(view);
            case 1:
                return new ContributionRankViewHolder(view);
        }
        return new DayRankViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClanBillboardItem item = getItem(position);
        int itemType = getItemType(position);
        RankViewHolder rankViewHolder;
        // This switch must match the one in createItemViewHolder, because a mismatch would throw
        // ClassCastException; each subclass overrides bindItem, so the call below dispatches to
        // its value style.
        switch (itemType) {
            case 3:
                rankViewHolder = (DayValueRankViewHolder) holder;
                break;
            case 2:
                rankViewHolder = (HotRankViewHolder) holder;
                break;
            case 1:
                rankViewHolder = (ContributionRankViewHolder) holder;
                break;
            default:
                rankViewHolder = (DayRankViewHolder) holder;
                break;
        }
        // Ranks are 1-based: adapter position 0 gets the first badge and position 3 shows "4".
        // Positions are never negative, so the "--" branch in bindItem is not reached from here.
        rankViewHolder.bindItem(position + 1, item);
    }

    /**
     * Same type-to-holder mapping as createItemViewHolder, but for a view supplied by the caller
     * instead of one inflated here.
     */
    public RankViewHolder createViewHolder(View view){
        switch (rankType) {
            case 3:
                return new DayValueRankViewHolder(view);
            case 2:
                return new HotRankViewHolder(view);
            case 1:
                return new ContributionRankViewHolder(view);
        }
        return new DayRankViewHolder(view);
    }

    public class RankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView positionView;
        private GiftSenderView avatarView;
        private NickLayout nickView;
        protected ImageView valueIconView;
        protected TextView valueView;

        public RankViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            positionView = (TextView) itemView.findViewById(R.id.rank_position_tv);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.rank_portrait_iv);
            nickView = (NickLayout) itemView.findViewById(R.id.nick_layout);
            valueIconView = (ImageView) itemView.findViewById(R.id.value_iv);
            valueView = (TextView) itemView.findViewById(R.id.value_tv);
        }

        @Override
        public void onClick(View v) {
            // Only clicks on the row root item_clan_billboard are handled; the tag read here is
            // the item stored by bindItem, and its uid is passed to UserSpaceActivity.
            switch (v.getId()) {
                case R.id.item_clan_billboard:
                    UserItem item = (ClanBillboardItem) v.getTag();
                    Intent intent = new Intent(HSingApplication.getInstance(), UserSpaceActivity.class);
                    intent.putExtra("uid", item.mUid);
                    ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
                    break;
            }
        }

        public void bindItem(int position, ClanBillboardItem item) {
            // Each badge branch resets the state the other branches set because holders are
            // recycled: a holder last showing rank 2 and rebound at rank 7 would otherwise keep
            // the second-place badge behind the number.
            if (position <= 0) {
                positionView.setText("--");
                positionView.setBackgroundDrawable(null);
            } else if (position <= 3) {
                positionView.setText("");
                positionView.setBackgroundResource(rankIcons[position - 1]);
            } else {
                positionView.setText(String.valueOf(position));
                positionView.setBackgroundDrawable(null);
            }
            avatarView.setAvatarUrl(item.mUserInfo.headImg);
            avatarView.setVipInfo(item.mUserInfo.isVip(), item.mUserInfo.mVipLevel, item.mUserInfo.mIdentity);
            nickView.setNickText(item.mUserInfo.nick, item.mUserInfo.isVip());
            // Listener and tag are reset on every bind so a recycled row opens the user it
            // currently shows.
            itemView.setOnClickListener(this);
            itemView.setTag(item);
        }
    }

    public class DayRankViewHolder extends RankViewHolder {

        public DayRankViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        public void bindItem(int position, ClanBillboardItem item) {
            super.bindItem(position, item);
            valueIconView.setBackgroundResource(R.drawable.sign_day);
            // Locale.US keeps the formatted number in ASCII digits whatever the device locale is.
            valueView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.day_d), item.mValue));
        }
    }

    public class ContributionRankViewHolder extends RankViewHolder {
        public ContributionRankViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position, ClanBillboardItem item) {
            super.bindItem(position, item);
            valueIconView.setBackgroundResource(R.drawable.contribution_m);
            // Contribution and hot values are shown as the raw number, without the day_d format.
            valueView.setText(String.valueOf(item.mValue));
        }
    }

    public class HotRankViewHolder extends RankViewHolder {
        public HotRankViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        public void bindItem(int position, ClanBillboardItem item) {
            super.bindItem(position, item);
            valueIconView.setBackgroundResource(R.drawable.hot3);
            valueView.setText(String.valueOf(item.mValue));
        }
    }

    public class DayValueRankViewHolder extends RankViewHolder {
        public DayValueRankViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position, ClanBillboardItem item) {
            super.bindItem(position, item);
            valueIconView.setBackgroundResource(R.drawable.sign_day);
            // Draws the same icon and text as DayRankViewHolder.
            valueView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.day_d), item.mValue));
        }
    }
}
