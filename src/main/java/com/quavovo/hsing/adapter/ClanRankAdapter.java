/*
 * Binds a list of Clan records to ranking rows, each showing avatar, name, member and work counts,
 * a tidied description and, depending on rankType, a rank badge and a score. The load-more base
 * class drives row creation and binding through createItemViewHolder and bindItemViewHolder, and
 * binding looks the clan up by position in clans. Row clicks come back to the adapter itself,
 * which reads the position stored in the row's tag and passes it with the row id to the
 * ItemClickListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.Locale;

public class ClanRankAdapter extends BaseLoadMoreAdapter implements View.OnClickListener {

    private ArrayList<Clan> clans;
    /**
     * Chooses the row layout in bindItemViewHolder: 1 and 2 show the rank badge or number and the
     * score, 3 and any other value hide all three.
     */
    private int rankType;
    private ItemClickListener listener;

    public ClanRankAdapter(Context context, ArrayList<Clan> clans, ItemClickListener listener, int rankType) {
        this.clans = clans;
        this.listener = listener;
        this.rankType = rankType;
        // bindItemViewHolder reads clans by the position it is given, so those positions must line
        // up with this same list.
        setItems(clans);

    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.recycler_item_clan_rank, viewGroup, false);

        return new ClanViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.total_rl:
                // The tag is the Integer position set in bindItemViewHolder, unboxed by the cast.
                // Only the row container registers this listener, so other ids fall through.
                listener.onItemClick(R.id.total_rl, (int) view.getTag());
                break;
            default:
                break;
        }
    }


    @Override
    protected int getItemType(int i) {
        // Every row reports the same type, -101, so all rows share one view type and one recycled
        // holder pool.
        return -101;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Clan clan = clans.get(position);
        ClanViewHolder clanViewHolder = (ClanViewHolder) viewHolder;
        // Clears a listener left from an earlier bind of this recycled holder, so a row whose clan
        // is null is not clickable.
        clanViewHolder.rowLayout.setOnClickListener(null);
        if (clan != null) {
            clanViewHolder.rowLayout.setOnClickListener(this);
            clanViewHolder.rowLayout.setTag(position);
            ImageLoader.getInstance().displayImage(clan.avatar, clanViewHolder.avatarView, HSingApplication.optionsClanAvatar);
            clanViewHolder.nameText.setText(clan.familyName);
            clanViewHolder.memberNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.member_d), clan.memberNum));
            clanViewHolder.workNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.works_d), clan.songNum));
            if (!TextUtils.isEmpty(clan.description)) {
                // Collapses runs of blank lines: "a\r\n\r\n\r\nb" becomes "a\r\nb", and "x\n\n\ny"
                // becomes "x\ny". The CRLF pass runs first so pairs are merged before lone \r or
                // \n runs are handled.
                String description = clan.description.replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r").replaceAll("\n{2,}", "\n");
                clanViewHolder.descText.setText(description);
            } else {
                clanViewHolder.descText.setText(ResourceManager.getInstance().getString(R.string.clan_no_desc));
            }
            switch (rankType) {
                case 1:
                case 2:
                    // Positions 0 to 2 (ranks 1 to 3) get a medal image; from position 3 on the
                    // rank is printed as text, so position 3 shows "4".
                    if (position > 2) {
                        clanViewHolder.rankNumLayout.setVisibility(View.VISIBLE);
                        clanViewHolder.rankNumIcon.setVisibility(View.GONE);
                        clanViewHolder.rankNumText.setText(String.valueOf(position + 1));
                    } else {
                        // Both views are toggled on every bind because a recycled holder may last
                        // have shown a lower, text-ranked row.
                        clanViewHolder.rankNumIcon.setVisibility(View.VISIBLE);
                        clanViewHolder.rankNumLayout.setVisibility(View.GONE);
                        switch (position + 1) {
                            case 1:
                                clanViewHolder.rankNumIcon.setBackgroundResource(R.drawable.no1);
                                break;
                            case 2:
                                clanViewHolder.rankNumIcon.setBackgroundResource(R.drawable.no2);
                                break;
                            case 3:
                                clanViewHolder.rankNumIcon.setBackgroundResource(R.drawable.no3);
                                break;
                            default:
                                clanViewHolder.rankNumIcon.setBackgroundResource(R.drawable.no4);
                                break;
                        }
                    }
                    clanViewHolder.popularityText.setVisibility(View.VISIBLE);
                    // The score is shown only for rank types 1 and 2.
                    clanViewHolder.popularityText.setText(String.valueOf(clan.rank_score));
                    break;
                case 3:
                    clanViewHolder.popularityText.setVisibility(View.GONE);
                    clanViewHolder.rankNumLayout.setVisibility(View.GONE);
                    clanViewHolder.rankNumIcon.setVisibility(View.GONE);
                    break;
                default:
                    clanViewHolder.popularityText.setVisibility(View.GONE);
                    clanViewHolder.rankNumLayout.setVisibility(View.GONE);
                    clanViewHolder.rankNumIcon.setVisibility(View.GONE);
                    break;


            }
        }
    }

    /**
     * Caches the row's child views once per inflated layout so binding does no lookups.
     */
    public class ClanViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView, rankNumIcon;
        RelativeLayout rowLayout;
        TextView nameText, memberNumText, workNumText, descText, rankNumText, popularityText;
        View rankNumLayout;


        public ClanViewHolder(@NonNull View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.total_rl);
            avatarView = itemView.findViewById(R.id.clan_item_avatar);
            rankNumLayout = itemView.findViewById(R.id.rank_num_rl);
            rankNumIcon = itemView.findViewById(R.id.rank_num_iv);
            rankNumText = itemView.findViewById(R.id.rank_num);
            nameText = itemView.findViewById(R.id.clan_item_name);
            memberNumText = itemView.findViewById(R.id.member_number);
            workNumText = itemView.findViewById(R.id.work_number);
            descText = itemView.findViewById(R.id.clan_item_desc);
            popularityText = itemView.findViewById(R.id.popularity);

        }
    }
}
