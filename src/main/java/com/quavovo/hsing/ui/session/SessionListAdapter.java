package com.quavovo.hsing.ui.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.GiftSenderView;

import java.util.ArrayList;

/**
 * Rows of the message list (MessageListFragment): portrait, name, last message, time and unread
 * count. Private chats show the other user's cached portrait; the session types 94 to 99 (clan,
 * announcement, notice, fans, hi) show the notice icon. The list is held by reference.
 */
public class SessionListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SessionItem> items;

	public SessionListAdapter(Context context, ArrayList<SessionItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_session, parent, false);
			holder = new ViewHolder();
			holder.portrait = (GiftSenderView) convertView.findViewById(R.id.session_item_portrait);
			holder.nameView = (TextView) convertView.findViewById(R.id.session_item_name);
			holder.bodyView = (TextView) convertView.findViewById(R.id.session_item_body);
			holder.timeView = (TextView) convertView.findViewById(R.id.session_item_time);
			holder.unreadView = (TextView) convertView.findViewById(R.id.session_item_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SessionItem item = items.get(position);
		holder.nameView.setText(item.mName);
		holder.bodyView.setText(item.mBody);
		holder.timeView.setText(item.mTime > 0 ? TimeFormatter.formatRelativeShort(context, item.mTime) : "");
		if (item.mUnReadCount > 0) {
			holder.unreadView.setVisibility(View.VISIBLE);
			holder.unreadView.setText(item.mUnReadCount > 99 ? "99+" : String.valueOf(item.mUnReadCount));
		} else {
			holder.unreadView.setVisibility(View.GONE);
		}
		if (item.mType >= 94 && item.mType <= 99) {
			holder.portrait.setAvatar(R.drawable.icn_msg_notice);
		} else {
			UserInfo info = UserInfoManager.getInstance().getCachedUserInfo(item.mUid);
			if (info != null) {
				holder.portrait.setAvatarUrl(info.getSmallHeadImg());
			} else {
				holder.portrait.setAvatar(R.drawable.small_logo);
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		GiftSenderView portrait;
		TextView nameView;
		TextView bodyView;
		TextView timeView;
		TextView unreadView;
	}
}
