/*
 * Binds UserItem entries to list_item_friend rows, reading each entry's mUserInfo for avatar and
 * nick and leaving them blank when it is null. The row and its action button both carry the row
 * position as a tag and share this adapter as click listener. onClick forwards the tapped view's
 * id with that position. The search key is read during bind, so a new key shows only after the
 * caller rebinds.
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
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

/**
 * Mutual friends (FriendsFragment): avatar, nick and a message button. A tap on the row reports
 * R.id.user_item_layout and a tap on the button R.id.user_item_action_tv, with the row position.
 * With a search key set, the first match in each nick is underlined and coloured.
 */
public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.FriendHolder> implements View.OnClickListener {

    /**
     * Held by reference; the caller makes changes and notifies.
     */
    private ArrayList<UserItem> items;
    /**
     * Null means taps do nothing.
     */
    private ItemClickListener listener;
    private String searchKey;

    public FriendListAdapter(ArrayList<UserItem> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * A null or empty key turns the highlight off.
     */
    public void setSearchKey(String key) {
        searchKey = key;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_friend, parent, false);
        return new FriendHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendHolder holder, int position) {
        // Only mUserInfo is checked for null below, not the UserItem itself.
        UserInfo info = items.get(position).mUserInfo;
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        // Same position tag as the row; onClick tells the two apart by view id, not by tag.
        holder.actionText.setTag(position);
        holder.actionText.setOnClickListener(this);
        // Set before the null check, so a blank row still shows a labelled button.
        holder.actionText.setText(ResourceManager.getInstance().getString(R.string.send_message));
        // A missing user keeps the click wiring but clears avatar and nick so recycled content
        // does not linger.
        if (info == null) {
            holder.avatarView.setAvatar(null);
            holder.nickLayout.setNick("");
            return;
        }
        holder.avatarView.setAvatarUrl(info.getSmallHeadImg());
        holder.avatarView.setVipInfo(info.isVip(), info.mVipLevel, info.mIdentity);
        String nick = info.nick == null ? "" : info.nick;
        // First match only, case-sensitive: key "an" in nick "Annan" matches at 3, not 0.
        int start = TextUtils.isEmpty(searchKey) ? -1 : nick.indexOf(searchKey);
        if (start >= 0) {
            int end = start + searchKey.length();
            // Prefix, match and rest are each HTML-escaped, so nick characters are never read as
            // markup.
            holder.nickLayout.setNickText(Html.fromHtml(TextUtils.htmlEncode(nick.substring(0, start))
                    + "<u><font color=#ec7f1e>" + TextUtils.htmlEncode(nick.substring(start, end)) + "</font></u>"
                    + TextUtils.htmlEncode(nick.substring(end))), info.isVip());
        } else {
            holder.nickLayout.setNickText(nick, info.isVip());
        }
        holder.nickLayout.setIdentity(info.mIdentity);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // v.getId() is the layout id of whichever view was tapped, paired with its bound
            // position.
            listener.onItemClick(v.getId(), (Integer) v.getTag());
        }
    }

    static class FriendHolder extends RecyclerView.ViewHolder {
        GiftSenderView avatarView;
        NickLayout nickLayout;
        TextView actionText;

        FriendHolder(View itemView) {
            super(itemView);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.user_item_avatar);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            actionText = (TextView) itemView.findViewById(R.id.user_item_action_tv);
        }
    }
}
