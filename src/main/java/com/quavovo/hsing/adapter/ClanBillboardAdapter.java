/*
 * A RecyclerView adapter for a clan ranking list drawn in one of three row layouts picked by the
 * constructor's type (1, 2 or 3), with a one-row placeholder (type 4) when the list is empty.
 * getItemCount stores the type for the whole list in itemType as a side effect. getItemViewType,
 * onCreateViewHolder and onBindViewHolder then switch on that one value, so every row in a pass
 * shares a layout. Each bind method stores its item as a tag on the row layout under the layout's
 * own id. The adapter itself is the click listener and forwards that id and item to the
 * ClanItemClickListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ClanItemClickListener;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ClanBillboardAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    /**
     * Held as passed in, not copied, so the caller's later changes show after a notify call.
     */
    private ArrayList<ClanBillboardItem> items;
    /**
     * Must be 1, 2 or 3. No other value matches a non-placeholder case in onCreateViewHolder or
     * onBindViewHolder.
     */
    private int defaultType;
    /**
     * Recomputed on every getItemCount call. It is either 4 for the empty placeholder or
     * defaultType.
     */
    private int itemType;
    /**
     * Receives the clicked layout id and its row item. It must be non-null once rows can be
     * clicked.
     */
    private ClanItemClickListener clickListener;

    public ClanBillboardAdapter(Context context, ArrayList<ClanBillboardItem> items, int space_type, ClanItemClickListener listener) {
        this.context = context;
        this.items = items;
        defaultType = space_type;
        clickListener = listener;
    }

    /**
     * Reports one placeholder row for an empty list so the "no people" text shows. For example, 0
     * items gives a count of 1 with type 4, and 5 items gives a count of 5 with type defaultType.
     * The view type is correct only because RecyclerView asks for the count before it asks for
     * types.
     */
    @Override
    public int getItemCount() {
        if (items.isEmpty()) {
            itemType = 4;
            return 1;
        }
        itemType = defaultType;
        return items.size();
    }

    /**
     * Every position returns the same type, set by the latest getItemCount call.
     */
    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Cases 1 to 3 index into items. They are reached only for a non-empty list, because an
        // empty list switches every row to case 4.
        switch (getItemViewType(position)) {
            case 1:
                ClanBillboardItem itemIron = items.get(position);
                bindIronItem((IronHolder) holder1, position, itemIron);
                break;
            case 2:
                ClanBillboardItem itemCon = items.get(position);
                bindContributionItem((ContributionHolder) holder1, position, itemCon);
                break;
            case 3:
                ClanBillboardItem itemPop = items.get(position);
                bindPopularItem((PopularHolder) holder1, position, itemPop);
                break;
            // The placeholder row has no item, so it only sets the localized empty text.
            case 4:
                ((BlankHolder) holder1).blankText.setText(ResourceManager.getInstance().getString(R.string.rank_no_people));
                break;
        }
    }

    /**
     * Each bind method stores its item under a tag key equal to the row layout's id. Each case
     * here reads back the tag it was stored under.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iron_rl:
                clickListener.onItemClick(R.id.iron_rl, (ClanBillboardItem) v.getTag(R.id.iron_rl));
                break;
            case R.id.contribution_rl:
                clickListener.onItemClick(R.id.contribution_rl, (ClanBillboardItem) v.getTag(R.id.contribution_rl));
                break;
            case R.id.popular_rl:
                clickListener.onItemClick(R.id.popular_rl, (ClanBillboardItem) v.getTag(R.id.popular_rl));
                break;
            // Clicks on any other view are ignored.
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null if viewType matches none of the four cases.
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.include_space_iron_rank_content, viewGroup, false);
                viewHolder = new IronHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.recycler_item_space_contribution, viewGroup, false);
                viewHolder = new ContributionHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.recycler_item_space_popular, viewGroup, false);
                viewHolder = new PopularHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.item_my_kroom_blank2, viewGroup, false);
                viewHolder = new BlankHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Binds a popular-ranking row: a square avatar, the nickname and the value. item.mUserInfo
     * must be non-null, since only the item itself is checked.
     */
    private void bindPopularItem(final PopularHolder holder, int position, ClanBillboardItem item) {
        if (item == null) {
            return;
        }
        // The avatar's width is unknown until layout. The listener waits for a nonzero width,
        // removes itself, and sets the height equal to the width, so a 120px-wide avatar becomes
        // 120px tall.
        holder.avatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (holder.avatar.getWidth() != 0) {
                    holder.avatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams params = holder.avatar.getLayoutParams();
                    params.height = holder.avatar.getWidth();
                    holder.avatar.setLayoutParams(params);
                }
            }
        });
        ImageLoader.getInstance().displayImage(item.mUserInfo.headImg, holder.avatar, HSingApplication.optionsPeopleRect);
        holder.nameText.setText(item.mUserInfo.nick);
        holder.valueText.setText(String.valueOf(item.mValue));
        // The adapter handles the click, and the tag below gives onClick the item for this row.
        holder.layout.setOnClickListener(this);
        holder.layout.setTag(R.id.popular_rl, item);
    }

    /**
     * Binds a contribution row in the same way as a popular row, and adds an icon in front of the
     * value.
     */
    private void bindContributionItem(final ContributionHolder holder, int position, ClanBillboardItem item) {
        if (item == null) {
            return;
        }
        // Makes the avatar square once its width is known, removing itself after the first nonzero
        // width.
        holder.avatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (holder.avatar.getWidth() != 0) {
                    holder.avatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams params = holder.avatar.getLayoutParams();
                    params.height = holder.avatar.getWidth();
                    holder.avatar.setLayoutParams(params);
                }
            }
        });
        ImageLoader.getInstance().displayImage(item.mUserInfo.headImg, holder.avatar, HSingApplication.optionsPeopleRect);
        holder.nameText.setText(item.mUserInfo.nick);
        // setCompoundDrawables draws with the drawable's own bounds, so the icon is given a 13dp
        // square first.
        Drawable bean = context.getResources().getDrawable(R.drawable.contribution_m);
        bean.setBounds(0, 0, ScreenUtils.dipToPx(context, 13.0f), ScreenUtils.dipToPx(context, 13.0f));
        // From API 17 the icon is placed on the start side, which is the right side in
        // right-to-left layouts. Older versions place it on the left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.valueText.setCompoundDrawablesRelative(bean, null, null, null);
        } else {
            holder.valueText.setCompoundDrawables(bean, null, null, null);
        }
        holder.valueText.setText(String.valueOf(item.mValue));
        holder.layout.setOnClickListener(this);
        holder.layout.setTag(R.id.contribution_rl, item);
    }

    /**
     * Binds an iron-ranking row with a rank badge for the first three positions, the avatar, the
     * nickname and the day count.
     */
    private void bindIronItem(IronHolder holder, int position, ClanBillboardItem item) {
        if (item == null) {
            return;
        }
        // Reset on every bind because holders are reused. Only position 2 hides the line.
        holder.line.setVisibility(View.VISIBLE);
        // Positions 0 to 2 get their rank badges. Every later position clears the badge so a
        // reused holder does not keep an old one.
        switch (position) {
            case 0:
                holder.numIcon.setBackgroundResource(R.drawable.gift_list_1);
                break;
            case 1:
                holder.numIcon.setBackgroundResource(R.drawable.gift_list_2);
                break;
            case 2:
                holder.numIcon.setBackgroundResource(R.drawable.gift_list_3);
                holder.line.setVisibility(View.GONE);
                break;
            default:
                holder.numIcon.setBackgroundDrawable(null);
                break;
        }
        holder.layout.setOnClickListener(this);
        holder.layout.setTag(R.id.iron_rl, item);
        holder.avatar.setAvatarBorder(0.33f, 0xFFE4E4E4);
        holder.avatar.setAvatarUrl(item.mUserInfo.headImg);
        holder.nickLayout.setNick(item.mUserInfo.nick);
        // The day_d format string is filled with the item's value.
        holder.dayText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.day_d), item.mValue));
    }

    /**
     * Holder for the single placeholder row shown when the list is empty.
     */
    class BlankHolder extends RecyclerView.ViewHolder {
        TextView blankText;

        public BlankHolder(View itemView) {
            super(itemView);
            blankText = (TextView) itemView.findViewById(R.id.blank_tv);
        }
    }

    /**
     * Holder for iron rows. Its layout id iron_rl is also the tag key and the click id.
     */
    class IronHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView numIcon;
        GiftSenderView avatar;
        NickLayout nickLayout;
        TextView dayText;
        View line;

        public IronHolder(final View itemView) {
            super(itemView);

            layout = (RelativeLayout) itemView.findViewById(R.id.iron_rl);
            numIcon = (ImageView) itemView.findViewById(R.id.iron_num);
            avatar = (GiftSenderView) itemView.findViewById(R.id.iron_riv);
            nickLayout = (NickLayout) itemView.findViewById(R.id.iron_nick);
            dayText = (TextView) itemView.findViewById(R.id.iron_day);
            line = itemView.findViewById(R.id.line);
        }
    }

    /**
     * Holder for contribution rows. contribution_rl is both the tag key and the click id.
     */
    class ContributionHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView avatar;
        TextView nameText;
        TextView valueText;

        public ContributionHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.contribution_rl);
            avatar = (ImageView) itemView.findViewById(R.id.contribution_iv);
            nameText = (TextView) itemView.findViewById(R.id.contribution_name);
            valueText = (TextView) itemView.findViewById(R.id.contribution_value);
        }
    }

    /**
     * Holder for popular rows. popular_rl is both the tag key and the click id.
     */
    class PopularHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView avatar;
        TextView nameText;
        TextView valueText;

        public PopularHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.popular_rl);
            avatar = (ImageView) itemView.findViewById(R.id.popular_iv);
            nameText = (TextView) itemView.findViewById(R.id.popular_name);
            valueText = (TextView) itemView.findViewById(R.id.popular_value);
        }
    }
}
