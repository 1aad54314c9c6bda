/*
 * Shows user search results in a RecyclerView, where each row opens that user's page or follows
 * the user, and opens a private chat once the user is already followed. The view type equals the
 * position, so each holder is created for one position, and its click handlers capture that
 * position from the view tag. Taps record positions in pendingPositions. When a subscribed
 * EventBus event arrives, onEvent reads the head of that queue to decide which user to update and
 * redraw. While awaitingResult is set, the head is only peeked, and clearPending removes it later.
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
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.SearchUserHolder>
		implements EventBus.EventSubscriber {
	private Context context;
	private ArrayList<UserInfo> users;
	/**
	 * When true, onEvent peeks at the queue instead of polling it, so one pending position stays
	 * at the head until clearPending drops it.
	 */
	private boolean awaitingResult = false;
	private Drawable addIcon;

	/**
	 * Positions of tapped rows, in tap order. pendingPosition and rowTapQueued remember the last
	 * row tap so that an action-button tap can take it back out.
	 */
	private Queue<Integer> pendingPositions;
	private int pendingPosition;
	private boolean rowTapQueued;
	/**
	 * Removes the head only when it was kept by peeking. With awaitingResult false, onEvent
	 * already polled it, so only the flag reset and the redraw happen.
	 */
	public void clearPending() {
		if (awaitingResult) {
			if (pendingPositions != null)
				if (pendingPositions.peek() != null)
					pendingPositions.poll();
		}
		awaitingResult = false;
		notifyDataSetChanged();
	}
	public SearchUserAdapter(Context context) {
		this.context = context;
		users = new ArrayList<>();
		pendingPositions = new ArrayDeque<>();
		// Subscribes to these event codes until unregisterListener is called.
		EventBus.getInstance().register(this, new int[] { 3104,
				3103, 3203,
				3105 });
		addIcon = HSingApplication.getInstance().getResources()
				.getDrawable(R.drawable.add_focus_white);
		// The add icon is sized once, 11.67dp square, and shared by every row.
		addIcon.setBounds(new Rect(0, 0,
				ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f),
				ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f)));
	}
	public class SearchUserHolder extends RecyclerView.ViewHolder {
		private RelativeLayout itemLayout;
		private GiftSenderView avatarView;
		private NickLayout nickLayout;
		private TextView zoneText;
		private TextView fansText;
		private DrawableCenterTextView actionButton;
		public SearchUserHolder(View itemView) {
			super(itemView);
			itemLayout = (RelativeLayout) itemView
					.findViewById(R.id.search_userinfo_item_layout);
			avatarView = (GiftSenderView) itemView
					.findViewById(R.id.search_userinfo_item_head_img);
			nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
			zoneText = (TextView) itemView.findViewById(R.id.search_userinfo_item_zone);
			fansText = (TextView) itemView
					.findViewById(R.id.search_userinfo_item_fans);
			actionButton = (DrawableCenterTextView) itemView
					.findViewById(R.id.search_userinfo_item_action_tv);
			// The tag holds the view type, which getItemViewType makes equal to the position.
			// RecyclerView only reuses a holder for the same view type, so this captured position
			// matches every bind.
			final int position = (int) itemView.getTag();//位置
			itemLayout.setOnClickListener(new View.OnClickListener() {//点击条目打开用户主页
				@Override
				public void onClick(View view) {
					UserInfo oppositeUser = users.get(position);
					// The row tap queues its position and sets rowTapQueued, so a following
					// action-button tap can replace this entry.
					pendingPositions.add(position);
					pendingPosition = position;
					rowTapQueued = true;
					
					Intent intent = new Intent(context, UserSpaceActivity.class);
					intent.putExtra("uid", oppositeUser.uid);
					ActivityNavigator.startActivitySafely(context, intent);
				}
			});
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {//处理关注按钮
					UserInfo user = users.get(position);
					// The value recorded by the last row tap is removed first, so only this
					// button's position stays queued for that tap.
					if (rowTapQueued) {
						pendingPositions.remove(Integer.valueOf(pendingPosition));
						rowTapQueued = false;
					}
					pendingPositions.add(position);
					pendingPosition = position;
					if (FriendManager.getInstance().isFocused(user.uid)) {//已关注则打开私聊
						openPrivateChat(user);
					} else {
						// The follow result arrives as event 3104, which onEvent handles.
						FriendManager.getInstance().focusUser(user.uid, 3104);
					}
				}
			});
		}
		
		private void openPrivateChat(UserInfo userInfo) {//打开私聊
			if (userInfo == null)
				return;
			
			Intent intent = new Intent(context, PrivateChatActivity.class);
			intent.putExtra("opposite_uid", userInfo.uid);
			intent.putExtra("opposite_nick", userInfo.nick);
			ActivityNavigator.startActivitySafely(context, intent);
		}
	}
	@Override
	public int getItemCount() {//获取卡片数量
		return users.size();
	}
	public void unregisterListener() {
		EventBus.getInstance().unregister(this);
	}
	public void markAwaitingResult() {
		awaitingResult = true;
	}
	@Override
	public SearchUserAdapter.SearchUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.search_userinfo_item, parent, false);
		// viewType equals the position and is stored so the holder constructor can read it from
		// the tag.
		view.setTag(viewType);
		return new SearchUserHolder(view);
	}
	public void setUsers(ArrayList<UserInfo> users) {//搜索结果集
		// Pending positions refer to the old list, so they are discarded along with it.
		pendingPositions.clear();
		this.users.clear();
		this.users.addAll(users);
		notifyDataSetChanged();
	}
	@Override
	public void onBindViewHolder(SearchUserHolder holder, int position) {
		UserInfo user = users.get(position);
		bindUser(holder, user);
	}
	private void bindUser(SearchUserHolder holder, UserInfo oppositeUser) {//设置用户属性
		holder.avatarView.setAvatarUrl(oppositeUser.getSmallHeadImg());
		holder.avatarView.setIdentity(oppositeUser.mIdentity);
		holder.avatarView.setVipInfo(oppositeUser.isVip(), oppositeUser.mVipLevel, oppositeUser.mIdentity);
		holder.avatarView.setNobleScale(oppositeUser.isNoble(), oppositeUser.nb_type);
		
		holder.nickLayout.setNickText(oppositeUser.nick, oppositeUser.isVip());
		holder.nickLayout.setIdentity(oppositeUser.mIdentity);
		holder.nickLayout.applyNickStyle(oppositeUser.isNoble(), oppositeUser.nb_type);
		
		// Falls back to a default label when the zone is empty or is the literal string "null".
		if (TextUtils.isEmpty(oppositeUser.zone) || oppositeUser.zone.equals("null")) {
			holder.zoneText.setText(ResourceManager.getInstance().getString(R.string.default_zone));
		} else {
			holder.zoneText.setText(oppositeUser.zone);//区域
		}
		holder.fansText.setText(ResourceManager.getInstance().getString(R.string.fans_num) + oppositeUser.fansNum);
		
		//处理关注按钮
		if (oppositeUser.uid != HSingApplication.getInstance().getUid()) {//屏蔽自己卡片的关注按钮
			holder.actionButton.setVisibility(View.VISIBLE);
			if (FriendManager.getInstance().isFocused(oppositeUser.uid)) {//已关注:发送消息
				holder.actionButton.setCompoundDrawables(null, null, null, null);
				holder.actionButton.setText(ResourceManager.getInstance().getString(R.string.send_message));
				holder.actionButton.setBackgroundResource(R.drawable.selector_orange_btn_stroke);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.orange));
			} else {//未关注:添加关注+文本
				// Relative compound drawables need API 17; older versions get the left drawable
				// instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					holder.actionButton.setCompoundDrawablesRelative(addIcon, null, null, null);//+图标
				} else {
					holder.actionButton.setCompoundDrawables(addIcon, null, null, null);
				}
				holder.actionButton.setCompoundDrawablePadding(ScreenUtils.dipToPx(context, 4.0f));
				holder.actionButton.setText(ResourceManager.getInstance().getString(R.string.add_focus));
				holder.actionButton.setBackgroundResource(R.drawable.selector_orange_click_btn);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.pure_white));
			}
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.actionButton.getLayoutParams();
			// Outside the special channel the button has a fixed 69.33dp width. On the special
			// channel it wraps its text with 6.66dp side padding.
			if (!ApiConfig.isSpecialChannel()) {
				params.width = ScreenUtils.dipToPx(69.33f);
			} else {
				params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				holder.actionButton.setPadding(ScreenUtils.dipToPx(6.66f), 0,
						ScreenUtils.dipToPx(6.66f), 0);
			}
			holder.actionButton.setLayoutParams(params);
			holder.actionButton.requestLayout();
		} else {
			holder.actionButton.setVisibility(View.GONE);
		}
	}
	@Override
	public void onEvent(EventBus.EventMessage msg) {
		// context must be a BasicActivity for this cast. Events are ignored once it is finishing,
		// or when no tap is pending.
		if (!((BasicActivity) context).isFinishing()) {
			if (pendingPositions.size() < 1)
				return;
			// While awaitingResult is set, peek leaves the position for later events; otherwise
			// poll consumes it. A position at or past users.size() is skipped without a redraw.
			int position = awaitingResult ? pendingPositions.peek() : pendingPositions.poll();
			if (position < users.size()) {
				UserInfo oppositeUser = users.get(position);
				switch (msg.code) {
					case 3104:
						// A failed follow returns before the redraw. Code 3103 has no case of its
						// own, so it reaches default and only redraws.
						if (msg.handleError()) {//回复错误
							return;
						}
						break;
					case 3203:
						// Case 3203 falls through into 3105. On success the increment is then
						// replaced by msg.count. For example, 10 becomes 11 and is then set to the
						// returned count.
						if (msg.success) {
							oppositeUser.fansNum++;
						}
						//继续按返回值更新粉丝数
					case 3105:
						if (msg.success) {
							oppositeUser.fansNum = (Integer) msg.count;
						}
						break;
					default:
						break;
				}
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Each position gets its own view type, so the holder constructor can read its position from
	 * the view type.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}
}
