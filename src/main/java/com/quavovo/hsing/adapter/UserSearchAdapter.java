/*
 * Shows user search results and keeps each row's fan count current after the user acts on a row.
 * Row taps open the user's space; action taps open a private chat or ask FriendManager to follow.
 * Both kinds of tap push the row's position onto pendingPositions. Results arrive as EventBus
 * messages for four codes, and onEvent takes a position from that queue to update the matching
 * UserInfo and refresh. While markAwaiting's flag is set, onEvent only peeks at the queue;
 * onRequestDone then drops the head and clears the flag.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder> implements EventBus.EventSubscriber{

	/**
	 * Must be a BasicActivity, because onEvent casts it to check isFinishing.
	 */
	private Context context;
	private ArrayList<UserInfo> users;
	/**
	 * Together with rowTapQueued, lets an action tap withdraw the position that a preceding row
	 * tap queued.
	 */
	private int lastClickedPosition;
	private boolean rowTapQueued;
	private Drawable addFocusIcon;
	private boolean awaitingResult = false;

	/**
	 * FIFO of tapped positions waiting for an event; each event consumes the head unless
	 * awaitingResult holds it.
	 */
	private Queue<Integer> pendingPositions;

	public UserSearchAdapter(Context context) {
		this.context = context;
		users = new ArrayList<>();
		pendingPositions = new ArrayDeque<>();

		// Only these codes reach onEvent. 3104 is also the code the action button passes to
		// focusUser. Call unregister to stop delivery.
		EventBus.getInstance().register(this, new int[]{
				3104,
				3103,
				3203,
				3105
		});

		// One add icon shared by every row, sized once to an 11.67dp square because compound
		// drawables draw with their own bounds.
		addFocusIcon = HSingApplication.getInstance().getResources().getDrawable(R.drawable.add_focus_white);
		addFocusIcon.setBounds(
				new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f),
						ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f)));
	}

	public void onRequestDone() {
		// Drops the head only if a request was marked; the peek guards against an empty queue.
		if (awaitingResult && pendingPositions != null && pendingPositions.peek() != null) {
			pendingPositions.poll();
		}
		awaitingResult = false;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	public void unregister() {
		EventBus.getInstance().unregister(this);
	}

	public void markAwaiting() {
		awaitingResult = true;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so every row gets a holder made for it, and that
		// holder can keep its position.
		return position;
	}

	@Override
	public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.search_userinfo_item, parent, false);
		// The position arrives as viewType and is stored in the tag for the holder constructor to
		// read.
		view.setTag(viewType);
		return new UserViewHolder(view);
	}

	public void setUsers(ArrayList<UserInfo> users) {
		// Queued positions refer to the old list, so they are cleared before the list is replaced.
		pendingPositions.clear();
		this.users.clear();
		this.users.addAll(users);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(UserViewHolder holder, int position) {
		UserInfo info = users.get(position);
		bindUser(holder, info);
	}

	private void bindUser(UserViewHolder holder, UserInfo info) {
		// avatar
		holder.avatar.setAvatarUrl(info.getSmallHeadImg());
		holder.avatar.setIdentity(info.mIdentity);
		holder.avatar.setVipInfo(info.isVip(), info.mVipLevel, info.mIdentity);
		holder.avatar.setNobleFrame(info.isNoble(), info.nb_type);

		// nick
		holder.nickLayout.setNickText(info.nick, info.isVip());
		holder.nickLayout.setIdentity(info.mIdentity);
		holder.nickLayout.applyNickStyle(info.isNoble(), info.nb_type);

		// zone
		if (!TextUtils.isEmpty(info.zone) && !info.zone.equals("null")) {
			holder.zoneText.setText(info.zone);
		} else {
			holder.zoneText.setText(ResourceManager.getInstance().getString(R.string.default_zone));
		}

		// fans
		holder.fansText.setText(ResourceManager.getInstance().getString(R.string.fans_num) + info.fansNum);

		// action button
		if (info.uid != HSingApplication.getInstance().getUid()) {
			holder.actionButton.setVisibility(View.VISIBLE);
			if (FriendManager.getInstance().isFocused(info.uid)) {
				holder.actionButton.setCompoundDrawables(null, null, null, null);
				holder.actionButton.setText(ResourceManager.getInstance().getString(R.string.send_message));
				holder.actionButton.setBackgroundResource(R.drawable.selector_orange_btn_stroke);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.orange));
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					holder.actionButton.setCompoundDrawablesRelative(addFocusIcon, null, null, null);
				} else {
					holder.actionButton.setCompoundDrawables(addFocusIcon, null, null, null);
				}
				holder.actionButton.setCompoundDrawablePadding(ScreenUtils.dipToPx(context, 4.0f));
				holder.actionButton.setText(ResourceManager.getInstance().getString(R.string.add_focus));
				holder.actionButton.setBackgroundResource(R.drawable.selector_orange_click_btn);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.pure_white));
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.actionButton.getLayoutParams();
			// Normal channels use a fixed 69.33dp width; the special channel wraps the text with
			// 6.66dp side padding.
			if (!ApiConfig.isSpecialChannel()) {
				layoutParams.width = ScreenUtils.dipToPx(69.33f);
			} else {
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.actionButton.setPadding(ScreenUtils.dipToPx(6.66f), 0, ScreenUtils.dipToPx(6.66f), 0);
			}
			holder.actionButton.setLayoutParams(layoutParams);
			holder.actionButton.requestLayout();
		} else {
			holder.actionButton.setVisibility(View.GONE);
		}
	}
	@Override
	public void onEvent(EventBus.EventMessage eventMessage) {
		// Ignored once the activity is finishing or when no tap is queued.
		if (((BasicActivity) context).isFinishing() || pendingPositions.size() < 1) {
			return;
		}
		// While awaiting a result, the head is read but kept; otherwise it is consumed. A position
		// past the current list size is skipped.
		int position = awaitingResult ? pendingPositions.peek() : pendingPositions.poll();
		if (position >= users.size()) {
			return;
		}
		UserInfo info = users.get(position);
		switch (eventMessage.code) {
			// 3203 falls through to 3105, so on success the count is first raised and then
			// replaced by the event's data cast to int. 3104 returns early when handleError
			// reports an error, otherwise it falls into 3103. There, fansNum 10 with a successful
			// event becomes 11.
			case 3203:
				if(eventMessage.success){
					info.fansNum++;
				}
				//pass
			case 3105:
				if(eventMessage.success){
					info.fansNum = (int) eventMessage.data;
				}
				break;
			case 3104:
				if (eventMessage.handleError()) {
					return;
				}
				//pass
			case 3103:
				if(eventMessage.success){
					info.fansNum++;
				}
				break;
			default:
		}
		notifyDataSetChanged();
	}

	public class UserViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout itemLayout;
		private GiftSenderView avatar;
		private NickLayout nickLayout;
		private TextView zoneText;
		private TextView fansText;
		private TextView actionButton;

		public UserViewHolder(View itemView) {
			super(itemView);
			// Fixed at creation from the tag; this holds because the view type equals the
			// position.
			final int position = (int) itemView.getTag();
			itemLayout = itemView.findViewById(R.id.search_userinfo_item_layout);
			avatar = itemView.findViewById(R.id.search_userinfo_item_head_img);
			nickLayout = itemView.findViewById(R.id.nick_layout);
			zoneText = itemView.findViewById(R.id.search_userinfo_item_zone);
			fansText = itemView.findViewById(R.id.search_userinfo_item_fans);
			actionButton = itemView.findViewById(R.id.search_userinfo_item_action_tv);
			actionButton.setText(ResourceManager.getInstance().getString(R.string.add_focus));
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo info = users.get(position);
					pendingPositions.add(position);
					lastClickedPosition = position;
					rowTapQueued = true;
					Intent intent = new Intent(context, UserSpaceActivity.class);
					intent.putExtra("uid", info.uid);
					ActivityNavigator.startActivitySafely(context, intent);
				}
			});
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo info = users.get(position);
					// If the last tap was a row tap, its queued position is removed first (only
					// the first match), so this action's position is the one left waiting for the
					// event.
					if (rowTapQueued) {
						pendingPositions.remove(Integer.valueOf(lastClickedPosition));
						rowTapQueued = false;
					}
					pendingPositions.add(position);
					lastClickedPosition = position;
					// An already-followed user opens a chat; otherwise the follow result comes
					// back to onEvent as code 3104.
					if (FriendManager.getInstance().isFocused(info.uid)) {
						openPrivateChat(info);
					} else {
						FriendManager.getInstance().focusUser(info.uid, 3104);
					}
				}
			});
		}

		private void openPrivateChat(UserInfo info) {
			if (info != null) {
				Intent intent = new Intent(context, PrivateChatActivity.class);
				intent.putExtra("opposite_uid", info.uid);
				intent.putExtra("opposite_nick", info.nick);
				ActivityNavigator.startActivitySafely(context, intent);
			}
		}
	}

}
