/*
 * Binds KRoom entries to grid_item_kroom_visit cells, setting the room name and loading the
 * picture through ImageLoader with the application's default options. Each cell carries its
 * position as a tag and shares this adapter as click listener, which passes that position to the
 * IndexCallback if one has been set.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;

import java.util.ArrayList;

/**
 * Grid of recently visited rooms (the visit block of KRoomListAdapter): picture and name. A tap
 * reports the room's index in the list to the IndexCallback.
 */
public class KRoomGridAdapter extends RecyclerView.Adapter<KRoomGridAdapter.RoomHolder> implements View.OnClickListener {
    private Context context;
    /**
     * Held by reference; a null list counts as empty.
     */
    private ArrayList<KRoom> rooms;
    /**
     * Null until setIndexCallback is called; taps before then are ignored.
     */
    private IndexCallback indexCallback;

    public KRoomGridAdapter(Context context, ArrayList<KRoom> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    public void setIndexCallback(IndexCallback callback) {
        indexCallback = callback;
    }

    @Override
    public int getItemCount() {
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_kroom_visit, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomHolder holder, int position) {
        KRoom room = rooms.get(position);
        holder.nameText.setText(room.getRname());
        // ImageLoader loads the picture after this returns, so it may appear a moment after the
        // name.
        ImageLoader.getInstance().displayImage(room.getPic_url(), holder.picImage, HSingApplication.optionsDefault);
        // Stores the position as of this bind; onClick casts it back to Integer.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (indexCallback != null) {
            indexCallback.onIndexChanged((Integer) v.getTag());
        }
    }

    static class RoomHolder extends RecyclerView.ViewHolder {
        ImageView picImage;
        TextView nameText;

        RoomHolder(View itemView) {
            super(itemView);
            picImage = (ImageView) itemView.findViewById(R.id.kroom_visit_item_pic);
            nameText = (TextView) itemView.findViewById(R.id.kroom_visit_item_name);
        }
    }
}
