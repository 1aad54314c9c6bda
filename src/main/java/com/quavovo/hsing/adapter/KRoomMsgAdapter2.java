/*
 * Renders the messages of a room chat from a BoundedList of MsgItem, using each item's subType as
 * its view type. Types 0, 1, 2, 5, 7 and 8 share a chat layout with avatar, nickname and content
 * bubble. Types 3, 4 and 6 use a one-line notify layout. getView builds or reuses a holder, resets
 * the bubble styling that other messages may have changed, and then fills the row by type. Sender
 * rows get VIP, noble and role decorations. Avatar clicks carry the row position as a tag, and
 * onClick uses it to look up the message and ask KRoomDialogManager to kick its sender when the
 * network is up.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.MsgItem;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.BoundedList;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.Locale;

/**
 * KRoom消息单适配器
 *
 */
public class KRoomMsgAdapter2 extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private BoundedList<MsgItem> msgList;

    public KRoomMsgAdapter2(Context context, BoundedList<MsgItem> List) {
        this.context = context;
        this.msgList = List;
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public MsgItem getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every subType must lie between 0 and typeList.length - 1, since the list view uses it to
        // pick a recycling bucket.
        return MsgItem.typeList.length;
    }

    @Override
    public int getItemViewType(int position) {
        MsgItem item = msgList.get(position);
        return item.subType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgItem data = getItem(position);
        KRoomUserInfo fromUser = data.getFromUser();
        KRoomUserInfo toUser = data.getToUser();
        int type = getItemViewType(position);
        MsgHolder holder = null;
        // Rows are recycled only within the same view type, so a reused holder always has the
        // fields that its type's layout filled in.
        if (convertView == null) {
            holder = new MsgHolder();
            switch (type) {
                case 0://普通聊天 回复
                case 1://角色设置通知
                case 2://公告
                case 5://礼物
                case 7://系统消息
                case 8:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_kroom_radio_msg_chat, parent, false);
                    // Only this layout sets contentView. The null check on it below tells chat
                    // rows from notify rows.
                    holder.avatarView = (RoundImageView) convertView.findViewById(R.id.list_item_avatar_riv);
                    holder.nickLayout = (NickLayout) convertView.findViewById(R.id.nick_layout);
                    holder.contentView = (TextView) convertView.findViewById(R.id.list_item_content_tv);
                    holder.defaultContentColors = holder.contentView.getTextColors();
                    holder.roleView = (TextView) convertView.findViewById(R.id.list_item_raido_kroom_role_tv);
                    holder.vipView = (TextView) convertView.findViewById(R.id.list_item_vip_tv);
                    holder.nobleIcon= (TextView) convertView.findViewById(R.id.iv_radio_kroom_noble);
                    break;
                case 3://点歌信息
                case 4://预约直播信息
                case 6:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_kroom_msg_notify, parent, false);
                    holder.notifyView = (TextView) convertView.findViewById(R.id.list_item_notify_tv);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (MsgHolder) convertView.getTag();
        }
        // Recycled chat rows may still carry a noble bubble, white text or zero top margin. These
        // lines restore the saved text colors, the white background, a padding of 11.33dp
        // horizontally and 9dp vertically, and a top margin of 4dp.
        if (holder.contentView != null) {
            holder.nobleIcon.setVisibility(View.GONE);
            holder.contentView.setTextColor(holder.defaultContentColors);
            holder.contentView.setBackgroundResource(R.drawable.shape_bg_white_p14_r12);
            holder.contentView.setPadding(ScreenUtils.dipToPx(11.33f), ScreenUtils.dipToPx(9f),
                    ScreenUtils.dipToPx(11.33f), ScreenUtils.dipToPx(9f));
            RelativeLayout.LayoutParams layoutParams232 = (RelativeLayout.LayoutParams) holder.contentView.getLayoutParams();
            layoutParams232.topMargin = ScreenUtils.dipToPx(4f);
        }
        // Types 0, 5 and 8 are messages sent by a user, so they show that sender's avatar,
        // nickname, VIP and noble styling, and role tag.
        if (type == 0 || type == 5 || type == 8) {
            holder.roleView.setVisibility(View.GONE);
            String headImageUrl = fromUser.getSmallHeadImg();
            // The old drawable is cleared so a recycled row does not show the previous sender's
            // avatar while the new one loads.
            holder.avatarView.setImageDrawable(null);
            holder.avatarView.setOnClickListener(this);
            // onClick reads this position back to find the message.
            holder.avatarView.setTag(position);
            ImageLoader.getInstance().displayImage(headImageUrl, holder.avatarView, HSingApplication.optionsDefault);
            // VIP senders get a red nickname and a tag formatted with their VIP level. Everyone
            // else gets gray and no tag.
            if (fromUser.isVip()) {
                holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.red));
                holder.vipView.setVisibility(View.VISIBLE);
                holder.vipView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.vip_tag_s), fromUser.getVipLevel()));
            } else {
                holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
                holder.vipView.setVisibility(View.GONE);
            }

            // Noble senders get white text on a rank bubble with no top margin, plus a badge.
            // nb_type codes 100 to 600 pick the rank. Any other code keeps the default bubble and
            // whatever background the badge already had, but still shows the badge.
            if (fromUser.getPropers().getIs_noble()) {
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) holder.contentView.getLayoutParams();
                layoutParams2.topMargin = 0;
                holder.contentView.setTextColor(context.getResources().getColor(R.color.white));
                // nb_type must be a decimal integer string, since Integer.parseInt throws
                // NumberFormatException otherwise.
                switch (Integer.parseInt(fromUser.getPropers().getNb_type())) {
                    case 100:
                        holder.contentView.setBackgroundResource(R.drawable.dialog_nanjue);
                        holder.nobleIcon.setBackgroundResource(R.drawable.nanjue);
                        break;
                    case 200:
                        holder.nobleIcon.setBackgroundResource(R.drawable.zijue);
                        holder.contentView.setBackgroundResource(R.drawable.dialog_zijue);
                        break;
                    case 300:
                        holder.contentView.setBackgroundResource(R.drawable.dialog_bojue);
                        holder.nobleIcon.setBackgroundResource(R.drawable.bojue);
                        break;
                    case 400:
                        holder.nobleIcon.setBackgroundResource(R.drawable.houjue);
                        holder.contentView.setBackgroundResource(R.drawable.dialog_houjue);
                        break;
                    case 500:
                        holder.nobleIcon.setBackgroundResource(R.drawable.gongjue);
                        holder.contentView.setBackgroundResource(R.drawable.dialog_gongjue);
                        break;
                    case 600:
                        holder.nobleIcon.setBackgroundResource(R.drawable.huangdi);
                        holder.contentView.setBackgroundResource(R.drawable.dialog_huangdi);

                        break;
                }
                holder.nobleIcon.setVisibility(View.VISIBLE);
            }

            holder.nickLayout.setNick(fromUser.getNick());
            // nb_type is parsed here for every sender, noble or not, so it must hold a number for
            // all of them.
            holder.nickLayout.applyNickStyle(fromUser.getPropers().getIs_noble(), Integer.parseInt(fromUser.getPropers().getNb_type()));
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
            holder.nickLayout.setIdentity2(fromUser.getIdentity());

            // 特殊角色标签
            int fromUserRole = fromUser.getRole();
            // 400, 500 and 300 show the admin, owner and VIP tags. Any other role leaves the tag
            // hidden, as set above.
            switch (fromUserRole) {
                case 400: // admin
                    holder.roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_admin));
                    holder.roleView.setBackgroundResource(R.drawable.shape_round_kroom_admin);
                    holder.roleView.setVisibility(View.VISIBLE);
                    break;
                case 500: // owner
                    holder.roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_owner));
                    holder.roleView.setBackgroundResource(R.drawable.shape_round_kroom_owner);
                    holder.roleView.setVisibility(View.VISIBLE);
                    break;
                case 300: // vip
                    holder.roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_vip));
                    holder.roleView.setBackgroundResource(R.drawable.shape_round_kroom_vip);
                    holder.roleView.setVisibility(View.VISIBLE);
                    break;
            }
            if (type == 0) {
                // 回复内容需要处理特殊格式显示
                SpannableStringBuilder sb = new SpannableStringBuilder();
                // With no reply target, only the content is shown. Otherwise the formatted reply
                // prefix is colored gold when it addresses the current user and white otherwise.
                // The content after one space is white too. Example: with a prefix of
                // length 8, the span covers 0 to 8, the space sits at 8, and the content span runs
                // from 9 to the end.
                if (toUser == null || TextUtils.isEmpty(toUser.getNick())) {
                    sb.append(EmojiUtils.replaceSmileCodes(context, data.getContent(), 18));
                } else {
                    sb.append(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.reply_to_who), toUser.getNick()));
                    int nickLength = sb.length();
                    // The reply prefix is gold only when the reply's target uid equals the uid of
                    // the user running the app.
                    if (toUser.getUid() == HSingApplication.getInstance().getUid()) {
                        sb.setSpan(goldSpan, 0, nickLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sb.setSpan(whiteSpan, 0, nickLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    sb.append(" ").append(EmojiUtils.replaceSmileCodes(context, data.getContent(), 18));
                    // A fresh span is used because setting whiteSpan a second time on the same
                    // builder would just move it off the prefix.
                    sb.setSpan(new ForegroundColorSpan(whiteSpan.getForegroundColor()), nickLength + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.contentView.setText(sb);
            } else if (type == 5) {
                // 送主播以及送某人的大礼区分
                KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
                // When the recipient is the room owner, the generic anchor label replaces their
                // name. The formatted text is written back into data.content, so the MsgItem is
                // changed on every bind. toUser must not be null for this type.
                if (ownerInfo != null && toUser.getUid() == ownerInfo.getUid()) {
                    data.content = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to_radio),
                            ResourceManager.getInstance().getString(R.string.anchor), data.giftName, data.giftNum);
                } else {
                    data.content = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to_radio),
                            toUser.getName(), data.giftName, data.giftNum);
                }
                // Gift and type 8 text is drawn in gold over the white bubble reset above.
                holder.contentView.setTextColor(HSingApplication.getResColor(R.color.gold_yellow));
                holder.contentView.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), data.getContent(), 18));
            } else if (type == 8) {
                holder.contentView.setTextColor(HSingApplication.getResColor(R.color.gold_yellow));
                holder.contentView.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), data.getContent(), 18));
            }
        } else if (type == 2) {//公告
            // Notices show a fixed avatar and label instead of a sender.
            holder.roleView.setVisibility(View.GONE);
            holder.avatarView.setImageResource(R.drawable.room_notice);
            holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.room_notice));
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
            holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
            String text = data.getContent();
            // Runs of \r\n collapse to one \r\n. The next two lines collapse runs of \r and runs
            // of \n. Example: "a\n\n\nb" becomes "a\nb".
            text = text.replaceAll("(\r\n){2,}", "\r\n");
            text = text.replaceAll("\r{2,}", "\r");
            text = text.replaceAll("\n{2,}", "\n");
            // Notice text goes in as is, without the smiley replacement that system messages get
            // below.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(text);
            holder.contentView.setText(sb);
            holder.contentView.setTextColor(HSingApplication.getResColor(R.color.gold_yellow));
        } else if (type == 7) {//系统消息
            holder.roleView.setVisibility(View.GONE);
            holder.avatarView.setImageResource(R.drawable.gf_notic);
            holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.sys_msg));
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
            holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
            String text = data.getContent();
            // Blank lines collapse here just as in notices, but the result then goes through the
            // smiley replacement.
            text = text.replaceAll("(\r\n){2,}", "\r\n");
            text = text.replaceAll("\r{2,}", "\r");
            text = text.replaceAll("\n{2,}", "\n");
            holder.contentView.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), text, 18));
            holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gold_yellow));
        } else if (type == 1) {
            // 电台系统消息：角色设置通知
            holder.roleView.setVisibility(View.GONE);
            holder.avatarView.setImageResource(R.drawable.other_notice);
            holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.r_notice));
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
            holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
            holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gold_yellow));
            // Role codes 3000, 2000, 300 and 400 select the lock, mute, VIP and manager notices.
            // toUser must be non-null here. Any other code clears the text.
            switch (toUser.getRole()) {
                case 3000:
                    holder.contentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_set_who_to_lock_s), toUser.getNick()));
                    break;
                case 2000:
                    holder.contentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_set_who_to_mute_s), toUser.getNick()));
                    break;
                case 300:
                    holder.contentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_set_who_to_vip_s), toUser.getNick()));
                    break;
                case 400:
                    holder.contentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_set_who_to_manager_s), toUser.getNick()));
                    break;
                default:
                    holder.contentView.setText("");
                    break;
            }
        } else if (type == 3) {
            // The notify rows use three formats. Type 3 combines the sender's name with the
            // content, type 4 uses the name alone, and type 6 shows the raw content.
            holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
            holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_i_order_song_s), data.getFromUser().getName(), data.getContent()));
        } else if (type == 4) {
            holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
            holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_i_order_live_s), data.getFromUser().getName()));
        } else if (type == 6) {
            holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
            holder.notifyView.setText(data.content);
        }
        return convertView;
    }


    class MsgHolder {
        RoundImageView avatarView;
        NickLayout nickLayout;
        TextView contentView;
        TextView notifyView;
        TextView roleView; // 特殊角色标签
        TextView vipView;
        TextView nobleIcon;
        ColorStateList defaultContentColors;
    }

    /**
     * Both spans take their colors from resources when the adapter is built and are shared by
     * every row. They can be reused because each bind sets them on a new builder.
     */
    private ForegroundColorSpan goldSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.gold_yellow));
    private ForegroundColorSpan whiteSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.pure_white));

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.list_item_avatar_riv) {
            // The tag is the position stored during binding, so the lookup reads whatever item
            // sits at that index now.
            Object dataObj = msgList.get((int) v.getTag());
            if(!(dataObj instanceof MsgItem)){
                return;
            }
            MsgItem msg = (MsgItem) dataObj;
            KRoomUserInfo fromUser = msg.getFromUser();
            // Without a network connection, any loading dialog is dismissed and a toast is shown,
            // and no kick is requested.
            if (!NetworkMonitor.isNetworkConnected()) {
                LoadingDialog2.dismiss();
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                return;
            }
            // The message's sender is passed on for kicking. The clicked avatar always belongs to
            // a type 0, 5 or 8 row.
            KRoomDialogManager.getInstance().kickUser(fromUser);
        }
    }
}
