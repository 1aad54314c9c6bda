/*
 * Turns each room message in a bounded list into a list row, and picks the row's content by the
 * message's subType. Chat messages (types 0 and 9) become one SpannableStringBuilder: the badge
 * images from buildBadges come first, then the sender's colored nickname, then an optional reply
 * prefix, then the content with emoji codes replaced. Other types show a fixed icon next to
 * notice, system, role-change, order or image content. Each badge is an ImageSpan laid over a "."
 * placeholder character, and CenteredImageSpan draws it centered on the text line. Rows are reused
 * through an ItemHolder kept in the row's tag.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.RoundImageView;

import java.util.Locale;

public class KRoomMessageAdapter extends BaseAdapter{
	private Context context;
	private BoundedList<MsgItem> messages;//聊天记录列表
	/**
	 * These span instances are shared by every row. Each row builds a new SpannableStringBuilder,
	 * so one instance can color a range in many rows. Setting the same instance twice on one
	 * builder moves it rather than adding a second range.
	 */
	private ForegroundColorSpan whiteSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.pure_white));
	private ForegroundColorSpan blueSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.sky_blue));
	private ForegroundColorSpan dividerSpan = new ForegroundColorSpan(HSingApplication
			.getResColor(R.color.divider_color));
	private ForegroundColorSpan redSpan = new ForegroundColorSpan(HSingApplication
			.getResColor(R.color.red));
	private ForegroundColorSpan orangeSpan = new ForegroundColorSpan(HSingApplication
			.getResColor(R.color.orange));
	/**
	 * Returns a level badge width in px for role codes 300, 400 and 500. On the special channel,
	 * 500 and 300 get wider images. Any other code gives 0, but buildBadges only calls this for
	 * those three codes.
	 */
	private int getIconWidth(int whichType, boolean isSpecial) {
		switch (whichType) {
			case 500:
				return ScreenUtils.dipToPx(isSpecial ? 48.67f : 26.67f);
			case 400:
				return ScreenUtils.dipToPx(35.33f);
			case 300:
				return ScreenUtils.dipToPx(isSpecial ? 44.33f : 25.67f);
			default:
				return 0;
		}
	}
	/**
	 * Returns a clan badge width for family role 1 or 2. On the special channel both are 42.33dp;
	 * otherwise role 1 is 35.33dp and role 2 is 25dp.
	 */
	private int getClanIconWidth(int whichType, boolean isSpecial) {
		switch (whichType) {
			case 2:
				return isSpecial ? ScreenUtils.dipToPx(42.33f) : ScreenUtils.dipToPx(25f);
			case 1:
				return isSpecial ? ScreenUtils.dipToPx(42.33f) : ScreenUtils.dipToPx(35.33f);
			default:
				return 0;
		}
	}
	/**
	 * Builds up to four badges in a fixed order: clan, level, noble rank, VIP. Each badge appends
	 * one "." and covers it with an ImageSpan, and badgeIndex tracks where the next placeholder
	 * lands. Example: familyIcon 1, levelIcon 500, nbType "300" and VIP level 2 give spans at 0-1,
	 * 1-2 and 2-3, a space at 3 and the VIP span at 4-5, so the nickname starts at 5. A
	 * Resources.NotFoundException stops the remaining badges, and the builder is returned as it
	 * stands.
	 */
	public SpannableStringBuilder buildBadges(int familyIcon, int levelIcon, boolean isVIP,
											  int vipIcon, String nbType) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		try {
			int badgeIndex = 0;

			if (familyIcon > 0) {
				int id;
				switch (familyIcon) {
					case 1:
						id = R.drawable.clan_01;
						break;
					case 2:
						id = R.drawable.clan_02;
						break;
					default:
						id = -1;
						break;
				}
				if (id != -1) {
					
					// The placeholder character only carries the span; the image is drawn in its
					// place.
					builder.append(".");
					int width = getClanIconWidth(familyIcon, ApiConfig.isSpecialChannel());
					Drawable drawable = context.getResources().getDrawable(id);
					// Clan, level and VIP badges share a fixed 12.67dp height and differ only in
					// width. The noble badge is square at 16.67dp.
					drawable.setBounds(0, 0, width, ScreenUtils.dipToPx(12.67f));
					ImageSpan imageSpan = new CenteredImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					builder.setSpan(imageSpan, badgeIndex, badgeIndex + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					badgeIndex++;
				}
			}
			if (levelIcon > 0) {
				int id;
				switch (levelIcon) {
					case 300:
						id = R.drawable.icon_02;
						break;
					case 400:
						id = R.drawable.icon_03;
						break;
					case 500:
						id = R.drawable.icon_01;
						break;
					default:
						id = -1;
						break;
				}
				if (id != -1) {
					
					builder.append(".");
					int width = getIconWidth(levelIcon, ApiConfig.isSpecialChannel());
					Drawable drawable = context.getResources().getDrawable(id);
					drawable.setBounds(0, 0, width, ScreenUtils.dipToPx(12.67f));
					ImageSpan imageSpan = new CenteredImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					builder.setSpan(imageSpan, badgeIndex, badgeIndex + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					badgeIndex++;
				}
			}
			
			// nbType arrives as a string and is parsed here. Only 100 to 600 in steps of 100
			// choose a noble image; any other value adds nothing.
			int nbTypeInt = Integer.parseInt(nbType);
			int id;
			switch (nbTypeInt) {
				case 100:
					id = R.drawable.nanjue;
					break;
				case 200:
					id = R.drawable.zijue;
					break;
				case 300:
					id = R.drawable.bojue;
					break;
				case 400:
					id = R.drawable.houjue;
					break;
				case 500:
					id = R.drawable.gongjue;
					break;
				case 600:
					id = R.drawable.huangdi;
					break;
				default:
					id = -1;
					break;
			}
			if (id != -1) {
				
				builder.append(".");
				Drawable drawable = context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, ScreenUtils.dipToPx(16.67f),
						ScreenUtils.dipToPx(16.67f));
				ImageSpan imageSpan = new CenteredImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				builder.setSpan(imageSpan, badgeIndex, badgeIndex + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				badgeIndex++;
				
				// The trailing space separates the noble image from whatever follows, and it is
				// counted in badgeIndex so the VIP span still lands on its own placeholder.
				builder.append(" ");
				badgeIndex++;
			}
			
			// VIP drawables are looked up by name, so only levels 1 to 9 are accepted, which
			// matches the single-digit "vip_0" prefix.
			if (isVIP && vipIcon > 0 && vipIcon <= 9) {
				id = context.getResources()
						.getIdentifier("vip_0" + vipIcon, "drawable",
								context.getPackageName());
				if (id != -1) {
					
					builder.append(".");
					Drawable drawable = context.getResources().getDrawable(id);
					drawable.setBounds(0, 0, ScreenUtils.dipToPx(28f),
							ScreenUtils.dipToPx(12.67f));
					ImageSpan imageSpan = new CenteredImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					builder.setSpan(imageSpan, badgeIndex, badgeIndex + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		return builder;
	}
	
	/**
	 * Holds a row's child views and is stored in the row tag, so a recycled row skips the
	 * findViewById calls.
	 */
	public class ItemHolder {//构造卡片对象
		RoundImageView avatarView;
		TextView contentText;
		ImageView contentImage;
	}

	public KRoomMessageAdapter(Context context, BoundedList<MsgItem> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public MsgItem getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The layout is keyed by subType, so ListView only passes in a recycled row of the same
	 * subType. subType must lie between 0 and typeList.length minus 1 to fit getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		return messages.get(position).subType;
	}

	@Override
	public int getViewTypeCount() {
		return MsgItem.typeList.length;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {//卡片生成

		MsgItem msg = messages.get(position);
		KRoomUserInfo from = msg.getFromUser();
		KRoomUserInfo to = msg.getToUser();

		final int type = getItemViewType(position);//当前展示的讯息的类型
		ItemHolder holder;

		String text = null;

		// All the listed types inflate the same chat layout; only a new row runs the lookups
		// below.
		if (convertView == null) {
			holder = new ItemHolder();
			switch (type) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10: {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_kroom_msg_chat2,
							parent, false);
					holder.contentImage = (ImageView) convertView.findViewById(R.id.list_item_content_iv);
					holder.avatarView = (RoundImageView) convertView.findViewById(R.id.list_item_avatar_riv);
					holder.contentText = (TextView) convertView.findViewById(R.id.list_item_content_tv);
					TextView vipContentText = (TextView) convertView
							.findViewById(R.id.list_item_content_vip_tv);
				}
				break;
				default:
					break;

			}

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		// The image slot is hidden first because only type 10 shows it, and every other branch
		// expects it hidden.
		holder.contentImage.setVisibility(View.GONE);

		if (type == 0 || type == 9) {
			String avatarURL = from.getSmallHeadImg();
			// A placeholder is set before the asynchronous load so a recycled row does not keep
			// showing the previous sender's avatar.
			holder.avatarView.setImageDrawable(null);
			holder.avatarView.setImageResource(R.drawable.login_ic_hp_nor);
			
			ImageLoader.getInstance().displayImage(avatarURL, holder.avatarView, HSingApplication.optionsDefault);

			String nameStr = from.getNick() + "：";
			SpannableStringBuilder builder = buildBadges(from.getPropers().getFamilyRole(),from.getRole(),
					from.isVip(), from.getVipLevel(), from.getPropers().getNb_type());
			// start is the length of the badge run, so the nickname and every later range are
			// offset by it.
			int start = builder.length();
			builder.append(nameStr);

			// A noble sender gets a color chosen from nb_type, with pure white for unknown codes.
			// This check comes before the VIP red; everyone else gets the divider color.
			if(from.getPropers().getIs_noble()) {//贵族昵称色
				int color = R.color.pure_white;
				int nbType = Integer.parseInt(from.getPropers().getNb_type());
				switch (nbType) {
					case 100:
						color = R.color.noble_baron;
						break;
					case 200:
						color = R.color.noble_viscount;
						break;
					case 300:
						color = R.color.noble_count;
						break;
					case 400:
						color = R.color.noble_marquis;
						break;
					case 500:
						color = R.color.noble_duke;
						break;
					case 600:
						color = R.color.noble_emperor;
						break;
					default:
						break;
				}
				
				builder.setSpan(new ForegroundColorSpan(HSingApplication.getResColor(color)), start,
						start + nameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else {
				if (from.isVip()) {//VIP昵称色
					builder.setSpan(redSpan, start, start + nameStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				} else {
					builder.setSpan(dividerSpan, start, start + nameStr.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			// With no reply target, the content follows the name directly. It is orange for type 9
			// and white otherwise.
			if (to == null || TextUtils.isEmpty(to.getNick())) {//未指定回复对象
				builder.append(EmojiUtils.replaceSmileCodes(context, msg.getContent(), 15));
				if (type == 9) {
					builder.setSpan(orangeSpan, start + nameStr.length(), builder.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					builder.setSpan(whiteSpan, start + nameStr.length(), builder.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				holder.contentText.setText(builder);
				
			} else {//单播
				// The reply prefix is formatted from a resource string with the target's nick; the
				// content follows after one space.
				String replyMsg = String.format(Locale.US, ResourceManager.getInstance()
						.getString(R.string.reply_to_who), to.getNick());
				builder.append(replyMsg);
				int end = builder.length();
				
				// Blue marks a reply addressed to the signed-in user.
				if (to.getUid() == HSingApplication.getInstance().getUid()) {
					builder.setSpan(blueSpan, start + nameStr.length(), end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// A fresh span is used here instead of whiteSpan because whiteSpan is set
					// again on this same builder below. setSpan on an already attached span moves
					// it, which would drop the color from this range.
					builder.setSpan(new ForegroundColorSpan(HSingApplication.getResColor(R.color.pure_white)),
							start + nameStr.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				builder.append(" ").append(
						EmojiUtils.replaceSmileCodes(context, msg.getContent(), 15));
				// end + 1 skips the separating space, so the white range covers only the content.
				builder.setSpan(whiteSpan, end + 1, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				holder.contentText.setText(builder);
			}

		} else {
			switch (type) {
				case 2: {
					// Notice and system rows put a localized label in front of the content and
					// pass the joined text through emoji replacement at size 15.
					holder.avatarView.setImageResource(R.drawable.kroom_msg_notice);
					text = ResourceManager.getInstance().getString(R.string.kroom_notice) + "："
							+ msg.getContent();
					
					// Runs of line breaks collapse to one. So "a\n\n\nb" becomes "a\nb", and
					// "\r\n\r\n" becomes "\r\n".
					text = text.replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r")
							.replaceAll("\n{2,}", "\n");
					holder.contentText.setText(EmojiUtils.replaceSmileCodes(
							HSingApplication.getInstance(), text, 15));
					// The color is set on the TextView rather than as a span, so the whole line
					// turns orange-yellow.
					holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
							.getColor(R.color.orange_yellow3));
					break;
				}
				case 7: {
					holder.avatarView.setImageResource(R.drawable.kroom_msg_sys);
					text = ResourceManager.getInstance().getString(R.string.sys_msg) + "："
							+ msg.getContent();
					
					text = text.replaceAll("(\r\n){2,}", "\r\n").replaceAll("\r{2,}", "\r")
							.replaceAll("\n{2,}", "\n");
					holder.contentText.setText(EmojiUtils.replaceSmileCodes(
							HSingApplication.getInstance(), text, 15));
					holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
							.getColor(R.color.orange_yellow3));
					break;
				}
				case 1: {
					// For type 1 the message is built from the target's role. Text is set only for
					// 300, 400, 2000 and 3000. For any other role the holder's views are
					// cleared.
					int role = to.getRole();
					switch (role) {
						case 300:
							text = String.format(Locale.US, ResourceManager.getInstance()
									.getString(R.string.kroom_set_who_to_vip_s), to.getNick());
							break;
						case 400:
							text = String.format(Locale.US, ResourceManager.getInstance()
									.getString(R.string.kroom_set_who_to_manager_s), to.getNick());
							break;
						case 500:
							break;
						case 2000:
							text = String.format(Locale.US, ResourceManager.getInstance()
									.getString(R.string.kroom_set_who_to_mute_s), to.getNick());
							break;
						case 3000:
							text = String.format(Locale.US, ResourceManager.getInstance()
									.getString(R.string.kroom_set_who_to_lock_s), to.getNick());
							break;
						case 10:
							break;
						default:
							break;
					}
					
					// Clearing both views when no text was built keeps a recycled row from showing
					// an earlier message.
					if (text != null) {
						holder.avatarView.setImageResource(R.drawable.icn_msg_notice);
						holder.contentText.setText(text);
						holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
								.getColor(R.color.orange_yellow3));
					} else {
						holder.avatarView.setImageDrawable(null);
						holder.contentText.setText("");
					}

					break;
				}
				case 3: {
					holder.avatarView.setImageResource(R.drawable.icn_msg_notice);
					// The sender name plus a trailing space and the message content are passed as
					// format arguments to the resource string.
					text = String.format(Locale.US, ResourceManager.getInstance().getString(
							R.string.kroom_i_order_song_s), msg.getFromUser().getName() + " ", msg
							.getContent());
					holder.contentText.setText(text);
					holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
							.getColor(R.color.orange_yellow3));
					break;
				}
				case 4: {
					holder.avatarView.setImageResource(R.drawable.icn_msg_notice);
					text = String.format(Locale.US, ResourceManager.getInstance().getString(
							R.string.kroom_i_order_live_s), msg.getFromUser().getName() + " ");
					holder.contentText.setText(text);
					holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
							.getColor(R.color.orange_yellow3));
					break;
				}
				case 5:
				case 6: {
					holder.avatarView.setImageResource(R.drawable.icn_msg_notice);
					// Types 5 and 6 show the raw content field with no emoji replacement.
					holder.contentText.setText(msg.content);
					holder.contentText.setTextColor(HSingApplication.getInstance().getResources()
							.getColor(R.color.orange_yellow3));
					break;
				}
				case 10: {
					holder.avatarView.setImageResource(R.drawable.kroom_msg_sys);
					// Type 10 replaces the text with a fixed image.
					holder.contentText.setVisibility(View.GONE);
					holder.contentImage.setVisibility(View.VISIBLE);
					holder.contentImage.setImageResource(R.drawable.hongbao_notice);
					break;
				}
				default:
					break;
			}
		}
		return convertView;
	}

	/**
	 * Draws the badge centered on the text line instead of resting on the baseline. ImageSpan
	 * stores the alignment passed in, but this draw does not use it.
	 */
	public class CenteredImageSpan extends ImageSpan {
		public CenteredImageSpan(Drawable b, int verticalAlignment) {
			super(b, verticalAlignment);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
						 int y, int bottom, Paint paint) {
			Drawable b = getDrawable();
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// The drawable is centered on the midpoint between ascent and descent. Example: y 100,
			// ascent -30, descent 8 gives (108 + 70) / 2 = 89. With a drawable height of 38,
			// transY is 89 - 19 = 70, so the image spans 70 to 108.
			int transY = ((y + fm.descent + y + fm.ascent) / 2 - b.getBounds().bottom / 2);
			
			// save and restore keep this translation from affecting later drawing on the same
			// canvas.
			canvas.save();
			canvas.translate(x, transY);
			b.draw(canvas);
			canvas.restore();
		}
	}
}
