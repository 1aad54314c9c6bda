package com.quavovo.hsing.model;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AccountBindingActivity;
import com.quavovo.hsing.activity.AvatarActivity;
import com.quavovo.hsing.activity.GoodVoiceRateActivity;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.StartWalletActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.activity.WalletActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner implements Serializable
{
	public static final int BANNER_ALL_ROOM = 0;

	public int mId;
	public String mName;
	public String mImage;
	public String mLink;
	public int mEnd;
	public String mShareTitle;
	public String mShareContent;
	public String mShareUrl;
	public String mShareImage;
	public int mShareEnable;
	public String mAppUrl;
	public ArrayList<Integer> mExtens;
	public ArrayList<Integer> mExcludes;
	public String mRoomImage;
	public boolean mIsRoom;

	public Banner()
	{

	}

	public Banner(int id, String _name, String img_url, String link, int end)
	{
		mId = id;
		mName = _name;
		mImage = img_url;
		mLink = link;
		mEnd = end;
	}

	/**
	 * Keys read with has and get are optional but throw JSONException on a wrong type; app_url and
	 * room_image fall back to empty strings.
	 */
	public static Banner parseBannerItem(JSONObject jsonObject) throws JSONException
	{
		Banner it = new Banner();

		if (jsonObject.has("id"))
			it.mId = jsonObject.getInt("id");
		if (jsonObject.has("name"))
			it.mName = jsonObject.getString("name");
		if (jsonObject.has("image"))
			it.mImage = jsonObject.getString("image");
		if (jsonObject.has("link"))
			it.mLink = jsonObject.getString("link");
		if (jsonObject.has("end"))
			it.mEnd = jsonObject.getInt("end");

		if (jsonObject.has("share_title"))
			it.mShareTitle = jsonObject.getString("share_title");
		if (jsonObject.has("share_content"))
			it.mShareContent = jsonObject.getString("share_content");
		if (jsonObject.has("share_url"))
		{
			String mUrl = jsonObject.getString("share_url");
			// The current user's uid replaces every #ID# token; the pattern has no regex
			// metacharacters, so replaceAll acts as a literal replace.
			if (mUrl.contains("#ID#"))
				mUrl = mUrl.replaceAll("#ID#", String.valueOf(HSingApplication.getInstance().getUid()));
			it.mShareUrl = mUrl;

		}
		if (jsonObject.has("share_image"))
			it.mShareImage = jsonObject.getString("share_image");
		if (jsonObject.has("enable_share"))
			it.mShareEnable = jsonObject.getInt("enable_share");

		it.mAppUrl = jsonObject.optString("app_url");

		it.mExtens = new ArrayList<>();
		// exten is a comma-separated id list; pieces that are not plain integers are logged and
		// skipped, so 3,x,5 gives [3, 5] and a piece with a leading space is dropped.
		String mExtenString = jsonObject.optString("exten", null);
		if (null != mExtenString)
		{
			String[] sStrings = mExtenString.split(",");
			for (String sString : sStrings)
			{
				try
				{
					int sV = Integer.valueOf(sString);
					it.mExtens.add(sV);
				} catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		it.mExcludes = new ArrayList<>();
		if (!TextUtils.isEmpty(it.mAppUrl) && it.mAppUrl.startsWith("app://kroom?rid="))
		{
			//app://kroom?rid=1461484174835625868
			String[] sStrings = it.mAppUrl.split("=");
			try
			{
				int k = Integer.valueOf(sStrings[1]);
				it.mExcludes.add(k);
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}

		it.mRoomImage = jsonObject.optString("room_image");

		return it;
	}

	/**
	 * Returns false for an empty URL, an unknown page name or a required query that is absent; it
	 * returns true once a known page is matched, even when a bad id means nothing is opened.
	 */
	public boolean goToAppUrl()
	{
		if (TextUtils.isEmpty(mAppUrl))
			return false;
		// The click is reported before any validation, so links that later fail to route are still
		// counted.
		Analytics.reportActivityClick(mId);
		if (mAppUrl.contains("app://"))
		{
			String[] strings = mAppUrl.split("app://");
			// Splits page and query at '?'; a link with two '?' is rejected, and a trailing '?'
			// yields no query because split drops trailing empty strings.
			String[] url = strings[1].split("\\?");
			if (url != null)
			{
				String php = null;
				String param = null;
				switch (url.length)
				{
					case 1:
						php = url[0];
						break;
					case 2:
						php = url[0];
						param = url[1];
						break;
					default:
						return false;
				}
				if (php == null)
					return false;

				switch (php)
				{
					case "kroom":
						if (param == null)
							return false;
						String[] paramList = param.split("&");
						int id = 0;
						String name = "";
						for (String temp : paramList)
						{
							String[] p = temp.split("=");
							if ("rid".equals(p[0]))
								name = p[1];
						}
						try
						{
							id = Integer.parseInt(name);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						if (id != 0)
						{
							Bundle data = new Bundle();
							data.putInt("extra_kroom_id", id);
							data.putString("extra_kroom_name", "");
							data.putBoolean("extra_kroom_notify", true);
							data.putBoolean("extra_kroom_banner", mIsRoom);
							EventBus.EventMessage msg = new EventBus.EventMessage(6601);
							msg.payloadI = data;
							EventBus.getInstance().post(msg);
						}
						break;
					case "myPage":
						if (param == null)
							return false;
						String[] paramList0 = param.split("&");
						int uid = 0;
						String value = "";
						for (String temp : paramList0)
						{
							String[] p = temp.split("=");
							if ("uid".equals(p[0]))
								value = p[1];
						}
						try
						{
							uid = Integer.parseInt(value);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						// A missing or non-numeric uid leaves 0, so no profile opens.
						if (uid != 0)
						{
							Intent intent = new Intent(HSingApplication.getInstance(), UserSpaceActivity.class);
							intent.putExtra("uid", uid);
							ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
						}
						break;
					// This page and the other pages opened without extras ignore any query string.
					case "wallet":
						Intent wIntent = new Intent(HSingApplication.getInstance(), WalletActivity.class);
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), wIntent);
						break;
					case "songLibrary":
						Intent hotIntent = new Intent(HSingApplication.getInstance(), HotMusicActivity.class);
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), hotIntent);
						break;
					case "goodvoicerate":
						Intent voiceIntent = new Intent(HSingApplication.getInstance(), GoodVoiceRateActivity.class);
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), voiceIntent);
						break;
					case "songPage":
						if (param == null)
							return false;
						// songId carries JSON text such as {"songlist":[4,7],"index":1}; because
						// the query is split on '&' and '=', that text cannot contain either
						// character. A missing songId gives empty text, whose parse error is
						// logged, and nothing opens.
						ArrayList<Integer> sList = new ArrayList<>();
						String[] p0 = param.split("&");
						String sValue = "";
						for (String s : p0)
						{
							String[] param2 = s.split("=");
							if ("songId".equals(param2[0]))
							{
								sValue = param2[1];
							}
						}
						try
						{
							JSONObject object = new JSONObject(sValue);
							JSONArray array = object.getJSONArray("songlist");
							if (array != null)
							{
								for (int i = 0; i < array.length(); i++)
								{
									// Each songlist element must be a JSON integer within int
									// range for the Integer cast.
									int sid = (Integer) array.get(i);
									sList.add(sid);
								}
							}
							int position = object.getInt("index");
							Intent sIntent = new Intent(HSingApplication.getInstance(), FriendsSongActivity.class);
							sIntent.putExtra("extra_ids", sList);
							sIntent.putExtra("extra_position", position);
							ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), sIntent);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						break;
					case "walletConfig":
						Intent walletIntentActivity = new Intent(HSingApplication.getInstance(), StartWalletActivity.class);
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), walletIntentActivity);
						break;
					case "bind":
						Intent accountIntent = new Intent(HSingApplication.getInstance(), AccountBindingActivity.class);
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), accountIntent);
						break;
					case "avatar":
						int avatarUid = 0;
						// The query is optional here; without a valid uid, the activity opens with
						// no uid extra.
						String[] avatarParams = param == null ? new String[0] : param.split("&");
						String avatarUids = "";
						for (String s : avatarParams)
						{
							String[] param2 = s.split("=");
							if ("uid".equals(param2[0]))
							{
								avatarUids = param2[1];
							}
						}
						try
						{
							avatarUid = Integer.parseInt(avatarUids);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						Intent aIntent = new Intent(HSingApplication.getInstance(), AvatarActivity.class);
						if (avatarUid != 0)
						{
							aIntent.putExtra("uid", avatarUid);
						}
						ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), aIntent);

						break;
					default:
						return false;
				}
				return true;
			}
		}
		return false;
	}

	public boolean isShareEnable()
	{
		// Only exactly 1 enables sharing; a missing enable_share leaves 0.
		return mShareEnable == 1;
	}
}
