/*
 * A RecyclerView adapter for followed live rooms. Each row shows a cover with fixed height, the
 * host nick, the online count, and a live or radio tag. A click posts EventBus message 6601
 * carrying the room and a Bundle that holds it. A row whose LiveKRoom has no KRoom is blanked and
 * loses its click handler, so a reused holder shows nothing from an earlier bind. The room list is
 * held by reference and read again at click time.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.LiveKRoom;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FocusLiveAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as passed in, so changes made by the caller are visible to binds and clicks.
     */
    private ArrayList<LiveKRoom> liveRooms;
    private Context context;

    public FocusLiveAdapter2(ArrayList<LiveKRoom> liveRooms, Context context, boolean canFlip) {
        this.liveRooms = liveRooms;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return liveRooms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder2, int position) {
        LiveKRoom liveRoom = liveRooms.get(position);
        KRoom room = liveRoom.getKRoom();
        final FocusLiveHolder holder = (FocusLiveHolder) holder2;
        // When the room is null the holder is cleared so it shows nothing from an earlier bind.
        if (room != null) {
            // Cover height = (screen width − 33.33dp) / 2. On a 1080px screen at density 3,
            // 33.33dp is about 100px, giving (1080 − 100) / 2 = 490px.
            int coverWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(33.33f))/2;
            RelativeLayout.LayoutParams ivLp = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
            ivLp.height = coverWidth;
            // The params object is changed in place without setLayoutParams, so a layout request
            // is needed for the new height to apply.
            holder.cover.requestLayout();
            // These views are made visible again because the null-room branch may have hidden them
            // on this reused holder.
            holder.nameText.setVisibility(View.VISIBLE);
            holder.shadow.setVisibility(View.VISIBLE);
            holder.nameText.setText(liveRoom.getNick());
            holder.onlineNum.setText(String.valueOf(liveRoom.getUsers()));
            holder.onlineNum.setVisibility(View.VISIBLE);
            // Radio rooms use the radio cover and tag, and other rooms use the host head image and
            // the live tag.
            if (liveRoom.isRadio()) {
                holder.liveTag.setVisibility(View.GONE);
                holder.radioTag.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(liveRoom.getRadioLiveCover(), holder.cover, HSingApplication.optionsListBg);
            } else {
                holder.liveTag.setVisibility(View.VISIBLE);
                holder.radioTag.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(liveRoom.getHeadImg(), holder.cover, HSingApplication.optionsListBg);
            }
            // The tag holds the position at bind time, and onClick uses it to look the room up in
            // the list.
            holder.layout.setTag(position);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    LiveKRoom info = liveRooms.get(index);
                    Bundle bundle = new Bundle();
                    // The room goes both into a Bundle under "extra_kroom_info" and directly into
                    // payload. payloadI carries the Bundle.
                    bundle.putSerializable("extra_kroom_info", info.getKRoom());
                    EventBus.EventMessage message = new EventBus.EventMessage(6601);
                    message.payload = info.getKRoom();
                    message.payloadI = bundle;
                    EventBus.getInstance().post(message);
                }
            });
        } else {
            // Cancels any pending image load so a late result cannot fill the cleared cover.
            ImageLoader.getInstance().cancelDisplayTask(holder.cover);
            holder.cover.setImageDrawable(null);
            holder.nameText.setVisibility(View.GONE);
            holder.shadow.setVisibility(View.GONE);
            holder.onlineNum.setVisibility(View.GONE);
            holder.liveTag.setVisibility(View.GONE);
            holder.radioTag.setVisibility(View.GONE);
            holder.layout.setOnClickListener(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_focus_on_live, parent, false);
        return new FocusLiveHolder(view);
    }

    /**
     * Caches the row views. Only layout, cover and onlineNum are package-visible.
     */
    public class FocusLiveHolder extends RecyclerView.ViewHolder {
        View layout;
        ImageView cover;
        TextView onlineNum;

        private ImageView shadow;
        private TextView nameText;
        private ImageView liveTag;
        private ImageView radioTag;

        public FocusLiveHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.hot_layout);
            cover = (ImageView) itemView.findViewById(R.id.hot_room_cover_iv);
            onlineNum = (TextView) itemView.findViewById(R.id.online_num);
            shadow = (ImageView) itemView.findViewById(R.id.shadow_iv);
            nameText = (TextView) itemView.findViewById(R.id.live_name);
            liveTag = (ImageView) itemView.findViewById(R.id.live_tag);
            radioTag = (ImageView) itemView.findViewById(R.id.radio_tag);
        }
    }


}
