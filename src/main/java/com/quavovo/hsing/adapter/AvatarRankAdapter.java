/*
 * Shows a ranked list of users, with the first three positions in their own layouts and the rest
 * in one shared numbered layout. getItemViewType maps a position to one of four layout types,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills portrait, nick
 * and score. The score icon and colour come from rankType. Tapping a filled row opens
 * AvatarActivity for that entry's uid. The last entry of the list is never shown with data: it is
 * drawn as a blank normal row with no click listener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AvatarActivity;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

public class AvatarRankAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Selects the score icon and text colour: 0, 1 and 2 each pick a pair, and any other value
     * leaves both as the recycled holder last had them.
     */
    private int rankType;
    private ArrayList<AvatarFriendsItem> items;

    public AvatarRankAdapter(Context context, ArrayList<AvatarFriendsItem> items, int rankType) {
        this.context = context;
        this.items = items;
        this.rankType = rankType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0, 1 or 2 for the first three positions and 3 for the rest, and also 3 for the
        // last entry. With 5 items, positions 0–2 give types 0–2 and positions 3–4 give type 3.
        // With 2 items, position 1 is the last, so only position 0 uses a top layout.
        if (position > 2 || position == items.size() - 1) {
            return 3;
        } else {
            return position;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        AvatarRankViewHolder holder = ((AvatarRankViewHolder) viewHolder);

        // The last entry is blanked instead of bound, and its click listener is removed so a tap
        // on it does nothing. The return skips the normal binding below.
        if (position == items.size() - 1) {
            holder.rankNum.setText("");
            holder.name.setText("");
            holder.value.setText("");

            holder.portrait.setImageBitmap(null);
            holder.valueIcon.setImageBitmap(null);
            holder.itemView.setOnClickListener(null);

            return;
        }

        int viewType = getItemViewType(position);
        if (viewType == 3) {
            // Only normal rows get a rank number, converted from the 0-based position, so position
            // 3 shows "4". On the top-three layouts rankNum is left untouched.
            holder.rankNum.setText("" + (position + 1));
        }
        ImageLoader.getInstance().displayImage(items.get(position).mUserInfo.headImg, holder.portrait, HSingApplication.optionsDefault);
        holder.name.setText(items.get(position).mUserInfo.nick);
        holder.value.setText("" + items.get(position).score);
        if (rankType == 0) {
            holder.valueIcon.setImageResource(R.drawable.list_fashion);
            holder.value.setTextColor(context.getResources().getColor(R.color.avatar_rose_red));
        } else if (rankType == 1) {
            holder.valueIcon.setImageResource(R.drawable.list_rare);
            holder.value.setTextColor(context.getResources().getColor(R.color.avatar_blue3));
        } else if (rankType == 2) {
            holder.valueIcon.setImageResource(R.drawable.list_flower);
            holder.value.setTextColor(context.getResources().getColor(R.color.orange));
        }
        // The listener captures the bound position and reads that entry's uid when tapped, passing
        // it as "extra_uid".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AvatarActivity.class);
                intent.putExtra("extra_uid", items.get(position).mUid);
                context.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // v stays null only for a type outside 0–3, which getItemViewType does not return.
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.item_avatar_rank_1, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.item_avatar_rank_2, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(context).inflate(R.layout.item_avatar_rank_3, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(context).inflate(R.layout.item_avatar_rank_normal, parent, false);
                // Only the normal layout has this label, and its text is set once when the row is
                // created, not on each bind.
                TextView noRankText = v.findViewById(R.id.avatar_rank_no_rank);
                noRankText.setText(ResourceManager.getInstance().getString(R.string.no_rank));
                break;
        }
        return new AvatarRankViewHolder(v);
    }

    /**
     * Looks up the same five view ids in whichever of the four layouts was inflated, so each
     * layout must contain all of them.
     */
    class AvatarRankViewHolder extends RecyclerView.ViewHolder {

        TextView rankNum;
        ImageView portrait;
        TextView name;
        TextView value;
        ImageView valueIcon;

        public AvatarRankViewHolder(View itemView) {
            super(itemView);
            rankNum = (TextView) itemView.findViewById(R.id.avatar_rank_num);
            portrait = (ImageView) itemView.findViewById(R.id.avatar_rank_portrait);
            name = (TextView) itemView.findViewById(R.id.avatar_rank_name);
            value = (TextView) itemView.findViewById(R.id.avatar_rank_value);
            valueIcon = (ImageView) itemView.findViewById(R.id.avatar_rank_value_iv);
        }

    }
}
