/*
 * Binds each calling user to an item_seat_apply row with a 1-based index, avatar, nick, sex icon
 * and two rank icons found by name, and handles the host's accept tap. At bind time, the button
 * shows only if KRoomHandler's owner matches the app's uid, and it is enabled only if the static
 * callingState is 0. The adapter is the click listener for every row. It reads the user from the
 * button tag, asks KRoomJNI to confirm, and on success updates the static fields, drops the user
 * from the caller's list and rebinds all rows.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

/**
 * Users asking to call the live host (CallListDialog). Only the host gets an accept button; an
 * accepted call answers through KRoomJNI.confirmLive and the row leaves the list. callingState is
 * 1 from an accept until the room reports the call over and sets it back to 0; connectedCount
 * counts the calls accepted since the list was last hung up. Both are shared by every instance.
 */
public class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.CallViewHolder> implements View.OnClickListener {
    /**
     * Static, so one value spans all instances: 0 enables accept buttons at bind time, and any
     * other value disables them and makes onClick return early.
     */
    public static int callingState = 0;
    /**
     * Goes up by one per successful confirm; nothing shown here reads it.
     */
    public static int connectedCount = 0;

    private Context context;
    /**
     * The caller's list, not a copy, so the removal in onClick changes it for the caller too.
     */
    private ArrayList<KRoomUserInfo> users;

    public CallListAdapter(Context context, ArrayList<KRoomUserInfo> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_seat_apply, parent, false);
        return new CallViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        KRoomUserInfo info = users.get(position);
        if (info == null) {
            return;
        }
        // Positions are 0-based, so the first row shows "1".
        holder.indexView.setText(String.valueOf(position + 1));
        holder.avatarView.setAvatarUrl(info.getSmallHeadImg());
        holder.nickView.setNick(info.getName());
        holder.sexView.setBackgroundResource(info.getPropers().getSex() == 0 ? R.drawable.ic_man_42 : R.drawable.ic_woman_42);
        // The drawable is found by name at run time: a title level of 3 looks up a drawable named
        // song_friends_3 in the app package.
        holder.titleRankView.setImageResource(HSingApplication.getInstance().getResources().
                getIdentifier("song_friends_" + info.getSingerTitleLv(), "drawable", HSingApplication.getInstance().getPackageName()));
        // Same lookup with the prefix song_friends_o, followed by what PageMath.pageCount returns
        // for the singer level.
        holder.rankView.setImageResource(HSingApplication.getInstance().getResources().
                getIdentifier("song_friends_o" + PageMath.pageCount(info.getSingerLv()), "drawable", HSingApplication.getInstance().getPackageName()));
        // Only the host answers calls, and not while another call is going on.
        KRoomUserInfo owner = KRoomHandler.getInstance().getOwnerInfo();
        // A null owner counts as not the host, so the button is hidden.
        if (owner == null || owner.getUid() != HSingApplication.getInstance().getUid()) {
            holder.acceptButton.setVisibility(View.GONE);
        } else {
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setEnabled(callingState == 0);
            // The user rides on the button tag so the one shared listener knows which row was
            // tapped.
            holder.acceptButton.setTag(info);
            holder.acceptButton.setOnClickListener(this);
        }
        // Only the last row shows line2; with three users, that is position 2.
        holder.line2.setVisibility(position == users.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        KRoomUserInfo info = (KRoomUserInfo) v.getTag();
        // Enablement is fixed at bind time, so a button bound while callingState was 0 can still
        // be tapped after it changed without a rebind; this check stops a second call.
        if (callingState != 0) {
            return;
        }
        // The row is removed only when the request went out.
        if (KRoomJNI.confirmLive(1, info.getUid())) {
            callingState = 1;
            connectedCount++;
            // Removed by object, not by position, so rows that shifted since bind do not remove
            // the wrong user.
            users.remove(info);
            // The full rebind renumbers rows and disables every remaining accept button, since
            // callingState is now 1.
            notifyDataSetChanged();
        }
    }

    static class CallViewHolder extends RecyclerView.ViewHolder {
        TextView indexView;
        GiftSenderView avatarView;
        NickLayout nickView;
        ImageView sexView;
        ImageView rankView;
        ImageView titleRankView;
        TextView acceptButton;
        View line2;

        CallViewHolder(View itemView) {
            super(itemView);
            indexView = (TextView) itemView.findViewById(R.id.seat_index);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.seat_avatar);
            nickView = (NickLayout) itemView.findViewById(R.id.seat_nick);
            sexView = (ImageView) itemView.findViewById(R.id.seat_sex);
            rankView = (ImageView) itemView.findViewById(R.id.seat_hsing_rank);
            titleRankView = (ImageView) itemView.findViewById(R.id.seat_hsing_title_rank);
            acceptButton = (TextView) itemView.findViewById(R.id.accept_btn);
            // The label never varies per row, so it is set once per holder instead of on each
            // bind.
            acceptButton.setText(ResourceManager.getInstance().getString(R.string.accept));
            line2 = itemView.findViewById(R.id.line2);
        }
    }
}
