/*
 * Describes one wearable avatar clothing item and builds it from a server JSON object.
 * parseFromJson copies each scalar key only when it is present, so absent keys keep Java defaults.
 * It also converts the layer, exclude_layer and materials arrays into Java arrays. isOwn, isNew
 * and leftTime are not set by the parser and stay false or 0 until assigned elsewhere. The integer
 * constants name the values for compound availability, display state and price type.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clothes implements Serializable {
    public static final int COMPOUND_NOT_AVAILABLE = 0;
    public static final int COMPOUND_AVAILABLE = 1;
    //0-当前不在展示形象系，1-当前已经展示形象中
    public static final int STATUS_NO_SHOW = 0;
    public static final int STATUS_SHOW = 1;
    //价唱币
    public static final int PRICE_TYPE_COIN = 0;
    //贝壳
    public static final int PRICE_TYPE_BEAN = 1;

    public int id;
    public String name;
    //    1-头部 2-脸部（脸型） 3-眼睛 4-鼻子 5-嘴巴（嘴型） 6-眉毛（发际） 7-耳朵 8-发饰 9-上衣 10-裤子 11-鞋子 12-身体皮肤 13-眼镜 14-胡子 15-套装 16-项链 17-背包 18-帽子 19-脸部（其他） 20-衣服（内层） 21-脖子
    public int type;
    //时尚值（影响搭配值计算）
    public int fashionValue;
    //稀有值（影响搭配值计算）
    public int rareValue;
    //购买所需价唱币
    public int price;
    //服装有效期
    public int validDays;
    //-1-所有性别，1-女，0-男
    public int gender;
    //类型: 1-vip服装 2-非vip服装
    public int isVipClothes;
    //0:不可赠送,1:可赠送
    public int canGive;
    //0-不可以合成获得，1-可以合成获得
    public int canCompound;
    //0:未删除，1：已删除
    public int status;
    //可穿戴用户等级
    public int userLevel;
    //服装等级:1-普通，2-珍品，3-稀有，4-限定
    public int level;
    //-201:热门，0为非热门
    public int tag;
    public long createTime;
    public long updateTime;
    public int[] layer;
    public int[] exclude_layer;
    public boolean isOwn;
    public boolean isNew;
    public long leftTime;
    public Material[] materials;
    // 1-贝壳类服饰，0-铜币类服饰
    public int priceType;

    /**
     * Throws JSONException when a present key holds a value that cannot be read as the requested
     * type, for example an id of "abc". The exception propagates, so the caller gets no partial
     * object.
     */
    public static Clothes parseFromJson(JSONObject jsonObject) throws JSONException {
        Clothes clothes = new Clothes();
        if (jsonObject.has("id")) {
            clothes.id = jsonObject.getInt("id");
        }

        if (jsonObject.has("name")) {
            clothes.name = jsonObject.getString("name");
        }

        if (jsonObject.has("type")) {
            clothes.type = jsonObject.getInt("type");
        }

        if (jsonObject.has("fashion_value")) {
            clothes.fashionValue = jsonObject.getInt("fashion_value");
        }

        if (jsonObject.has("rare_value")) {
            clothes.rareValue = jsonObject.getInt("rare_value");
        }

        if (jsonObject.has("price")) {
            clothes.price = jsonObject.getInt("price");
        }

        if (jsonObject.has("valid_days")) {
            clothes.validDays = jsonObject.getInt("valid_days");
        }

        if (jsonObject.has("gender")) {
            clothes.gender = jsonObject.getInt("gender");
        }

        if (jsonObject.has("is_vip")) {
            clothes.isVipClothes = jsonObject.getInt("is_vip");
        }

        if (jsonObject.has("can_give")) {
            clothes.canGive = jsonObject.getInt("can_give");
        }

        if (jsonObject.has("can_compound")) {
            clothes.canCompound = jsonObject.getInt("can_compound");
        }

        if (jsonObject.has("status")) {
            clothes.status = jsonObject.getInt("status");
        }

        if (jsonObject.has("use_level")) {
            clothes.userLevel = jsonObject.getInt("use_level");
        }

        if (jsonObject.has("level")) {
            clothes.level = jsonObject.getInt("level");
        }

        if (jsonObject.has("tag")) {
            clothes.tag = jsonObject.getInt("tag");
        }

        if (jsonObject.has("create_time")) {
            clothes.createTime = jsonObject.getLong("create_time");
        }

        if (jsonObject.has("update_time")) {
            clothes.updateTime = jsonObject.getLong("update_time");
        }

        // layer and exclude_layer stay null, not empty arrays, when their keys are absent; callers
        // must tell those two cases apart.
        if (jsonObject.has("layer")) {
            JSONArray layerArray = jsonObject.getJSONArray("layer");
            int len = layerArray.length();
            clothes.layer = new int[len];
            for (int i = 0; i < len; i++) {
                clothes.layer[i] = layerArray.getInt(i);
            }
        }

        if (jsonObject.has("exclude_layer")) {
            JSONArray excludeLayerArray = jsonObject.getJSONArray("exclude_layer");
            int len = excludeLayerArray.length();
            clothes.exclude_layer = new int[len];
            for (int i = 0; i < len; i++) {
                clothes.exclude_layer[i] = excludeLayerArray.getInt(i);
            }
        }

        // Each element must be an object with integer id and num keys; a missing key throws and
        // aborts the whole parse. A two-element JSON array gives a two-entry Material array in the
        // same order.
        if (jsonObject.has("materials")) {
            JSONArray excludeLayerArray = jsonObject.getJSONArray("materials");
            int len = excludeLayerArray.length();
            clothes.materials = new Material[len];
            for (int i = 0; i < len; i++) {
                clothes.materials[i] = new Material();
                clothes.materials[i].setId(excludeLayerArray.getJSONObject(i).getInt("id"));
                clothes.materials[i].setNum(excludeLayerArray.getJSONObject(i).getInt("num"));
            }
        }

        // optInt yields 0 when price_type is missing, which equals PRICE_TYPE_COIN.
        clothes.priceType = jsonObject.optInt("price_type");

        return clothes;
    }
}
