/*
 * Parses the outfit configuration into per-gender lists of clothing types, materials, backgrounds
 * and a newest-item timestamp. Type lists go through Config.parseFromJson, which also records
 * per-type timestamps in AppPreferences and raises a per-type new flag when the server timestamp
 * is later than the stored one, so parsing writes preferences. Materials and backgrounds are
 * handed to Gson instead of being parsed by hand. Lists whose keys are absent from the JSON stay
 * null.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.utils.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服装的配置项
 */
public class AvatarConfig{

	private ArrayList<Config> womanConfig;
	private ArrayList<Config> manConfig;
	private ArrayList<Material> materials;
	private ArrayList<Clothes> background;
    public int timestamp;

	/**
	 * Throws JSONException for text that is not a JSON object, or for a listed key whose value has
	 * the wrong type; no partial result is returned in that case.
	 */
	public static AvatarConfig parseFromJson(String json) throws JSONException{
		JSONObject jsonObject = new JSONObject(json);
		AvatarConfig storeConfig = new AvatarConfig();
		if(jsonObject.has("womanConfig")){
			JSONArray womanArray = jsonObject.getJSONArray("womanConfig");
			ArrayList<Config> list = new ArrayList<Config>();
			for(int i = 0; i < womanArray.length(); i++){
				Config config = Config.parseFromJson(womanArray.getJSONObject(i));
				// sex is set only after Config.parseFromJson returns, so it overrides the value
				// derived there from the items but has no effect on the preference keys chosen
				// inside that method.
				config.sex = 0;
				list.add(config);
			}
			storeConfig.setWomanConfig(list);
		}

		if(jsonObject.has("manConfig")){
            JSONArray manArray = jsonObject.getJSONArray("manConfig");
			ArrayList<Config> list = new ArrayList<Config>();
			for(int i = 0; i < manArray.length(); i++){
				Config config = Config.parseFromJson(manArray.getJSONObject(i));
				config.sex = 1;
				list.add(config);
			}
			storeConfig.setManConfig(list);
		}
        if(jsonObject.has("materials")) {
            Gson serializer = new Gson();
            // getString hands the array's JSON text to Gson; Gson builds an ArrayList for a List
            // type, and the assignment to ArrayList relies on that.
            ArrayList<Material> materialList = serializer.fromJson(jsonObject.getString("materials"), new TypeToken<List<Material>>() {}.getType());
            storeConfig.setMaterials(materialList);
        }

        if(jsonObject.has("background")){
			Gson serializer = new Gson();
			ArrayList<Clothes> backgrounds = serializer.fromJson(jsonObject.getString("background"), new TypeToken<List<Clothes>>(){}.getType());
			storeConfig.setBackground(backgrounds);
		}

        // optInt yields 0 when the key is missing or not numeric.
        storeConfig.timestamp = jsonObject.optInt("newest_item_timestamp");

		return storeConfig;
	}

	public ArrayList<Clothes> getBackground(){
		return background;
	}

	public ArrayList<Config> getManConfig(){
		return manConfig;
	}

	public ArrayList<Material> getMaterials() {
		return materials;
	}

	public ArrayList<Config> getWomanConfig(){
		return womanConfig;
	}

	public void setBackground(ArrayList<Clothes> background){
		this.background = background;
	}

	public void setManConfig(ArrayList<Config> manConfig){
		this.manConfig = manConfig;
	}

	public void setMaterials(ArrayList<Material> materials) {
		this.materials = materials;
	}

	public void setWomanConfig(ArrayList<Config> womanConfig){
		this.womanConfig = womanConfig;
	}

	public static class Config{
		private int id;
		private String type_name;
		private int gender;
		private int clothesId;
		private int sex;//0女1男
		private int total_fashion_value;
		private int total_rare_value;
		private int max_fashion_value;
		private int max_rare_value;
		private String lockedText;
		private ArrayList<Clothes> items; //这类型所有的服装
		public int timestamp;

