/*
 * Renders chat-room messages in a ListView, taking rows from a BoundedList of MsgItem and using
 * each message's subType as its view type. On first use, getView inflates one of two layouts and
 * caches the looked-up children in a ViewHolder stored as the view's tag. Recycled views come back
 * only for the same type, since getViewTypeCount covers every entry of MsgItem.typeList. Each bind
 * first undoes noble styling left by an earlier message, then fills the row by type: notices and
 * system messages, role and song notifications, red-packet notices, or user chat with avatar, VIP,
 * clan role and noble bubble.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.MsgItem;
import com.quavovo.hsing.utils.BoundedList;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;

import java.util.Locale;

public class KRoomMsgAdapter extends BaseAdapter {
	/**
	 * Shared colour spans for the reply prefix: dark when the reply targets someone else, blue
	 * when it targets the signed-in user.
	 */
	private ForegroundColorSpan darkSpan = new ForegroundColorSpan(0xFF333333);
	private ForegroundColorSpan blueSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.blue));
	private Context context;

	private BoundedList<MsgItem> items;

	public class ViewHolder {
		TextView clanRoleView;
		RoundImageView avatar;
		NickLayout nickLayout;
		TextView contentView;
		TextView notifyView;
		TextView vipView;
		ImageView contentImage;
	}

	public KRoomMsgAdapter(Context context, BoundedList<MsgItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Items are read from the list on every call, so the count and the rows follow whatever
		// the BoundedList holds at that moment.
		return items.size();
	}

	@Override
	public MsgItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Values must lie between 0 and typeList.length - 1, because ListView uses them to index
		// its recycle bins.
		return items.get(position).subType;
	}

	@Override
	public int getViewTypeCount() {
		return MsgItem.typeList.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder ;
		MsgItem msgItem = items.get(position);
		KRoomUserInfo userInfo = msgItem.getFromUser();
		KRoomUserInfo toInfo = msgItem.getToUser();
		int typeIndex = getItemViewType(position);
		// Layouts are chosen by type group. Types 0, 2, 7, 9 and 10 share the chat layout with
		// avatar, nick and content, while 1, 3, 4, 5 and 6 use the notify layout with only
		// notifyView, so the other holder fields stay null there.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (typeIndex) {
				case 0:	// 普通聊天
				case 2:	// 公告
				case 7:	// 系统消息
				case 9:
				case 10:	//红包消息
					v = LayoutInflater.from(context).inflate(R.layout.list_item_kroom_msg_chat, parent, false);
					holder.avatar = (RoundImageView) v.findViewById(R.id.list_item_avatar_riv);
					holder.nickLayout = (NickLayout) v.findViewById(R.id.nick_layout);
					holder.contentView = (TextView) v.findViewById(R.id.list_item_content_tv);
					holder.clanRoleView = (TextView) v.findViewById(R.id.list_item_clan_role_tv);
					holder.vipView = (TextView) v.findViewById(R.id.list_item_vip_tv);
					holder.contentImage = (ImageView) v.findViewById(R.id.list_item_content_iv);
					break;
				case 1:	// 设置成员角色
				case 3: // 群员点歌
				case 4:	// 群员点live
				case 5:
				case 6:
					v = LayoutInflater.from(context).inflate(R.layout.list_item_kroom_msg_notify, parent, false);
					holder.notifyView = (TextView) v.findViewById(R.id.list_item_notify_tv);
					break;
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// A recycled chat row can still carry a noble bubble and nick style from its previous
		// message, so both are cleared before binding. The null checks skip notify-layout rows,
		// which have neither view.
		if (null != holder.contentView)
			holder.contentView.setBackground(null);
		if (null != holder.nickLayout) {
			holder.nickLayout.setNobleIcon(false, 0);
			holder.nickLayout.applyNickStyle(false, 0);
		}
		// Types 0 and 9 are user chat and take the last branch; every other type is set up below
		// in its own case.
		if (typeIndex != 0 && typeIndex != 9) {
			if (typeIndex == 2) {
				holder.avatar.setImageResource(R.drawable.kroom_msg_notice);
				holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.kroom_notice));
				holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
				holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
				// Runs of \r\n, of bare \r and of bare \n collapse to one, e.g. "a\n\n\nb" becomes
				// "a\nb". Only then does each \r become "\r\n".
				String content = msgItem.getContent().replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r").replaceAll("\n{2,}", "\n").replaceAll("\r", "\r\n");
				// Smiley codes become emoji through EmojiUtils, with the same size argument of 18
				// that every message in this adapter uses.
				CharSequence chars  = EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), content, 18);
				holder.contentView.setText(chars);

				holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow2));

			} else if (typeIndex == 7){
				holder.avatar.setImageResource(R.drawable.kroom_msg_sys);
				holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.sys_msg));
				holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
				holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));

				// Applies the same blank-line collapse as the notice branch, but a bare \r is kept
				// as it is and not turned into \r\n.
				String content = msgItem.getContent().replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r").replaceAll("\n{2,}", "\n");
				CharSequence chars = EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), content, 18);
				holder.contentView.setText(chars);

				holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow2));

			} else if (typeIndex == 1) {
				holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
				// Only roles 300, 400, 2000 and 3000 set a message. Other roles clear the view's
				// text. toInfo must be non-null for type 1.
				switch (toInfo.getRole()) {
					case 300:
						holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
								getString(R.string.kroom_set_who_to_vip_s), toInfo.getNick()));
						break;
					case 400:
						holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
								getString(R.string.kroom_set_who_to_manager_s), toInfo.getNick()));
						break;
					case 2000:
						holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
								getString(R.string.kroom_set_who_to_mute_s), toInfo.getNick()));
						break;
					case 3000:
						holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
								getString(R.string.kroom_set_who_to_lock_s), toInfo.getNick()));
						break;
					default:
						holder.notifyView.setText("");
						break;
				}
			} else if (typeIndex == 3) {
				holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
				// The format string takes the sender's name first, then the message content.
				holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
						getString(R.string.kroom_i_order_song_s), msgItem.getFromUser().getName(), msgItem.getContent()));
			} else if (typeIndex == 4) {
				holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
				holder.notifyView.setText(String.format(Locale.US, ResourceManager.getInstance().
						getString(R.string.kroom_i_order_live_s), msgItem.getFromUser().getName()));
			} else if (typeIndex == 5) {
				holder.notifyView.setBackgroundResource(R.drawable.shape_round_ogyellow);
				// Types 5 and 6 show the content unchanged and differ only in their background.
				holder.notifyView.setText(msgItem.content);
			} else if (typeIndex == 6) {
				holder.notifyView.setBackgroundResource(R.drawable.shape_round_white);
				holder.notifyView.setText(msgItem.content);
			}else if (typeIndex == 10){//红包
				// Red-packet rows hide the text and show a fixed image instead. The GONE state is
				// never undone, which holds because this view is only recycled for other type 10
				// rows.
				holder.contentView.setVisibility(View.GONE);
				holder.avatar.setImageResource(R.drawable.kroom_msg_notice);
				holder.nickLayout.setNick(ResourceManager.getInstance().getString(R.string.sys_msg));
				holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
				holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
				holder.contentImage.setImageResource(R.drawable.hongbao_notice);
			}
		} else {
			String imgUrl = userInfo.getSmallHeadImg();
			// The old bitmap is cleared and a placeholder background is set before the
			// asynchronous load, so a recycled row does not show the previous sender's avatar
			// while the new one loads.
			holder.avatar.setImageDrawable(null);
			holder.avatar.setBackgroundResource(R.drawable.login_ic_hp_nor);
			ImageLoader.getInstance().displayImage(imgUrl, holder.avatar, HSingApplication.optionsDefault);
			holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
			// The VIP and non-VIP branches each set nick colour, tag visibility, bubble, padding
			// and line spacing, so a recycled row never keeps the other branch's look. VIP rows
			// get 15 dp horizontal and 13 dp vertical padding with 1.1x line spacing.
			if (userInfo.isVip()) {
				holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.red));
				holder.vipView.setVisibility(View.VISIBLE);
				holder.vipView.setText(String.format(Locale.US, ResourceManager.getInstance().
						getString(R.string.vip_tag_s), userInfo.getVipLevel()));
				holder.contentView.setBackgroundResource(R.drawable.bubble_vip);
				holder.contentView.setPadding(ScreenUtils.dipToPx(15.0f), ScreenUtils.dipToPx(13.0f), ScreenUtils.dipToPx(15.0f),  ScreenUtils.dipToPx(13.0f));
				holder.contentView.setLineSpacing(1, 1.1f);

			} else {
				holder.nickLayout.getNickTextView().setTextColor(context.getResources().getColor(R.color.gray));
				holder.vipView.setVisibility(View.GONE);
				holder.contentView.setBackground(null);
				holder.contentView.setPadding(0,0,0,0);
				holder.contentView.setLineSpacing(0,  1.0f);
			}
			holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
			holder.nickLayout.setIdentity2(userInfo.getIdentity());
			holder.nickLayout.setRole(userInfo.getRole());
			// Family role 1 shows the shaikh2 short label and role 2 the shaikh label, each with
			// its own colour and shape; any other role hides the badge.
			switch (userInfo.getPropers().getFamilyRole()){
				case 1:
					holder.clanRoleView.setText(ResourceManager.getInstance().getString(R.string.shaikh2_short));
					holder.clanRoleView.setVisibility(View.VISIBLE);
					holder.clanRoleView.setTextColor(Color.parseColor("#FF0000"));
					holder.clanRoleView.setBackgroundResource(R.drawable.shape_round_second_shaikh);
					break;
				case 2:
					holder.clanRoleView.setText(ResourceManager.getInstance().getString(R.string.shaikh_short));
					holder.clanRoleView.setVisibility(View.VISIBLE);
					holder.clanRoleView.setTextColor(Color.parseColor("#F7471D"));
					holder.clanRoleView.setBackgroundResource(R.drawable.shape_round_shaikh);
					break;
				default:
					holder.clanRoleView.setVisibility(View.GONE);
					break;
			}
			// Noble senders get white text on a bubble chosen by nb_type, from 100 to 600 in steps
			// of 100. Any other value keeps the background set above, which is the VIP bubble or
			// none.
			if (userInfo.getPropers().getIs_noble()){
				holder.contentView.setTextColor(context.getResources().getColor(R.color.white));
				switch (Integer.parseInt(userInfo.getPropers().getNb_type())){
					case 100:
						holder.contentView.setBackgroundResource(R.drawable.dialog_nanjue);
						break;
					case 200:
						holder.contentView.setBackgroundResource(R.drawable.dialog_zijue);
						break;
					case 300:
						holder.contentView.setBackgroundResource(R.drawable.dialog_bojue);
						break;
					case 400:
						holder.contentView.setBackgroundResource(R.drawable.dialog_houjue);
						break;
					case 500:
						holder.contentView.setBackgroundResource(R.drawable.dialog_gongjue);
						break;
					case 600:
						holder.contentView.setBackgroundResource(R.drawable.dialog_huangdi);
						break;
				}
			}
			// nb_type is parsed here even for non-noble users, so every chat message must carry a
			// decimal integer in it, or parseInt throws NumberFormatException.
			holder.nickLayout.setNobleIcon(userInfo.getPropers().getIs_noble(), Integer.parseInt(userInfo.getPropers().getNb_type()));
			holder.nickLayout.setNick(userInfo.getNick());
			holder.nickLayout.applyNickStyle(userInfo.getPropers().getIs_noble(), Integer.parseInt(userInfo.getPropers().getNb_type()));
			if (typeIndex == 0) {
				// When there is no target, or the target's nick is empty, the message is shown as
				// plain content with emoji.
				if (null == toInfo || TextUtils.isEmpty(toInfo.getNick())) {
					holder.contentView.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), msgItem.getContent(), 18));
				} else {
					String replyContent = String.format(Locale.US, ResourceManager.getInstance().
							getString(R.string.reply_to_who), toInfo.getNick());
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(replyContent);
					// eidt marks the end of the prefix. For example, a 9-character prefix gets its
					// span on [0, 9), the space sits at index 9, and the content span starts at 10
					// and runs to the end.
					int eidt = ssb.length();
					if (toInfo.getUid() == HSingApplication.getInstance().getUid()) {
						ssb.setSpan(blueSpan, 0, eidt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						ssb.setSpan(darkSpan, 0, eidt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					ssb.append(" ").append(EmojiUtils.replaceSmileCodes(context, msgItem.getContent(), 18));
					// A new span object is made for the content, because a single span instance
					// can mark only one range in a Spannable.
					ssb.setSpan(new ForegroundColorSpan(0xFF333333), eidt + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.contentView.setText(ssb);
				}
			}
			if (typeIndex == 9){
				// Type 9 rows skip the reply prefix; their text is white for noble senders and
				// orange-yellow otherwise.
				int norColor = userInfo.getPropers().getIs_noble() ? R.color.white : R.color.orange_yellow2;
				holder.contentView.setTextColor(HSingApplication.getInstance().getResources().getColor(norColor));
				holder.contentView.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), msgItem.getContent(), 18));
			}
		}
		return v;
	}

}
