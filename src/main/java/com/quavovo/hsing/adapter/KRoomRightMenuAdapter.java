/*
 * Feeds a room side menu from a mixed list. Integer entries become a header row showing an online
 * count, and KRoomUserInfo entries become user rows with avatar, nick styling, room and clan role
 * badges and a popularity count. The list goes to BaseLoadMoreAdapter through setItems, and this
 * class supplies the type, create and bind steps. createItemViewHolder tags each view with its
 * type because the holder's constructor reads that tag to choose its lookups. A popularity icon is
 * built lazily on the first user-row bind once the room is known.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class KRoomRightMenuAdapter extends BaseLoadMoreAdapter {

    private Context context;
    /**
     * The same list is passed to the base through setItems and read here by position, so both see
     * the same entries.
     */
    private ArrayList<Object> menuItems;
    /**
     * Stays null until setOnItemClickListener is called. User rows check it at click time, so
     * setting it later still takes effect on rows already bound.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Built once by loadLevelIcon and shared by all user rows. Its bounds are set when it is
     * created, since compound drawables draw with their own bounds.
     */
    private Drawable levelIcon;

    public KRoomRightMenuAdapter(ArrayList<Object> menuItems) {
        this.context = HSingApplication.getInstance();
        this.menuItems = menuItems;
        setItems(this.menuItems);
    }

    /**
     * Does nothing once the icon exists. If the room is not yet available, the icon stays null and
     * the next bind tries again. A radio room gets a 10.67dp square heart; any other room gets a
     * 12 by 15dp icon. The choice then stays fixed for the adapter's life.
     */
    private void loadLevelIcon() {
        if(levelIcon == null) {
            KRoom kRoom = KRoomHandler.getInstance().getRoom();
            if(kRoom != null) {
                if(kRoom.isRadio()) {
                    levelIcon = context.getResources().getDrawable(R.drawable.heart_s_radio);
                    levelIcon.setBounds(new Rect(0,0,ScreenUtils.dipToPx(10.67f), ScreenUtils.dipToPx(10.67f)));
                } else {
                    levelIcon = context.getResources().getDrawable(R.drawable.hot1);
                    levelIcon.setBounds(new Rect(0,0,ScreenUtils.dipToPx(12.0f), ScreenUtils.dipToPx(15.0f)));
                }
            }
        }
    }

    @Override
    protected int getItemType(int position) {
        // Integer entries, which hold the header's count, are type 0, and KRoomUserInfo entries
        // are type 1; any other object also falls to 0.
        Object obj = menuItems.get(position);
        if(obj instanceof Integer){
            return 0;
        }else if (obj instanceof KRoomUserInfo) {
            return 1;
        }
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.ktv_right_menu_head, parent, false);

        } else {
            view = LayoutInflater.from(context).inflate(R.layout.ktv_right_menu_item, parent, false);
        }
        // The tag must be set before the holder is built, since RightMenuViewHolder's constructor
        // reads it.
        view.setTag(viewType);
        return new RightMenuViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final RightMenuViewHolder rightMenuViewHolder = (RightMenuViewHolder) viewHolder;
        final Object obj = menuItems.get(position);
        // Compared against the codes getItemType returns: 0 binds the header and 1 binds a user
        // row.
        final int viewType = getItemViewType(position);
        if (viewType == 0) {
            rightMenuViewHolder.nickLayout.getNickTextView().setAlpha(0.95f);
            // The Integer entry is unboxed and formatted into the online-count string. Locale.US
            // keeps the number in ASCII digits whatever the device locale; for an entry of 37, the
            // value 37 is formatted in.
            rightMenuViewHolder.nickLayout.setNick(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.online_num_d), (int)obj));
            rightMenuViewHolder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
            rightMenuViewHolder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
        } else if(viewType == 1) {
            // A new listener is attached on each bind, so the reported position is this bind's. It
            // passes a null parent and an id of 0 to the AdapterView-style callback.
            rightMenuViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onItemClickListener != null) {
                        onItemClickListener.onItemClick(null, view, position, 0L);
                    }
                }
            });
            KRoomUserInfo kRoomUserInfo = (KRoomUserInfo) obj;
            // The avatar is sized to a 42.67dp square by changing its existing layout params.
            RelativeLayout.LayoutParams layoutAvatar = (RelativeLayout.LayoutParams) rightMenuViewHolder.avatar.getLayoutParams();
            layoutAvatar.height = ScreenUtils.dipToPx(42.67f);
            layoutAvatar.width = ScreenUtils.dipToPx(42.67f);
            // nb_type is a string parsed with Integer.parseInt here and below, so it must hold a
            // number or the bind throws. A noble user whose type is not 100 gets the pendant and a
            // 1.21 scale. Every other user gets no pendant and scale 1, which also undoes an
            // earlier bind on a recycled row.
            if(kRoomUserInfo.getPropers().getIs_noble() && Integer.parseInt( kRoomUserInfo.getPropers().getNb_type()) != 100 ) { // is noble
                rightMenuViewHolder.avatar.setNoblePendant(true, Integer.parseInt( kRoomUserInfo.getPropers().getNb_type()));
                rightMenuViewHolder.avatar.setScaleX(1.21f);
                rightMenuViewHolder.avatar.setScaleY(1.21f);
            } else {
                rightMenuViewHolder.avatar.setNoblePendant(false, 0);
                rightMenuViewHolder.avatar.setScaleX(1f);
                rightMenuViewHolder.avatar.setScaleY(1f);
            }

            rightMenuViewHolder.nickLayout.setNick(kRoomUserInfo.getNick());
            // Text color is set in both branches so a recycled row never keeps the previous user's
            // color.
            if(kRoomUserInfo.isVip()) {
                rightMenuViewHolder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.red));
            }else {
                rightMenuViewHolder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.black));
            }
            rightMenuViewHolder.nickLayout.applyNickStyle(kRoomUserInfo.getPropers().getIs_noble(), Integer.parseInt( kRoomUserInfo.getPropers().getNb_type()));
            rightMenuViewHolder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            rightMenuViewHolder.nickLayout.setIdentity2(kRoomUserInfo.getIdentity());
            // Role codes 400, 300 and 500 show the admin, vip and owner badges; any other role
            // hides the badge.
            switch (kRoomUserInfo.getRole()) {

                case 400:
                    rightMenuViewHolder.roomRoleText.setText(ResourceManager.getInstance().getString(R.string.kroom_admin));
                    rightMenuViewHolder.roomRoleText.setBackgroundResource(R.drawable.shape_round_kroom_admin);
                    rightMenuViewHolder.roomRoleText.setVisibility(View.VISIBLE);
                    break;
                case 300:
                    rightMenuViewHolder.roomRoleText.setText(ResourceManager.getInstance().getString(R.string.kroom_vip));
                    rightMenuViewHolder.roomRoleText.setBackgroundResource(R.drawable.shape_round_kroom_vip);
                    rightMenuViewHolder.roomRoleText.setVisibility(View.VISIBLE);
                    break;
                case 500:
                    rightMenuViewHolder.roomRoleText.setText(ResourceManager.getInstance().getString(R.string.kroom_owner));
                    rightMenuViewHolder.roomRoleText.setBackgroundResource(R.drawable.shape_round_kroom_owner);
                    rightMenuViewHolder.roomRoleText.setVisibility(View.VISIBLE);
                    break;
                default:
                    rightMenuViewHolder.roomRoleText.setVisibility(View.GONE);
                    break;
            }

            // Family roles 1 and 2 each show a short label with its own color and background; any
            // other value hides it.
            switch (kRoomUserInfo.getPropers().getFamilyRole()) {
                case 1:
                    rightMenuViewHolder.clanRoleText.setText(ResourceManager.getInstance().getString(R.string.shaikh2_short));
                    rightMenuViewHolder.clanRoleText.setVisibility(View.VISIBLE);
                    rightMenuViewHolder.clanRoleText.setTextColor(Color.parseColor("#FF0000"));
                    rightMenuViewHolder.clanRoleText.setBackgroundResource(R.drawable.shape_round_second_shaikh);
                    break;
                case 2:
                    rightMenuViewHolder.clanRoleText.setText(ResourceManager.getInstance().getString(R.string.shaikh_short));
                    rightMenuViewHolder.clanRoleText.setVisibility(View.VISIBLE);
                    rightMenuViewHolder.clanRoleText.setTextColor(Color.parseColor("#F7471D"));
                    rightMenuViewHolder.clanRoleText.setBackgroundResource(R.drawable.shape_round_shaikh);
                    break;
                default:
                    rightMenuViewHolder.clanRoleText.setVisibility(View.GONE);
                    break;
            }

            // Cleared before loading so a recycled row does not show the previous user's avatar
            // while the new one loads.
            rightMenuViewHolder.avatar.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(kRoomUserInfo.getSmallHeadImg(), rightMenuViewHolder.avatar, HSingApplication.optionsDefault);

            int rankTicket = kRoomUserInfo.getPropers().getTicket();
            rightMenuViewHolder.popularityText.setText(rankTicket+"");

            // Attached only when the icon exists; while the room is still unknown, no icon is set
            // on this row.
            loadLevelIcon();

            if(levelIcon != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rightMenuViewHolder.popularityText.setCompoundDrawablesRelative(levelIcon,null,null,null);
                } else {
                    rightMenuViewHolder.popularityText.setCompoundDrawables(levelIcon,null,null,null);
                }
            }

        }
    }

    public class RightMenuViewHolder extends RecyclerView.ViewHolder {

        RoundImageView avatar;
        TextView roomRoleText, clanRoleText, popularityText;
        NickLayout nickLayout;

        public RightMenuViewHolder(View itemView) {
            super(itemView);
            // The tag set in createItemViewHolder picks the lookups. A header finds only
            // nickLayout, a user row finds all five views, and the other fields stay null.
            if ((int) itemView.getTag() == 0) {
                nickLayout =  (NickLayout) itemView.findViewById(R.id.nick_layout);
            } else if ((int) itemView.getTag() == 1){
                avatar = (RoundImageView) itemView.findViewById(R.id.kroom_right_avatar_riv);
                nickLayout =  (NickLayout) itemView.findViewById(R.id.nick_layout);
                roomRoleText = (TextView) itemView.findViewById(R.id.kroom_right_kroom_role);
                clanRoleText = (TextView) itemView.findViewById(R.id.kroom_right_clan_role);
                popularityText = (TextView) itemView.findViewById(R.id.poplarity_tv);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Uses the position as the id, so ids follow places in the list rather than entries.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
