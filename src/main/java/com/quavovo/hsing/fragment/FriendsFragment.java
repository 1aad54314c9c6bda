/*
 * Shows the user's friends in a RecyclerView with a nickname search box above it. A load is
 * requested on start and each time the page becomes visible, and results come back as events. Code
 * 307 replaces the list, while 306 and 308 attach user details to rows by uid. friendsList is what
 * the adapter shows, and allFriendsList holds a copy of the full list only while a search is
 * active, so clearing the search can restore it. afterTextChanged moves items between the two
 * lists, and the clear button just empties the text to trigger it.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.FriendListAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.request.FocusUserLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class FriendsFragment extends Fragment implements
		EventBus.EventSubscriber, ItemClickListener,TextWatcher, View.OnClickListener{
	private EditText searchEdit;
	private Button clearButton;
	private RecyclerView friendsRecycler;
	private FriendListAdapter friendsAdapter;

	/**
	 * allFriendsList is empty whenever no search is applied. The first non-empty search copies
	 * friendsList into it, and clearing the search copies it back and empties it again. Both lists
	 * hold the same UserItem objects.
	 */
	private ArrayList<UserItem> allFriendsList,friendsList;
	private LoadingDialogView loadingView;
	private NoDataView2 emptyView;
	private ConfirmDialog loadingPopup;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 注册消息监听
		EventBus.getInstance().register(this, new int[] {
			308,
			307,
			306
		});
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts_friends, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销消息监听
		EventBus.getInstance().unregister(this);
		// Hides the loader and popup and drops both lists, so none of them outlive the fragment.
		if (loadingView != null) {
			loadingView.hide();
			loadingView = null;
		}
		if (loadingPopup != null) {
			loadingPopup.dismiss();
			loadingPopup = null;
		}
		if (friendsList != null) {
			friendsList.clear();
			friendsList = null;
		}
		if (allFriendsList != null) {
			allFriendsList.clear();
			allFriendsList = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The loading view is shown only when nothing is on screen yet, so refreshing a shown list
		// happens without it. The request is sent every time.
		if (friendsList == null || friendsList.size() == 0) {
			if (loadingView != null) {
				loadingView.show();
			}
			
		}
		requestFriends();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (loadingView != null) {
			loadingView.hide();
		}
		KeyboardUtils.hideKeyboard(searchEdit);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible follows the same rule as onStart. Being hidden hides the loader and the
		// keyboard, as onStop does.
		if (isVisibleToUser) {
			if (friendsList == null || friendsList.size() == 0) {
				if (loadingView != null) {
					loadingView.show();
				}
			}
			requestFriends();
		} else {
			if (loadingView != null) {
				loadingView.hide();
			}
			KeyboardUtils.hideKeyboard(searchEdit);
		}
	}
	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
		case 306:
			// Both 306 and 308 carry a SparseArray of user details keyed by uid; 308 also ends the
			// loading view.
			applyUserInfos((SparseArray<UserInfo>) event.data);
			break;
		case 307:
			if (friendsList == null) {
				friendsList = new ArrayList<UserItem>();
			}
			// An empty result clears both the shown list and the search copy, then shows the empty
			// view, which retries when tapped.
			if (event.empty) {
				if (loadingView != null) {
					loadingView.hide();
				}
				friendsList.clear();
				allFriendsList.clear();
				friendsAdapter.notifyDataSetChanged();
				emptyView.setVisibility(View.VISIBLE);
			} else {
				// The list is cleared before data is checked, so a result without data still
				// leaves the list blank.
				friendsList.clear();
				friendsAdapter.notifyDataSetChanged();
				if (event.data != null) {
					friendsList.addAll((ArrayList<UserItem>) event.data);
					friendsAdapter.notifyDataSetChanged();
					emptyView.setVisibility(View.INVISIBLE);
					// When search text is present, the copy is emptied and the filter rerun, so
					// the filter copies and filters the newly loaded list rather than the old one.
					if (searchEdit.getText().toString().trim().length() > 0) {
						allFriendsList.clear();
						afterTextChanged(searchEdit.getText());
					}
				} else if (event.netInvalid) {
					if (loadingView != null) {
						loadingView.hide();
					}
					emptyView.showLoadFail();
				}
			}
			break;
		case 308:
			if (loadingView != null) {
				loadingView.hide();
			}
			applyUserInfos((SparseArray<UserInfo>) event.data);
			break;
			
		}
	}
	
	private void applyUserInfos(SparseArray<UserInfo> userinfos) {
		if (friendsList == null) {
			return;
		}
		// Only rows whose uid is in the map are updated, each with its own notifyItemChanged. The
		// search copy holds the same objects, so it gets the details too.
		for (int i = 0; i < friendsList.size(); i++) {
			UserItem item = friendsList.get(i);
			UserInfo invite = userinfos.get(item.mUid);
			if (invite != null) {
				item.mUserInfo = invite;
				friendsAdapter.notifyItemChanged(i);
			}
		}
	}

	@Override
	public void onItemClick(int action, int position) {
		// Taps on out-of-range positions, and on rows whose details haven't arrived yet, are
		// ignored.
		if (position >= friendsList.size()) {
			return;
		}
		UserItem itemMsgItem = friendsList.get(position);
		UserInfo info = itemMsgItem.mUserInfo;
		if (info == null) {
			return;
		}
		Intent intent;
		// action is the id of the tapped view. The action text opens a private chat with the
		// friend's uid and nick; the row itself opens their user space.
		switch (action) {
		case R.id.user_item_action_tv: //私信
			intent = new Intent(getActivity(), PrivateChatActivity.class);
			intent.putExtra("opposite_uid", info.uid);
			intent.putExtra("opposite_nick", info.nick);
			startActivity(intent);
			break;
		case R.id.user_item_layout: //个人主页
			intent = new Intent(getActivity(), UserSpaceActivity.class);
			intent.putExtra("uid", info.uid);
			startActivity(intent);
			break;
		}
	}

	private void initViews() {
		searchEdit = (EditText) getView().findViewById(R.id.search_focus_friend_edittext);
		searchEdit.setHint(ResourceManager.getInstance().getString(R.string.search_friends_nick));
		searchEdit.addTextChangedListener(this);
		
		clearButton = (Button) getView().findViewById(R.id.delete_btn);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		
		friendsRecycler = (RecyclerView) getView().findViewById(R.id.listview);
		emptyView = (NoDataView2) getView().findViewById(R.id.emptyview);
		emptyView.setNoDataText(R.string.no_friends);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry from the empty view: hides it, shows the loader and sends a new request.
				emptyView.setVisibility(View.INVISIBLE);
				loadingView.show();
				requestFriends();
			}
		});

		loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
		allFriendsList = new ArrayList<UserItem>();
		friendsList = new ArrayList<UserItem>();
		friendsAdapter = new FriendListAdapter(friendsList, this);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		friendsRecycler.setLayoutManager(manager);
		friendsRecycler.setAdapter(friendsAdapter);
	}
	
	private void requestFriends(){
		// 加载好友数据
		FocusUserLoadTask loadTask = new FocusUserLoadTask(-100, 3);
		ThreadPoolManager.getInstance().executeLong(loadTask);
	}
	@Override
	public void afterTextChanged(Editable s) {
		// There is nothing to filter when both lists are empty.
		if (friendsList.size() == 0 && allFriendsList.size() == 0) {
			return;
		}
		String nick = s.toString().trim();
		// The first change of a search copies the full list, so later keystrokes always filter the
		// full list, not the previous result.
		if (allFriendsList.size() == 0) {
			allFriendsList.addAll(friendsList);
		}
		if (nick.length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
			if (allFriendsList.size() > 0) {
				ArrayList<UserItem> filterList = new ArrayList<UserItem>();
				for (UserItem item : allFriendsList) {
					UserInfo info = item.mUserInfo;
					// Matching is a case-sensitive substring test of each nick against the text in
					// the box. For example, with friends Anna, Bob and Annie, typing "Ann" shows
					// Anna and Annie and passes "Ann" to the adapter as the search key.
					if (info != null && info.nick.contains((s))) {
						filterList.add(item);
					}
				}
				if (filterList.size() > 0) {
					friendsAdapter.setSearchKey(nick);
					emptyView.setVisibility(View.INVISIBLE);
					friendsList.clear();
					friendsList.addAll(filterList);
					friendsAdapter.notifyDataSetChanged();
				} else {
					friendsList.clear();
					friendsAdapter.notifyDataSetChanged();
					emptyView.setNoDataText(R.string.cant_find_friend);
					emptyView.showNoSearch();
				}
				filterList.clear();
			}
		} else {
			// Empty text restores the full list from the copy and then empties the copy, so the
			// next search takes a fresh copy.
			clearButton.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
			friendsAdapter.setSearchKey(null);
			friendsList.clear();
			friendsList.addAll(allFriendsList);
			friendsAdapter.notifyDataSetChanged();
			allFriendsList.clear();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		// Setting empty text fires afterTextChanged, whose empty branch restores the full list and
		// hides this button.
		searchEdit.setText("");
	}
	
}
