/*
 * Lays out a reward history as one RecyclerView list of three sections, monthly, weekly and daily,
 * each a title row followed by that period's user rows. getItemViewType maps a position to a type
 * by counting section sizes, and onCreateViewHolder picks a layout per type. onBindViewHolder
 * subtracts the same offsets to find the item's index within its section. Every user row stores
 * its uid in its tag and sends taps to this adapter's onClick, which opens that user's space
 * screen. The list is empty until setRewardHistory supplies data.
 */
package com.quavovo.hsing.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.RewardHistory;
import com.quavovo.hsing.model.RewardHistoryUserItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

public class RewardHistoryAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private RewardHistory rewardHistory;

    /**
     * The setter does not notify the adapter, so callers must refresh the list after replacing the
     * data; all three section lists are read again on every count, type and bind call.
     */
    public void setRewardHistory(RewardHistory rewardHistory) {
        this.rewardHistory = rewardHistory;
    }

    @Override
    public int getItemCount() {
        // Each section adds its item count plus one title row, so titles are counted even for
        // empty sections. For example, 3 monthly, 2 weekly and 0 daily items give 4 + 3 + 1 = 8
        // rows.
        return rewardHistory == null ?  0 : rewardHistory.mMonthly.mItems.size() + 1 + rewardHistory.mWeekly.mItems.size() + 1 + rewardHistory.mDaily.mItems.size() + 1;
    }

    // Rows: monthly title, monthly items, weekly title, weekly items, daily title, daily items
    @Override
    public int getItemViewType(int position) {
        // Types 0 to 2 are the monthly, weekly and daily titles, 3 is a monthly item, and 4 and 5
        // are weekly and daily items. With 3 monthly and 2 weekly items, position 0 is type 0, 1
        // to 3 are type 3, 4 is type 1, 5 and 6 are type 4, 7 is type 2, and any later position is
        // type 5.
        if (position == 0) {
            return 0;
        }
        else if (position < rewardHistory.mMonthly.mItems.size() + 1) {
            return 3;
        }
        else if (position == rewardHistory.mMonthly.mItems.size() + 1) {
            return 1;
        }
        else if (position < rewardHistory.mMonthly.mItems.size() + 1 + rewardHistory.mWeekly.mItems.size() + 1) {
            return 4;
        }
        else if (position == rewardHistory.mMonthly.mItems.size() + 1 + rewardHistory.mWeekly.mItems.size() + 1) {
            return 2;
        }
        else if (position < rewardHistory.mMonthly.mItems.size() + 1 + rewardHistory.mWeekly.mItems.size() + 1 + rewardHistory.mDaily.mItems.size() + 1) {
            return 5;
        }
        else {
            // This is reached only for a position past the last row, and RecyclerView's default
            // type there is 0.
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        switch (itemType) {
            case 0: {
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.bindTitle(rewardHistory.mMonthly);
                break;
            }
            case 1: {
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.bindTitle(rewardHistory.mWeekly);
                break;
            }
            case 2: {
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.bindTitle(rewardHistory.mDaily);
                break;
            }
            case 3: {
                MonthlyItemViewHolder monthlyHolder = (MonthlyItemViewHolder) holder;
                // The offset of 1 skips the monthly title, so the first monthly row gets index 0.
                int i = position - 1;
                monthlyHolder.bindMonthlyItem(rewardHistory.mMonthly.mItems.get(i), i);
                break;
            }
            case 4: {
                RewardItemViewHolder rewardHolder = (RewardItemViewHolder) holder;
                // This skips the monthly title, the monthly items and the weekly title: with 3
                // monthly items, position 5 gives 5 - 5 = 0.
                int i = position - (rewardHistory.mMonthly.mItems.size() + 1 + 1);
                rewardHolder.bindRewardItem(rewardHistory.mWeekly.mItems.get(i), i);
                break;
            }
            case 5: {
                RewardItemViewHolder rewardHolder = (RewardItemViewHolder) holder;
                // This adds the weekly items and the daily title to the weekly offset: with 3
                // monthly and 2 weekly items, position 8 gives 8 - 8 = 0.
                int i = position - (rewardHistory.mMonthly.mItems.size() + 1 + 1 + rewardHistory.mWeekly.mItems.size() + 1);
                rewardHolder.bindRewardItem(rewardHistory.mDaily.mItems.get(i), i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag holds the uid set by the bind methods, and it is passed to UserSpaceActivity as
        // the "uid" extra.
        int uid = (Integer) v.getTag();
        Intent intent = new Intent(HSingApplication.getInstance(), UserSpaceActivity.class);
        intent.putExtra("uid", uid);
        ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The three title types share one layout, weekly and daily items share another, and
        // monthly items get their own.
        switch (viewType) {
            case 0:
            case 1:
            case 2: {
                View titileView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.item_reward_history_title, parent, false);
                return new TitleViewHolder(titileView);
            }
            case 3: {
                View itemView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.item_reward_history_item_monthly, parent, false);
                return new MonthlyItemViewHolder(itemView);
            }
            case 4:
            case 5: {
                View itemView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.item_reward_history_item, parent, false);
                return new RewardItemViewHolder(itemView);
            }
        }
        return null;
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        
        public TextView titleNameView;
        
        public TextView titleDateView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            titleNameView = (TextView) itemView.findViewById(R.id.title_name_tv);
            titleDateView = (TextView) itemView.findViewById(R.id.title_date_tv);
        }

        /**
         * An empty section collapses its title to zero height rather than dropping the row, which
         * keeps the position arithmetic unchanged. Otherwise the height is reset to 37 dp, because
         * a holder may be recycled from an empty section.
         */
        public void bindTitle(RewardHistory.RewardHistoryItem item) {
            if (item.mItems.isEmpty()) {
                itemView.getLayoutParams().height = 0;
            }
            else {
                itemView.getLayoutParams().height = ScreenUtils.dipToPx(37f);
            }
            titleNameView.setText(item.mTitle);
            titleDateView.setText("(" + item.mDate + ")");
        }
    }
    
    private class RewardItemViewHolder extends RecyclerView.ViewHolder {
        
        /**
         * These are badges for the first three ranks. bindRewardItem indexes this array with the
         * in-section position, so that position must stay below 3.
         */
        private int[] rankBackgrounds = {R.drawable.gift_list_1, R.drawable.gift_list_2, R.drawable.gift_list_3};

        private TextView positionView;

        private GiftSenderView portraitView;
        
        private NickLayout nickLayout;
        
        private TextView charmView;
        
        private TextView rewardNameView;

        public RewardItemViewHolder(View itemView) {
            super(itemView);

            positionView = itemView.findViewById(R.id.charm_rank_position_tv);
            portraitView = itemView.findViewById(R.id.charm_rank_portrait_iv);
            nickLayout = itemView.findViewById(R.id.nick_layout);
            charmView = itemView.findViewById(R.id.charm_rank_charm_value);
            rewardNameView = itemView.findViewById(R.id.reward_name_tv);
        }

        public void bindRewardItem(RewardHistoryUserItem item, int position) {
            positionView.setBackgroundResource(rankBackgrounds[position]);
            portraitView.setUserInfo(item.mUserInfo);
            nickLayout.setUserInfo(item.mUserInfo);
            charmView.setText(String.valueOf(item.mCharm));
            rewardNameView.setText(String.format(HSingApplication.getResString(R.string.reward_num), item.mAward));
            // onClick reads this uid tag, and the listener is set again on each bind.
            itemView.setTag(item.mUid);
            itemView.setOnClickListener(RewardHistoryAdapter.this);
        }
    }

    private class MonthlyItemViewHolder extends RecyclerView.ViewHolder {
        
        private View iconLayout;
        
        private View backgroundLayout;
        
        private ImageView iconView;
        
        private NickLayout monthlyNickLayout;
        
        private TextView monthlyNumView;
        
        private TextView monthlyRewardView;

        public MonthlyItemViewHolder(View itemView) {
            super(itemView);
            
            iconLayout = itemView.findViewById(R.id.item_monthly_iv_layout);
            backgroundLayout = itemView.findViewById(R.id.item_monthly_bg_layout);
            iconView = itemView.findViewById(R.id.item_monthly_iv);
            monthlyNickLayout = itemView.findViewById(R.id.item_monthly_name_tv);
            monthlyNumView = itemView.findViewById(R.id.item_monthly_num_tv);
            monthlyRewardView = itemView.findViewById(R.id.item_monthly_reward_tv);
        }
        
        public void bindMonthlyItem(RewardHistoryUserItem item, int position) {
            // The first monthly row gets a larger icon frame (107 x 98.33 dp with a 76 dp icon)
            // and the others a smaller one (79 x 72.33 dp with a 57.67 dp icon). Both branches set
            // every size, margin and padding, so a recycled holder never keeps the other size.
            if (position == 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconLayout.getLayoutParams();
                layoutParams.width = ScreenUtils.dipToPx(107f);
                layoutParams.height = ScreenUtils.dipToPx(98.33f);
                layoutParams.leftMargin = ScreenUtils.dipToPx(20f);
                layoutParams.bottomMargin = ScreenUtils.dipToPx(7f);
                iconLayout.setPadding(ScreenUtils.dipToPx(15.67f), ScreenUtils.dipToPx(14.33f), ScreenUtils.dipToPx(15.67f), ScreenUtils.dipToPx(8f));
                ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
                iconParams.width = iconParams.height = ScreenUtils.dipToPx(76f);
            }
            else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconLayout.getLayoutParams();
                layoutParams.width = ScreenUtils.dipToPx(79f);
                layoutParams.height = ScreenUtils.dipToPx(72.33f);
                layoutParams.leftMargin = ScreenUtils.dipToPx(34f);
                layoutParams.bottomMargin = ScreenUtils.dipToPx(4f);
                iconLayout.setPadding(ScreenUtils.dipToPx(10.67f), ScreenUtils.dipToPx(10f), ScreenUtils.dipToPx(10.67f), ScreenUtils.dipToPx(4.33f));
                ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
                iconParams.width = iconParams.height = ScreenUtils.dipToPx(57.67f);
            }
            ImageLoader.getInstance().displayImage(item.mUserInfo.getSmallHeadImg(), iconView, HSingApplication.optionsDefault);
            // The background drawable is looked up by name from the in-section position: index 0
            // uses past_1, index 1 uses past_2, and so on. getIdentifier returns 0 when no
            // drawable has that name.
            backgroundLayout.setBackgroundResource(HSingApplication.getInstance().getResources().getIdentifier("past_" + (position + 1), "drawable", HSingApplication.getInstance().getPackageName()));
            monthlyNickLayout.setUserInfo(item.mUserInfo);
            monthlyNumView.setText(String.valueOf(item.mCharm));
            monthlyRewardView.setText(String.format(HSingApplication.getResString(R.string.reward_num), item.mAward));
            itemView.setTag(item.mUid);
            itemView.setOnClickListener(RewardHistoryAdapter.this);
        }
    }
}
