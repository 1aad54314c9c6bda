/*
 * Lists nearby users, each with nick, avatar and distance, built on BaseLoadMoreAdapter, which
 * receives the list through setItems and calls createItemViewHolder and bindItemViewHolder. Every
 * row uses item type 0. A row click goes to an optional AdapterView.OnItemClickListener with a
 * null parent view, the bound position and an id of 0.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.NearbyFriend;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;

import java.util.ArrayList;
import java.util.Locale;

public class NearbyFriendAdapter extends BaseLoadMoreAdapter {
    private ArrayList<NearbyFriend> friends;
    private Context context;

    public NearbyFriendAdapter(ArrayList<NearbyFriend> friends1, Context context1) {
        LayoutInflater inflater = LayoutInflater.from(context1);
        friends = friends1;
        context = context1;

        // getFriend reads friends, and setItems hands the same list reference to the base class,
        // so both work on one set of entries.
        setItems(friends);
    }

    public NearbyFriend getFriend(int pos){
        return friends.get(pos);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup p, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_nearby_frd, p, false);
        return new NearbyFriendViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder( RecyclerView.ViewHolder holder, final int position) {
        NearbyFriendViewHolder viewHolder = (NearbyFriendViewHolder) holder;
        viewHolder.bindPosition(position);
        NearbyFriend nearbyFriend = getFriend(position);
        // The distance is put into the content format string with Locale.US, so the number's
        // format does not depend on the device locale.
        viewHolder.distanceText.setText(String.format(
                Locale.US, ResourceManager.getInstance().getString(R.string.content), nearbyFriend.distance));
        UserInfo info = nearbyFriend.userInfo;
        // With no user info, the nick and avatar shown by the recycled holder are cleared.
        if (info != null) {
            viewHolder.bindUser(info);
        } else {
            viewHolder.nickLayout.getNickTextView().setText("");
            ImageLoader.getInstance().displayImage(
                    null, viewHolder.headImage, HSingApplication.optionsDefault);
        }

        // The listener is checked at click time, not at bind time, so one set after rows are bound
        // still receives clicks. The position reported is the one captured when the row was bound.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null){
                    itemClickListener.onItemClick(null,v, position, 0);
                }
            }
        });
    }

    /**
     * Stays null until setItemClickListener is called, and while it is null row clicks do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    public void setItemClickListener(AdapterView.OnItemClickListener listener){
        itemClickListener = listener;
    }

    @Override
    protected int getItemType(int pos) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id follows the slot in the list, not the friend in it.
        return position;
    }

    public class NearbyFriendViewHolder extends RecyclerView.ViewHolder {
        NickLayout nickLayout;
        RoundImageView headImage;
        TextView distanceText;
        public NearbyFriendViewHolder(View itemView) {
            super(itemView);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            distanceText = (TextView) itemView.findViewById(R.id.nearby_frd_distance);
            headImage = (RoundImageView) itemView.findViewById(R.id.nearby_frd_head);
        }

        public void bindPosition(final int pos){
        }

        private void bindUser(UserInfo userInfo){
            nickLayout.setNickText(userInfo.nick, userInfo.isVip());
            // The nick size is set to 15.33dp after setNickText on every bind, so it overrides
            // whatever size the layout gives.
            nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            nickLayout.setIdentity(userInfo.mIdentity);
            ImageLoader.getInstance().displayImage(
                    userInfo.getSmallHeadImg(),
                    headImage,
                    HSingApplication.optionsDefault
            );
        }
    }
}
