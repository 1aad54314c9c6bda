/*
 * Shows rooms as square tiles and reports taps by list position through IndexCallback. Each bind
 * sizes the tile, then either draws a placeholder when the room id is 0 or loads the room picture
 * and fills in the name, the user count and, for live rooms, a tag. The adapter itself is the
 * click listener for every tile and reads back the position it stored as the tile's tag.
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
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class RoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    private Context context;
    private ArrayList<KRoom> rooms;
    private LayoutInflater inflater;
    /**
     * Receives the tapped position; when null, tiles are bound with no click listener or position
     * tag.
     */
    public IndexCallback listener;

    public RoomListAdapter(Context context, ArrayList<KRoom> rooms, IndexCallback listener) {
        this.context = context;
        this.rooms = rooms;
        this.listener = listener;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RoomViewHolder viewHolder = (RoomViewHolder) holder;
        final KRoom room = this.rooms.get(position);
        // Rooms of type 2 show kickImage; the else branch hides it again on a recycled holder.
        if (room.getType() == 2) {
            viewHolder.kickImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.kickImage.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.portraitLayout.
                getLayoutParams();
        // Tile side: 307.33dp less two 11.33dp and two 6.67dp gaps, split three ways, about 90.4dp
        // each, with each piece converted to pixels separately.
        params.height = params.width = (ScreenUtils.dipToPx(307.33F) - ScreenUtils.dipToPx(11.33F) * 2 - ScreenUtils.dipToPx(6.67F) * 2) / 3;
        viewHolder.portraitLayout.setLayoutParams(params);
        viewHolder.portraitLayout.requestLayout();

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewHolder.kickImage.
                getLayoutParams();
        // Sets a 5.33dp bottom margin on kickImage; requestLayout applies the change without
        // reassigning the params.
        params1.bottomMargin = ScreenUtils.dipToPx(5.33F);
        viewHolder.kickImage.requestLayout();

        // Reset before the branches so a recycled holder doesn't keep the shadow or tag state of
        // an earlier room.
        viewHolder.shadowImage.setVisibility(View.VISIBLE);
        viewHolder.tagText.setVisibility(View.GONE);
        if (room.getRid() == 0) {//default
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewHolder.defaultImage.
                    getLayoutParams();
            viewHolder.numberText.setVisibility(View.GONE);
            viewHolder.nameText.setText("");
            viewHolder.shadowImage.setVisibility(View.GONE);
            viewHolder.portraitImage.setVisibility(View.GONE);
            // The placeholder gets the same side length as a real tile, so both kinds of entry
            // line up.
            params2.height = params2.width = (ScreenUtils.dipToPx(307.33F) - ScreenUtils.dipToPx(11.33F) * 2 - ScreenUtils.dipToPx(6.67F) * 2) / 3;
            viewHolder.defaultImage.setLayoutParams(params2);
            viewHolder.defaultImage.requestLayout();
            viewHolder.defaultImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.defaultImage.setVisibility(View.GONE);
            viewHolder.shadowImage.setVisibility(View.VISIBLE);
            viewHolder.numberText.setVisibility(View.VISIBLE);

            // The tag appears only for live rooms; otherwise it stays hidden by the reset above.
            if (room.isLiving()) {
                viewHolder.tagText.setText(room.getRadio_tag());
                viewHolder.tagText.setVisibility(View.VISIBLE);
            }
            viewHolder.numberText.setVisibility(View.VISIBLE);
            viewHolder.numberText.setText(String.valueOf(room.getUsers()));

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewHolder.portraitImage.getLayoutParams();
            // Makes the portrait square, using the width already in its layout params.
            params2.height = params2.width;
            viewHolder.portraitImage.requestLayout();
            viewHolder.portraitImage.setVisibility(View.VISIBLE);
            // Loads pic_url asynchronously with the shared list-background display options.
            ImageLoader.getInstance().displayImage(room.getPic_url(),
                    viewHolder.portraitImage, HSingApplication.optionsListBg);
            viewHolder.nameText.setText(room.getRname());
        }
        if (listener != null) {
            // The position is stored as an Integer tag so onClick can recover it; one listener
            // instance serves every tile.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(this);
        }
    }

    /**
     * [将listener当作参数传过来，根据角标回调给具体某一项]
     */
    @Override
    public void onClick(View view) {
        // Unboxes the Integer stored by onBindViewHolder.
        int position = (int) view.getTag();
        listener.onIndexChanged(position);
    }


    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_radio_end, parent, false);
        return new RoomViewHolder(view);
    }

    /**
     * Caches the item_radio_end views, looked up once per inflated row.
     */
    public static class RoomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout portraitLayout;
        RoundImageView1 defaultImage;
        RoundImageView1 portraitImage;
        TextView nameText;
        TextView numberText;
        TextView tagText;
        ImageView shadowImage;
        ImageView kickImage;

        public RoomViewHolder(View itemView) {
            super(itemView);
            portraitLayout = (RelativeLayout) itemView.findViewById(R.id.item_kroom_visit_portrait_ll);
            defaultImage = (RoundImageView1) itemView.findViewById(R.id.item_default);
            portraitImage = (RoundImageView1) itemView.findViewById(R.id.item_kroom_visit_portrait);
            nameText = (TextView) itemView.findViewById(R.id.item_kroom_visit_text);
            numberText = (TextView) itemView.findViewById(R.id.item_kroom_visit_num);
            tagText = (TextView) itemView.findViewById(R.id.item_kroom_talk_tag);
            shadowImage = (ImageView) itemView.findViewById(R.id.bottom_shadow);
            kickImage = (ImageView) itemView.findViewById(R.id.item_kroom_kock_iv);
        }
    }
}
