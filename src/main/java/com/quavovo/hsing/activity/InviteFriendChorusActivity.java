/*
 * Lets the user pick up to five friends for a chorus invitation and returns them as the
 * "invite_friend_list" extra with RESULT_OK. onCreate builds the list and search box, then starts
 * a FocusUserLoadTask whose result arrives as event 307 and fills allFriends, the list the adapter
 * shows. A selection passed in the launching intent can seed checkedFriends. Typing filters
 * allFriends against a snapshot kept in searchBackupList. Each add or remove rebuilds
 * checkedFriends into an AvatarStripLayout above the list, and the adapter reads checkedFriends to
 * draw each row's check mark.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.request.FocusUserLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.AvatarStripLayout;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.UserNickTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请朋友合唱
 */
public class InviteFriendChorusActivity extends BasicActivity implements View.OnClickListener,
		EventBus.EventSubscriber {
	private Button deleteButton;
	private Button sureButton;
	private InviteFriendChorusActivity.ChorusAdapter chorusAdapter;
	private EditText searchEditText;
	private RecyclerView recyclerView;
	private RelativeLayout checkedContainer;
	private AvatarStripLayout checkedFriendsView;
	/**
	 * The same list object is handed to the adapter, so it is always cleared and refilled in place
	 * rather than reassigned; its contents follow the search text.
	 */
	private ArrayList<UserItem> allFriends;
	/**
	 * Friends selected so far; row taps add at most five, and the list is returned as the result.
	 */
	private ArrayList<UserItem> checkedFriends;
	/**
	 * Full copy of the friend list taken on the first search change; an empty list means no search
	 * is active.
	 */
	private ArrayList<UserItem> searchBackupList;

	private LoadingDialog loadingDialog;

	private RelativeLayout dataContainer;
	private NoDataView2 emptyView;

	/**
	 * Starts the background friend load with arguments -100 and 3; its result comes back as event
	 * 307. Then, for the "action_invite_friend_list" action only, it replaces checkedFriends with
	 * the passed-in list and shows it as a strip. It must run after initView, which creates
	 * chorusAdapter and checkedContainer.
	 */
	private void registerLogoutReceiver() {
		ThreadPoolManager.getInstance()
				.executeLong(new FocusUserLoadTask(-100, 3));

		Intent intent = getIntent();
		if ("action_invite_friend_list".equals(intent.getAction())) {
			// Once a strip exists, a later call (the retry from the empty view) does not overwrite
			// the current selection with the intent's list.
			if (checkedFriendsView == null && intent.getExtras() != null) {
				checkedFriends = (ArrayList<UserItem>) intent.getExtras()
						.getSerializable("invite_friend_list");

				checkedFriendsView = new AvatarStripLayout(this, checkedFriends,
						chorusAdapter, true, true, AvatarStripLayout.AvatarAlignment.LEFT,
						ScreenUtils.dipToPx(this, 8), ScreenUtils.dipToPx(this, 8),
						ScreenUtils.dipToPx(this, 0), ScreenUtils.dipToPx(this, 0));

				checkedContainer.addView(checkedFriendsView);
				chorusAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called from onDestroy: dismisses the loading dialog and drops the list and RecyclerView
	 * references. With allFriends null, later events 306, 307 and 308 return early.
	 */
	private void isActivityAlive() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		if (null != allFriends) {
			allFriends = null;
		}
		if (null != recyclerView) {
			recyclerView = null;
		}

	}

	/**
	 * Shows the loading dialog until event 307 arrives. Lists are created only when missing, so a
	 * retry keeps the selection and any search snapshot. Each call builds a new adapter over
	 * allFriends. Without a network, the data area is hidden and a no_net empty view is shown
	 * whose click does nothing.
	 */
	private void initView() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		if (allFriends == null) {
			allFriends = new ArrayList<UserItem>();
		} else {
			// On a retry allFriends already exists, so the previous adapter is notified before a
			// new one replaces it below.
			chorusAdapter.notifyDataSetChanged();
		}
		if(searchBackupList== null) {
			searchBackupList = new ArrayList<UserItem>();
		}

		if (checkedFriends == null) {
			checkedFriends = new ArrayList<UserItem>();
		}

		chorusAdapter = new ChorusAdapter(allFriends, this);

		dataContainer = (RelativeLayout) findViewById(R.id.invite_chorus_data_fragment);
		emptyView = (NoDataView2) findViewById(R.id.emptyview);
		if (NetworkMonitor.isNetworkConnected()) {
			dataContainer.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			dataContainer.setVisibility(View.GONE);
			emptyView.setNoDataText(R.string.no_net);
			emptyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			emptyView.showLoadFail();
		}

		searchEditText = findViewById(R.id.invite_chorus_search_et);
		searchEditText.setHint(ResourceManager.getInstance().getString(R.string.invite_chorus_seek_nickname));
		deleteButton = findViewById(R.id.invite_chorus_delete_btn);
		sureButton = findViewById(R.id.invite_chorus_sure_btn);
		sureButton.setText(R.string.invite_chorus_sure);

		recyclerView = findViewById(R.id.invite_chorus_listview);
		recyclerView.setAdapter(chorusAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

		checkedContainer = (RelativeLayout) findViewById(R.id.invite_chorus_checkedFriend);

		deleteButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// There is nothing to filter before friends load or after a load returned nothing.
				if (allFriends.size() == 0 && searchBackupList.size() == 0) {
					return;
				}

				String key = s.toString().trim();
				// The first change with a non-empty list snapshots it. Later changes filter the
				// snapshot.
				if (searchBackupList.size() == 0) {
					searchBackupList.addAll(allFriends);
				}

				// Example: with snapshot [Anna, Ann, Bob], typing "An" leaves [Anna, Ann] in
				// allFriends and underlines "An". Clearing the box restores all three and empties
				// the snapshot, so the next search copies the list afresh. Matching is
				// case-sensitive and uses the untrimmed text, while highlighting uses the trimmed
				// key.
				if (key.length() > 0) {
					deleteButton.setVisibility(View.VISIBLE);

					// Each change filters the full snapshot, not the current allFriends.
					if (searchBackupList.size() > 0) {
						ArrayList<UserItem> searchList = new ArrayList<>();

						for (UserItem item : searchBackupList) {
							if (item.mUserInfo != null) {
								if (item.mUserInfo.nick.contains(s)) {
									searchList.add(item);
								}
							}
						}

						if (searchList.size() > 0) {
							chorusAdapter.setHighlightKeyword(key);
							allFriends.clear();
							allFriends.addAll(searchList);
							chorusAdapter.notifyDataSetChanged();

						} else {
							allFriends.clear();
							chorusAdapter.notifyDataSetChanged();
						}

						searchList.clear();
					}
				} else {
					// Empty or all-space text restores the full list and clears the snapshot.
					deleteButton.setVisibility(View.INVISIBLE);
					chorusAdapter.setHighlightKeyword(null);
					allFriends.clear();
					allFriends.addAll(searchBackupList);
					chorusAdapter.notifyDataSetChanged();
					searchBackupList.clear();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Clearing the text fires afterTextChanged with an empty key, which restores the full
			// list.
			case R.id.invite_chorus_delete_btn:
				searchEditText.setText("");
				break;
			case R.id.invite_chorus_sure_btn:
				Intent intent = new Intent();
				// Sent as a Serializable extra under the same key that registerLogoutReceiver
				// reads back.
				intent.putExtra("invite_friend_list", checkedFriends);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend_chorus);
		ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.invite_chorus_title, backListener);

		// Subscribes to 308 (profile updates) and 307 (friend list result); onDestroy unregisters.
		EventBus.getInstance().register(this, new int[]{
				308,
				307
		});

		// The order matters: registerLogoutReceiver uses the adapter and checkedContainer that
		// initView creates.
		initView();
		registerLogoutReceiver();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
		isActivityAlive();
	}

	/**
	 * Rebuilds the whole strip rather than updating it, then refreshes every row so check marks
	 * match. It does not check for duplicates; the row click handler checks uids first.
	 */
	private void addCheckedFriend(UserItem item) {
		checkedContainer.removeAllViews();

		checkedFriends.add(item);

		checkedFriendsView = new AvatarStripLayout(this, checkedFriends,
				chorusAdapter, true, true, AvatarStripLayout.AvatarAlignment.LEFT,
				ScreenUtils.dipToPx(this, 8), ScreenUtils.dipToPx(this, 8),
				ScreenUtils.dipToPx(this, 0), ScreenUtils.dipToPx(this, 0));

		checkedContainer.addView(checkedFriendsView);

		chorusAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches by mUid, so an item taken from the filtered list removes the entry with the same
	 * uid. The break right after remove stops the for-each, which would otherwise typically throw
	 * ConcurrentModificationException.
	 */
	private void removeCheckedFriend(UserItem item) {
		checkedContainer.removeAllViews();

		for (UserItem item2 : checkedFriends) {
			if (item.mUid == item2.mUid) {
				checkedFriends.remove(item2);
				break;
			}
		}

		checkedFriendsView = new AvatarStripLayout(this, checkedFriends,
				chorusAdapter, true, true, AvatarStripLayout.AvatarAlignment.LEFT,
				ScreenUtils.dipToPx(this, 8), ScreenUtils.dipToPx(this, 8),
				ScreenUtils.dipToPx(this, 0), ScreenUtils.dipToPx(this, 0));

		checkedContainer.addView(checkedFriendsView);

		chorusAdapter.notifyDataSetChanged();
	}

	/**
	 * Codes 306 and 308 carry a SparseArray of UserInfo keyed by uid and patch the rows in place;
	 * 307 carries the result of the friend load.
	 */
	@Override
	public void onEvent(EventBus.EventMessage msg) {
		switch (msg.code) {
			case 306: {
				SparseArray<UserInfo> userInfos = (SparseArray<UserInfo>) msg.data;
				updateUserInfo(userInfos);
			}
			break;

			case 308: {
				SparseArray<UserInfo> userInfos = (SparseArray<UserInfo>) msg.data;
				updateUserInfo(userInfos);
			}
			break;

			case 307: {
				if (loadingDialog != null)
					loadingDialog.dismiss();

				// allFriends is null after onDestroy's cleanup, so a late result is ignored.
				if (allFriends == null) {
					return;
				}

				// An empty result shows the no_friends view and stops there, leaving the list
				// empty.
				if (msg.empty) {
					allFriends.clear();
					chorusAdapter.notifyDataSetChanged();
					dataContainer.setVisibility(View.GONE);
					emptyView.setNoDataText(R.string.no_friends);
					emptyView.showNoData();
					return;
				}

				if (msg.success) {
					dataContainer.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataContainer.setVisibility(View.GONE);
					emptyView.setNoDataText(R.string.retry);
					emptyView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							initView();
							registerLogoutReceiver();
						}
					});

					emptyView.showLoadFail();
				}

				allFriends.clear();
				allFriends.addAll((ArrayList<UserItem>) msg.data);
				chorusAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Example: if userInfos has an entry for uid 42 and allFriends.get(3).mUid is 42, item 3 gets
	 * the new info and only row 3 is redrawn. Items with no entry keep their old info.
	 */
	private void updateUserInfo(SparseArray<UserInfo> userInfos) {
		if (allFriends == null) {
			return;
		}

		for (int i = 0; i < allFriends.size(); i++) {
			UserItem item = allFriends.get(i);
			UserInfo userInfo = userInfos.get(item.mUid);
			if (userInfo != null) {
				item.mUserInfo = userInfo;
				chorusAdapter.notifyItemChanged(i);
			}
		}
	}

	/**
	 * A single view type (-101) with load-more turned off. It shares the allFriends instance, so
	 * in-place changes show after a notify. It also reads the outer checkedFriends and
	 * searchEditText.
	 */
	class ChorusAdapter extends BaseLoadMoreAdapter<UserItem> {
		private Context context;
		/**
		 * Set on each bind to the row being bound; used only within that bind.
		 */
		private UserInfo currentUserInfo;

		public ChorusAdapter(ArrayList<UserItem> dataList, Context context) {
			this.context = context;
			setItems(dataList);
			setHasMore(false);
		}

		/**
		 * A null value turns highlighting off; the search watcher sets and clears it.
		 */
		private String highlightKeyword;

		public void setHighlightKeyword(String keyword) {
			this.highlightKeyword = keyword;
		}


		@Override
		protected int getItemType(int i) {
			return -101;
		}

		@Override
		protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_invite_chorus, viewGroup, false);
			return new ChorusViewHolder(view);
		}

		@Override
		protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			ChorusViewHolder viewHolder = (ChorusViewHolder) holder;
			final UserItem userItem = getItem(position);
			currentUserInfo = userItem.mUserInfo;

			if (currentUserInfo != null) {
				ImageLoader.getInstance().displayImage(currentUserInfo.headImg, viewHolder.avatarView, HSingApplication.optionsDefault);
			}

			// Each entry that does not match sets the blank icon, and a match sets green and
			// stops. The final icon is therefore green only if the row's uid is in checkedFriends,
			// which also resets a recycled holder's old icon.
			if (checkedFriends != null && checkedFriends.size() > 0) {
				for (UserItem item : checkedFriends) {
					if (item.mUid == userItem.mUid) {
						viewHolder.checkIcon.setImageResource(R.drawable.checked_green);
						break;
					}

					viewHolder.checkIcon.setImageResource(R.drawable.checked_blank);

				}
			} else {
				viewHolder.checkIcon.setImageResource(R.drawable.checked_blank);
			}

			// Rows with no profile ignore taps. A tap first clears any search text, which through
			// the watcher restores the full list. It then toggles the friend by uid.
			viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

				private List<Integer> ids;

				@Override
				public void onClick(View v) {
					if (userItem.mUserInfo == null) {
						return;
					}

					String key = searchEditText.getText().toString().trim();
					if(!TextUtils.isEmpty(key)) {
						searchEditText.setText("");
					}

					// Rebuilt from checkedFriends on every tap, so membership is judged by uid,
					// not by object identity.
					ids = new ArrayList<Integer>();
					if (checkedFriends.size() > 0) {
						for (UserItem item : checkedFriends) {
							ids.add(item.mUid);
						}
					}

					if (!ids.contains(userItem.mUid)) {

						// With five already chosen, a sixth tap shows the invite_chorus_max_person
						// toast and changes nothing.
						if (checkedFriends.size() >= 5) {
							ToastUtils.makeText(HSingApplication.getInstance(),R.string.invite_chorus_max_person,0).show();
							return;
						}

						viewHolder.checkIcon.setImageResource(R.drawable.checked_green);
						addCheckedFriend(userItem);
					} else {
						viewHolder.checkIcon.setImageResource(R.drawable.checked_blank);
						removeCheckedFriend(userItem);
					}
				}
			});

			// Example: nick "Annabel" with keyword "na" gives searchStart 2 and length 2, so
			// before is "An", insert is "na" and after is "bel". Each part is HTML-escaped before
			// the match is wrapped in underline and orange font, so characters such as '<' in a
			// nick show literally. Only the first occurrence is highlighted.
			if(highlightKeyword != null) {
			    if(currentUserInfo.nick!=null && currentUserInfo.nick.contains(highlightKeyword)) {
					int searchStart = currentUserInfo.nick.indexOf(highlightKeyword);
					int searchKeyLength = highlightKeyword.length();

					final String before = currentUserInfo.nick.substring(0, searchStart);
					final String insert = currentUserInfo.nick.substring(searchStart, searchStart + searchKeyLength);
					final String after = currentUserInfo.nick.substring(searchStart + searchKeyLength,
							currentUserInfo.nick.length());
					Spanned text = Html.fromHtml(TextUtils.htmlEncode(before) + "<u><font color=#ec7f1e>"
							+ TextUtils.htmlEncode(insert) + "</font></u>" + TextUtils.htmlEncode(after));
					viewHolder.nickView.setNickText(text, currentUserInfo.isVip());
				} else {
					if(currentUserInfo != null) {
						viewHolder.nickView.setNickText(currentUserInfo.nick, currentUserInfo.isVip());
					} else {
						viewHolder.nickView.setText("");
					}
				}
			} else {
				if(currentUserInfo != null) {
					viewHolder.nickView.setNickText(currentUserInfo.nick, currentUserInfo.isVip());
				} else {
					viewHolder.nickView.setText("");
				}
			}
		}
	}

	/**
	 * The avatar is a RoundImageView created in code, sized 44dp square, and added into the item's
	 * invite_chorus_item_roundImageView container.
	 */
	private class ChorusViewHolder extends RecyclerView.ViewHolder {
		RoundImageView avatarView = new RoundImageView(InviteFriendChorusActivity.this);
		RelativeLayout avatarContainer;
		RelativeLayout itemLayout;
		UserNickTextView nickView;
		ImageView checkIcon;

		public ChorusViewHolder(View itemView) {
			super(itemView);

			final LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(ScreenUtils.dipToPx(InviteFriendChorusActivity.this, 44),
							ScreenUtils.dipToPx(InviteFriendChorusActivity.this, 44));
			avatarView.setLayoutParams(layoutParams);

			avatarContainer = (RelativeLayout) itemView.findViewById(R.id.invite_chorus_item_roundImageView);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.invite_chorus_item_layout);
			nickView = (UserNickTextView) itemView.findViewById(R.id.invite_chorus_item_friendNick_tv);
			checkIcon = (ImageView) itemView.findViewById(R.id.invite_chorus_item_check_iv);
			avatarContainer.addView(avatarView);
		}
	}
}
