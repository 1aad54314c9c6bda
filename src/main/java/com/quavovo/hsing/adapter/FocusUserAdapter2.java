/*
 * Binds followed users into a RecyclerView list through the BaseLoadMoreAdapter base. Every bind
 * first resets the noble styling. The row is then filled from the user's info, or blanked when
 * there is none. Clicks on the follow button and on the whole row both go to this adapter's single
 * onClick, which reads the position from the view's tag and forwards it to whichever of the two
 * optional listeners is set. Listeners are attached only while binding, so setting them later
 * affects only rows bound after that.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FocusUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class FocusUserAdapter2 extends BaseLoadMoreAdapter<FocusUser> implements View.OnClickListener {

    /**
     * When viewStyle is 2, the follow button is shrunk to a 24 dp square, converted to pixels,
     * once per holder.
     */
    private static class FocusUserViewHolder extends RecyclerView.ViewHolder {
     
        GiftSenderView avatarView;
        NickLayout nickLayout;
        TextView zoneView;
        TextView fansView;
        DrawableCenterTextView actionView;

        public FocusUserViewHolder(View itemView, int viewStyle) {
            super(itemView);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.search_userinfo_item_head_img);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            zoneView = (TextView) itemView.findViewById(R.id.search_userinfo_item_zone);
            fansView = (TextView) itemView.findViewById(R.id.search_userinfo_item_fans);
            actionView = (DrawableCenterTextView) itemView.findViewById(R.id.search_userinfo_item_action_tv);

            if (viewStyle == 2) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
                layout.width = ScreenUtils.dipToPx(HSingApplication.getInstance(), 24f);
                layout.height = layout.width;
                actionView.setLayoutParams(layout);
            }
        }
    }

    public interface OnItemClickListener {
       public void onItemClick(View view, int position);
    }

    public interface OnActionClickListener {
        public void onActionClick(View view, int position);
    }
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * Passed to every holder created, so it applies to all rows alike.
     */
    private int viewStyle;
    private OnItemClickListener itemClickListener;
    private OnActionClickListener actionClickListener;

    public FocusUserAdapter2(ArrayList<FocusUser> users, int viewStyle) {
        context = HSingApplication.getInstance();
        inflater = LayoutInflater.from(context);
        this.viewStyle = viewStyle;
        setItems(users);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        FocusUserViewHolder viewHolder = (FocusUserViewHolder)holder;
        
        // The clear path does not touch the noble styling, so this reset is what stops a recycled
        // row from keeping a previous noble user's look.
        if (viewHolder.nickLayout != null) {   // 取消贵族样式
            viewHolder.nickLayout.applyNickStyle(false, 0);
        }
        
        if (viewHolder.avatarView != null) {
            viewHolder.avatarView.setNobleScale(false, 0);
        }
        
        FocusUser item = getItem(position);
        if (item.mUserInfo != null) {
            bindUser(viewHolder, item, position);
        } else {
            clearItem(viewHolder);
        }
    }
    
    /**
     * Used when the item has no user info. It blanks every field, drops the button's listener, and
     * makes both the button and the row non-clickable, so tapping such a row does nothing.
     */
    private void clearItem(FocusUserViewHolder holder) {
        holder.avatarView.setAvatar(null);
        holder.nickLayout.setNick("");
        holder.zoneView.setText("");
        holder.fansView.setText("");
        holder.actionView.setBackgroundColor(0);
        holder.actionView.setText("");
        holder.actionView.setOnClickListener(null);
        holder.actionView.setClickable(false);
        holder.itemView.setClickable(false);
    }

    private void bindUser(FocusUserViewHolder holder, FocusUser focusUser, int position) {
        UserInfo userInfo = focusUser.mUserInfo;
        holder.avatarView.setAvatarUrl(userInfo.getSmallHeadImg());
        holder.avatarView.setVipInfo(userInfo.isVip(),userInfo.mVipLevel,userInfo.mIdentity);
        holder.avatarView.setIdentity(userInfo.mIdentity);
        holder.avatarView.setNobleScale(userInfo.isNoble(), userInfo.nb_type);
        
        holder.nickLayout.setNickText(userInfo.nick, userInfo.isVip());
        holder.nickLayout.applyNickStyle(userInfo.isNoble(), userInfo.nb_type);
        holder.nickLayout.setIdentity(userInfo.mIdentity);
        
        
        // An empty zone, or the literal text "null", falls back to the taibei_city string.
        if (TextUtils.isEmpty(userInfo.zone) || userInfo.zone.equals("null")) {
            holder.zoneView.setText(ResourceManager.getInstance().getString(R.string.taibei_city));
        } else {
            holder.zoneView.setText(userInfo.zone);
        }
        // A negative count shows as zero, e.g. -3 gives the fans label followed by 0.
        int num = userInfo.fansNum;
        if (num <= 0) {
            num = 0;
        }
        holder.fansView.setText(new StringBuilder().append(ResourceManager.getInstance().getString(R.string.fans_num)).append(num)
                .toString());
        // A followed user gets no icon and a gray outline; mutual and one-way follows differ only
        // in text. Otherwise the button gets an add-follow icon 11.67 dp square, an orange
        // background and white text.
        if (focusUser.isFocus) {
            holder.actionView.setCompoundDrawables(null, null, null, null);
            if (focusUser.isEachFocus) {
                holder.actionView.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                holder.actionView.setBackgroundResource(R.drawable.shape_gray_stroke_4dp);
                holder.actionView.setTextColor(context.getResources().getColor(R.color.gray));
            } else {
                holder.actionView.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                holder.actionView.setBackgroundResource(R.drawable.shape_gray_stroke_4dp);
                holder.actionView.setTextColor(context.getResources().getColor(R.color.gray));
            }
        } else {
            Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.add_focus_white);
            drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f), ScreenUtils
                    .dipToPx(HSingApplication.getInstance(), 11.67f)));
            // From API 17 on, the icon is set as a relative drawable, so it sits at the start edge
            // in right-to-left layouts too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                holder.actionView.setCompoundDrawablesRelative(drawable, null, null, null);
            } else {
                holder.actionView.setCompoundDrawables(drawable, null, null, null);
            }
            holder.actionView.setCompoundDrawablePadding(ScreenUtils.dipToPx(
                    HSingApplication.getInstance(), 4f));
            holder.actionView.setText(ResourceManager.getInstance().getString(R.string.add_focus));
            holder.actionView.setBackgroundResource(R.drawable.selector_orange_click_btn);
            holder.actionView.setTextColor(context.getResources().getColor(R.color.pure_white));
        }

        // The tag holds the position at bind time; onClick unboxes it, so every view wired here
        // must carry an Integer tag.
        if (actionClickListener != null) {
            holder.actionView.setTag(position);
            holder.actionView.setOnClickListener(this);
        }
        if (itemClickListener != null) {
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
        }
        
        // Normally the button is a fixed 69.33 dp wide. For the special channel it wraps its text
        // and gets 6.66 dp of padding on each side.
        RelativeLayout.LayoutParams actionLp = (RelativeLayout.LayoutParams) holder.actionView.getLayoutParams();
        if (!ApiConfig.isSpecialChannel()) {
            actionLp.width = ScreenUtils.dipToPx(69.33f);
        } else {
            actionLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.actionView.setPadding(ScreenUtils.dipToPx(6.66f), 0, ScreenUtils.dipToPx(6.66f), 0);
        }
        holder.actionView.setLayoutParams(actionLp);
        holder.actionView.requestLayout();
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_userinfo_item, parent, false);
        return new FocusUserViewHolder(view, viewStyle);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            int position = (Integer)v.getTag();
            if (actionClickListener != null) {
                actionClickListener.onActionClick(v, position);
            }
        } else {
            int position = (Integer)v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        }
    }

    @Override
    protected int getItemType(int position) {
        return -101;
    }
}
