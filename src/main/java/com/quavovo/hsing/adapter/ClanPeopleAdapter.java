/*
 * Lays out a clan roster in one RecyclerView list: the first leader at the top, then managers,
 * then members, with a notice row standing in for an empty section and a final row whose view type
 * is -100. getItemCount works out the row count from the three lists and caches the section sizes.
 * getItemViewType and bindItemViewHolder read those cached sizes, so they depend on getItemCount
 * having run after the lists last changed. Binding turns each position into an optional section
 * header plus either a person row or a notice row. Taps on person rows go to the supplied
 * listener, with the ClanPeople as the view's tag.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.ClanPeople;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class ClanPeopleAdapter extends BaseLoadMoreAdapter {
    /**
     * Row count from the last getItemCount call, including the final row; getItemViewType compares
     * against it to find the last position.
     */
    private int itemCount = 0;
    private View.OnClickListener clickListener;
    /**
     * Viewer's role code; notice rows pick their text from it, treating 1 and 2 alike when there
     * are no members and checking only 2 when members exist.
     */
    private int role;
    private Context context;
    private ArrayList<ClanPeople> managers;
    private ArrayList<ClanPeople> members;

    private ArrayList<ClanPeople> leaders;
    /**
     * Shown in brackets in the member header, as pendingCount is in the shaikh2 header.
     */
    private int memberTotal;
    private int pendingCount;
    /**
     * Cached list sizes, refreshed only inside getItemCount.
     */
    private int leaderCount;
    private int managerCount;
    private int memberCount;

    /**
     * The adapter keeps the caller's list references, so items added to them by the caller are
     * picked up by the next getItemCount.
     */
    public ClanPeopleAdapter(Context context, View.OnClickListener listener, int role, ArrayList<ClanPeople> leaders, ArrayList<ClanPeople> managers, ArrayList<ClanPeople> members, int pendingCount, int memberTotal) {
        this.clickListener = listener;
        this.role = role;
        this.context = context;
        this.leaders = leaders;
        this.managers = managers;
        this.members = members;
        this.pendingCount = pendingCount;
        this.memberTotal = memberTotal;
    }

    /**
     * Updates the bracketed header counts; the new values appear only when header rows are bound
     * again.
     */
    public void setCounts(int pendingCount, int memberTotal) {
        this.pendingCount = pendingCount;
        this.memberTotal = memberTotal;
    }

    @Override
    public int getItemCount() {
        this.leaderCount = this.leaders.size();
        this.managerCount = this.managers.size();
        this.memberCount = this.members.size();
        // Worked counts with one leader: no managers or members gives 3 rows (leader, notice,
        // last); two managers and no members gives 5 (leader, two managers, notice, last); no
        // managers and two members gives 5 (leader, notice, two members, last); one manager and
        // two members gives 5 (leader, manager, two members, last). No leaders gives a single row,
        // which is the last one.
        if (this.leaderCount == 0) {
            this.itemCount = 1;
        } else if (this.managerCount == 0 && this.memberCount == 0) {
            this.itemCount = 1 + this.leaderCount + 1;
        } else if (this.managerCount != 0 && this.memberCount == 0) {
            this.itemCount = 1 + this.leaderCount + this.managerCount + 1;
        } else if (this.managerCount == 0 && this.memberCount != 0) {
            this.itemCount = 1 + this.leaderCount + 1 + this.memberCount;
        } else {
            this.itemCount = 1 + this.leaderCount + this.managerCount + this.memberCount;
        }

        return this.itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The final position always gets -100; every other position gets getItemType, which
        // returns -101.
        return position == this.itemCount - 1 ? -100 : this.getItemType(position);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_clan_people, parent, false);
        return new ClanPeopleAdapter.ClanPeopleViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClanPeopleAdapter.ClanPeopleViewHolder viewHolder = (ClanPeopleAdapter.ClanPeopleViewHolder) holder;
        // Holders are recycled, so the header is hidden first and only the matching branch below
        // shows it again.
        viewHolder.titleLayout.setVisibility(View.GONE);
        if (position == 0) {
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.shaikh));
        } else if (position == this.leaderCount && this.pendingCount != 0) {
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.shaikh2) + "(" + this.pendingCount + ")");
        } else if (this.managers.isEmpty()) {
            if (position == this.leaderCount) {
                if (this.memberCount != 0) {
                    viewHolder.titleLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.shaikh2) + "(" + this.pendingCount + ")");
                } else {
                    viewHolder.titleLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.member) + "(" + this.memberTotal + ")");
                }
            } else if (position == this.leaderCount + 1) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.member) + "(" + this.memberTotal + ")");
            }
        } else if (position == this.leaderCount + this.managerCount) {
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.member) + "(" + this.memberTotal + ")");
        }

        // Position 0 always shows leaders.get(0); the four branches below mirror the four row
        // layouts counted in getItemCount.
        if (position == 0) {
            viewHolder.noDataText.setVisibility(View.GONE);
            this.bindPerson(viewHolder, this.leaders.get(0));
        } else if (this.managerCount == 0 && this.memberCount == 0) {
            // Neither managers nor members: every other row bound here is a notice, notice1 for
            // roles 1 and 2 and notice2 for any other role.
            viewHolder.infoLayout.setVisibility(View.GONE);
            if (this.role != 2 && this.role != 1) {
                this.bindNotice(viewHolder, R.string.clan_member_notice2);
            } else {
                this.bindNotice(viewHolder, R.string.clan_member_notice1);
            }
        } else if (this.managerCount != 0 && this.memberCount == 0) {
            // Managers occupy positions 1..managerCount, so position - 1 indexes the list; the row
            // after them is the notice.
            if (position <= this.managerCount) {
                viewHolder.noDataText.setVisibility(View.GONE);
                this.bindPerson(viewHolder, this.managers.get(position - 1));
            } else {
                viewHolder.infoLayout.setVisibility(View.GONE);
                if (this.role != 2 && this.role != 1) {
                    this.bindNotice(viewHolder, R.string.clan_member_notice2);
                } else {
                    this.bindNotice(viewHolder, R.string.clan_member_notice1);
                }
            }
        } else if (this.managerCount == 0 && this.memberCount != 0) {
            // The notice sits at position leaderCount ahead of the members, so with one leader the
            // members start at position 2 and are read at position - 2.
            if (position == this.leaderCount) {
                viewHolder.infoLayout.setVisibility(View.GONE);
                if (this.role == 2) {
                    this.bindNotice(viewHolder, R.string.clan_member_notice3);
                } else {
                    this.bindNotice(viewHolder, R.string.clan_member_notice4);
                }
            } else {
                viewHolder.noDataText.setVisibility(View.GONE);
                this.bindPerson(viewHolder, this.members.get(position - 2));
            }
        } else if (position <= this.managerCount) {
            viewHolder.noDataText.setVisibility(View.GONE);
            this.bindPerson(viewHolder, this.managers.get(position - 1));
        } else {
            viewHolder.noDataText.setVisibility(View.GONE);
            this.bindPerson(viewHolder, this.members.get(position - this.managerCount - 1));
        }

    }

    /**
     * Turns the row into a text-only notice; callers hide infoLayout first, and clearing clickable
     * stops it from taking taps.
     */
    private void bindNotice(ClanPeopleAdapter.ClanPeopleViewHolder holder, int stringId) {
        holder.noDataText.setVisibility(View.VISIBLE);
        holder.noDataText.setText(ResourceManager.getInstance().getString(stringId));
        holder.infoLayout.setClickable(false);
    }

    /**
     * Fills a person row and tags infoLayout with the ClanPeople, so the click listener receives
     * it.
     */
    private void bindPerson(ClanPeopleAdapter.ClanPeopleViewHolder holder, ClanPeople item) {
        holder.infoLayout.setVisibility(View.VISIBLE);
        holder.infoLayout.setTag(item);
        holder.infoLayout.setClickable(true);
        holder.portraitView.setAvatarUrl(item.getHeadImg());
        holder.nickLayout.setNickText(item.getNick(), false);
        holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33F);
        holder.nickLayout.setMaxEms(8);
        // Both icons are looked up by drawable name at run time; getIdentifier returns 0 when no
        // drawable has that name, which leaves the view with no background.
        holder.titleIcon.setBackgroundResource(this.context.getResources().getIdentifier("song_friends_" + item.getSingerTitleLv(), "drawable", this.context.getPackageName()));
        // The level icon's name uses PageMath.pageCount of the singer level rather than the level
        // itself.
        holder.levelIcon.setBackgroundResource(this.context.getResources().getIdentifier("song_friends_o" + PageMath.pageCount(item.getSingerLv()), "drawable", this.context.getPackageName()));
    }

    /**
     * Every body row shares one view type, so the single item_clan_people layout serves headers,
     * people and notices.
     */
    @Override
    protected int getItemType(int position) {
        return -101;
    }

    /**
     * One holder covers the header, person and notice parts of a row, switched on and off by
     * visibility.
     */
    class ClanPeopleViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portraitView;
        NickLayout nickLayout;
        ImageView titleIcon;
        ImageView levelIcon;
        TextView titleText;
        TextView noDataText;
        LinearLayout infoLayout;
        LinearLayout titleLayout;

        public ClanPeopleViewHolder(View view) {
            super(view);
            this.portraitView = (GiftSenderView) view.findViewById(R.id.clan_people_portrait_iv);
            this.nickLayout = (NickLayout) view.findViewById(R.id.nick_layout);
            this.titleIcon = (ImageView) view.findViewById(R.id.clan_people_title_iv);
            ImageView richLevelView = (ImageView) view.findViewById(R.id.clan_people_rich_level_iv);
            this.levelIcon = (ImageView) view.findViewById(R.id.clan_people_level_iv);
            LinearLayout medalsLayout = (LinearLayout) view.findViewById(R.id.clan_people_medals_layout);
            this.titleText = (TextView) view.findViewById(R.id.clan_people_title);
            this.noDataText = (TextView) view.findViewById(R.id.clan_people_no_data);
            this.infoLayout = (LinearLayout) view.findViewById(R.id.clan_people_info_ll);
            this.titleLayout = (LinearLayout) view.findViewById(R.id.clan_people_title_ll);
            this.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are forwarded only while the info row is shown.
                    if (v.getVisibility() == View.VISIBLE) {
                        ClanPeopleAdapter.this.clickListener.onClick(v);
                    }
                }
            });
        }
    }
}
