/*
 * Lists song entries, each with the singer's avatar, the song name and a sub-type text, plus
 * either a coloured status badge or a rate and rank line chosen by the entry's status. There is
 * one view type (1), so creation and binding always take the same branch.
 * AppliedViewHolder.bindItem fills a row and gives its top area an ItemClickHandler that reports
 * the clicked view id and the position to ItemClickListener. Binding the row third from the end
 * asks OnLoadMoreListener for more entries.
 */
package com.quavovo.hsing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.OnLoadMoreListener;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

public class GoodVoiceCompetitionAdapter extends RecyclerView.Adapter<GoodVoiceCompetitionAdapter.AppliedViewHolder>{
    private ArrayList<GoodVoiceSongItem> items;
    private ItemClickListener listener;
    private OnLoadMoreListener loadMoreListener;

    public GoodVoiceCompetitionAdapter(ArrayList<GoodVoiceSongItem> items,
                           ItemClickListener listener1,
                           OnLoadMoreListener loadMoreListener1) {
        this.items = items;
        listener = listener1;
        loadMoreListener = loadMoreListener1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound against it.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AppliedViewHolder appliedViewHolder, int position) {
        // getItemViewType always returns 1, so every position reaches bindItem.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                appliedViewHolder.bindItem(position);
        }
    }

    @Override
    public AppliedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewHolder stays null only for a type other than 1, which this adapter does not produce.
        AppliedViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.list_item_good_voice_competition_applyed, parent, false);
                viewHolder = new AppliedViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id follows the slot in the list, not the entry in it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    class AppliedViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout topLayout;
        ImageView headImage;
        TextView songName;
        TextView statusText;
        LinearLayout rateLayout;
        TextView rateText;
        TextView rankText;
        TextView numText;

        public AppliedViewHolder(View itemView) {
            super(itemView);
            topLayout = (RelativeLayout)itemView.findViewById(R.id.list_item_good_voice_competition_applyed_top_layout);
            // The top views are searched inside topLayout and the rate views inside rateLayout, so
            // the layout must nest those ids under those containers.
            headImage = (ImageView) topLayout.findViewById(R.id.list_item_good_voice_competition_applyed_head_iv);
            songName = (TextView) topLayout.findViewById(R.id.list_item_good_voice_competition_applyed_song_tv);
            statusText = (TextView) topLayout.findViewById(R.id.list_item_good_voice_competition_applyed_status_tv);

            rateLayout = (LinearLayout)itemView.findViewById(R.id.list_item_good_voice_competition_applyed_rate_layout);
            rateText = (TextView) rateLayout.findViewById(R.id.list_item_good_voice_competition_applyed_rate_tv);
            rankText = (TextView) rateLayout.findViewById(R.id.list_item_good_voice_competition_applyed_rank_tv);

            numText = (TextView)itemView.findViewById(R.id.list_item_good_voice_competition_applyed_num);
        }

        public void bindItem(int position) {
            GoodVoiceSongItem songItem = items.get(position);

            // A new handler is made on each bind with the current position. Only the top area is
            // clickable, so the reported view id is always topLayout's.
            topLayout.setOnClickListener(new ItemClickHandler(position));
            // No display options are passed, so the loader's configured defaults apply to this
            // avatar.
            ImageLoader.getInstance().displayImage(songItem.mSongItem.mUserInfo.headImg, headImage);
            songName.setText(songItem.mSongItem.mSong.getSongName());
            numText.setText(songItem.mSubType);

            // Statuses 1–3 show the red "applied" badge and 4 the blue "judging" badge, each
            // hiding the rate line. Status 5 hides the badge and shows the rate and "rank
            // ranking/total"; for example, ranking 2 of 30 gives the rank string followed by "
            // 2/30". Any other status changes no visibility, so the row keeps what the recycled
            // holder showed last.
            int status = songItem.mStatus;
            switch (status) {
                case 1:
                case 2:
                    rateLayout.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundResource(R.drawable.shape_bg_red);
                    statusText.setText(ResourceManager.getInstance().getString(R.string.applied));
                    break;
                case 3:
                    rateLayout.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundResource(R.drawable.shape_bg_red);
                    statusText.setText(ResourceManager.getInstance().getString(R.string.applied));
                    break;
                case 4:
                    rateLayout.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundResource(R.drawable.shape_bg_blue);
                    statusText.setText(ResourceManager.getInstance().getString(R.string.judging));
                    break;
                case 5:
                    statusText.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.VISIBLE);
                    rateText.setText(String.valueOf(songItem.mRate));
                    rankText.setText(ResourceManager.getInstance().getString(R.string.rank) + " " + songItem.mRanking + "/" + songItem.mTotal);
                    break;
            }

            // For 20 items this fires when position 17 is bound, with argument 1. It fires again
            // each time that row is rebound. With fewer than 3 items it never fires, because size
            // - 3 is negative, and with exactly 3 items it fires on position 0.
            if (position == items.size() - 3) {
                loadMoreListener.onLoadMore(1);
            }
        }
    }

    /**
     * Holds the position fixed at bind time and forwards it with the clicked view's id.
     */
    private class ItemClickHandler implements View.OnClickListener {

        private int position;

        public ItemClickHandler(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v.getId(), position);
        }
    }
}
