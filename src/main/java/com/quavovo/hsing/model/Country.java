/*
 * Maps a country JSON object to a Country, reading one of two key layouts depending on the
 * configured app name.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.utils.ApiConfig;

import java.io.Serializable;

import org.json.JSONObject;

public class Country implements Serializable {
    public String name;
    public int mobileCode;
    public String fs_code;
    public int code;
    public String url;


    public static Country parseCountryFromJson(JSONObject obj){
        Country country = new Country();
        // For gosing every field has its own key. Otherwise the name comes from country, the
        // single code key fills both mobileCode and code, and url stays null.
        if(ApiConfig.appName.equals("gosing")){
            country.name = obj.optString("name");
            country.mobileCode = obj.optInt("mobile_code");
            country.fs_code = obj.optString("fs_code");
            country.code = obj.optInt("code");
            country.url = obj.optString("url");
        } else {
            country.name = obj.optString("country");
            country.mobileCode = obj.optInt("code");
            country.fs_code = obj.optString("fs_code");
            country.code = country.mobileCode;
        }
        return country;
    }
}
