/*
 * Renders a one-to-one chat history in a RecyclerView, turning each message into one of several
 * row kinds: text, song and room shares, chorus and MV shares, KTV invites, clan invites, avatar
 * cards, a follow card, timestamps and VIP expiry notices. Each message carries its own
 * mItemViewType; onCreateViewHolder maps that number to a layout and holder class, and
 * onBindViewHolder maps it to a bind method that usually parses the JSON in msg.info. Rows from
 * the signed-in user use profile fields copied once in the constructor, while rows from the other
 * party use the UserInfo supplied later through setUserInfo. The adapter is itself the click and
 * long-click listener for the bound views: it tells views apart by id and reads back either a
 * position or a Boolean "is mine" flag from the view tag, then forwards to ChatActionListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.GiftSenderView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Application context from HSingApplication rather than an Activity; it is used for inflating,
     * for resource lookups and for starting activities from click handlers.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setListener runs; onClick and onLongClick do nothing while it is null.
     */
    private ChatActionListener listener;
    /**
     * The caller's list is stored by reference, not copied, so additions or removals made by the
     * caller appear only after the caller sends a notify call to this adapter.
     */
    private ArrayList<IMMessage> messages;
    /**
     * The other chat party. It stays null until setUserInfo runs. bindTextReceive returns early
     * while it is null, but the other receive-side binds read it directly, so setUserInfo must run
     * before any receive, invite, chorus, clan, avatar, focus or VIP-notice row is bound.
     */
    private UserInfo user;

    /**
     * These self* fields are a snapshot of the current user taken in the constructor. Later
     * changes to that user's noble, VIP or avatar data are not seen by this adapter instance.
     */
    private boolean selfNoble;
    private int selfNobleType;
    private String selfAvatarUrl;
    /**
     * Both selfIdentity and selfRole are read from mIdentity. The first goes to
     * GiftSenderView.setIdentity and the second is the third argument of setVipInfo, so the two
     * always hold the same value.
     */
    private int selfIdentity;
    private boolean selfVip;
    private int selfVipLevel;
    private int selfRole;

    /**
     * Whether the other party is VIP. It stays false until setUserInfo copies user.isVip().
     * Receive-side holder constructors and several binds read it to choose the VIP bubble
     * background.
     */
    private boolean receiveVip;


    /**
     * The constructor needs UserInfoManager to have a current user, because it calls
     * getCurrentUser() once for each self field and reads from the result without a null check.
     */
    public PrivateChatAdapter(ArrayList<IMMessage> messages) {
        super();
        // Set to false explicitly so that holders created before setUserInfo use the plain receive
        // bubble.
        receiveVip = false;
        this.context = HSingApplication.getInstance();
        this.inflater = LayoutInflater.from(this.context);
        this.messages = messages;

        this.selfNoble = UserInfoManager.getInstance().getCurrentUser().isNoble();
        this.selfNobleType = UserInfoManager.getInstance().getCurrentUser().nb_type;
        this.selfAvatarUrl = UserInfoManager.getInstance().getCurrentUser().getSmallHeadImg();
        this.selfIdentity = UserInfoManager.getInstance().getCurrentUser().mIdentity;
        this.selfVip = UserInfoManager.getInstance().getCurrentUser().isVip();
        this.selfVipLevel = UserInfoManager.getInstance().getCurrentUser().mVipLevel;
        this.selfRole = UserInfoManager.getInstance().getCurrentUser().mIdentity;
    }

    @Override
    public int getItemCount() {
        // Every entry in the list is a row, timestamps included, so the count equals the list
        // size.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind is stored on the message itself, not derived here; position must be a valid
        // index into messages.
        IMMessage msg = messages.get(position);
        return msg.mItemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A viewType that no case below lists leaves vh as null and returns it. Messages should
        // only carry the type numbers handled here.
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.item_private_chat_text_send, parent, false);
                vh = new TextSendViewHolder(view);
            }
            break;

            case 1: {
                View view = inflater.inflate(R.layout.item_private_chat_text_receive, parent, false);
                vh = new TextReceiveViewHolder(view);
            }
            break;

            // Types 2, 9, 11 and 15 share one layout and holder. onBindViewHolder sends all four
            // to bindSendShare, which then picks its text by msg.type, not by view type.
            case 2:
            case 9:
            case 11:
            case 15: {
                View view = inflater.inflate(R.layout.item_private_chat_share_send, parent, false);
                vh = new ShareSendViewHolder(view);
            }
            break;

            // Receive-side counterparts of 2, 9, 11 and 15, all bound by bindReceiveShare.
            case 3:
            case 10:
            case 12:
            case 16: {
                View view = inflater.inflate(R.layout.item_private_chat_share_receive, parent, false);
                vh = new ShareReceiveViewHolder(view);
            }
            break;

            case 4: {
                View view = inflater.inflate(R.layout.item_private_chat_invite_send, parent, false);
                vh = new InviteSendViewHolder(view);
            }
            break;

            case 5: {
                View view = inflater.inflate(R.layout.item_private_chat_invite_receive, parent, false);
                vh = new InviteReceiveViewHolder(view);
            }
            break;

            case 6: {
                View view = inflater.inflate(R.layout.item_private_chat_timestamp, parent, false);
                vh = new TimestampViewHolder(view);
            }
            break;

            // Types 7 and 8 reuse the share-receive layout but are bound by bindReceiveChorus
            // instead of bindReceiveShare.
            case 7: {
                View view = inflater.inflate(R.layout.item_private_chat_share_receive, parent, false);
                vh = new ShareReceiveViewHolder(view);
            }
            break;

            case 8: {
                View view = inflater.inflate(R.layout.item_private_chat_share_receive, parent, false);
                vh = new ShareReceiveViewHolder(view);
            }
            break;

            // Types 13 and 14 inflate different layouts into the same holder class. The layouts
            // use the same view ids, and the send or receive side is passed separately to
            // bindShareClan.
            case 13: {
                View view = inflater.inflate(R.layout.item_private_chat_share_clan_send, parent, false);
                vh = new ShareClanViewHolder(view);
            }
            break;

            case 14: {
                View view = inflater.inflate(R.layout.item_private_chat_share_clan_receive, parent, false);
                vh = new ShareClanViewHolder(view);
            }
            break;

            // Type 17 reuses the share-send layout and is bound by bindSendChorus.
            case 17: {
                View view = inflater.inflate(R.layout.item_private_chat_share_send, parent, false);
                vh = new ShareSendViewHolder(view);
            }
            break;

            case 18: {
                View view = inflater.inflate(R.layout.item_private_chat_fb, parent, false);
                vh = new FocusViewHolder(view);
            }
            break;

            // Types 19 and 20 follow the same pattern as 13 and 14: one holder class, with the
            // side passed to bindAvatar.
            case 19: {
                View view = inflater.inflate(R.layout.item_private_chat_avatar_send, parent, false);
                vh = new AvatarViewHolder(view);
            }
            break;

            case 20: {
                View view = inflater.inflate(R.layout.item_private_chat_avatar_receive, parent, false);
                vh = new AvatarViewHolder(view);
            }
            break;
            // Types 21 and 22 share one layout; bindVipOvertime only changes the button label
            // between them.
            case 21:
            case 22:{
                View view = inflater.inflate(R.layout.item_private_chat_vip_overtime,parent,false);
                vh = new VipOvertimeViewHolder(view);
            }
            break;
            default:
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This runs before every bind, whatever the type, so each row layout that contains
        // item_private_chat_portrait gets its portrait forced to 40dp square.
        resizePortrait(holder);
        IMMessage msg = messages.get(position);
        // The switch reads the type again from the message, which is the same value
        // onCreateViewHolder received. Each cast below depends on onCreateViewHolder having built
        // the matching holder class for that number.
        switch (getItemViewType(position)) {
            case 0: {
                bindTextSend((TextSendViewHolder) holder, msg, position);
            }
            break;

            case 1: {
                bindTextReceive((TextReceiveViewHolder) holder, msg, position);
            }
            break;

            case 2:
            case 9:
            case 11:
            case 15: {
                bindSendShare((ShareSendViewHolder) holder, msg, position);
            }
            break;

            case 3:
            case 10:
            case 12:
            case 16: {
                bindReceiveShare((ShareReceiveViewHolder) holder, msg, position);
            }
            break;

            case 4: {
                bindInviteSend((InviteSendViewHolder) holder, msg, position);
            }
            break;

            case 5: {
                bindInviteReceive((InviteReceiveViewHolder) holder, msg, position);
            }
            break;

            case 6: {
                bindTimestamp((TimestampViewHolder) holder, msg, position);
            }
            break;

            case 7: {
                bindReceiveChorus((ShareReceiveViewHolder) holder, msg, position);
            }
            break;

            case 8: {
                bindReceiveChorus((ShareReceiveViewHolder) holder, msg, position);
            }
            break;

            case 13: {
                bindShareClan((ShareClanViewHolder) holder, msg, position, true);
            }
            break;

            case 14: {
                bindShareClan((ShareClanViewHolder) holder, msg, position, false);
            }
            break;

            case 17: {
                bindSendChorus((ShareSendViewHolder) holder, msg, position);
            }
            break;

            case 18: {
                bindFocus((FocusViewHolder) holder, msg);
            }
            break;

            case 19: {
                bindAvatar((AvatarViewHolder) holder, msg, position, true);
            }
            break;

            case 20: {
                bindAvatar((AvatarViewHolder) holder, msg, position, false);
            }
            break;

            // Both VIP notice types pass isSend as false, so the portrait shows the other party.
            // The type number only chooses the button label.
            case 21: {
                bindVipOvertime((VipOvertimeViewHolder)holder,msg,position,false,21);
            }
            break;
            case 22: {
                bindVipOvertime((VipOvertimeViewHolder)holder,msg,position,false,22);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A null listener stops every branch, including the VIP button below that does not use the
        // listener, so the membership page opens only after setListener has been called.
        if (listener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.item_private_chat_text_send_failed: {
                // The tag is the adapter position stored during binding and is unboxed from
                // Integer. A view with this id but no Integer tag would throw here.
                int position = (Integer) v.getTag();
                listener.onSendFailedClick(v, position);
            }
            break;

            // The portrait tag is a Boolean: true when it shows the signed-in user, false when it
            // shows the other party.
            case R.id.item_private_chat_portrait: {
                listener.onPortraitClick((Boolean) v.getTag());
            }
            break;
            // This branch opens the membership web page itself instead of calling the listener,
            // passing ApiConfig.memberUrl under the "base_webview_url" extra.
            case R.id.item_private_chat_vip_go:{
                Intent i = new Intent(context, BaseWebViewActivity.class);
                i.putExtra("base_webview_url", ApiConfig.memberUrl);
                ActivityNavigator.startActivitySafely(context,i);
            }
            break;
            // Chorus rows bind their bubble with this same share-bubble id, so taps on chorus rows
            // also arrive at onShareBubbleClick.
            case R.id.item_private_chat_share_bubble: {
                int position = (Integer) v.getTag();
                listener.onShareBubbleClick(v, position);
            }
            break;

            case R.id.item_private_chat_invite_bubble: {
                int position = (Integer) v.getTag();
                listener.onInviteBubbleClick(v, position);
            }
            break;

            case R.id.item_private_chat_avatar_bubble: {
                int position = (Integer) v.getTag();
                listener.onAvatarBubbleClick(v, position);
            }
            break;

            case R.id.item_private_chat_share_clan_bubble: {
                int position = (Integer) v.getTag();
                listener.onShareClanBubbleClick(v, position);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false when there is no listener leaves the long press unconsumed.
        if (listener == null) {
            return false;
        }

        // Only the text bubble consumes a long press, by returning true. Any other id returns
        // false so normal handling goes on.
        switch (v.getId()) {
            case R.id.item_private_chat_text_bubble: {
                int position = (Integer) v.getTag();
                listener.onBubbleLongClick(v, position);
            }
            break;

            default:
                return false;
        }

        return true;
    }

    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    /**
     * The user is dereferenced right away, so null is not accepted. notifyDataSetChanged rebinds
     * every row so that receive-side rows pick up the new party and VIP state.
     */
    public void setUserInfo(UserInfo user) {
        this.user = user;
        receiveVip = user.isVip();
        notifyDataSetChanged();
    }

    /**
     * Noble users get white text and a bubble chosen by selfNobleType. Only the six listed values
     * set a drawable; any other value keeps whatever background the holder already has, which is
     * the VIP or default bubble set when the holder was created.
     */
    private void bindTextSend(TextSendViewHolder holder, IMMessage msg, int position) {
        holder.portrait.setNobleScale(selfNoble, selfNobleType);
        if(selfNoble){
            holder.text.setTextColor(context.getResources().getColor(R.color.white));
            switch (selfNobleType) {
                case 100: {
                    holder.text.setBackgroundResource(R.drawable.dialog_nanjue);
                }
                break;

                case 200: {
                    holder.text.setBackgroundResource(R.drawable.dialog_zijue);
                }
                break;

                case 300: {
                    holder.text.setBackgroundResource(R.drawable.dialog_bojue);
                }
                break;

                case 400: {
                    holder.text.setBackgroundResource(R.drawable.dialog_houjue);
                }
                break;

                case 500: {
                    // 公爵
                    holder.text.setBackgroundResource(R.drawable.dialog_gongjue);
                }
                break;

                case 600: {
                    holder.text.setBackgroundResource(R.drawable.dialog_huangdi);
                }
                break;
            }
        }
        // The tag true marks this as the user's own portrait; onClick passes it on to
        // onPortraitClick.
        holder.portrait.setTag(true);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(selfAvatarUrl);
        holder.portrait.setIdentity(selfIdentity);
        holder.portrait.setVipInfo(selfVip,selfVipLevel,selfRole);

        // The body goes through EmojiUtils.replaceSmileCodes before display. The position tag set
        // just after it is what onLongClick reads back.
        holder.text.setText(EmojiUtils.replaceSmileCodes(context, msg.body, 24));
        holder.text.setTag(position);
        holder.text.setOnLongClickListener(this);

        // 7: sending, 6: send failed
        if (msg.status == 7) {
            // The three branches together set both progress and failedIcon visibility for every
            // status, so a recycled row never keeps the previous message's send state.
            holder.progress.setVisibility(View.VISIBLE);
            holder.failedIcon.setVisibility(View.GONE);
        } else if (msg.status == 6) {
            holder.progress.setVisibility(View.GONE);
            holder.failedIcon.setVisibility(View.VISIBLE);
            // The position tag and click listener are attached only in the failed state. For
            // example, status 6 at position 3 shows the icon with tag 3, and a tap calls
            // onSendFailedClick(v, 3).
            holder.failedIcon.setTag(position);
            holder.failedIcon.setOnClickListener(this);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.failedIcon.setVisibility(View.GONE);
        }
    }

    private void bindTextReceive(TextReceiveViewHolder holder, IMMessage msg, int position) {
        // While the other party is unknown nothing is bound. The notifyDataSetChanged in
        // setUserInfo binds these rows again later.
        if(user == null){
            return;
        }
        // The VIP bubble is applied first so that a noble background set below can replace it. A
        // VIP user with nb_type 300, for example, ends up with the 300 drawable.
        if (receiveVip) {
            holder.text.setBackgroundResource(R.drawable.bubble_chat_vip);
        }
        holder.portrait.setNobleScale(user.isNoble(), user.nb_type);
        if(user.isNoble()){
            holder.text.setTextColor(context.getResources().getColor(R.color.white));
            switch (user.nb_type) {
                case 100: {
                    holder.text.setBackgroundResource(R.drawable.dialog_nanjue);
                }
                break;

                case 200: {
                    holder.text.setBackgroundResource(R.drawable.dialog_zijue);
                }
                break;

                case 300: {
                    holder.text.setBackgroundResource(R.drawable.dialog_bojue);
                }
                break;

                case 400: {
                    holder.text.setBackgroundResource(R.drawable.dialog_houjue);
                }
                break;

                case 500: {
                    // 公爵
                    holder.text.setBackgroundResource(R.drawable.dialog_gongjue);
                }
                break;

                case 600: {
                    holder.text.setBackgroundResource(R.drawable.dialog_huangdi);
                }
                break;
            }
        }
        // The tag false marks the other party's portrait for onPortraitClick.
        holder.portrait.setTag(false);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(user.getSmallHeadImg());
        holder.portrait.setIdentity(user.mIdentity);
        holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);

        holder.text.setText(EmojiUtils.replaceSmileCodes(context, msg.body, 24));
        holder.text.setTag(position);
        holder.text.setOnLongClickListener(this);
    }

    /**
     * The sender's portrait is set first, then msg.info is parsed. The "user", "song", "ktv" and
     * "game" sections are read in that order, so a ktv or game cover replaces the user head image
     * loaded earlier, and the game room name and id replace the ktv ones.
     */
    private void bindSendShare(ShareSendViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(selfNoble,selfNobleType);

        holder.portrait.setTag(true);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(selfAvatarUrl);
        holder.portrait.setIdentity(selfIdentity);
        holder.portrait.setVipInfo(selfVip,selfVipLevel,selfRole);

        try {
            // Malformed JSON, or a key whose value has the wrong type for a getJSONObject or
            // getString call, lands in the catch, which clears both texts and the cover.
            JSONObject jsonObj = new JSONObject(msg.info);

            // Every field starts empty or zero, so a missing section leaves empty text or a room
            // id of 0 in the formatted strings below.
            String singer = "";
            String title = "";
            String partner = "";
            String cover = "";
            int roomId = 0;
            String roomName = "";
            int isTV = 0;
            int isShow = 0;
            int isShowTV = 0;
            String showName = "";
            int isShowPk = 0;

            if (jsonObj.has("user")) {
                JSONObject userObj = jsonObj.getJSONObject("user");

                if (userObj.has("nick")) {
                    singer = userObj.getString("nick");
                }

                if (userObj.has("headImg")) {
                    cover = userObj.getString("headImg");
                    ImageLoader.getInstance().displayImage(cover, holder.cover, HSingApplication.optionsDefault);
                }
            }

            if (jsonObj.has("song")) {
                JSONObject songObj = jsonObj.getJSONObject("song");

                if (songObj.has("name")) {
                    title = songObj.getString("name");
                }

                // getJSONObject throws if "partner" is present but is not an object, and that
                // sends the bind to the catch block.
                if (songObj.has("partner")) {
                    JSONObject parterObj = songObj.getJSONObject("partner");

                    if (parterObj.has("nick")) {
                        partner = parterObj.getString("nick");
                    }
                }
            }

            if (jsonObj.has("ktv")) {
                JSONObject ktvObj = jsonObj.getJSONObject("ktv");

                // optString and optInt return "" and 0 for missing keys. The flags are then
                // reduced to 0 or 1, where only an exact 1 counts: "live": 2 gives isShow 0.
                roomName = ktvObj.optString("rname");
                roomId = ktvObj.optInt("rid");
                isTV = ktvObj.optInt("own") == 1 ? 1 : 0;
                isShow = ktvObj.optInt("live") == 1 ? 1 : 0;
                isShowTV = ktvObj.optInt("anchor") == 1 ? 1 : 0;
                showName = ktvObj.optString("anchorName");
                isShowPk = ktvObj.optInt("pk") == 1 ? 1 : 0;

                if (ktvObj.has("cover")) {
                    cover = ktvObj.getString("cover");
                    ImageLoader.getInstance().displayImage(cover, holder.cover);
                }

                // The cover layer is hidden for room shares. Nothing in this method makes it
                // visible again for song shares.
                holder.layer.setVisibility(View.GONE);
            }

            if (jsonObj.has("game")) {
                JSONObject gameObj = jsonObj.getJSONObject("game");

                roomName = gameObj.optString("rname");
                roomId = gameObj.optInt("rid");

                if (gameObj.has("cover")) {
                    cover = gameObj.getString("cover");
                    ImageLoader.getInstance().displayImage(cover, holder.cover);
                }

                holder.layer.setVisibility(View.GONE);
            }

            // msg.type chooses the final two lines. Types not listed keep the defaults parsed
            // above, with the user nick as the singer line and the song name as the title.
            switch (msg.type) {
                case 51: {
                    // Private work shares put the label in 【】 brackets ahead of the song name and
                    // replace the nick with a fixed hint.
                    title = "\u3010" + ResourceManager.getInstance().getString(R.string.works_share_privacy) + "\u3011" + title;
                    singer = ResourceManager.getInstance().getString(R.string.works_share_privacy_tip);
                }
                break;

                case 52: {
                    title = "\u3010" + ResourceManager.getInstance().getString(R.string.works_share_chorus_privacy) + "\u3011" + title;
                    // The chorus hint is filled with the partner nick, which stays empty if the
                    // song has no partner object.
                    singer = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.works_share_chorus_privacy_tip), partner);
                }
                break;

                // For type 55 the choice runs live, then pk, then own. Example: live 0, pk 0, own
                // 1 formats invite_ktv_content_own with roomName and roomId. Example: live 1,
                // anchor 1 uses the anchor text, which takes no arguments. The title becomes the
                // room name in every case.
                case 55: {
                    if(isShow==1){
                        if(isShowTV==1){
                            singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living_content_anchor));
                        }else{
                            singer = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living_content), showName);
                        }
                    }else{
                        if(isShowPk==1){
                            singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_pk_content),roomName,roomId);
                        }else{
                            singer=isTV==1?String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_ktv_content_own),roomName,roomId):String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_ktv_content),roomName,roomId);
                        }
                    }
                    title = roomName;
                }
                break;

                case 65: {
                    // Type 65 chooses between the in-live and plain radio text using the anchor
                    // flag, and both are formatted with showName and roomId.
                    singer=isShowTV==1?String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio_in_live),showName,roomId):String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio),showName,roomId);
                    title = roomName;
                }
                break;
                case 66: {
                    // Type 66 formats only the room id, taken from the "game" section when one is
                    // present.
                    singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_game_content),roomId);
                    title = roomName;
                }
                break;
            }

            holder.singerName.setText(singer);
            holder.songTitle.setText(title);

            // The position tag and the bubble listener are set only when parsing succeeds, and a
            // tap calls onShareBubbleClick with that position.
            holder.bubble.setTag(position);
            holder.bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.singerName.setText("");
            holder.songTitle.setText("");
            holder.cover.setImageDrawable(null);
        }
    }

    /**
     * Mirrors bindSendShare, using the other party's portrait and the receive layout's views. Any
     * change to the type handling must be made in both methods to keep the two sides matching.
     */
    private void bindReceiveShare(ShareReceiveViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(user.isNoble(),user.nb_type);

        holder.portrait.setTag(false);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(user.getSmallHeadImg());
        holder.portrait.setIdentity(user.mIdentity);
        holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);

        try {
            // Parse failures go to the catch, which clears the song and singer text and the cover.
            JSONObject jsonObj = new JSONObject(msg.info);

            String singer = "";
            String title = "";
            String partner = "";
            String cover = "";
            int roomId = 0;
            String roomName = "";
            int isTV = 0;
            int isShow = 0;
            int isShowTV = 0;
            String showName = "";
            int isShowPk = 0;

            if (jsonObj.has("user")) {
                JSONObject userObj = jsonObj.getJSONObject("user");

                if (userObj.has("nick")) {
                    singer = userObj.getString("nick");
                }

                if (userObj.has("headImg")) {
                    cover = userObj.getString("headImg");
                    ImageLoader.getInstance().displayImage(cover, holder.cover, HSingApplication.optionsDefault);
                }
            }

            if (jsonObj.has("song")) {
                JSONObject songObj = jsonObj.getJSONObject("song");

                if (songObj.has("name")) {
                    title = songObj.getString("name");
                }

                if (songObj.has("partner")) {
                    JSONObject parterObj = songObj.getJSONObject("partner");

                    if (parterObj.has("nick")) {
                        partner = parterObj.getString("nick");
                    }
                }
            }
            // The ktv flags follow the same rule as on the send side: only an exact 1 counts, and
            // missing keys give 0 or "".
            if (jsonObj.has("ktv")) {
                JSONObject ktvObj = jsonObj.getJSONObject("ktv");

                roomName = ktvObj.optString("rname");
                roomId = ktvObj.optInt("rid");
                isTV = ktvObj.optInt("own") == 1 ? 1 : 0;
                isShow = ktvObj.optInt("live") == 1 ? 1 : 0;
                isShowTV = ktvObj.optInt("anchor") == 1 ? 1 : 0;
                showName = ktvObj.optString("anchorName");
                isShowPk = ktvObj.optInt("pk") == 1 ? 1 : 0;

                if (ktvObj.has("cover")) {
                    cover = ktvObj.getString("cover");
                    ImageLoader.getInstance().displayImage(cover, holder.cover);
                }

                holder.layer.setVisibility(View.GONE);
            }

            if (jsonObj.has("game")) {
                JSONObject gameObj = jsonObj.getJSONObject("game");

                roomName = gameObj.optString("rname");
                roomId = gameObj.optInt("rid");

                if (gameObj.has("cover")) {
                    cover = gameObj.getString("cover");
                    ImageLoader.getInstance().displayImage(cover, holder.cover);
                }

                holder.layer.setVisibility(View.GONE);
            }

            // The same msg.type table as bindSendShare, producing the same lines for incoming
            // shares.
            switch (msg.type) {
                case 51: {
                    title = "\u3010" + ResourceManager.getInstance().getString(R.string.works_share_privacy) + "\u3011" + title;
                    singer = ResourceManager.getInstance().getString(R.string.works_share_privacy_tip);
                }
                break;

                case 52: {
                    title = "\u3010" + ResourceManager.getInstance().getString(R.string.works_share_chorus_privacy) + "\u3011" + title;
                    singer = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.works_share_chorus_privacy_tip), partner);
                }
                break;

                case 55: {
                    if(isShow==1){
                        if(isShowTV==1){
                            singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living_content_anchor));
                        }else{
                            singer = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living_content), showName);
                        }
                    }else{
                        if(isShowPk==1){
                            singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_pk_content),roomName,roomId);
                        }else{
                            singer=isTV==1?String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_ktv_content_own),roomName,roomId):String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_ktv_content),roomName,roomId);
                        }
                    }
                    title = roomName;
                }
                break;

                case 65: {
                    singer=isShowTV==1?String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio_in_live),showName,roomId):String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio),showName,roomId);
                    title = roomName;
                }
                break;

                case 66: {
                    singer=String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_game_content),roomId);
                    title = roomName;
                }
                break;
            }

            holder.singerName.setText(singer);
            holder.songTitle.setText(title);

            // The position tag is set only on success; taps go to onShareBubbleClick.
            holder.bubble.setTag(position);
            holder.bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.singerName.setText("");
            holder.songTitle.setText("");
            holder.cover.setImageDrawable(null);
        }
    }

    /**
     * Reads "room" from msg.info. When ktvid is present it shows the room_id label followed by ":
     * " and the number, so ktvid 1234 becomes "<room_id>: 1234". A present icon is loaded as the
     * cover with optionsDefault.
     */
    private void bindInviteSend(InviteSendViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(selfNoble,selfNobleType);

        holder.portrait.setTag(true);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(selfAvatarUrl);
        holder.portrait.setIdentity(selfIdentity);
        holder.portrait.setVipInfo(selfVip,selfVipLevel,selfRole);

        try {
            JSONObject jsonObj = new JSONObject(msg.info);

            int roomId = 0;
            String cover = "";
            if (jsonObj.has("room")) {
                JSONObject roomObj = jsonObj.getJSONObject("room");

                if (roomObj.has("ktvid")) {
                    // getInt throws if ktvid cannot be read as an int, and the catch then shows
                    // the label with no number and clears the cover.
                    roomId = roomObj.getInt("ktvid");
                    String roomid = ResourceManager.getInstance().getString(R.string.room_id) + ": " + roomId;
                    holder.roomId.setText(roomid);
                }

                if (roomObj.has("icon")) {
                    cover = roomObj.getString("icon");
                    ImageLoader.getInstance().displayImage(cover, holder.cover, HSingApplication.optionsDefault);
                }
            }

            // The position tag and the listener send a tap to onInviteBubbleClick.
            holder.bubble.setTag(position);
            holder.bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.roomId.setText(ResourceManager.getInstance().getString(R.string.room_id) + ": ");
            holder.cover.setImageDrawable(null);
        }
    }

    /**
     * Mirrors bindInviteSend for the other party, using the receive layout's room id and cover
     * views.
     */
    private void bindInviteReceive(InviteReceiveViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(user.isNoble(),user.nb_type);

        holder.portrait.setTag(false);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(user.getSmallHeadImg());
        holder.portrait.setIdentity(user.mIdentity);
        holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);

        try {
            JSONObject jsonObj = new JSONObject(msg.info);

            int roomId = 0;
            String cover = "";
            if (jsonObj.has("room")) {
                JSONObject roomObj = jsonObj.getJSONObject("room");

                if (roomObj.has("ktvid")) {
                    // The same ktvid rule as the send side: a value that is not an int goes to the
                    // catch and leaves the label without a number.
                    roomId = roomObj.getInt("ktvid");
                    String roomid = ResourceManager.getInstance().getString(R.string.room_id) + ": " + roomId;
                    holder.roomId.setText(roomid);
                }

                if (roomObj.has("icon")) {
                    cover = roomObj.getString("icon");
                    ImageLoader.getInstance().displayImage(cover, holder.cover, HSingApplication.optionsDefault);
                }
            }

            holder.bubble.setTag(position);
            holder.bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.roomId.setText(ResourceManager.getInstance().getString(R.string.room_id) + ": ");
            holder.cover.setImageDrawable(null);
        }
    }

    /**
     * avatarId and avatarName are read with optInt and optString, so missing keys give 0 and "".
     * The JSON constructor is the only call here that can throw. When
     * AvatarManager.loadThumbAvatar returns null the cover is left unchanged. The portrait, the
     * VIP bubble and the click wiring are done after the try block, so they run even when parsing
     * fails.
     */
    private void bindAvatar(AvatarViewHolder holder, IMMessage msg, int position, boolean isSend) {
        try {
            JSONObject jsonObj = new JSONObject(msg.info);

            String name = "";
            int aid = 0;

            aid = jsonObj.optInt("avatarId");
            name = jsonObj.optString("avatarName");

            Bitmap b = AvatarManager.loadThumbAvatar(aid);

            if (b != null) {
                holder.cover.setImageBitmap(b);
            }

            holder.name.setText(name);


        } catch (JSONException e) {
            e.printStackTrace();

        }

        // The send side uses the snapshot self fields and the my-VIP bubble; the receive side uses
        // user and receiveVip. In both cases the VIP bubble is only ever set here, never cleared.
        if (isSend) {
            holder.portrait.setTag(true);
            holder.portrait.setAvatarUrl(selfAvatarUrl);
            holder.portrait.setIdentity(selfIdentity);
            holder.portrait.setOnClickListener(this);
            holder.portrait.setVipInfo(selfVip, selfVipLevel, selfRole);
            if (selfVip) {
                holder.bubble.setBackgroundResource(R.drawable.bubble_chat_vip_my);
            }
            holder.portrait.setNobleScale(selfNoble, selfNobleType);

        } else {
            holder.portrait.setTag(false);
            holder.portrait.setAvatarUrl(user.getSmallHeadImg());
            holder.portrait.setIdentity(user.mIdentity);
            holder.portrait.setOnClickListener(this);
            holder.portrait.setVipInfo(user.isVip(), user.mVipLevel, user.mIdentity);
            if (receiveVip) {
                holder.bubble.setBackgroundResource(R.drawable.bubble_chat_vip);
            }
            holder.portrait.setNobleScale(user.isNoble(), user.nb_type);

        }

        // The body is shown as plain text without smile-code replacement, and a bubble tap goes to
        // onAvatarBubbleClick.
        holder.message.setText(msg.body);
        holder.bubble.setTag(position);
        holder.bubble.setOnClickListener(this);
    }

    /**
     * The message body already holds the text to show, and no formatting is done here.
     */
    private void bindTimestamp(TimestampViewHolder holder, IMMessage msg, int position) {
        holder.timeText.setText(msg.body);
    }

    /**
     * Sets the signed-in user's portrait, then hands the share-send views to bindChorusContent.
     */
    private void bindSendChorus(ShareSendViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(selfNoble,selfNobleType);
        holder.portrait.setTag(true);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(selfAvatarUrl);
        holder.portrait.setIdentity(selfIdentity);
        holder.portrait.setVipInfo(selfVip,selfVipLevel,selfRole);

        bindChorusContent(holder.cover, holder.singerName, holder.songTitle, holder.bubble, msg, position);
    }

    /**
     * Sets the other party's portrait, then hands the share-receive views to bindChorusContent;
     * view types 7 and 8 both come here.
     */
    private void bindReceiveChorus(ShareReceiveViewHolder holder, IMMessage msg, int position) {

        holder.portrait.setNobleScale(user.isNoble(),user.nb_type);
        holder.portrait.setTag(false);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(user.getSmallHeadImg());
        holder.portrait.setIdentity(user.mIdentity);
        holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);

        bindChorusContent(holder.cover, holder.singerName, holder.songTitle, holder.bubble, msg, position);
    }

    /**
     * The parameter named title receives the holder's singerName view and content receives its
     * songTitle view. The first gets a sentence built from msg.type and the second gets a
     * bracketed label. Any JSON error blanks both texts and the cover.
     */
    private void bindChorusContent(ImageView cover, TextView title, TextView content, RelativeLayout bubble, IMMessage msg, int position) {
        try {
            String nick = "";
            String songTitle = "";
            JSONObject jsonObj = new JSONObject(msg.info);
            if (jsonObj.has("user")) {
                JSONObject userObj = jsonObj.getJSONObject("user");

                if (userObj.has("headImg")) {
                    String headImg = userObj.getString("headImg");
                    ImageLoader.getInstance().displayImage(headImg, cover, HSingApplication.optionsDefault);
                }

                if (userObj.has("nick")) {
                    nick = userObj.getString("nick");
                }
            }

            if (jsonObj.has("song")) {
                JSONObject songObj = jsonObj.getJSONObject("song");

                // The title line is written only when song.name exists; otherwise the recycled
                // view keeps its previous text.
                if (songObj.has("name")) {
                    songTitle = songObj.getString("name");

                    // The order of checks is 57, 56, 60, 58, 61, 59, 50, and any other type falls
                    // to chorus_privacy_together. Example: type 57 with nick "A" and song "S"
                    // formats share_other_chorus_accompany_mv with ("A", "S").
                    if(msg.type==57){
                        title.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_other_chorus_accompany_mv),nick,songTitle));
                    }else if(msg.type==56) {
                        String format = ResourceManager.getInstance().getString(R.string.share_self_chorus_accompany_mv_p);
                        title.setText(String.format(Locale.US, format,songTitle));
                    }else if(msg.type==60){
                        title.setText(nick);
                    }else if(msg.type==58){
                        // Type 58 reads "song" again and uses the partner nick. getString throws
                        // if the partner has no "nick", which sends the whole bind to the catch.
                        if (jsonObj.has("song")) {
                            JSONObject song = jsonObj.getJSONObject("song");

                            if(song.has("partner")){
                                JSONObject partner = song.getJSONObject("partner");
                                String partnerName = partner.getString("nick");
                                title.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_other_chorus_mv),partnerName));
                            }
                        }
                    }else if(msg.type == 61){
                        title.setText(nick);
                    } else if(msg.type == 59){
                        title.setText(ResourceManager.getInstance().getString(R.string.share_self_mv));
                    } else if(msg.type == 50){
                        String format = ResourceManager.getInstance().getString(R.string.chorus_together);
                        title.setText(String.format(Locale.US,format,songTitle));
                    }else{
                        String format = ResourceManager.getInstance().getString(R.string.chorus_privacy_together);
                        title.setText(String.format(Locale.US,format,songTitle));
                    }
                }
            }

            // The content label does not depend on "song" being present: with no song the label
            // types simply add an empty name.
            String cntTitle;
            if (msg.type == 57) {
                cntTitle = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_mv) + "】";
            } else if(msg.type == 56){
                cntTitle = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_mv_privacy) + "】";
            } else if(msg.type == 58){
                cntTitle="【" + ResourceManager.getInstance().getString(R.string.works_share_chorus_mv_privacy2) + "】"+songTitle;
            }else if(msg.type == 60){
                cntTitle="【" + ResourceManager.getInstance().getString(R.string.works_share_mv2_chrous) + "】"+songTitle;
            } else if(msg.type == 61){
                // Example: type 61 with the song "S" gives "【MV】S". Types 57, 56 and 50, and the
                // fallback, show only the bracketed label without the song name.
                cntTitle="【" + "MV】"+songTitle;
            } else if(msg.type == 59){
                cntTitle="【" + ResourceManager.getInstance().getString(R.string.works_share_mv_privacy3) + "】"+songTitle;
            } else if(msg.type==50) {
                cntTitle = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite) + "】";
            }else{
                cntTitle = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_privacy) + "】";
            }
            content.setText(cntTitle);

            // The bubble here is the holder's share bubble, so onClick sends the tap to
            // onShareBubbleClick.
            bubble.setTag(position);
            bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            title.setText("");
            content.setText("");
            cover.setImageDrawable(null);
        }
    }

    /**
     * Binds a follow suggestion card for the other user. The uid from msg.info is stored as the
     * tag of both focusLayout and rootLayout. The click handlers below unbox it, so they depend on
     * "uid" being present in the payload. The follow button shows only while FriendManager
     * reports the uid as not yet followed.
     */
    private void bindFocus(FocusViewHolder holder, IMMessage msg) {

        try {
            JSONObject jsonObj = new JSONObject(msg.info);
            if (jsonObj.has("uid")) {
                // When "uid" is present, optInt gives 0 for a value that is not a number, and that
                // 0 is then stored as the tag.
                int id = jsonObj.optInt("uid");

                if (!FriendManager.getInstance().isFocused(id)) {
                    holder.focusLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.focusLayout.setVisibility(View.GONE);
                }

                // The tags are set only inside this branch. A payload without "uid" leaves a fresh
                // holder untagged, or a recycled holder with its old uid.
                holder.focusLayout.setTag(id);

                holder.rootLayout.setTag(id);
            }

            if (jsonObj.has("avatar")) {
                String icon = jsonObj.optString("avatar");

                holder.icon.setAvatarUrl(icon);
            }

            if (jsonObj.has("nick")) {
                String name = jsonObj.optString("nick");

                holder.name.setText(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The portrait always shows the other party, so this type needs setUserInfo to have run.
        holder.portrait.setNobleScale(user.isNoble(), user.nb_type);
        holder.portrait.setTag(false);
        holder.portrait.setOnClickListener(this);
        holder.portrait.setAvatarUrl(user.getSmallHeadImg());
        holder.portrait.setIdentity(user.mIdentity);
        holder.portrait.setVipInfo(user.isVip(), user.mVipLevel, user.mIdentity);

        holder.title.setText(EmojiUtils.replaceSmileCodes(context, msg.body, 24));

        // A new listener object is attached on every bind. The tap hides the follow button at
        // once, before focusUser is called with the stored uid and the value 3103 as given.
        holder.focusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                // Casting the Object tag to int unboxes it, which requires an Integer tag; only a
                // uid of -1 skips the action.
                int uid = (int) v.getTag();
                if (uid != -1) {
                    FriendManager.getInstance().focusUser(uid, 3103);
                }
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int uid = (int) v.getTag();

                if (uid != -1) {
                    // A tap on the card opens UserSpaceActivity with the uid passed as the "uid"
                    // int extra.
                    Intent intent = new Intent(context, UserSpaceActivity.class);
                    intent.putExtra("uid", uid);
                    ActivityNavigator.startActivitySafely(context, intent);
                }
            }
        });
    }

    /**
     * Looks up the portrait by id on any holder. Rows without one, such as timestamps, are
     * skipped.
     */
    private void resizePortrait(RecyclerView.ViewHolder holder) {
        final View view = holder.itemView.findViewById(R.id.item_private_chat_portrait);
        if (view != null) {
            // The cast requires the portrait's parent to be a RelativeLayout. The width and height
            // are written into the existing params object in place.
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

            lp.width = ScreenUtils.dipToPx(40.0F);
            lp.height = ScreenUtils.dipToPx(40.0F);
        }
    }

    /**
     * The portrait tag is isSend, so a portrait tap reports which side it belongs to. The side
     * also decides the avatar data, which VIP bubble is used and the noble scale.
     */
    private void bindShareClan(ShareClanViewHolder holder, IMMessage msg, int position, boolean isSend) {
        holder.portrait.setTag(isSend);
        holder.portrait.setOnClickListener(this);
        if (isSend) {
            holder.portrait.setAvatarUrl(selfAvatarUrl);
            holder.portrait.setIdentity(selfIdentity);
            holder.portrait.setVipInfo(selfVip, selfVipLevel, selfRole);
            if (selfVip) {
                holder.bubble.setBackgroundResource(R.drawable.bubble_chat_vip_my);
            }
            holder.portrait.setNobleScale(selfNoble,selfNobleType);
        } else {
            holder.portrait.setAvatarUrl(user.getSmallHeadImg());
            holder.portrait.setIdentity(user.mIdentity);
            holder.portrait.setVipInfo(user.isVip(), user.mVipLevel, user.mIdentity);

            if (receiveVip) {
                holder.bubble.setBackgroundResource(R.drawable.bubble_chat_vip);
            }
            holder.portrait.setNobleScale(user.isNoble(),user.nb_type);
        }

        // The title is the fixed clan_invite string, set before parsing, so it stays even when the
        // JSON fails.
        String clanTitle = ResourceManager.getInstance().getString(R.string.clan_invite);

        holder.title.setText(clanTitle);

        try {
            JSONObject message = new JSONObject(msg.info);

            String clanName = "";
            String clanIcon = "";
            if (message.has("clan")) {
                JSONObject clan = message.getJSONObject("clan");

                // clan_name is passed into the clan_share_content_s format before it is shown;
                // without it the content view is not changed.
                if (clan.has("clan_name")) {
                    clanName = clan.getString("clan_name");
                    String format = ResourceManager.getInstance().getString(R.string.clan_share_content_s);
                    clanName = String.format(Locale.US, format, clanName);
                    holder.content.setText(clanName);
                }

                if (clan.has("clan_img")) {
                    clanIcon = clan.getString("clan_img");
                }

                // Runs whenever "clan" is present, loading clan_img with optionsClanAvatar, or an
                // empty string when that key is missing.
                ImageLoader.getInstance().displayImage(clanIcon, holder.cover, HSingApplication.optionsClanAvatar);
            }

            // The position tag and the listener send taps to onShareClanBubbleClick.
            holder.bubble.setTag(position);
            holder.bubble.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.cover.setImageDrawable(null);
        }
    }

    /**
     * Callbacks for the signed-in chat screen. The positions are adapter positions captured when
     * the row was bound, and isSend is the portrait's Boolean tag.
     */
    public interface ChatActionListener {
        public void onSendFailedClick(View v, int position);

        public void onShareBubbleClick(View v, int position);

        public void onInviteBubbleClick(View v, int position);

        public void onAvatarBubbleClick(View v, int position);

        public void onShareClanBubbleClick(View v, int position);

        public void onPortraitClick(boolean isSend);

        public void onBubbleLongClick(View v, int position);
    }

    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Read once per decoration instance from the _16px dimension through the application's
         * resources.
         */
        private int spacing = HSingApplication.getInstance().getResources().getDimensionPixelSize(R.dimen._16px);

        @Override
        @Deprecated
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            // Every side of every item gets the same inset, so two neighbouring items end up twice
            // the spacing apart. RecyclerView's default four-argument getItemOffsets calls this
            // older overload.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * Holds the views of an outgoing text row. The VIP bubble is set once at creation from
     * selfVip, which is fixed for the adapter's lifetime, so every send holder gets the same
     * choice.
     */
    private class TextSendViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        TextView text;
        ProgressBar progress;
        ImageView failedIcon;

        public TextSendViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.text = (TextView) itemView.findViewById(R.id.item_private_chat_text_bubble);
            this.progress = (ProgressBar) itemView.findViewById(R.id.item_private_chat_text_send_progress);
            this.failedIcon = (ImageView) itemView.findViewById(R.id.item_private_chat_text_send_failed);

            if (selfVip) {
                this.text.setBackgroundResource(R.drawable.bubble_chat_vip_my);
            }
        }
    }

    /**
     * The receive bubble is picked from receiveVip when the holder is created and again on bind.
     */
    private class TextReceiveViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        TextView text;

        public TextReceiveViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.text = (TextView) itemView.findViewById(R.id.item_private_chat_text_bubble);
            if (receiveVip) {
                this.text.setBackgroundResource(R.drawable.bubble_chat_vip);
            }
        }
    }

    /**
     * Holds the views of an outgoing share row, which bindSendShare and bindSendChorus both fill.
     * layer is looked up by the shared id R.id.layer, and the bubble uses the share-bubble id that
     * onClick dispatches on.
     */
    private class ShareSendViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        ImageView layer;
        TextView songTitle;
        TextView singerName;

        public ShareSendViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_share_bubble);
            this.cover = (ImageView) itemView.findViewById(R.id.item_private_chat_share_send_cover);
            this.layer = (ImageView) itemView.findViewById(R.id.layer);
            this.songTitle = (TextView) itemView.findViewById(R.id.item_private_chat_share_send_song);
            this.singerName = (TextView) itemView.findViewById(R.id.item_private_chat_share_send_singer);
            if (selfVip) {
                this.bubble.setBackgroundResource(R.drawable.bubble_chat_vip_my);
            }
        }
    }

    /**
     * Holds the views of an incoming share row. The VIP bubble depends on receiveVip at creation
     * time, so holders made before setUserInfo use the plain bubble until a bind changes it.
     */
    private class ShareReceiveViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        ImageView layer;
        TextView songTitle;
        TextView singerName;

        public ShareReceiveViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_share_bubble);
            this.cover = (ImageView) itemView.findViewById(R.id.item_private_chat_share_receive_cover);
            this.layer = (ImageView) itemView.findViewById(R.id.layer);
            this.songTitle = (TextView) itemView.findViewById(R.id.item_private_chat_share_receive_song);
            this.singerName = (TextView) itemView.findViewById(R.id.item_private_chat_share_receive_singer);

            if (receiveVip) {
                this.bubble.setBackgroundResource(R.drawable.bubble_chat_vip);
            }
        }
    }

    /**
     * Holds the views of an outgoing invite row. The fixed invite sentence is set once here
     * because it never changes per message.
     */
    private class InviteSendViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        TextView roomId;

        public InviteSendViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_invite_bubble);
            this.cover = (ImageView) itemView.findViewById(R.id.item_private_chat_invite_send_cover);
            this.roomId = (TextView) itemView.findViewById(R.id.item_private_chat_invite_send_roomid);

            TextView text = (TextView) itemView.findViewById(R.id.item_private_chat_invite_send_text);
            text.setText(ResourceManager.getInstance().getString(R.string.i_am_in_ktv_room));

            if (selfVip) {
                this.bubble.setBackgroundResource(R.drawable.bubble_chat_vip_my);
            }
        }
    }

    /**
     * Holds the views of an incoming invite row. Its fixed sentence is also set once at creation,
     * and its bubble follows receiveVip as it was when the holder was built.
     */
    private class InviteReceiveViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        TextView roomId;

        public InviteReceiveViewHolder(View itemView) {
            super(itemView);

            TextView text = (TextView) itemView.findViewById(R.id.item_private_chat_invite_receive_text);
            text.setText(ResourceManager.getInstance().getString(R.string.i_am_in_ktv_room));

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_invite_bubble);
            this.cover = (ImageView) itemView.findViewById(R.id.item_private_chat_invite_receive_cover);
            this.roomId = (TextView) itemView.findViewById(R.id.item_private_chat_invite_receive_roomid);

            if (receiveVip) {
                this.bubble.setBackgroundResource(R.drawable.bubble_chat_vip);
            }
        }
    }

    private class TimestampViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;

        public TimestampViewHolder(View itemView) {
            super(itemView);

            this.timeText = (TextView) itemView.findViewById(R.id.item_private_chat_timestamp_tv);
        }
    }

    /**
     * Holds the views of the follow card. The "go to see" and "focus" labels are set once from
     * ResourceManager when the holder is created.
     */
    private class FocusViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        TextView title;
        GiftSenderView icon;
        TextView name;
        RelativeLayout focusLayout;
        RelativeLayout rootLayout;

        public FocusViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.title = (TextView) itemView.findViewById(R.id.item_private_chat_title);
            this.icon = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_icon);
            this.name = (TextView) itemView.findViewById(R.id.item_private_chat_name);
            this.focusLayout = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_focus);
            this.rootLayout = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_rl);

            TextView tv = (TextView) itemView.findViewById(R.id.tv_go_to_see);
            tv.setText(ResourceManager.getInstance().getString(R.string.go_to_see));

            TextView tv1 = (TextView) itemView.findViewById(R.id.tv_focus);
            tv1.setText(ResourceManager.getInstance().getString(R.string.focus));
        }
    }

    /**
     * Holds the views of an avatar card. No background is set at creation; bindAvatar applies the
     * VIP bubble according to the side.
     */
    private class AvatarViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        TextView name;
        TextView message;

        public AvatarViewHolder(View itemView) {
            super(itemView);

            this.portrait = itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = itemView.findViewById(R.id.item_private_chat_avatar_bubble);
            this.cover = itemView.findViewById(R.id.item_private_chat_avatar_cover);
            this.name = itemView.findViewById(R.id.item_private_chat_avatar_name);
            this.message = itemView.findViewById(R.id.item_private_chat_avatar_msg);
        }
    }

    /**
     * Holds the views of a clan invite row. The layer is hidden at creation, and bindShareClan
     * never touches it.
     */
    private class ShareClanViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView portrait;
        RelativeLayout bubble;
        ImageView cover;
        ImageView layer;
        TextView title;
        TextView content;

        public ShareClanViewHolder(View itemView) {
            super(itemView);

            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.bubble = (RelativeLayout) itemView.findViewById(R.id.item_private_chat_share_clan_bubble);
            this.cover = (ImageView) itemView.findViewById(R.id.item_private_chat_share_clan_cover);
            this.layer = (ImageView) itemView.findViewById(R.id.layer);
            this.layer.setVisibility(View.GONE);
            this.title = (TextView) itemView.findViewById(R.id.item_private_chat_share_clan_title);
            this.content = (TextView) itemView.findViewById(R.id.item_private_chat_share_clan_content);
        }
    }
    /**
     * Holds the views of a VIP expiry notice. goButton has the id item_private_chat_vip_go, which
     * onClick handles by opening the membership page.
     */
    private class VipOvertimeViewHolder extends RecyclerView.ViewHolder{
        GiftSenderView portrait;
        TextView vipText;
        TextView goButton;

        public VipOvertimeViewHolder(View itemView) {
            super(itemView);
            this.portrait = (GiftSenderView) itemView.findViewById(R.id.item_private_chat_portrait);
            this.vipText = (TextView)itemView.findViewById(R.id.item_private_chat_vip_tv);
            this.goButton = (TextView)itemView.findViewById(R.id.item_private_chat_vip_go);
        }
    }
    /**
     * Shows msg.body and a button whose label depends on type. 21 gives renew and 22 reactivate;
     * any other value keeps the layout's text. The button goes through onClick, which opens
     * ApiConfig.memberUrl in BaseWebViewActivity, but only once a listener is set.
     */
    private void bindVipOvertime(VipOvertimeViewHolder holder, IMMessage msg, int position, boolean isSend,int type) {
        holder.vipText.setText(msg.body);

        holder.goButton.setOnClickListener(this);
        switch (type){
            case 21:{
                holder.goButton.setText(ResourceManager.getInstance().getString(R.string.renew));
            }
            break;
            case 22:{
                holder.goButton.setText(ResourceManager.getInstance().getString(R.string.reactivate));
            }
            break;
            default:break;
        }

        // Both callers pass false. The send branch sets no VIP info on the portrait, while the
        // receive branch does.
        if (isSend) {
            holder.portrait.setTag(true);
            holder.portrait.setOnClickListener(this);
            holder.portrait.setAvatarUrl(selfAvatarUrl);
            holder.portrait.setIdentity(selfIdentity);
            holder.portrait.setNobleScale(selfNoble, selfNobleType);
        }else{
            holder.portrait.setTag(false);
            holder.portrait.setOnClickListener(this);
            holder.portrait.setAvatarUrl(user.getSmallHeadImg());
            holder.portrait.setIdentity(user.mIdentity);
            holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);
            holder.portrait.setNobleScale(user.isNoble(), user.nb_type);
        }
    }

}
