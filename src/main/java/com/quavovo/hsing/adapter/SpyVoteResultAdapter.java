/*
 * Shows one avatar and one number per vote entry, where each entry is a user id. The adapter keeps
 * its own copy of the ids, which setVotes replaces before refreshing all rows. Binding looks each
 * id up through GRoomJNI. The avatar comes from the user's small head image, and the number comes
 * from the position in the user's propers.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.GRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class SpyVoteResultAdapter extends RecyclerView.Adapter {

    /**
     * Owned by the adapter: setVotes copies entries into it, so later changes to the caller's list
     * do not show until setVotes is called again.
     */
    private ArrayList<Integer> voteIds = new ArrayList<>();

    private Context context;

    public SpyVoteResultAdapter(Context context) {
        this.context = context;
    }

    /**
     * Passing null makes addAll throw. Duplicate ids are kept, so each one produces its own row.
     */
    public void setVotes(ArrayList<Integer> votes) {
        voteIds.clear();
        voteIds.addAll(votes);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return voteIds.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        VoteResultViewHolder holder = (VoteResultViewHolder) viewHolder;

        // The lookup runs on each bind, so a row shows the room info as it was when that row was
        // last bound.
        GRoomUserInfo info = GRoomJNI.fetchGRoomUserInfo(voteIds.get(position));
        // A user id with no room info clears the row, so nothing from the recycled holder's last
        // binding is shown.
        if (info == null) {
            // Cancels any image load still pending from the holder's previous binding, which could
            // otherwise land after the clear.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            holder.icon.setImageDrawable(null);
            holder.numText.setText("");
            return;
        }
        ImageLoader.getInstance().displayImage(info.getSmallHeadImg(), holder.icon, HSingApplication.optionsAlt);
        // The position is turned into text first, because setText with an int would be read as a
        // string resource id.
        holder.numText.setText("" + info.getPropers().getPosition());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_spy_vote_result, parent, false);
        return new VoteResultViewHolder(v);
    }

    class VoteResultViewHolder extends RecyclerView.ViewHolder {

        private RoundImageView1 icon;
        private TextView numText;

        public VoteResultViewHolder(View itemView) {
            super(itemView);

            icon = (RoundImageView1) itemView.findViewById(R.id.item_spy_icon);
            // The icon's type and border radius are set once per holder, not on every bind.
            icon.setType(1);
            icon.setBorderRadius(2);
            numText = (TextView) itemView.findViewById(R.id.item_spy_num);
        }

    }

}
