/*
 * Shows a list of clans as RecyclerView rows on top of the load-more base adapter. The constructor
 * keeps the list in a field and also hands it to setItems, and the item count and binding both
 * read that field. Each bound row's root layout carries its position as a tag and this adapter as
 * its click listener. onClick reads that tag back and passes the view id and the position to the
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

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.StrokeTextView;

import java.util.ArrayList;
import java.util.Locale;

public class ClanAdapter extends BaseLoadMoreAdapter<Clan> implements View.OnClickListener {

    private ArrayList<Clan> clans;
    private Context context;
    private ItemClickListener listener;

    public ClanAdapter(Context context, ArrayList<Clan> clans, ItemClickListener listener) {
        this.context = context;
        this.clans = clans;
        this.listener = listener;
        setItems(clans);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_search_clan,parent,false);
        return new ClanViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Counts the field list rather than asking the base class, so the constructor's single
        // list has to serve both.
        return clans.size();
    }

    @Override
    public int getItemType(int position) {
       // Every position reports the same constant, so all rows share one view type and
       // createItemViewHolder never looks at viewType.
       return -101;
    }

    @Override
    public void onClick(View view) {
        // Both branches forward the clicked view's id and the Integer tag set in
        // bindItemViewHolder. That tag is the adapter position at bind time, for example 4 for the
        // fifth row.
        if(view.getId() != R.id.total_rl){
            listener.onItemClick(view.getId(),(Integer)view.getTag());
        }else {
            listener.onItemClick(R.id.total_rl,(Integer)view.getTag());
        }

    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClanViewHolder viewHolder = (ClanViewHolder)holder;

        // The listener is detached before the null check, so a reused row bound to a null clan
        // cannot report clicks with a position left over from its earlier use.
        viewHolder.totalLayout.setOnClickListener(null);
        Clan clan = clans.get(position);
        if(clan == null)return;

        viewHolder.totalLayout.setOnClickListener(this);
        viewHolder.totalLayout.setTag(position);

        ImageLoader.getInstance().displayImage(clan.avatar,viewHolder.avatarImage,HSingApplication.optionsDefault);

        viewHolder.nameText.setText(clan.familyName);

        // Level, member count, works and id each fill a format string resource with Locale.US, so
        // the digits come out the same whatever the device locale is.
        viewHolder.levelText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.level_d),clan.levelInfo.level));
        // The stroke width is given in dp and converted to pixels for the current screen.
        viewHolder.levelText.setStrokeWidth(ScreenUtils.dipToPx(0.33f));
        viewHolder.levelText.setStrokeColor(0xFFFF8A37);

        viewHolder.memberText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.member_d),clan.memberNum));
        viewHolder.workText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.works_d),clan.songNum));
        viewHolder.idText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.id_d),clan.fid));
        // A null or empty description shows the placeholder string, which the holder also sets
        // when it is built.
        if (TextUtils.isEmpty(clan.description)) {
            viewHolder.descText.setText(ResourceManager.getInstance().getString(R.string.clan_no_desc));
        } else {
            // Runs of line breaks are collapsed in three passes: repeated CRLF pairs, then
            // repeated CR, then repeated LF. For example "a\r\n\r\n\r\nb" becomes "a\r\nb", and
            // "a\n\n\nb" becomes "a\nb".
            String desc = clan.description.replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r").replaceAll("\n{2,}", "\n");
            viewHolder.descText.setText(desc);
        }
    }

    /**
     * Looks up the row's views once per inflated row, so later binds reuse these references.
     */
    public static class ClanViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout totalLayout;
        TextView nameText;             //家族名称
        ImageView avatarImage;             // 家族头像
        StrokeTextView levelText;            //家族等级
        TextView memberText;            //成员人数
        TextView workText;            //作品数
        TextView idText;            // 家族ID
        TextView descText;            //家族描述

        public ClanViewHolder(View itemView) {
            super(itemView);
            totalLayout = (RelativeLayout) itemView.findViewById(R.id.total_rl);
            nameText = (TextView) itemView.findViewById(R.id.search_clan_name);
            avatarImage = (ImageView) itemView.findViewById(R.id.search_clan_avatar);
            levelText = (StrokeTextView) itemView.findViewById(R.id.search_clan_level);
            memberText = (TextView) itemView.findViewById(R.id.search_clan_member);
            workText = (TextView) itemView.findViewById(R.id.search_clan_work);
            idText = (TextView) itemView.findViewById(R.id.search_clan_id);
            descText = (TextView) itemView.findViewById(R.id.search_clan_desc);
            // Starts with the no-description text so the row shows the placeholder until it is
            // first bound.
            descText.setText(ResourceManager.getInstance().getString(R.string.clan_no_desc));
        }
    }
}
