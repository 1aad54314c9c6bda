/*
 * Builds an announcement from JSON; the name is always the localized announcement string, and opt
 * lookups turn missing keys into 0 or empty values.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement
{
	public int mType;
	public String mName;
	public int mUnread;
	public String mBody;
	public long mTime;

	public static Announcement parseFromJson(JSONObject jsonObject)
	{
		Announcement mIt = new Announcement();

		mIt.mName = ResourceManager.getInstance().getString(R.string.announcement);
		mIt.mType = jsonObject.optInt("type");
		mIt.mBody = jsonObject.optString("body");
		mIt.mTime = jsonObject.optLong("timestamp");

		// info holds a nested JSON object as text; if it is missing or not valid JSON, the
		// exception is logged and mUnread stays 0.
		String mEx = jsonObject.optString("info");
		try
		{
			JSONObject mEJson = new JSONObject(mEx);
			mIt.mUnread = mEJson.optInt("unread");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return mIt;
	}

}
