/*
 * Renders a mixed recommendation list in which each item's mType picks the row layout: a fixed
 * banner image, a title row, or a user row. A user row shows the avatar, nick, fan count, zone and
 * a follow/unfollow icon, and type 2 rows also show a friend name. getView inflates a row only
 * when there is no recycled view, but rebinds item data on every call. Taps on user rows reach
 * this adapter's onClick, which forwards the view id and the row position stored in its tag to the
 * ItemClickListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.RecomFocusItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.UserNickTextView;

import java.util.ArrayList;
import java.util.Locale;

public class RecomFocusAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<RecomFocusItem> items;
    private ItemClickListener listener;

    public RecomFocusAdapter(Context context, ArrayList<RecomFocusItem> items, ItemClickListener listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per view type, so this count must cover every mType
        // value in use (0 to 4) for rows to be reused only within their own type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // mType is used directly as the view type, so every item's value must lie in 0 to 4.
        return items.get(position).mType;
    }

    // View types: 0 banner, 1 and 3 section titles, 2 Facebook friend, 4 app user
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        RecomFocusViewHolder holder = null;
        if(convertView == null){
            if(type == 0){
                // The banner row is a plain ImageView built in code with no holder, so for type 0
                // the holder stays null and the binding switch has no case for it.
                ImageView view = new ImageView(context);
                // Full width, 60 dp tall.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dipToPx(60)));
                view.setBackground(HSingApplication.getInstance().getResources().getDrawable(R.drawable.recom_focus_banner));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = view;
            }
            else if(type == 2){
                holder = new RecomFocusViewHolder();
                convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.list_item_recom_focus_fb, parent,false);
                holder.focusLayout = (RelativeLayout) convertView.findViewById(R.id.item_recom_focus_rlayout);
                holder.nickView = (UserNickTextView) convertView.findViewById(R.id.item_recom_name_tv);
                holder.avatarView = (RoundImageView) convertView.findViewById(R.id.item_recom_avatar_riv);
                holder.fansView = (TextView) convertView.findViewById(R.id.item_recom_fans_tv);
                holder.zoneView = (TextView) convertView.findViewById(R.id.item_recom_zone_tv);
                holder.focusIcon = (ImageView) convertView.findViewById(R.id.item_recom_focus_iv);
                holder.fbLayout = (LinearLayout) convertView.findViewById(R.id.item_recom_fb_layout);
                holder.fbView = (TextView) convertView.findViewById(R.id.item_recom_fb_tv);
                // The Facebook label is fixed text, so it is set once at inflation rather than on
                // every bind.
                holder.fbView.setText(ResourceManager.getInstance().getString(R.string.your_fb_friend));
                holder.friendView = (TextView) convertView.findViewById(R.id.item_recom_friend_tv);
                convertView.setTag(holder);
            }
            else if(type == 4){
                holder = new RecomFocusViewHolder();
                convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.list_item_recom_focus_hsing, parent,false);
                holder.focusLayout = (RelativeLayout) convertView.findViewById(R.id.item_recom_focus_rlayout);
                holder.nickView = (UserNickTextView) convertView.findViewById(R.id.item_recom_name_tv);
                holder.avatarView = (RoundImageView) convertView.findViewById(R.id.item_recom_avatar_riv);
                holder.fansView = (TextView) convertView.findViewById(R.id.item_recom_fans_tv);
                holder.zoneView = (TextView) convertView.findViewById(R.id.item_recom_zone_tv);
                holder.focusIcon = (ImageView) convertView.findViewById(R.id.item_recom_focus_iv);
                convertView.setTag(holder);
            }
            else if(type == 1 || type == 3){
                holder = new RecomFocusViewHolder();
                convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.layout_recom_focus_head, parent,false);
                holder.titleView = convertView.findViewById(R.id.title_tv);
                convertView.setTag(holder);
            }
        }
        else {
            // Only the types that set a holder read the tag back; a recycled banner row leaves the
            // holder null.
            if(type == 1 || type == 2 || type == 3 || type == 4)
            holder = (RecomFocusViewHolder) convertView.getTag();
        }
        RecomFocusItem item = items.get(position);
        switch (type) {
            case 1:
            case 3:
                // The null checks cover holder fields that a layout does not supply; only the type
                // 2 inflation fills fbLayout, fbView and friendView.
                if (holder.titleView != null) {
                    holder.titleView.setText(item.mTitle);
                }
                break;
            case 2:
            case 4:
                UserInfo userInfo = item.mUserInfo;
                if (holder.focusLayout != null) {
                    // The position goes in the tag so onClick can report which item was tapped; a
                    // recycled row gets its new position here.
                    holder.focusLayout.setOnClickListener(this);
                    holder.focusLayout.setTag(position);
                }
                if (holder.nickView != null) {
                    holder.nickView.setNickText(userInfo.nick, userInfo.isVip());
                }
                if (holder.avatarView != null) {
                    ImageLoader.getInstance().displayImage(userInfo.headImg, holder.avatarView, HSingApplication.optionsDefault);
                    holder.avatarView.setRing(0.33f, R.color.bg_color);
                }
                if (holder.fansView != null) {
                    // Locale.US keeps the fan count's number formatting independent of the device
                    // locale.
                    holder.fansView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.fans_count_d3), userInfo.fansNum));
                }
                if (holder.zoneView != null) {
                    holder.zoneView.setText(userInfo.zone);
                }
                if (holder.focusIcon != null) {
                    // The icon is set on every bind, so a recycled row never keeps the previous
                    // user's follow state.
                    if (item.isFocus) {
                        holder.focusIcon.setBackgroundResource(R.drawable.recom_focus_remove);
                    } else {
                        holder.focusIcon.setBackgroundResource(R.drawable.recom_focus_add);
                    }
                }
                // Only type 2 reaches these views, and fbLayout is made visible again on each of
                // its binds.
                if (type == 2) {
                    if (holder.fbLayout != null) {
                        holder.fbLayout.setVisibility(View.VISIBLE);
                    }
                    if (holder.friendView != null) {
                        holder.friendView.setText(item.mUserInfo.fbName);
                    }
                }
                break;
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Views other than item_recom_total_layout carry the position as their plain tag, as
        // focusLayout does. item_recom_total_layout keeps the position under its own id as a keyed
        // tag instead. In both cases the tag must hold an Integer for the cast to succeed.
        if (v.getId() != R.id.item_recom_total_layout) {
            listener.onItemClick(v.getId(), (Integer) v.getTag());
        } else {
            listener.onItemClick(v.getId(), (Integer) v.getTag(R.id.item_recom_total_layout));
        }
    }

    /**
     * One holder class serves every non-banner row; fields a layout does not provide stay null,
     * which the binding code checks.
     */
    public static class RecomFocusViewHolder {
        TextView titleView;

        RelativeLayout focusLayout;
        UserNickTextView nickView;
        RoundImageView avatarView;
        TextView fansView;
        TextView zoneView;
        ImageView focusIcon;

        LinearLayout fbLayout;
        TextView fbView;
        TextView friendView;
    }
}
