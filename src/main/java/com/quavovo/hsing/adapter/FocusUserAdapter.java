/*
 * Binds FocusUser entries to search_userinfo_item rows: avatar with VIP info, nick, zone and fan
 * count, or a blank row when the user info is null. Each row carries its position as a tag and
 * shares this adapter as click listener, which forwards the view and that position to the
 * ItemClickListener if one is set. The search key is read during bind, so a new key shows only
 * after the caller rebinds.
 */
package com.quavovo.hsing.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.FocusUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

/**
 * Followed users to pick from (SelectFocusFriendActivity). The list is held by reference, so the
 * caller changes it and then notifies. With a search key set, the first match in each nick is
 * underlined and coloured.
 */
public class FocusUserAdapter extends RecyclerView.Adapter<FocusUserAdapter.FocusUserHolder> implements View.OnClickListener {

    /**
     * Gets the tapped row view and the position it had at its last bind.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    static class FocusUserHolder extends RecyclerView.ViewHolder {
        GiftSenderView avatarView;
        NickLayout nickLayout;
        TextView zoneView;
        TextView fansView;

        FocusUserHolder(View itemView) {
            super(itemView);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.search_userinfo_item_head_img);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            zoneView = (TextView) itemView.findViewById(R.id.search_userinfo_item_zone);
            fansView = (TextView) itemView.findViewById(R.id.search_userinfo_item_fans);
            // Picking a user is done by tapping the row, so the follow button is not shown.
            itemView.findViewById(R.id.search_userinfo_item_action_tv).setVisibility(View.GONE);
        }
    }

    private ArrayList<FocusUser> users;
    private String searchKey;
    /**
     * May stay null; taps are then ignored.
     */
    private ItemClickListener itemClickListener;

    public FocusUserAdapter(ArrayList<FocusUser> users) {
        this.users = users;
    }

    /**
     * A null or empty key turns the highlight off.
     */
    public void setSearchKey(String key) {
        searchKey = key;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public FocusUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_userinfo_item, parent, false);
        return new FocusUserHolder(view);
    }

    @Override
    public void onBindViewHolder(FocusUserHolder holder, int position) {
        FocusUser item = users.get(position);
        UserInfo userInfo = item.mUserInfo;
        // The position is stored on the row so onClick can hand it back without a lookup.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        // A user whose info has not arrived yet shows as a blank row.
        if (userInfo == null) {
            // Recycled rows are cleared here, or the previous user's avatar and nick would stay
            // visible.
            holder.avatarView.setAvatar(null);
            holder.nickLayout.setNick("");
            holder.zoneView.setText("");
            holder.fansView.setText("");
            return;
        }
        holder.avatarView.setAvatarUrl(userInfo.getSmallHeadImg());
        holder.avatarView.setVipInfo(userInfo.isVip(), userInfo.mVipLevel, userInfo.mIdentity);
        // A null nick becomes "" so indexOf and substring below cannot fail on it.
        String nick = userInfo.nick == null ? "" : userInfo.nick;
        // indexOf is case-sensitive and finds only the first match: nick "abcab" with key "ab"
        // gives start 0.
        int start = TextUtils.isEmpty(searchKey) ? -1 : nick.indexOf(searchKey);
        if (start >= 0) {
            // Continuing the example, end is 2, so "ab" is highlighted and "cab" follows unmarked.
            int end = start + searchKey.length();
            // Each piece is HTML-escaped before the tags are added, so a nick containing < or &
            // shows those characters instead of being read as markup.
            holder.nickLayout.setNickText(Html.fromHtml(TextUtils.htmlEncode(nick.substring(0, start))
                    + "<u><font color=#ec7f1e>" + TextUtils.htmlEncode(nick.substring(start, end)) + "</font></u>"
                    + TextUtils.htmlEncode(nick.substring(end))), userInfo.isVip());
        } else {
            holder.nickLayout.setNickText(nick, userInfo.isVip());
        }
        holder.nickLayout.setIdentity(userInfo.mIdentity);
        // An empty zone or the literal text "null" falls back to R.string.taibei_city.
        if (TextUtils.isEmpty(userInfo.zone) || userInfo.zone.equals("null")) {
            holder.zoneView.setText(ResourceManager.getInstance().getString(R.string.taibei_city));
        } else {
            holder.zoneView.setText(userInfo.zone);
        }
        // Negative counts are clamped, so -1 shows as 0 after the fans_num label.
        holder.fansView.setText(ResourceManager.getInstance().getString(R.string.fans_num) + Math.max(userInfo.fansNum, 0));
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The tag is the Integer set in onBindViewHolder.
            itemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }
}
