/*
 * Fetches recommended users from the server, reports them to registered listeners, and follows
 * users for the current user. requestTalentUsers sends a POST tagged with action 1; onResult
 * parses the reply into two lists and passes them to every listener. setRecomFocusList keeps a
 * list and asks FriendManager to follow each user with event code 10011. Each successful result
 * event removes the matching user, so the list holds those still pending, and a Handler message
 * with what 1 retries them.
 */
package com.quavovo.hsing.utils;

import android.os.Handler;
import android.os.Message;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.RecomFocusItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalentRecommendManager
		implements EventBus.EventSubscriber, Handler.Callback, ApiClient.Callback
{
	public interface TalentListener
	{
		/**
		 * 加载完成回调
		 */
		public void onTalentsLoaded(boolean isSuccess, ArrayList<RecomFocusItem> recommendList,
									ArrayList<RecomFocusItem> talentList);
	}

	private ArrayList<RecomFocusItem> recomFocusItems;
	private ArrayList<TalentListener> listeners = new ArrayList<TalentListener>();

	/**
	 * Marked volatile so the double-checked locking in getInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile TalentRecommendManager instance;

	public static TalentRecommendManager getInstance()
	{
		if (instance == null)
			synchronized (TalentRecommendManager.class)
			{
				if (instance == null)
					instance = new TalentRecommendManager();
			}
		return instance;
	}

	/**
	 * Null and repeat registrations are ignored, so each listener is called at most once per
	 * result.
	 */
	public void addListener(TalentListener listener)
	{
		if (listener == null)
			return;

		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(TalentListener listener)
	{
		if (listener == null)
			return;

		listeners.remove(listener);
	}

	private TalentRecommendManager()
	{
		new Handler(this);
		// Subscribes only to code 10011, the follow-result events; unregister removes this
		// subscription.
		EventBus.getInstance().register(this, new int[]{10011});
	}

	/**
	 * 注销事件监听
	 */
	public void unregister()
	{
		EventBus.getInstance().unregister(this);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Retries following every user still left in the pending list.
		case 1:
			// 关注当前推荐的达人
			if (recomFocusItems != null && recomFocusItems.size() != 0)
				setRecomFocusList(recomFocusItems);

			break;
		}
		return true;
	}

	public void setRecomFocusList(ArrayList<RecomFocusItem> targetList)
	{
		if (targetList == null)
		{
			return;
		}

		// The caller's list object itself is kept, not a copy, so later removals in onEvent change
		// the caller's list too.
		this.recomFocusItems = targetList;

		for (UserItem item : targetList)
		{
			// Code 10011 tags each request so that its result event reaches onEvent here.
			FriendManager.getInstance().focusUser(item.mUserInfo.uid, 10011);
		}
	}

	/**
	 * 关注列表里的用户
	 */
	public void followUsers(ArrayList<RecomFocusItem> items)
	{
		if (null == items || items.isEmpty())
		{
			return;
		}

		// Joins the uids with commas, e.g. uids 5, 7, 9 become "5,7,9", then follows them all in
		// one request.
		String uids = "";
		for (UserItem item : items)
		{
			if (uids.equals(""))
			{
				uids += item.mUid;
			}
			else
			{
				uids += "," + item.mUid;
			}
		}

		FriendManager.getInstance().requestFocusInReg(uids);
	}

	public void requestTalentUsers()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getTalentUser");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// Request code 1 ties this call to the matching case in onResult.
		ApiClient.request(ApiConfig.indexUrl, "getTalentUser", ApiClient.HttpMethod.POST, params, this, 1, null);
	}

	@Override
	public void onResult(int statusCode, String result, int action, Object object)
	{
		switch (action)
		{
			case 1:
				boolean isSuccess=false;
				ArrayList<RecomFocusItem> recommendList = null;
				ArrayList<RecomFocusItem> talentList = null;
				// On any status other than 200, both lists stay null and isSuccess stays false.
				if (statusCode == 200)
				{
					recommendList = new ArrayList<RecomFocusItem>();
					talentList = new ArrayList<RecomFocusItem>();
					try
					{
						JSONObject response = new JSONObject(result);
						if (ResponseParser.hasNoCode(response))
						{
							JSONObject data = ResponseParser.getResponseData(response);
							// fb_talents become the recommend list with mType 2, and talents
							// become the talent list with mType 4. Every item is marked with
							// isFocus true.
							JSONArray array = data.getJSONArray("fb_talents");
							for (int i = 0; i < array.length(); i++)
							{
								UserInfo info = UserInfo.parseFromJson(array.getJSONObject(i));
								RecomFocusItem item = new RecomFocusItem();
								item.mUserInfo = info;
								item.mUid = info.uid;
								item.isFocus = true;
								item.mType = 2;
								recommendList.add(item);
							}
							array = data.getJSONArray("talents");
							for (int i = 0; i < array.length(); i++)
							{
								UserInfo info = UserInfo.parseFromJson(array.getJSONObject(i));
								RecomFocusItem item = new RecomFocusItem();
								item.mUserInfo = info;
								item.mUid = info.uid;
								item.isFocus = true;
								item.mType = 4;
								talentList.add(item);
							}
						}
						// Set whenever parsing throws nothing; if hasNoCode returned false,
						// success is reported with two empty lists. A JSONException leaves
						// isSuccess false but the lists non-null, possibly partly filled.
						isSuccess=true;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				// Every listener receives the same list objects.
				for(TalentListener listener:listeners)
				{
					listener.onTalentsLoaded(isSuccess, recommendList,talentList);
				}
				break;
		}

	}

	@Override
	public void onEvent(EventBus.EventMessage msg)
	{
		switch (msg.code)
		{
			case 10011:
				// 自动关注结果
				if (msg.success)
				{
					// The event's priority field carries the uid. Only the first match is removed,
					// and the loop exits at once so the iterator is not advanced after the
					// removal.
					for (UserItem item : recomFocusItems)
					{
						if (item.mUid == msg.priority)
						{
							recomFocusItems.remove(item);
							break;
						}
					}
				}

				break;
		}
	}
}
