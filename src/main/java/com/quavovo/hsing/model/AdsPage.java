/*
 * Converts a list of ads between JSON text and objects. parseAdPagesFromJson reads a JSON array
 * through parseAdFromJson, and toJsonArrayString writes one back through toJsonObject using the
 * same eight keys, so its output can be parsed again. Fields are public and the class is
 * Serializable, so callers may also set fields directly.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsPage implements Serializable{
	public int id;
	public String name;
	public String image;
	public String link;
	public long starttime;
	public long endtime;
	public int showtime;
	public boolean show;

	/**
	 * Every key is optional, and a missing key leaves the field at its Java default (0, null or
	 * false); a present value that cannot be coerced to the expected type throws JSONException to
	 * the caller.
	 */
	public static AdsPage parseAdFromJson(final JSONObject json)
			throws JSONException {
		AdsPage ads = new AdsPage();
		if (json.has("id"))
			ads.setId(json.getInt("id"));
		if (json.has("name"))
			ads.setName(json.getString("name"));
		if (json.has("image"))
			ads.setImage(json.getString("image"));
		if (json.has("link"))
			ads.setLink(json.getString("link"));
		if (json.has("starttime"))
			ads.setStarttime(json.getLong("starttime"));
		if (json.has("endtime"))
			ads.setEndtime(json.getLong("endtime"));
		if (json.has("showtime"))
			ads.showtime = json.getInt("showtime");
		if (json.has("show"))
			ads.show = json.getBoolean("show");
		return ads;
	}

	/**
	 * Any failure, including malformed text, stops the loop and is logged; entries parsed before
	 * it are kept, so the result may be partial or empty but is never null.
	 */
	public static ArrayList<AdsPage> parseAdPagesFromJson(final String json) {
		ArrayList<AdsPage> items = new ArrayList<AdsPage>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				AdsPage ads = parseAdFromJson(item);
				items.add(ads);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return items;
	}

	public static String toJsonArrayString(ArrayList<AdsPage> ads) {
		JSONArray jsonArray = new JSONArray();
		for (AdsPage page : ads) {
			jsonArray.put(AdsPage.toJsonObject(page));
		}
		return jsonArray.toString();
	}

	/**
	 * Errors while putting values are logged, and the object built so far is returned.
	 */
	public static JSONObject toJsonObject(AdsPage ads) {
		JSONObject jsonObject = new JSONObject();

		try{
			jsonObject.put("id", ads.getId());
			jsonObject.put("name", ads.getName());
			jsonObject.put("image", ads.getImage());
			jsonObject.put("link", ads.getLink());
			jsonObject.put("starttime", ads.getStarttime());
			jsonObject.put("endtime", ads.getEndtime());
			jsonObject.put("showtime", ads.showtime);
			jsonObject.put("show", ads.getShow());
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return jsonObject;
	}

	public long getEndtime() {
		return endtime;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	public boolean getShow() {
		return show;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Takes an int flag rather than a boolean; any nonzero value means shown, so 2 gives true and
	 * 0 gives false.
	 */
	public void setShow(int i) {
		this.show = i != 0;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}
}
