/*
 * Builds a Banner for a game from JSON, using a fixed localized name and mapping id, banner_url
 * and intro_url to the id, image and link fields.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBanner extends Banner {
    public static GameBanner parseJson(JSONObject jsonObject) throws JSONException {
        GameBanner banner = new GameBanner();
        // The name comes from resources, not the JSON, so every game banner gets the same title.
        banner.mName = ResourceManager.getInstance().getString(R.string.game_details);
        if (jsonObject.has("id")) {
            banner.mId = jsonObject.getInt("id");
        }
        if (jsonObject.has("banner_url")) {
            banner.mImage = jsonObject.getString("banner_url");
        }
        if (jsonObject.has("intro_url")) {
            banner.mLink = jsonObject.getString("intro_url");
        }
        return banner;
    }
}
