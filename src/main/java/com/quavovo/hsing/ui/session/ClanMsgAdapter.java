/*
 * Shows clan messages as list rows, reusing each inflated row through a ViewHolder stored as a
 * keyed view tag. getView chooses which reply controls a row shows from its mSubType, and
 * bindViewHolder then fills the avatar, the relative time, the title and the action text for each
 * subtype, some of it as tappable links. Clicks on the row, on agree and on reject all go to the
 * one onClick. It passes the clicked view's id and the row position stored in its tag to the
 * ItemClickListener.
 */
package com.quavovo.hsing.ui.session;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.utils.ClanLinkSpan;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SongLinkSpan;
import com.quavovo.hsing.utils.SpanLinkMovementMethod;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.GiftSenderView;

import java.util.ArrayList;

public class ClanMsgAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * The caller's list itself is kept, not a copy; a null list is treated as empty by getCount
	 * and getItem.
	 */
	private ArrayList<ClanMsgItem> items;
	/**
	 * May be null, in which case onClick ignores every click.
	 */
	private ItemClickListener listener;

	public ClanMsgAdapter(Context context, ArrayList<ClanMsgItem> items, ItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		new ForegroundColorSpan(
				HSingApplication.getResColor(R.color.gray));
		new ForegroundColorSpan(
				HSingApplication.getResColor(R.color.orange));
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return items != null && items.size() > position ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever rows are inserted or removed above
		// an item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and the child lookups happen only when no recycled row is offered; later binds
		// reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.session_clan_item, null);
			holder.itemView = convertView.findViewById(R.id.session_clan_item);
			holder.avatar = (GiftSenderView) convertView.findViewById(R.id.msg_list_item_portrait);
			holder.titleView = (TextView) convertView.findViewById(R.id.msg_list_item_title);
			holder.actionView = (TextView) convertView.findViewById(R.id.msg_list_item_action);
			holder.timeView = (TextView) convertView.findViewById(R.id.msg_list_item_time);
			holder.divider = convertView.findViewById(R.id.msg_list_item_line1);
			holder.answerLayout = (RelativeLayout) convertView.findViewById(R.id.msg_list_item_answer_layout);
			holder.agreeButton = (TextView) convertView.findViewById(R.id.msg_list_item_answer_agree_btn);
			// Button labels are the same for every row, so they are set once here rather than on
			// each bind.
			holder.agreeButton.setText(ResourceManager.getInstance().getString(R.string.agree));
			holder.rejectButton = (TextView) convertView.findViewById(R.id.msg_list_item_answer_reject_btn);
			holder.rejectButton.setText(ResourceManager.getInstance().getString(R.string.reject));
			holder.answerResultView = (TextView) convertView
					.findViewById(R.id.msg_list_item_answer_result);
			// A keyed tag is used because bindViewHolder puts the position into the unkeyed tag of
			// itemView, which may be this same view.
			convertView.setTag(R.id.session_clan_item, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.session_clan_item);
		}

		// Reads the list directly, relying on the AdapterView never asking for a position beyond
		// getCount.
		ClanMsgItem item = items.get(position);
		// Only subtype 1 shows the divider and the reply area; both branches set every visibility
		// because a recycled row still carries the state of the item it last showed.
		if (item.mSubType != 1) {
			holder.divider.setVisibility(View.GONE);
			holder.answerLayout.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
			holder.answerLayout.setVisibility(View.VISIBLE);
			// A non-null mAnswer means the request was already answered, so the result text
			// replaces the two buttons.
			if (item.mAnswer != null) {
				holder.agreeButton.setVisibility(View.GONE);
				holder.rejectButton.setVisibility(View.GONE);
				holder.answerResultView.setVisibility(View.VISIBLE);
				holder.answerResultView.setText(item.mAnswer);
			} else {
				holder.agreeButton.setVisibility(View.VISIBLE);
				holder.rejectButton.setVisibility(View.VISIBLE);
				holder.answerResultView.setVisibility(View.GONE);
				// Listeners and position tags are reset on each bind because a recycled row may
				// now stand at a different position.
				holder.agreeButton.setOnClickListener(this);
				holder.agreeButton.setTag(position);
				holder.rejectButton.setOnClickListener(this);
				holder.rejectButton.setTag(position);
			}
		}

		bindViewHolder(holder, item, position);

		return convertView;
	}

	/**
	 * Subtypes 1 and 2 use the person's name as the title, and subtypes 3 to 11 use the clan name.
	 * Any other subtype leaves the title and action text from whatever item the recycled row
	 * showed before.
	 */
	private void bindViewHolder(ViewHolder holder, ClanMsgItem item, int position) {
		holder.itemView.setOnClickListener(this);
		holder.itemView.setTag(position);
		holder.avatar.setAvatarUrl(item.mHeadImg);
		holder.timeView.setText(TimeFormatter.formatRelativeAlt(context, item.mTime));
		switch (item.mSubType) {
			case 1: {
				holder.titleView.setText(item.mName);
				// The link span covers the leading space and the clan name, so with a base string
				// of length 5 and the name "Echo", start is 5 and the span runs from 5 to 10.
				SpannableStringBuilder sb = new SpannableStringBuilder(ResourceManager.getInstance().getString(R.string.clan_apply_for));
				if (item.mClanName != null) {
					int start = sb.length();
					sb.append(" ").append(item.mClanName);
					sb.setSpan(new ClanLinkSpan(context, item.mClanId), start, sb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Cases that show plain text don't reset the movement method, so a recycled row
				// keeps whichever one was set last.
				holder.actionView.setMovementMethod(SpanLinkMovementMethod.getInstance());
				holder.actionView.setText(sb);
				break;
			}
			case 2: {
				holder.titleView.setText(item.mName);
				SpannableStringBuilder sb = new SpannableStringBuilder(ResourceManager.getInstance().getString(R.string.clan_quit));
				if (item.mClanName != null) {
					int start = sb.length();
					sb.append(" ").append(item.mClanName);
					sb.setSpan(new ClanLinkSpan(context, item.mClanId), start, sb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.actionView.setMovementMethod(SpanLinkMovementMethod.getInstance());
				holder.actionView.setText(sb);
				break;
			}
			// Subtypes 3 to 8 show a fixed string with no links.
			case 3:
				holder.titleView.setText(item.mClanName);
				holder.actionView
						.setText(ResourceManager.getInstance().getString(R.string.clan_dissolve));
				break;
			case 4:
				holder.titleView.setText(item.mClanName);
				holder.actionView
						.setText(ResourceManager.getInstance().getString(R.string.clan_upgrade));
				break;
			case 5:
				holder.titleView.setText(item.mClanName);
				holder.actionView.setText(ResourceManager.getInstance().getString(R.string.clan_demotion));
				break;
			case 6:
				holder.titleView.setText(item.mClanName);
				holder.actionView.setText(ResourceManager.getInstance().getString(R.string.clan_rejected));
				break;
			case 7:
				holder.titleView.setText(item.mClanName);
				holder.actionView.setText(ResourceManager.getInstance().getString(R.string.clan_accepted));
				break;
			case 8:
				holder.titleView.setText(item.mClanName);
				holder.actionView.setText(ResourceManager.getInstance().getString(R.string.clan_remove));
				break;
			case 9: {
				holder.titleView.setText(item.mClanName);
				// The song name is wrapped in 《 》 and linked with the brackets inside the span;
				// with a base length of 8 and the song "Rain", the span runs from 8 to 14. The
				// clan_top suffix is appended after it, outside the span, and if mSongName is null
				// the suffix follows the base text directly.
				SpannableStringBuilder sb = new SpannableStringBuilder(ResourceManager.getInstance().getString(R.string.congratulation_your_work));
				if (item.mSongName != null) {
					int start = sb.length();
					sb.append("《" + item.mSongName + "》");
					sb.setSpan(new SongLinkSpan(context, item.mSongId), start, sb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				sb.append(ResourceManager.getInstance().getString(R.string.clan_top));
				holder.actionView.setMovementMethod(SpanLinkMovementMethod.getInstance());
				holder.actionView.setText(sb);
				break;
			}
			case 10: {
				holder.titleView.setText(item.mClanName);
				SpannableStringBuilder sb = new SpannableStringBuilder(ResourceManager.getInstance().getString(R.string.congratulation_your_work));
				if (item.mSongName != null) {
					int start = sb.length();
					sb.append("《" + item.mSongName + "》");
					sb.setSpan(new SongLinkSpan(context, item.mSongId), start, sb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Same layout as subtype 9, with the clan_best suffix instead.
				sb.append(ResourceManager.getInstance().getString(R.string.clan_best));
				holder.actionView.setMovementMethod(SpanLinkMovementMethod.getInstance());
				holder.actionView.setText(sb);
				break;
			}
			case 11: {
				holder.titleView.setText(item.mClanName);
				// Subtype 11 shows the item's own body text unchanged.
				holder.actionView.setText(item.mBody);
				break;
			}
		}
	}

	/**
	 * Holds a row's child views so binding does no lookups; one instance lives in each row's keyed
	 * tag.
	 */
	final class ViewHolder {
		View itemView;
		GiftSenderView avatar;
		TextView titleView;
		TextView actionView;
		TextView timeView;
		View divider;
		RelativeLayout answerLayout;
		TextView agreeButton;
		TextView rejectButton;
		TextView answerResultView;
	}

	/**
	 * Every view registered with this listener has an Integer position tag set during binding, and
	 * the view id tells the row, agree and reject apart.
	 */
	public void onClick(View v) {
		if (listener != null) {
			listener.onItemClick(v.getId(), (Integer) v.getTag());
		}
	}
}
