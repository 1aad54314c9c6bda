/*
 * Binds song comments into list rows for the load-more base adapter. createItemViewHolder inflates
 * one row layout per holder, and bindItemViewHolder fills in the sender's avatar, nick, time,
 * medals and text. A comment with a receiver is drawn as one styled string: a colored reply label,
 * a tappable " @ nick" link, then the colored body. A comment without a receiver shows only its
 * processed text. Avatar taps go through CommentClickListener, which reports the bound position to
 * the ItemClickListener given to the constructor.
 */
package com.quavovo.hsing.ui.songfriends;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.FriendsSongCommentItem;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.MedalHelper;
import com.quavovo.hsing.utils.SpanLinkMovementMethod;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LinkSpan;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class FriendsSongCommentAdapter extends BaseLoadMoreAdapter<FriendsSongCommentItem> {
	
	private ItemClickListener listener;
	/**
	 * Shared span, used mainly for its color. It is attached to the reply label of each new
	 * builder, and the reply body gets a fresh span copied from its color.
	 */
	private ForegroundColorSpan answerColor = new ForegroundColorSpan(0xFF343339);
	
	/**
	 * Replaced on every bind, so this field only holds the listener of the most recently bound
	 * row; each avatar view keeps its own instance.
	 */
	private CommentClickListener clickListener;

	public FriendsSongCommentAdapter(ArrayList<FriendsSongCommentItem> data, ItemClickListener listener) {
		super();
		new ForegroundColorSpan(0xFFE8842B);
		this.listener = listener;
		setItems(data);
	}
	
	@Override
	protected CommentViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
		View layout = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.friends_song_comment_item, parent, false);
		return new CommentViewHolder(layout);
	}
	
	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		CommentViewHolder holder = (CommentViewHolder)viewholder;
		FriendsSongCommentItem data = getItem(position);
		
		holder.avatarView.setNobleScale(data.mSender.isNoble(), data.mSender.nb_type);
		holder.nickLayout.setNick(data.mSender.nick);
		
		// Both branches set a color because recycled rows would otherwise keep the previous row's
		// nick color.
		if (data.mSender.isVip()) {
			holder.nickLayout.getNickTextView().setTextColor(HSingApplication.getResColor(R.color.red));
		}else {
			holder.nickLayout.getNickTextView().setTextColor(HSingApplication.getResColor(R.color.gray));
		}
		holder.nickLayout.applyNickStyle(data.mSender.isNoble(), data.mSender.nb_type);
		holder.avatarView.setAvatarUrl(data.mSender.getSmallHeadImg());
		holder.avatarView.setVipInfo(data.mSender.isVip(), data.mSender.mVipLevel, data.mSender.mIdentity);
		holder.avatarView.setIdentity(data.mSender.mIdentity);
		holder.nickLayout.setIdentity(data.mSender.mIdentity);
		// Fixed nick size in dp. It is set after applyNickStyle, so it replaces any size that call
		// set.
		holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
		holder.timeText.setText(TimeFormatter.formatLegacyRelative(HSingApplication.getInstance(), data.mCreateAt));
		
		// The position is captured at bind time, so a tap reports the position the row had when it
		// was last bound.
		clickListener = new CommentClickListener(position);
		holder.avatarView.setOnClickListener(clickListener);
		
		if (data.mReceiver != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			String ansStr = HSingApplication.getResString(R.string.friends_song_comment_layout_answer);
			builder.append(ansStr);
			// Example: with a 2-character reply label and receiver nick "Ann", the label covers 0
			// to 2, " @ Ann" covers 2 to 8, and the body color starts at 8, covering ": " and the
			// content.
			int endIndex = builder.length();
			builder.setSpan(answerColor, 0, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			String nickStr = " @ " + data.mReceiver.nick;
			builder.append(nickStr);
			LinkSpan clickSpan = new LinkSpan(data.mReceiver.uid, HSingApplication.getInstance());
			builder.setSpan(clickSpan, endIndex, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			endIndex = builder.length();
			// mContent must be non-null because trim() is called on it before
			// EmojiUtils.replaceSmileCodes runs with 18.
			builder.append(": ").append(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), data.mContent.trim(), 18));
			// A span object can be attached only once per Spannable, and setting answerColor again
			// would move it off the label. A new span with the same color keeps both ranges
			// colored.
			builder.setSpan(new ForegroundColorSpan(answerColor.getForegroundColor()), endIndex, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.contentText.setText(builder);

			//设置点击事件
			holder.contentText.setMovementMethod(SpanLinkMovementMethod.getInstance());
		}else {
			holder.contentText.setText(EmojiUtils.replaceSmileCodes(HSingApplication.getInstance(), data.mContent.trim(), 18));
		}
		MedalHelper.showRecentMedals(holder.medalsLayout, data.mSender, 1);
	}

	@Override
	protected int getItemType(int position) {
		// There is only one view type for every row, so createItemViewHolder ignores itemType.
		return 0;
	}
	
	/**
	 * Looks up the row's child views once per inflated layout, so binding avoids repeated
	 * findViewById calls.
	 */
	private final class CommentViewHolder extends RecyclerView.ViewHolder{
		GiftSenderView avatarView;
		NickLayout nickLayout;
		TextView timeText;
		TextView contentText;
		LinearLayout medalsLayout;

		public CommentViewHolder(View itemView) {
			super(itemView);
			bindViews(itemView);
		}
		private void bindViews(View root) {
			avatarView = (GiftSenderView) root.findViewById(R.id.friends_song_comment_head);
			nickLayout = (NickLayout) root.findViewById(R.id.nick_layout);
			timeText = (TextView) root.findViewById(R.id.friends_song_comment_time);
			contentText = (TextView) root.findViewById(R.id.friends_song_comment_content);
			medalsLayout = (LinearLayout) root.findViewById(R.id.friends_song_comment_medals_layout);
		}
	}
	
	private class CommentClickListener implements OnClickListener{
		private int position = 0; 
		@Override
		public void onClick(View v) {
			// The tap is dropped when no ItemClickListener was given. The view id lets the
			// receiver tell which view was tapped.
			if (listener!=null) {
				listener.onItemClick(v.getId(), position);
			}
		}
		
		private CommentClickListener(int position) {
			this.position = position;
		}
		
	}
}
