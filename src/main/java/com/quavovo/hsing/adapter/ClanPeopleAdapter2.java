/*
 * Shows a list of clan members in a RecyclerView with load-more support from BaseLoadMoreAdapter,
 * using one row type for every position. The same ArrayList is kept in a field and passed to
 * setItems, and binding reads rows from that field by position. Each bound row hides its title and
 * no-data sections, then fills in the avatar, nick and two icons, and stores the ClanPeople as the
 * tag of its info section. A click on that section goes to the listener held by the adapter, so
 * the View it receives carries the member as its tag.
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
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class ClanPeopleAdapter2 extends BaseLoadMoreAdapter {

    private Context context;
    private ArrayList<ClanPeople> clanPeople;
    private View.OnClickListener clickListener;

    /**
     * The field holds the caller's list itself, so changes the caller makes to that list show up
     * at the next bind.
     */
    public ClanPeopleAdapter2(Context context, View.OnClickListener clickListener, ArrayList<ClanPeople> clanPeople) {
        this.context = context;
        this.clanPeople = clanPeople;
        this.clickListener = clickListener;
        setItems(clanPeople);
    }

    /**
     * Holders read this field when a click happens, so a listener set here also applies to rows
     * created earlier.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected int getItemType(int position) {
        // Every position reports type 0, so all rows share one holder type and one layout.
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_clan_people, parent, false);
        return new PeopleViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        PeopleViewHolder peopleViewHolder = (PeopleViewHolder) holder;
        // Both sections are hidden on every bind, so a member row only shows its info section.
        peopleViewHolder.titleLayout.setVisibility(View.GONE);
        peopleViewHolder.noDataView.setVisibility(View.GONE);

        bindPeople(peopleViewHolder, clanPeople.get(position));
    }

    private void bindPeople(PeopleViewHolder peopleViewHolder, ClanPeople people) {
        peopleViewHolder.infoLayout.setVisibility(View.VISIBLE);
        // The tag lets the click listener tell which member was tapped from the View it receives.
        peopleViewHolder.infoLayout.setTag(people);
        peopleViewHolder.portrait.setAvatarUrl(people.getHeadImg());
        peopleViewHolder.nickLayout.setNickText(people.getNick(), false);
        peopleViewHolder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
        peopleViewHolder.nickLayout.setMaxEms(8);
        // Drawables are found by name at run time; a title level of 3, for example, looks up
        // song_friends_3. If no such drawable exists, getIdentifier returns 0 and
        // setBackgroundResource(0) clears the background.
        peopleViewHolder.titleIcon.setBackgroundResource(context.getResources().getIdentifier("song_friends_" +
                people.getSingerTitleLv(), "drawable", context.getPackageName()));
        peopleViewHolder.levelIcon.setBackgroundResource(context.getResources().getIdentifier("song_friends_o" +
                        PageMath.pageCount(people.getSingerLv()), "drawable", context.getPackageName()));
    }

    class PeopleViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        NickLayout nickLayout;
        ImageView titleIcon;
        ImageView levelIcon;
        TextView noDataView;
        LinearLayout infoLayout;
        LinearLayout titleLayout;

        public PeopleViewHolder(View v) {
            super(v);
            portrait = (GiftSenderView) v.findViewById(R.id.clan_people_portrait_iv);
            nickLayout = (NickLayout) v.findViewById(R.id.nick_layout);
            titleIcon = (ImageView) v.findViewById(R.id.clan_people_title_iv);
            ImageView richIcon = (ImageView) v.findViewById(R.id.clan_people_rich_level_iv);
            levelIcon = (ImageView) v.findViewById(R.id.clan_people_level_iv);
            LinearLayout medalsLayout = (LinearLayout) v.findViewById(R.id.clan_people_medals_layout);
            TextView title = (TextView) v.findViewById(R.id.clan_people_title);
            noDataView = (TextView) v.findViewById(R.id.clan_people_no_data);
            infoLayout = (LinearLayout) v.findViewById(R.id.clan_people_info_ll);
            titleLayout = (LinearLayout) v.findViewById(R.id.clan_people_title_ll);
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });
        }
    }
}
