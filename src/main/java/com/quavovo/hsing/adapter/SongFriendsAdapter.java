/*
 * Binds a list of song posts (SongFriendsCircleItem) into a RecyclerView, with optional header
 * rows placed ahead of the posts depending on listType. When listType is 1 there is one
 * launch-chorus header at adapter position 0. When listType is 7 there is one clan-best header per
 * entry of clanBestItems, and the constructor points that list at the same list as the posts.
 * getItemType, createItemViewHolder and bindItemViewHolder use getHeaderCount to turn an adapter
 * position into a post index. Row buttons send clicks through onClick/onLongClick, which pass the
 * view id and an Integer tag on to the registered listeners. A follow tap saves a seconds
 * timestamp as a request id, and onEvent, subscribed to event 3110 until unregister is called,
 * shows a toast and refreshes only when a reply carries that id.
 */
package com.quavovo.hsing.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.ItemLongClickListener;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.SongFriendsShareDialog;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ReportManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SpanLinkMovementMethod;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.ClanTagView;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LinkSpan;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.ToastUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SongFriendsAdapter extends BaseLoadMoreAdapter implements OnClickListener, OnLongClickListener, EventBus.EventSubscriber {
    /**
     * View types returned by getItemType: one header type covers both the launch-chorus row and
     * the clan-best rows, and MV posts get their own layout.
     */
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_NORMAL = 2;
    private static final int ITEM_TYPE_MV = 3;
    /**
     * Values of SongFriendsCircleItem.mMode that bindItem switches on to choose which chorus and
     * counter views are shown.
     */
    private static final int DISPLAY_MODE_NORMAL = 0;
    private static final int DISPLAY_MODE_PARTNER_CHORUS = 1;
    private static final int DISPLAY_MODE_JOIN_CHORUS = 2;

    /**
     * Application context, not an Activity, so popups that need a window are built on
     * ActivityNavigator.getTopActivity() instead.
     */
    protected Context context;

    /**
     * Posts in display order; a post's index here, not its adapter position, is what row views
     * carry as their tag.
     */
    protected ArrayList<SongFriendsCircleItem> items;
    /**
     * Selects header layout and row controls: 1 adds the launch-chorus header and stick controls,
     * 2 shows the cancel-collect button and hides the privacy icon, 5 hides gifts when editable, 6
     * hides the partner row, and 7 adds clan-best headers and best/stick controls.
     */
    private int listType = 1;
    /**
     * Counters drawn only in the launch-chorus header; updateLaunchChorus sets them and rebinds
     * position 0.
     */
    private int chorusCount = 0, worksAmount = 0;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private SongFriendsShareDialog sharePopup;
    /**
     * When true, the feed shows owner controls such as delete and stick in place of the gift
     * counter; the exact set depends on listType.
     */
    private boolean editable = true;
    /**
     * String forms of post indices whose description the user expanded, such as "3" for index 3;
     * keyed by index, so it stays aligned with a post only while the list is unchanged.
     */
    private List<String> expandedPositions;
    /**
     * Source of the clan-best header rows for listType 7; its size is the header count, so with
     * the constructor's aliasing a list of 4 posts yields 4 headers ahead of the same 4 posts.
     */
    private ArrayList<SongFriendsCircleItem> clanBestItems;
    /**
     * One span instance reused by every bindDescription call to color the user's description text.
     */
    private ForegroundColorSpan descColorSpan = new ForegroundColorSpan(0xFF333333);
    /**
     * Seconds-since-epoch id of the latest follow request; onEvent ignores replies whose tag
     * differs, so only the newest request produces a toast and refresh.
     */
    private int focusRequestTime;

    /**
     * Stores the list both here and in the base class, then aliases clanBestItems to it before
     * registering for events, so getHeaderCount is ready before any row is bound.
     */
    public SongFriendsAdapter(ArrayList<SongFriendsCircleItem> items, int listType, boolean editable) {
        context = HSingApplication.getInstance();
        this.items = items;
        // The base class counts rows and places the footer from its own copy of the list.
        setItems(items);
        this.listType = listType;
        this.editable = editable;
        setClanBestList(this.items);
        expandedPositions = new ArrayList<>();
        // Event id 3110 matches the id passed to focusUserAsync in bindItem; the subscription
        // lasts until unregister() is called.
        EventBus.getInstance().register(this, new int[]{3110});
    }

    @Override
    public int getHeaderCount() {
        if(listType == 1){
            return 1;
        }else if (listType == 7) {
            if (clanBestItems != null) {
                return clanBestItems.size();
            }
        }
        return 0;
    }

    /**
     * Index into items, so callers must subtract getHeaderCount from an adapter position first.
     */
    public SongFriendsCircleItem getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getItemCount() {
        if (getListSize() == 0) {
            return getHeaderCount();
        }
        return super.getItemCount();
    }

    /**
     * Removes the subscription made in the constructor; after this, follow replies no longer toast
     * or refresh.
     */
    public void unregister() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        ItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onItemClick(v.getId(), (Integer) v.getTag());
        }

        // The join-chorus analytics event is sent whether or not a listener is set.
        int id = v.getId();
        if (id == R.id.song_friends_item_join_chorus) {
            Analytics.reportTypedEvent("home_circle_chorus_join","");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ItemLongClickListener listener = itemLongClickListener;
        if (listener != null) {
            listener.onItemLongClick(v.getId(), (Integer) v.getTag());
            return true;
        }
        return false;
    }

    /**
     * Position 0 is the launch-chorus header only when listType is 1; otherwise this rebinds
     * whatever row sits at 0.
     */
    public void updateLaunchChorus(int count, int amount) {
        chorusCount = count;
        worksAmount = amount;
        notifyItemChanged(0);
    }

    /**
     * Keeps at most one share popup by dismissing the previous one first; if no Activity is on
     * top, nothing is shown and the field stays null.
     */
    private void showSharePopup(View view, SongFriendsCircleItem item) {
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup = null;
        }
        Activity activity = ActivityNavigator.getTopActivity();
        if (activity != null) {
            sharePopup = new SongFriendsShareDialog(activity, item);
            sharePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Forwards results to the open share popup, which may have started another Activity; without a
     * popup the result is dropped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != this.sharePopup) {
            this.sharePopup.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener clickListener) {
        itemLongClickListener = clickListener;
    }

    /**
     * Only replaces the reference; callers must notify the adapter themselves, since header count
     * and positions change with it.
     */
    public void setClanBestList(ArrayList<SongFriendsCircleItem> item) {
        clanBestItems = item;
    }

    @Override
    protected int getItemType(int pos) {
        if(listType == 1&&pos==0){
            return ITEM_TYPE_HEADER;
        }
        if(listType == 7&&clanBestItems!=null&&getHeaderCount()>pos){

            return ITEM_TYPE_HEADER;
        }
        if (getItem(pos - getHeaderCount()).mType == 1) {
            return ITEM_TYPE_MV;
        }
        return ITEM_TYPE_NORMAL;
    }

    @Override
    protected ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                if(listType == 1){
                    v = LayoutInflater.from(context).inflate(R.layout.item_launch_chorus, parent, false);
                    return new LaunchChorusViewHolder(v);
                }else if(listType == 7){
                    v = LayoutInflater.from(context).inflate(R.layout.song_friends_item_clan_best, parent, false);
                    return new ClanBestViewHolder(v);
                }
            case ITEM_TYPE_NORMAL:
                v = LayoutInflater.from(context).inflate(R.layout.song_friends_item, parent, false);
                return new ItemViewHolder(v);
            case ITEM_TYPE_MV:
                v = LayoutInflater.from(context).inflate(R.layout.song_friends_item_mv, parent, false);
                return new MvViewHolder(v);
            default:
                return null;
        }
    }

    @Override
    protected void bindItemViewHolder(ViewHolder holder, final int position) {
        if (getItemType(position) != ITEM_TYPE_HEADER) {        //item
            int pos = position - getHeaderCount();
            bindItem(((ItemViewHolder) holder), pos);

        } else {
            if(listType == 1){
                LaunchChorusViewHolder vh = (LaunchChorusViewHolder) holder;
                // Tag 0 gives onClick an Integer to pass to the listener for the launch header.
                vh.layout.setOnClickListener(this);
                vh.layout.setTag(0);
                vh.countText.setText(String.valueOf(chorusCount));
                // The amount is passed as a string into the works_amount format resource.
                vh.worksAmountText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.works_amount), "" + worksAmount));
            }else if(listType == 7){
                bindClanBest((ClanBestViewHolder) holder,position);
            }

        }
    }

    /**
     * Fills a recycled post row in stages: clears styling left by the previous post, applies the
     * display mode, shows controls by listType and editable, binds user, counters and description,
     * then schedules layout work that needs measured sizes.
     */
    private void bindItem(final ItemViewHolder holder, final int position) {
        // Noble decoration is reset to off first so a recycled row never keeps a previous user's
        // styling when the new post has no partner or its partner row is hidden.
        if(holder.nickLayout!=null){
            holder.nickLayout.setNobleIcon(false, 0);
            holder.nickLayout.applyNickStyle(false, 0);
        }
        if(holder.chorusNickLayout!=null){
            holder.chorusNickLayout.setNobleIcon(false, 0);
            holder.chorusNickLayout.applyNickStyle(false, 0);
        }
        if(holder.headView!=null){
            holder.headView.setNobleScale(false, 0);
        }
        if(holder.chorusPortrait!=null){
            holder.chorusPortrait.setNobleScale(false, 0);
        }
        final SongFriendsCircleItem item = items.get(position);
        holder.layout.setOnClickListener(this);
        holder.layout.setTag(position);
        // An mMode outside 0–2 matches no case and leaves these views as the recycled row had
        // them.
        switch (item.mMode) {
            case DISPLAY_MODE_NORMAL:
                holder.chorusLayout.setVisibility(View.GONE);
                holder.joinChorusText.setVisibility(View.GONE);
                holder.chorusCountText.setVisibility(View.GONE);
                holder.tipText.setVisibility(View.GONE);
                holder.heardText.setVisibility(View.VISIBLE);
                holder.goodText.setVisibility(View.VISIBLE);
                // Plain MV posts reuse tipText as an MV badge; other plain posts keep it hidden.
                if(item.mType == 1){
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipText.setText(ResourceManager.getInstance().getString(R.string.mv));
                    holder.tipText.setBackgroundResource(R.drawable.shape_tag_mv);
                }
                break;
            case DISPLAY_MODE_PARTNER_CHORUS:
                holder.joinChorusText.setVisibility(View.GONE);
                holder.chorusCountText.setVisibility(View.GONE);
                holder.tipText.setVisibility(View.VISIBLE);
                holder.heardText.setVisibility(View.VISIBLE);
                holder.goodText.setVisibility(View.VISIBLE);
                if(item.mType == 1){
                    holder.tipText.setBackgroundResource(R.drawable.tag_chorus_mv2);
                    holder.tipText.setText(ResourceManager.getInstance().getString(R.string.mv_chorus));
                }else {
                    holder.tipText.setBackgroundResource(R.drawable.tag_chorus2);
                    holder.tipText.setText(ResourceManager.getInstance().getString(R.string.chorus));
                }
                // The partner row needs partner info and is never shown for listType 6; otherwise
                // it is hidden.
                if(item.mPartnerUserInfo!=null&&listType != 6){
                    holder.chorusLayout.setVisibility(View.VISIBLE);
                    holder.chorusPortrait.setNobleScale(item.mPartnerUserInfo.isNoble(), item.mPartnerUserInfo.nb_type);
                    holder.chorusNickLayout.setNickText(item.mPartnerUserInfo.nick, item.mPartnerUserInfo.isVip());

                    // Non-VIP partner nicknames are drawn in gray.
                    if(!item.mPartnerUserInfo.isVip()){
                        holder.chorusNickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
                    }
                    holder.chorusNickLayout.setIdentity(item.mPartnerUserInfo.mIdentity);
                    holder.chorusNickLayout.setSingerLevel(item.mPartnerUserInfo.singerLv);
                    holder.chorusNickLayout.setNobleIcon(item.mPartnerUserInfo.isNoble(), item.mPartnerUserInfo.nb_type);
                    holder.chorusNickLayout.setSingerTitle(item.mPartnerUserInfo.singerTitleLv);
                    holder.chorusNickLayout.getNickTextView().setMaxEms(10);
                    holder.chorusNickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.67f);
                    holder.chorusNickLayout.applyNickStyle(item.mPartnerUserInfo.isNoble(), item.mPartnerUserInfo.nb_type);

                    holder.chorusPortrait.setAvatarUrl(item.mPartnerUserInfo.getSmallHeadImg());
                    holder.chorusPortrait.setVipInfo(item.mPartnerUserInfo.isVip(), item.mPartnerUserInfo.mVipLevel, item.mPartnerUserInfo.mIdentity);
                    holder.chorusPortrait.setIdentity(item.mPartnerUserInfo.mIdentity);
                    // Opens the partner's user space by uid from the application context.
                    holder.chorusPortrait.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, UserSpaceActivity.class);
                            intent.putExtra("uid", item.mPartnerUserInfo.uid);
                            ActivityNavigator.startActivitySafely(context, intent);
                        }
                    });
                    // The follow button appears only for partners the user does not already follow
                    // and who are not the current user.
                    if(!FriendManager.getInstance().isFocused(item.mPartnerUserInfo.uid)&&item.mPartnerUserInfo.uid!= HSingApplication.getInstance().getUid()){
                        holder.chorusFocusText.setVisibility(View.VISIBLE);
                        holder.chorusFocusText.setText(ResourceManager.getInstance().getString(R.string.focus));
                        holder.chorusFocusText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The seconds timestamp becomes the request id returned in the
                                // event tag; two taps within the same second share an id.
                                focusRequestTime = (int)(System.currentTimeMillis()/1000l);
                                FriendManager.getInstance().focusUserAsync(item.mPartnerUserInfo.uid,3110,focusRequestTime,null);
                            }
                        });
                    }else {
                        holder.chorusFocusText.setVisibility(View.GONE);
                    }
                }else {
                    holder.chorusLayout.setVisibility(View.GONE);
                }

                break;
            case DISPLAY_MODE_JOIN_CHORUS:
                holder.chorusLayout.setVisibility(View.GONE);
                holder.joinChorusText.setVisibility(View.VISIBLE);
                holder.chorusCountText.setVisibility(View.VISIBLE);
                holder.tipText.setVisibility(View.GONE);
                holder.heardText.setVisibility(View.INVISIBLE);
                holder.goodText.setVisibility(View.GONE);
                break;
        }

        // The tag chip shows only when a tag name exists and the post allows it; a chip without a
        // URL gets its listener cleared so a recycled row's old link cannot fire.
        if (!TextUtils.isEmpty(item.mTagName)) {
            if (item.isShowTag()) {
                holder.songTagLayout.setVisibility(View.VISIBLE);
                holder.songTagText.setText(StringUtils.appendEllipsis(item.mTagName));
                if (!TextUtils.isEmpty(item.mTagUrl)) {
                    holder.songTagLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, BaseWebViewActivity.class);
                            intent.putExtra("base_webview_url", item.mTagUrl);
                            ActivityNavigator.startActivitySafely(context, intent);
                            // The tag-click report is sent only from listType 1; the analytics
                            // event is sent for every listType.
                            if (listType == 1) {
                                ReportManager.getInstance().reportTagClick(item.mAid, 2);
                            }
                            Analytics.reportTypedEvent("home_circle_activity","");
                        }
                    });
                } else {
                    holder.songTagLayout.setOnClickListener(null);
                }
            } else {
                holder.songTagLayout.setVisibility(View.GONE);
            }
        } else {
            holder.songTagLayout.setVisibility(View.GONE);
        }

        // These buttons always get the post index as tag, while their visibility depends on
        // listType and editable below.
        holder.otherText.setOnClickListener(this);
        holder.otherText.setTag(position);
        holder.deleteView.setOnClickListener(this);
        holder.deleteView.setTag(position);
        if (listType == 2) {
            holder.otherText.setVisibility(View.VISIBLE);
            holder.otherText.setText(ResourceManager.getInstance().getString(R.string.cancel_collect));
            holder.deleteView.setVisibility(View.GONE);
        } else if (editable) {
            holder.otherText.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.otherText.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
        }
        holder.beTopText.setOnClickListener(this);
        holder.beTopText.setTag(position);
        // Stuck posts get a badge numbered from 1, so index 0 shows 1 in the prop_song format,
        // plus an 8.67 dp shift: line1 moves up and itemBg moves down by that amount.
        if (listType == 1) {
            if (editable) {
                holder.giftText.setVisibility(View.INVISIBLE);
                holder.beTopText.setVisibility(View.VISIBLE);
            } else {
                holder.giftText.setVisibility(View.VISIBLE);
                holder.beTopText.setVisibility(View.GONE);
            }
            if (item.isStick()) {
                holder.propSongText.setVisibility(View.VISIBLE);
                holder.propSongText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.prop_song), (position + 1)));
                RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) holder.line1.getLayoutParams();
                params0.topMargin = -ScreenUtils.dipToPx(8.67f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemBg.getLayoutParams();
                params.topMargin = ScreenUtils.dipToPx(8.67f);
                holder.beTopText.setText(ResourceManager.getInstance().getString(R.string.cancel_be_top));
            } else {
                // The non-stuck branch sets both margins back to 0 so a recycled row does not keep
                // the shift.
                holder.propSongText.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) holder.line1.getLayoutParams();
                params0.topMargin = 0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemBg.getLayoutParams();
                params.topMargin = 0;
                holder.beTopText.setText(ResourceManager.getInstance().getString(R.string.be_top));
            }

        } else if (listType == 7) {
            // For listType 7, editable shows stick and best controls; the best branches below then
            // hide deleteView in every case.
            if (editable) {
                holder.giftText.setVisibility(View.INVISIBLE);
                holder.beTopText.setVisibility(View.VISIBLE);
                holder.otherText.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.VISIBLE);
            } else {
                holder.giftText.setVisibility(View.VISIBLE);
                holder.beTopText.setVisibility(View.GONE);
                holder.otherText.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.GONE);
            }
            if (item.isClanStick()) {
                holder.beTopText.setText(ResourceManager.getInstance().getString(R.string.cancel_be_top));
            } else {
                holder.beTopText.setText(ResourceManager.getInstance().getString(R.string.be_top));
            }
            // The best state chooses between the cancel-best and set-best labels on otherText and
            // shows the best icon.
            if (item.isClanBest()) {
                holder.clanBestIcon.setVisibility(View.VISIBLE);
                holder.otherText.setText(ResourceManager.getInstance().getString(R.string.cancel_best));
                holder.deleteView.setVisibility(View.GONE);
            } else {
                holder.clanBestIcon.setVisibility(View.GONE);
                holder.otherText.setText(ResourceManager.getInstance().getString(R.string.set_best));
                holder.deleteView.setVisibility(View.GONE);
            }
            holder.propSongText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) holder.line1.getLayoutParams();
            params0.topMargin = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemBg.getLayoutParams();
            params.topMargin = 0;
            // The top divider is hidden only on the first post.
            if(position==0){
                holder.line1.setVisibility(View.GONE);
            } else {
                holder.line1.setVisibility(View.VISIBLE);
            }
        } else {
            // For other list types, gifts are hidden when listType is 5 and editable, or when
            // listType is 2; stick controls never appear.
            if (listType == 5 && editable) {
                holder.giftText.setVisibility(View.INVISIBLE);
            } else if (listType == 2) {
                holder.giftText.setVisibility(View.INVISIBLE);
            } else {
                holder.giftText.setVisibility(View.VISIBLE);
            }
            if(position==0){
                holder.line1.setVisibility(View.GONE);
            } else {
                holder.line1.setVisibility(View.VISIBLE);
            }
            holder.beTopText.setVisibility(View.GONE);
            holder.propSongText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) holder.line1.getLayoutParams();
            params0.topMargin = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemBg.getLayoutParams();
            params.topMargin = 0;
        }

        // The poster's nickname and avatar decoration are bound the same way as the partner's, but
        // without the gray color for non-VIP users.
        holder.headView.setNobleScale(item.mUserInfo.isNoble(), item.mUserInfo.nb_type);
        holder.nickLayout.setNickText(item.mUserInfo.nick, item.mUserInfo.isVip());

        holder.nickLayout.applyNickStyle(item.mUserInfo.isNoble(), item.mUserInfo.nb_type);
        holder.nickLayout.setIdentity(item.mUserInfo.mIdentity);
        holder.nickLayout.setSingerLevel(item.mUserInfo.singerLv);
        holder.nickLayout.setNobleIcon(item.mUserInfo.isNoble(), item.mUserInfo.nb_type);
        holder.nickLayout.setSingerTitle(item.mUserInfo.singerTitleLv);
        holder.nickLayout.getNickTextView().setMaxEms(10);
        // Clan tags are bound outside listType 7; the wrapper keeps ClanTagView's own click
        // handling and adds an analytics event.
        if(listType != 7){
            holder.clanTag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.clanTag.onClick(v);
                    Analytics.reportTypedEvent("home_circle_family","");
                }
            });
            // A fid of 0 means no clan, and the tag is bound with empty text.
            if(item.mUserInfo.fid!=0){
                holder.clanTag.bind(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.clan_tag_s), item.mUserInfo.familyName), context.getResources().getColor(R.color.blue_gray), item.mUserInfo.fid);
            }else {
                holder.clanTag.bind("", context.getResources().getColor(R.color.blue_gray), item.mUserInfo.fid);
            }
        }

        // Chorus modes narrow the nickname from 10 to 6 ems to leave room for the chorus views.
        if(item.mMode != DISPLAY_MODE_NORMAL){
            holder.nickLayout.getNickTextView().setMaxEms(6);
        }

        //富豪等级
        if (ApiConfig.isSpecialChannel() && item.mUserInfo.richLv != 0) {
            // Passing 0 in the else branch clears a level left on a recycled row.
            holder.nickLayout.setRichLv(item.mUserInfo.richLv);
        } else {
            holder.nickLayout.setRichLv(0);
        }

        //设置勋章
        holder.nickLayout.setRecentMadel(item.mUserInfo.recentMedals);

        // Counters go through StringUtils.formatCount; gift and comment buttons also carry the
        // post index for onClick.
        holder.songNameText.setText(item.mSong.getSongName());
        holder.heardText.setText(StringUtils.formatCount(item.mListenCount));
        holder.giftText.setText(StringUtils.formatCount(item.mCoinsCount));
        holder.giftText.setOnClickListener(this);
        holder.giftText.setTag(position);
        holder.commentText.setText(StringUtils.formatCount(item.mCommentCount));

        holder.commentText.setOnClickListener(this);

        holder.commentText.setTag(position);
        holder.goodText.setText(StringUtils.formatCount(item.mPraiseCount));
        holder.shareText.setText(StringUtils.formatCount(item.mShareCount));
        // The share button does not go through onClick; it opens the popup with this post.
        holder.shareText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSharePopup(view ,item);
            }
        });
        // The chorus count is formatted and passed into the chorus_count_s format resource.
        holder.chorusCountText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.chorus_count_s), StringUtils.formatCount(item.mChorusCount)));
        // The privacy icon follows isPrivacy, except in listType 2, where the check after
        // bindDescription always hides it.
        if(item.isPrivacy()){
            holder.onlySelfIcon.setVisibility(View.VISIBLE);
        }else {
            holder.onlySelfIcon.setVisibility(View.GONE);
        }
        holder.timeText.setText(TimeFormatter.formatRelativeWithDateTime(context, item.mCreateAt));
        bindDescription(holder, item);
        if(listType == 2){
            holder.onlySelfIcon.setVisibility(View.GONE);
        }

        // Posted so getLineCount runs after the text is laid out; before layout it can report 0
        // and the toggle would never appear.
        holder.descText.post(new Runnable() {
            @Override
            public void run() {
                // More than 5 lines shows the toggle; the saved state for this index decides
                // whether the text starts expanded or clipped to 5 lines.
                if(holder.descText.getLineCount()>5){
                    holder.showAllDescText.setVisibility(View.VISIBLE);
                    boolean isExpanded = false;
                    for (String pos : expandedPositions) {
                        if (pos.equals(String.valueOf(position))) {
                            isExpanded = true;
                            break;
                        }
                    }

                    holder.showAllDescText.setTag(isExpanded);
                    if (isExpanded) {
                        holder.descText.setSingleLine(false);
                        holder.showAllDescText.setText(ResourceManager.getInstance().getString(R.string.hide_desc));
                    } else {
                        holder.descText.setMaxLines(5);
                        holder.showAllDescText.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
                    }
                }else {
                    holder.showAllDescText.setVisibility(View.GONE);
                }
            }
        });

        // The tag holds the expanded state; null counts as collapsed. Expanding records the index
        // string, for example "2", so a rebind restores it, and collapsing removes it.
        holder.showAllDescText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null || !(boolean) v.getTag()) {
                    holder.descText.setSingleLine(false);
                    holder.showAllDescText.setText(ResourceManager.getInstance().getString(R.string.hide_desc));
                    holder.showAllDescText.setTag(true);
                    expandedPositions.add(String.valueOf(position));
                } else {
                    holder.descText.setMaxLines(5);
                    holder.showAllDescText.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
                    holder.showAllDescText.setTag(false);
                    expandedPositions.remove(String.valueOf(position));
                }
            }
        });

        // Only the current user's own works widen the join text.
        if (HSingApplication.getInstance().getUid() == item.mUid) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.joinChorusText.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.joinChorusText.setLayoutParams(params);
            holder.joinChorusText.setText(ResourceManager.getInstance().getString(R.string.chorus));
        } else {
            holder.joinChorusText.setText(ResourceManager.getInstance().getString(R.string.chorus));
        }
        // The join-chorus tag is the post index, and clicks go through onClick, which also sends
        // the join analytics event.
        holder.joinChorusText.setTag(position);
        holder.joinChorusText.setFocusable(false);
        holder.joinChorusText.setOnClickListener(this);

        holder.headView.setAvatarUrl(item.mUserInfo.getSmallHeadImg());
        holder.headView.setVipInfo(item.mUserInfo.isVip(), item.mUserInfo.mVipLevel, item.mUserInfo.mIdentity);

        holder.headView.setIdentity(item.mUserInfo.mIdentity);
        // MV covers are kept square: if the icon has no width yet, a posted runnable sets its
        // height to its measured width, so a 300 px wide icon becomes 300 px tall.
        if(item.mType == 1&&holder instanceof  MvViewHolder){

            if (holder.songIcon.getWidth()==0){
                holder.songIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params=holder.songIcon.getLayoutParams();
                        params.height=holder.songIcon.getWidth();
                        holder.songIcon.setLayoutParams(params);
                    }
                });

            }
            ImageLoader.getInstance().displayImage(
                    item.mMVCover, holder.songIcon,
                    HSingApplication.optionsListBg);
        }
    }

    /**
     * Looks up each row view once and sets its starting text; the same fields serve the MV layout
     * through MvViewHolder, so both layouts must contain these ids.
     */
    class ItemViewHolder extends ViewHolder {
        RelativeLayout layout;
        TextView tipText;
        TextView chorusCountText;
        TextView joinChorusText;
        GiftSenderView headView;
        NickLayout nickLayout;
        TextView songNameText;
        TextView heardText;
        TextView giftText;
        TextView commentText;
        TextView goodText;
        TextView descText;
        ImageView onlySelfIcon;
        TextView timeText;
        TextView shareText;
        TextView otherText;
        View deleteView;
        TextView showAllDescText;
        TextView songTagText;
        RelativeLayout songTagLayout;
        ImageView songIcon;
        TextView propSongText;
        TextView beTopText;
        View line1;
        ImageView itemBg;
        ImageView clanBestIcon;
        ClanTagView clanTag;
        RelativeLayout chorusLayout;
        GiftSenderView chorusPortrait;
        NickLayout chorusNickLayout;
        TextView chorusFocusText;
        TextView chorusTagText;

        public ItemViewHolder(View v) {
            super(v);
            layout = (RelativeLayout) v.findViewById(R.id.song_friends_layout);
            tipText = (TextView) v.findViewById(R.id.song_friends_item_tip_tv);
            tipText.setText(ResourceManager.getInstance().getString(R.string.works_share_mv2_chrous));
            chorusCountText = (TextView) v.findViewById(R.id.song_friends_item_chorus_count);
            chorusCountText.setText(ResourceManager.getInstance().getString(R.string.chorus_count));
            joinChorusText = (TextView) v.findViewById(R.id.song_friends_item_join_chorus);
            headView = (GiftSenderView) v.findViewById(R.id.song_friends_item_head);
            nickLayout = (NickLayout) v.findViewById(R.id.nick_layout);
            songNameText = (TextView) v.findViewById(R.id.song_friends_item_song_name);
            heardText = (TextView) v.findViewById(R.id.song_friends_item_heard);
            giftText = (TextView) v.findViewById(R.id.song_friends_item_gift);
            commentText = (TextView) v.findViewById(R.id.song_friends_item_comment);
            goodText = (TextView) v.findViewById(R.id.song_friends_item_good);
            descText = (TextView) v.findViewById(R.id.song_friends_item_desc);
            onlySelfIcon = (ImageView) v.findViewById(R.id.song_friends_item_onlySelfCanSee);
            timeText = (TextView) v.findViewById(R.id.song_friends_item_time);
            shareText = (TextView) v.findViewById(R.id.song_friends_item_share);
            // The info layout is found here but not stored in a field.
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.song_friends_item_info_layout);
            otherText = (TextView) v.findViewById(R.id.song_friends_other);
            otherText.setVisibility(View.GONE);
            deleteView = v.findViewById(R.id.song_friends_delete);
            showAllDescText = (TextView) v.findViewById(R.id.song_show_all_desc);
            showAllDescText.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
            songTagText = (TextView) v.findViewById(R.id.song_tag);
            songTagLayout = (RelativeLayout) v.findViewById(R.id.song_tag_rl);
            songIcon = (ImageView) v.findViewById(R.id.song_friends_song_icon);
            propSongText = (TextView) v.findViewById(R.id.prop_song);
            propSongText.setText(ResourceManager.getInstance().getString(R.string.prop_song));
            beTopText = (TextView) v.findViewById(R.id.song_friends_be_top);
            beTopText.setText(ResourceManager.getInstance().getString(R.string.be_top));
            line1 = v.findViewById(R.id.line_1);
            itemBg = (ImageView) v.findViewById(R.id.song_friends_item_bg);
            clanBestIcon = (ImageView) v.findViewById(R.id.song_friends_item_best);
            clanTag = (ClanTagView) v.findViewById(R.id.song_friends_item_clan);
            chorusLayout = (RelativeLayout) v.findViewById(R.id.chorus_layout);
            chorusPortrait = (GiftSenderView) v.findViewById(R.id.chorus_portrait);
            chorusNickLayout = (NickLayout) v.findViewById(R.id.chorus_nick_layout);
            chorusFocusText = (TextView) v.findViewById(R.id.chrous_foucs);
            chorusTagText = (TextView) v.findViewById(R.id.chorus_tag);
            chorusTagText.setText(ResourceManager.getInstance().getString(R.string.chrous_people));
        }

    }
    /**
     * Built on the MV layout and sets the same starting texts again; deleteView starts visible,
     * but bindItem sets its visibility on every bind.
     */
    class MvViewHolder extends ItemViewHolder{

        public MvViewHolder(View v) {
            super(v);
            chorusCountText.setText(ResourceManager.getInstance().getString(R.string.chorus_count));
            showAllDescText.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
            beTopText.setText(ResourceManager.getInstance().getString(R.string.be_top));
            otherText.setVisibility(View.GONE);
            deleteView.setVisibility(View.VISIBLE);
            propSongText.setText(ResourceManager.getInstance().getString(R.string.prop_song));
            tipText.setText(ResourceManager.getInstance().getString(R.string.works_share_mv2_chrous));
        }
    }

    /**
     * Clan-best header row; bindClanBest swaps which of its three divider lines show, depending on
     * whether it is the last header.
     */
    class ClanBestViewHolder extends ViewHolder {
        View rootView;
        RoundImageView1 portrait;
        TextView songName;
        NickLayout nickLayout;
        View line1;
        View line2;
        View line3;

        public ClanBestViewHolder(View v) {
            super(v);
            rootView = v;
            portrait = (RoundImageView1) v.findViewById(R.id.portrait_iv);
            songName = (TextView) v.findViewById(R.id.song_name_tv);
            nickLayout = (NickLayout) v.findViewById(R.id.nick_layout);
            View line0 = v.findViewById(R.id.line0);
            line1 = v.findViewById(R.id.line1);
            line2 = v.findViewById(R.id.line2);
            line3 = v.findViewById(R.id.line3);
        }
    }

    /**
     * Launch-chorus header; its layout view takes the click and the two counters come from
     * updateLaunchChorus.
     */
    class LaunchChorusViewHolder extends ViewHolder {

        RelativeLayout layout;
        TextView countText;
        TextView worksAmountText;
        TextView titleText;

        public LaunchChorusViewHolder(View v) {
            super(v);
            layout = (RelativeLayout) v.findViewById(R.id.launch_chorus_layout);
            countText = (TextView) v.findViewById(R.id.launch_chorus_count);
            worksAmountText = (TextView) v.findViewById(R.id.works_amount_tv);
            titleText = (TextView) v.findViewById(R.id.tv_launch_chorus_title);
            titleText.setText(ResourceManager.getInstance().getString(R.string.launch_chorus_title));
        }

    }

    /**
     * Builds the description as one spannable: an optional prefix, either a clickable topic link
     * or a gray chorus-mode label, followed by the trimmed description colored with descColorSpan.
     * colorEnd records where the prefix ends so the color starts right after it.
     */
    private void bindDescription(ItemViewHolder holder, SongFriendsCircleItem item) {
        SpannableStringBuilder desc = new SpannableStringBuilder();
        int colorEnd = 0;
        boolean hasTopic = false;
        if (!TextUtils.isEmpty(item.mSong.tagName) && !TextUtils.isEmpty(item.mSong.tagUrl)) {
            hasTopic = true;
            colorEnd = item.mSong.tagName.length();
            desc.append(item.mSong.tagName);
            desc.setSpan(new LinkSpan(item.mSong.tagUrl, context), 0, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (item.mMode == DISPLAY_MODE_JOIN_CHORUS) {
            // The label ends with a full-width colon, and its length sets colorEnd, so with a
            // 2-character mode name the description span starts at 3.
            String modeText = ResourceManager.getInstance().getString(R.string.sing_mode_chorus) + "：";
            colorEnd = modeText.length();
            desc.append(modeText);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.gray));
            desc.setSpan(colorSpan, 0, modeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!TextUtils.isEmpty(item.mDesc)) {
            holder.descText.setVisibility(View.VISIBLE);
            // Runs of three or more line breaks collapse to two, CRLF first and then LF, so
            // "a\n\n\n\nb" becomes "a\n\nb"; trimming happens before the length is read, so the
            // span covers exactly the appended text.
            String descStr1 = item.mDesc.replaceAll("(\r\n){3,}", "\r\n\r\n");
            String descStr = descStr1.replaceAll("\n{3,}", "\n\n").trim();
            desc.append(descStr);
            desc.setSpan(descColorSpan, colorEnd, colorEnd + descStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.descText.setText(desc);
        } else if (hasTopic) {
            holder.descText.setText(desc);
        } else {
            holder.descText.setText(ResourceManager.getInstance().getString(R.string.public_solo_hint)+"《" + item.mSong.getSongName() + "》");
        }

        // Needed for the LinkSpan in the topic prefix to receive taps.
        holder.descText.setMovementMethod(SpanLinkMovementMethod.getInstance());
    }

    /**
     * Header rows come first, so the adapter position is also the index into clanBestItems; the
     * row is tagged with it for both click and long-click listeners.
     */
    private void bindClanBest(ClanBestViewHolder holder, int position) {
        SongFriendsCircleItem item = clanBestItems.get(position);
        holder.rootView.setOnClickListener(this);
        holder.rootView.setOnLongClickListener(this);
        holder.rootView.setTag(position);
        ImageLoader.getInstance().displayImage(item.mUserInfo.getSmallHeadImg(), holder.portrait, HSingApplication.optionsPeopleRect);
        holder.songName.setText(item.mSong.songName);
        holder.nickLayout.setNickText(item.mUserInfo.nick, item.mUserInfo.isVip());
        if(!item.mUserInfo.isVip()){
            holder.nickLayout.getNickTextView().setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gray));
        }
        holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,13.67f);

        // The last header shows line2 and line3 in place of line1; with 3 entries, only position 2
        // takes this branch.
        if (position == clanBestItems.size() - 1) {
            holder.line1.setVisibility(View.GONE);
            holder.line2.setVisibility(View.VISIBLE);
            holder.line3.setVisibility(View.VISIBLE);
        } else {
            holder.line1.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.GONE);
            holder.line3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        if(message.success){
            int recodeTime = (int) message.tag;
            if(recodeTime == focusRequestTime){
                ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.has_focused));
                notifyDataSetChanged();
            }
        }
    }
}