		/**
		 * Only the keys checked here and items are read; totals, clothesId and lockedText are left
		 * to their setters.
		 */
		public static Config parseFromJson(JSONObject jsonObject) throws JSONException{
			Config config = new Config();
			if(jsonObject.has("id")){
				config.setId(jsonObject.getInt("id"));
			}
			if(jsonObject.has("type_name")){
				config.setType_name(jsonObject.getString("type_name"));
			}
			if(jsonObject.has("gender")){
				config.setGender(jsonObject.getInt("gender"));
			}
			if(jsonObject.has("max_fashion_value")){
				config.setMax_fashion_value(jsonObject.getInt("max_fashion_value"));
			}
			if(jsonObject.has("max_rare_value")){
				config.setMax_rare_value(jsonObject.getInt("max_rare_value"));
			}
			if(jsonObject.has("items")){
				JSONArray itemArray = jsonObject.getJSONArray("items");
				ArrayList<Clothes> clothes_items = new ArrayList<Clothes>();
				Clothes clothes = null;
				for(int i = 0; i < itemArray.length(); i++){
					clothes = Clothes.parseFromJson((JSONObject) itemArray.get(i));
					clothes_items.add(clothes);
				}
				// sex takes the gender of the last parsed item only; with an empty or missing
				// items array it stays 0, which selects the female key prefix below.
				if(clothes != null){
					config.setSex(clothes.gender);
				}
				config.setItems(clothes_items);
			}

            config.timestamp = jsonObject.optInt("timestamp");
            // The first-open flag defaults to true and is never cleared in this class; while it is
            // true, the stored time is reset to the current timestamp, so no type is marked new.
            boolean appFirstOpen = AppPreferences.getInstance().getBoolean("key_avatar_my_store_new_first", true);
            String preNewTag;
            String preTimeTag;
            if(config.getSex() == 0){
                preNewTag = "key_avatar_my_store_female_dress_type_new_";
                preTimeTag = "key_avatar_my_store_female_dress_type_new_time_";
            }else{
                preNewTag = "key_avatar_my_store_male_dress_type_new_";
                preTimeTag = "key_avatar_my_store_male_dress_type_new_time_";
            }
            if(appFirstOpen){
                AppPreferences.getInstance().putLong(preTimeTag+config.id, (long) config.timestamp);
            }
            // Example: a stored time of 100 and a timestamp of 150 set the new flag for this id
            // and store 150, and a later parse with 150 changes nothing. A missing stored time
            // counts as 0, so any positive timestamp marks the type new. This method only ever
            // sets the flag to true.
            long preTime = AppPreferences.getInstance().getLong(preTimeTag+config.id, 0L);
            if(preTime < config.timestamp){
                AppPreferences.getInstance().putBoolean(preNewTag+config.id, true);
                AppPreferences.getInstance().putLong(preTimeTag+config.id, (long) config.timestamp);
            }
			return config;
		}
		public int getClothesId() {
			return clothesId;
		}
		public int getGender(){
			return gender;
		}

		public int getId(){
			return id;
		}
		public ArrayList<Clothes> getItems(){
			return items;
		}

		public String getLockedText() {
			return lockedText;
		}

		public int getMax_fashion_value(){
			return max_fashion_value;
		}

		public int getMax_rare_value(){
			return max_rare_value;
		}

		public int getSex(){
			return sex;
		}

		public int getTotal_fashion_value() {
			return total_fashion_value;
		}

		public int getTotal_rare_value(){
			return total_rare_value;
		}

		public String getType_name(){
			return type_name;
		}

		public void setClothesId(int clothesId) {
			this.clothesId = clothesId;
		}

		public void setGender(int gender){
			this.gender = gender;
		}

		public void setId(int id){
			this.id = id;
		}

		public void setItems(ArrayList<Clothes> items){
			this.items = items;
		}

		public void setLockedText(String lockedText) {
			this.lockedText = lockedText;
		}

		public void setMax_fashion_value(int max_fashion_value){
			this.max_fashion_value = max_fashion_value;
		}

		public void setMax_rare_value(int max_rare_value){
			this.max_rare_value = max_rare_value;
		}

		public void setSex(int sex){
			this.sex = sex;
		}

		public void setTotal_fashion_value(int total_fashion_value) {
			this.total_fashion_value = total_fashion_value;
		}

		public void setTotal_rare_value(int total_rare_value){
			this.total_rare_value = total_rare_value;
		}

		public void setType_name(String type_name){
			this.type_name = type_name;
		}

	}
}
