/*
 * Shows a list of rooms in one of three row layouts. The layout is chosen once by the
 * constructor's viewType (2 friend, 3 recent visit, any other value room list), not per position.
 * onCreateViewHolder and onBindViewHolder both switch on that field, so each bind method gets the
 * holder class it expects. Every bind stores the row position on the container under the
 * item_kroom_total_layout key and sets this adapter as its click listener. onClick then reads that
 * position back and passes the view id and position to the ItemClickListener. Recent-visit rows
 * also get the long-click listener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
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
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;
import java.util.Locale;

public class KRoomAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * context
     */
    private Context context;
    /**
     * 房间数据
     */
    private ArrayList<KRoom> rooms;
    /**
     * 条目监听器
     */
    private ItemClickListener listener;
    /**
     * 最近访问长按监听器
     */
    private View.OnLongClickListener longClickListener;
    /**
     * viewType:2 好友样式 3 最近访问 其他 房间列表
     */
    private int viewType;


    /**
     * The viewType given here applies to every row for the life of the adapter.
     */
    public KRoomAdapter(Context context, ArrayList<KRoom> rooms, ItemClickListener listener,
                        View.OnLongClickListener longClickListener, int viewType) {
        this.context = context;
        this.rooms = rooms;
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The default value is returned, so RecyclerView sees a single item type. The actual
        // layout comes from the viewType field.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        KRoom room = rooms.get(position);
        // Each cast matches because onCreateViewHolder picks the holder class from the same field.
        switch (viewType) {
            case 2:
                bindFriend(((FriendViewHolder) holder), position, room);
                break;
            case 3:
                bindRecentVisit(((RecentVisitViewHolder) holder), position, room);
                break;
            default:
                bindKRoom(((KRoomViewHolder) holder), position, room);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the container stores its position under the keyed tag; any other view must carry an
        // Integer as its plain tag. For example, a click on the container at position 4 calls
        // onItemClick(item_kroom_total_layout, 4).
        if (v.getId() != R.id.item_kroom_total_layout) {
            listener.onItemClick(v.getId(), (Integer) v.getTag());
        } else {
            listener.onItemClick(v.getId(), (Integer) v.getTag(R.id.item_kroom_total_layout));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Switches on the field rather than the viewType parameter, which is always the default
        // type. Case 1 and every unknown value inflate the room list layout.
        switch (this.viewType) {
            case 2:
                View friendView = LayoutInflater.from(context).inflate(R.layout.list_item_friend, parent, false);
                return new FriendViewHolder(friendView);
            case 3:
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_recent_visit, parent, false);
                return new RecentVisitViewHolder(view);
            case 1:
            default:
                View roomView = LayoutInflater.from(context).inflate(R.layout.list_item_kroom, parent, false);
                return new KRoomViewHolder(roomView);
        }
    }

    /**
     * @param holder   holder
     * @param position position
     * @param room     room
     */
    private void bindFriend(FriendViewHolder holder, int position, KRoom room) {
        // Friend rows reuse room data: the room picture becomes the avatar, and the room name
        // becomes the nick.
        holder.avatar.setAvatarUrl(room.getPic_url());
        holder.nickLayout.setNick(room.getRname());
        holder.descText.setText(room.getOwner_nick());//昵称代替房间描述
        // onClick reads this keyed tag to report which position was tapped.
        holder.container.setTag(R.id.item_kroom_total_layout, position);
        holder.container.setOnClickListener(this);
    }

    /**
     * 绑定最近访问
     *
     * @param holder holder
     * @param position position
     * @param room room
     */
    private void bindRecentVisit(RecentVisitViewHolder holder, int position, KRoom room) {
        holder.container.setTag(R.id.item_kroom_total_layout, position);
        holder.container.setOnClickListener(this);
        // Only recent-visit rows set a long-click listener, and they receive the listener passed
        // to the constructor.
        holder.container.setOnLongClickListener(longClickListener);
        // If the room is null, only the tag and listeners are updated. The text and image views
        // keep whatever the recycled holder showed before.
        if (room != null) {
            //电台标志
            if (room.isRadio()) {
                holder.radioTag.setVisibility(View.VISIBLE);
            } else {
                holder.radioTag.setVisibility(View.GONE);
            }
            holder.nameText.setText(room.getRname());
            ImageLoader.getInstance().displayImage(room.getPic_url(), holder.avatar, HSingApplication.optionsListBg);
            // Type 1 hides the lock icon; every other type shows it.
            if (room.getType() == 1) {
                holder.kockIcon.setVisibility(View.GONE);
            } else {
                holder.kockIcon.setVisibility(View.VISIBLE);
            }
            // Locale.US keeps number formatting the same whatever the device locale is.
            holder.onlineNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.online_num_d), room.getUsers()));
            holder.numberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_num_d), room.getRid()));
            // Radio rooms show the owner's nick where other rooms show their intro.
            if (room.isRadio()) {
                holder.descText.setText(room.getOwner_nick());//昵称代替房间描述
            } else {
                holder.descText.setText(room.getIntro());  //房间描述
            }

        }
    }

    /**
     * @param holder   holder
     * @param position position
     * @param room     room
     */
    private void bindKRoom(KRoomViewHolder holder, int position, KRoom room) {
        // Uses the same tag and click wiring as recent-visit rows, but sets no long-click listener
        // and no radio tag.
        holder.container.setTag(R.id.item_kroom_total_layout, position);
        holder.container.setOnClickListener(this);
        if (room != null) {
            holder.nameText.setText(room.getRname());
            ImageLoader.getInstance().displayImage(room.getPic_url(), holder.avatar, HSingApplication.optionsListBg);
            if (room.getType() == 1) {
                holder.kockIcon.setVisibility(View.GONE);
            } else {
                holder.kockIcon.setVisibility(View.VISIBLE);
            }
            holder.onlineNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.online_num_d), room.getUsers()));
            holder.numberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_num_d), room.getRid()));
            holder.descText.setText(room.getIntro());
        }
    }

    /**
     * Not static because the constructor reads the adapter's context to get the border colour.
     */
    public class KRoomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView nameText;
        RoundImageView1 avatar;
        ImageView kockIcon;
        TextView onlineNumText;
        TextView numberText;
        TextView descText;

        public KRoomViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.item_kroom_total_layout);
            nameText = (TextView) itemView.findViewById(R.id.item_kroom_name_tv);
            avatar = (RoundImageView1) itemView.findViewById(R.id.item_kroom_avatar_iv);
            // The border is set once per holder, not on every bind.
            avatar.setBorder(0.33f, context.getResources().getColor(R.color.bg_module_song));
            kockIcon = (ImageView) itemView.findViewById(R.id.item_kroom_kock_iv);
            onlineNumText = (TextView) itemView.findViewById(R.id.item_online_num_tv);
            numberText = (TextView) itemView.findViewById(R.id.item_kroom_number_tv);
            descText = (TextView) itemView.findViewById(R.id.item_kroom_desc_tv);
        }
    }

    public static class RecentVisitViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView nameText;
        ImageView avatar;
        ImageView kockIcon;
        TextView onlineNumText;
        TextView numberText;
        TextView descText;
        ImageView radioTag;

        public RecentVisitViewHolder(View itemView) {
            super(itemView);
            TextView createTag = (TextView) itemView.findViewById(R.id.item_kroom_create_tag);
            // The create tag's text is set once when the holder is built and is not changed while
            // binding.
            createTag.setText(ResourceManager.getInstance().getString(R.string.my_create_kroom));
            container = (RelativeLayout) itemView.findViewById(R.id.item_kroom_total_layout);
            nameText = (TextView) itemView.findViewById(R.id.item_kroom_name_tv);
            avatar = (ImageView) itemView.findViewById(R.id.item_kroom_avatar_iv);
            kockIcon = (ImageView) itemView.findViewById(R.id.item_kroom_kock_iv);
            onlineNumText = (TextView) itemView.findViewById(R.id.item_online_num_tv);
            numberText = (TextView) itemView.findViewById(R.id.item_kroom_number_tv);
            descText = (TextView) itemView.findViewById(R.id.item_kroom_desc_tv);
            radioTag = (ImageView) itemView.findViewById(R.id.item_kroom_radio_tag);
        }
    }

    /**
     * Holds the views of a friend row: avatar, nick and one text line, which bindFriend fills with
     * the owner's nick.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        GiftSenderView avatar;
        NickLayout nickLayout;
        TextView descText;

        public FriendViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.item_kroom_total_layout);
            avatar = (GiftSenderView) itemView.findViewById(R.id.item_avatar);
            nickLayout = (NickLayout) itemView.findViewById(R.id.item_nick_layout);
            descText = (TextView) itemView.findViewById(R.id.item_desc);
        }
    }
}
