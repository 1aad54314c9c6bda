/*
 * Lists room users for choosing or managing anchors. Every mode uses one row layout, and the mode
 * decides which controls are visible. Modes 0, 1 and 3 show profile details. Modes 0 and 1 add a
 * close control tagged with the mode, and mode 3 adds a set-anchor button for everyone except the
 * room owner. Mode 2 marks the owner as live with a stop control, and shows uid and a close
 * control for other users. Each holder registers the adapter as click listener once. Binding
 * stores the row position as the plain tag, and onClick reads it back to call
 * AnchorSelectListener.onAnchorSelect.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.SetLiverBtn;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 电台房和K歌房主播选择适配器
 */
public class RoomUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private ArrayList<KRoomUserInfo> users;
    private LayoutInflater inflater;

    /**
     * Fixed at construction: 0, 1 and 3 show user details with different controls; 2 is the K-room
     * mic-link layout.
     */
    private int mode;

    /**
     * May be null. The close and stop controls get their position tags only when it is set.
     */
    public AnchorSelectListener listener;

    public RoomUserAdapter(Context context, ArrayList<KRoomUserInfo> users, AnchorSelectListener listener, int mode) {
        this.context = context;
        this.users = users;
        this.mode = mode;
        this.listener = listener;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RoomUserViewHolder roomUserViewHolder = (RoomUserViewHolder) holder;
        KRoomUserInfo user = users.get(position);
        // Every optional control is reset before binding because rows are recycled. The mode
        // branches then show only what applies. INVISIBLE keeps each view's space, so rows keep
        // the same layout.
        roomUserViewHolder.infoLayout.setVisibility(View.INVISIBLE);
        roomUserViewHolder.uidText.setVisibility(View.INVISIBLE);
        roomUserViewHolder.livingText.setVisibility(View.INVISIBLE);
        roomUserViewHolder.stopLiveText.setVisibility(View.INVISIBLE);
        roomUserViewHolder.closeLayout.setVisibility(View.INVISIBLE);
        roomUserViewHolder.liverButton.setVisibility(View.INVISIBLE);
        switch (mode) {
            case 0:
            case 1:
            case 3: //设置主播
                roomUserViewHolder.nameText.setText(user.getNick());
                roomUserViewHolder.avatar.setAvatarUrl(user.getSmallHeadImg());
                roomUserViewHolder.infoLayout.setVisibility(View.VISIBLE);
                roomUserViewHolder.areaText.setText(user.getZone());
                roomUserViewHolder.fanText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.fans_count_d), user.getFansNum()));
                // Modes 0 and 1 differ only in the mode value stored on the close control, which
                // onClick passes back as the third argument.
                if (mode == 0) {
                    roomUserViewHolder.closeLayout.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        roomUserViewHolder.closeLayout.setTag(position);
                        roomUserViewHolder.closeLayout.setTag(R.id.close_rl, 0);
                    }
                } else if (mode == 1) {
                    roomUserViewHolder.closeLayout.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        roomUserViewHolder.closeLayout.setTag(position);
                        roomUserViewHolder.closeLayout.setTag(R.id.close_rl, 1);
                    }
                } else if (mode == 3) {
                    roomUserViewHolder.liverButton.setVisibility(View.VISIBLE);
                    // The set-anchor button gets its position tag even when no listener is set.
                    roomUserViewHolder.liverButton.setTag(position);
                    KRoom room = KRoomHandler.getInstance().getRoom();
                    // A user whose uid equals the current room's owner gets no anchor control.
                    // GONE removes the button from the layout. If there is no room, every user
                    // gets the button.
                    if (room != null && room.getOwner() == user.getUid()) {
                        //视为房主 不显示操作
                        roomUserViewHolder.liverButton.setVisibility(View.GONE);
                    } else {
                        roomUserViewHolder.liverButton.setVisibility(View.VISIBLE);
                        // A room_anchor value of 1 selects the removed state; any other value
                        // selects the added state.
                        if (user.getPropers().getRoom_anchor() == 1) {
                            roomUserViewHolder.liverButton.setRemovedState();
                        } else {
                            roomUserViewHolder.liverButton.setAddedState();
                        }
                    }
                }
                break;

            case 2: //K歌房连麦
                roomUserViewHolder.nameText.setText(user.getNick());
                roomUserViewHolder.avatar.setAvatarUrl(user.getSmallHeadImg());
                KRoomUserInfo owner = KRoomHandler.getInstance().getOwnerInfo();
                // The owner comes from KRoomHandler. If there is no owner info, every user is
                // shown as a non-owner with a close control.
                if (owner != null && owner.getUid() == user.getUid()) {
                    //房主
                    roomUserViewHolder.stopLiveText.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        roomUserViewHolder.stopLiveText.setTag(position);
                    }
                    //显示主播标志
                    roomUserViewHolder.livingText.setVisibility(View.VISIBLE);
                    roomUserViewHolder.uidText.setVisibility(View.INVISIBLE);
                } else {
                    roomUserViewHolder.closeLayout.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        roomUserViewHolder.closeLayout.setTag(position);
                        roomUserViewHolder.closeLayout.setTag(R.id.close_rl, 2);
                    }
                    roomUserViewHolder.livingText.setVisibility(View.INVISIBLE);
                    roomUserViewHolder.uidText.setVisibility(View.VISIBLE);
                    // The uid is formatted with Locale.US so digits do not depend on the device
                    // locale.
                    roomUserViewHolder.uidText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.uid_d_1), user.getUid()));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable control must already carry an Integer position tag, which
        // onBindViewHolder sets.
        int position = (int) v.getTag();
        switch (v.getId()) {
            case R.id.close_rl://脱麦
                // The mode comes from the tag keyed by close_rl. For example, closing the mode-1
                // row at position 2 calls onAnchorSelect(close_rl, 2, 1).
                int mode = (int) v.getTag(v.getId());
                listener.onAnchorSelect(v.getId(), position, mode);
                break;
            case R.id.stop_live://停止直播
                // The stop and set-anchor controls have no mode tag, so -1 is passed.
                listener.onAnchorSelect(v.getId(), position, -1);
                break;
            case R.id.setLiver_btn:
                listener.onAnchorSelect(v.getId(), position, -1);
                break;
            default:
                break;
        }
    }

    @Override
    public RoomUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every mode uses this one layout, so the viewType parameter is ignored.
        View view = inflater.inflate(R.layout.item_radio_kock, parent, false);
        return new RoomUserViewHolder(view);
    }

    /**
     * Not static, so the constructor can register the enclosing adapter as the click listener.
     */
    public class RoomUserViewHolder extends RecyclerView.ViewHolder {

        private GiftSenderView avatar;
        private TextView nameText;
        private LinearLayout infoLayout;
        private TextView uidText;
        private TextView livingText;
        private TextView areaText;
        private TextView fanText;
        private TextView stopLiveText;
        private RelativeLayout closeLayout;
        private SetLiverBtn liverButton;

        public RoomUserViewHolder(View itemView) {
            super(itemView);
            avatar = (GiftSenderView) itemView.findViewById(R.id.item_avatar);
            nameText = (TextView) itemView.findViewById(R.id.item_radio_name);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.info_ll);
            uidText = (TextView) itemView.findViewById(R.id.item_radio_uid);

            livingText = (TextView) itemView.findViewById(R.id.item_radio_living);
            livingText.setText(ResourceManager.getInstance().getString(R.string.living_in_room));
            areaText = (TextView) itemView.findViewById(R.id.item_area);
            fanText = (TextView) itemView.findViewById(R.id.item_fan);
            stopLiveText = (TextView) itemView.findViewById(R.id.stop_live);
            // Listeners are attached once per holder. Binding changes only tags and visibility.
            stopLiveText.setOnClickListener(RoomUserAdapter.this);
            stopLiveText.setText(ResourceManager.getInstance().getString(R.string.stop_live));
            closeLayout = (RelativeLayout) itemView.findViewById(R.id.close_rl);
            closeLayout.setOnClickListener(RoomUserAdapter.this);
            liverButton = (SetLiverBtn) itemView.findViewById(R.id.setLiver_btn);
            liverButton.setOnClickListener(RoomUserAdapter.this);
        }
    }
}
