/*
 * Builds one list entry from a JSON object by reusing user-info parsing and reading the optional
 * contribute count into the inherited value; its label text comes from a string resource.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmireItem extends CharmUserItem {

    /**
     * If parsing throws JSONException, the error is logged and the partly filled item is still
     * returned, so the result is never null.
     */
    public static AdmireItem parseFromJson(JSONObject itemObj) {
        AdmireItem admireItem = new AdmireItem();
        try{
            admireItem.mUserInfo = UserInfo.parseFromJson(itemObj);
            if(itemObj.has("contribute")){
                admireItem. mValue = itemObj.getInt("contribute");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return admireItem;
    }

    @Override
    public String getItemValueText() {
        return ResourceManager.getInstance().getString(R.string.admire_value);
    }
}
