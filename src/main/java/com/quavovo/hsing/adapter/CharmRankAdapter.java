/*
 * Builds a charm ranking list in which position 0 is a header showing the charm total and each
 * later position shows one user from charmUsers. getItemType returns the position itself, so every
 * row has its own view type. createItemViewHolder builds the header in code for type 0 and
 * inflates a user row for any other type. A user row's click listener stores type minus one, which
 * is that user's index in the list. bindItemViewHolder uses the same shift of one, reading
 * charmUsers at position - 1.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.CharmUserItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class CharmRankAdapter extends BaseLoadMoreAdapter {
	
	/**
	 * Formatted into the header text at position 0.
	 */
	private int charmTotal;
    private ArrayList<CharmUserItem> charmUsers;
    private Context context;
    private Drawable admireDrawable;
    private ItemClickListener listener;

    public CharmRankAdapter(Context context, ArrayList<CharmUserItem> users, ItemClickListener listener, int charmTotal) {
        this.context = context;
        this.charmUsers = users;
        this.listener = listener;
        // Bounds must be set here because setCompoundDrawables and setCompoundDrawablesRelative
        // draw a drawable at the bounds it already has.
        admireDrawable = this.context.getResources().getDrawable(R.drawable.icn_admire);
        admireDrawable.setBounds(0, 0, admireDrawable.getMinimumWidth(), admireDrawable.getMinimumHeight());
        this.charmTotal = charmTotal;
        setItems(users);
    }

    /**
     * Badges for the first three users, that is positions 1 to 3; later users get a plain number.
     */
    private int[] rankIcons = {
            R.drawable.gift_list_1,
            R.drawable.gift_list_2,
            R.drawable.gift_list_3
    };

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    	View view;
    	// The view type equals the position, so 0 is the header row.
    	if (viewType == 0) {
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dipToPx(context, 46.67f));
    		LinearLayout layout = new LinearLayout(context);
    		view = layout;
    		view.setLayoutParams(lp);
    		
    		TextView tv = new TextView(context);
    		tv.setTextColor(0xff333333);
    		tv.setTextSize(15.3f);
            // On API 17 and later the icon goes on the start side, which follows the layout
            // direction; older versions place it on the left.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setCompoundDrawablesRelative(admireDrawable, null, null, null);
            } else {
                tv.setCompoundDrawables(admireDrawable, null, null, null);
            }
            tv.setCompoundDrawablePadding(ScreenUtils.dipToPx(context, 4));
            layout.setGravity(Gravity.CENTER);
            layout.addView(tv);
    	} else {
    		view = LayoutInflater.from(context).inflate(R.layout.item_user_admire_rank, parent, false);
    		// The type equals the position, so this holder is only bound again at that same
    		// position and the stored user index stays correct.
    		view.setOnClickListener(new AdmireClickListener(viewType - 1));
    	}
    	view.setTag(viewType);
        return new CharmRankViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    	CharmRankViewHolder viewHolder = (CharmRankViewHolder) holder;
    	// The header has no user data and only fills the format string with charmTotal.
    	if (position == 0) {
    		LinearLayout llayout = (LinearLayout) viewHolder.itemView;
    		TextView tv = (TextView) llayout.getChildAt(0);
    		tv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.gift_list_charm_total), charmTotal));
    	} else if (position <= charmUsers.size()) {
    		CharmUserItem item = charmUsers.get(position - 1);
    		UserInfo userInfo = item.mUserInfo;
            // E.g. position 2 is below 4, so its text is cleared and rankIcons[1] is shown;
            // position 4 shows the text "4" with no background.
            if (position < (rankIcons.length + 1)) {
                viewHolder.rankNumView.setText("");
                viewHolder.rankNumView.setBackgroundResource(rankIcons[position - 1]);
            } else {
                viewHolder.rankNumView.setText(String.valueOf(position));
                viewHolder.rankNumView.setBackgroundDrawable(null);
            }
            // Forces a 42dp square avatar by editing the existing layout params in place.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.iconView.getLayoutParams();
            lp.width = ScreenUtils.dipToPx(42f);
            lp.height = ScreenUtils.dipToPx(42f);
            viewHolder.iconView.setNobleScale(userInfo.isNoble(), userInfo.nb_type);
            viewHolder.nickLayout.setNickText(userInfo.nick, userInfo.isVip());
            viewHolder.nickLayout.applyNickStyle(userInfo.isNoble(), userInfo.nb_type);
            viewHolder.iconView.setAvatarUrl(userInfo.getMiddleHeadImg());
            viewHolder.iconView.setVipInfo(userInfo.isVip(), userInfo.mVipLevel, userInfo.mIdentity);
            viewHolder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            viewHolder.nickLayout.setIdentity(userInfo.mIdentity);
            // Locale.US keeps the number in ASCII digits whatever the device locale is.
            viewHolder.admireView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.gift_list_charm_value), item.mValue));
    	}
    }

    @Override
    protected int getItemType(int position) {
        // Gives one view type per position, and createItemViewHolder depends on this.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The row's id is its position.
        return position;
    }

    /**
     * For the header the lookups find nothing and these fields stay null, but bind only touches
     * them for user rows.
     */
    class CharmRankViewHolder extends RecyclerView.ViewHolder{
        private GiftSenderView iconView;
        private NickLayout nickLayout;
        private TextView admireView;
        private TextView rankNumView;

        public CharmRankViewHolder(View itemView) {
            super(itemView);
            rankNumView = (TextView) itemView.findViewById(R.id.item_user_admire_rank_num);
            iconView = (GiftSenderView) itemView.findViewById(R.id.item_user_admire_rank_icon);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            admireView = (TextView) itemView.findViewById(R.id.item_user_admire_rank_admire);
        }
    }
    
    /**
     * Reports the clicked view's id and the user's list index, and does nothing while no listener
     * is set.
     */
    private class AdmireClickListener implements View.OnClickListener {
    	private int position;
    	public AdmireClickListener(int position) {
    		this.position = position;
    	}
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(v.getId(), position);
			}
		}
    	
    }
}
