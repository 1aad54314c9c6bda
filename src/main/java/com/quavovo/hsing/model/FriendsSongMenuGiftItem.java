/*
 * Models one gift offered in a song menu, parsed from server JSON by initItem and ordered by
 * price. Most keys are copied only when present, using has and get. proper, ticket and the two
 * tags use opt lookups that default to an empty string or 0. The predicates classify a gift by
 * currency, special-gift marker and global flag.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsSongMenuGiftItem implements Serializable, Comparable<FriendsSongMenuGiftItem> {

    public static final String IMAGE_FLOWER = "image_flower";
    public static final String PROPER_PK = "pk";
    public static final int ID_FLOWER = 0;// 小花的gift id;

    private static final long serialVersionUID = 560757436768710821L;

    public int mId;
    public String mName;
    public int mPrice;
    public int mTicket;
    public String preview_url;// gift pictures
    /**
     * 礼物缩略图地址
     */
    public String mImage;
    public int mAmount;
    public int isVip;
    public int type;// 1为射入玩家，2为投射至helloKitty，3为全服公告
    public int resource_idx;// 礼物索引
    public int global;// 1:global gift ,0:not global gift. notice: 2：特殊礼物
    public String resource_url; // swf 素材地址
    public String currency;
    public String mProper;//特殊礼物标示
    public String mLTag;//标签
    public String mRTag;//标签
    /**
     * 标示礼物对应贵族的等级 有贵族礼物等级标示
     * */
    public int nobleType;

    /**
     * Works on an instance passed in, so subclass objects can be filled by it as well. Throws
     * JSONException if a present key holds a value of the wrong type.
     */
    protected static void initItem(FriendsSongMenuGiftItem item, JSONObject json) throws JSONException {
        if (json.has("id")) {
            item.mId = json.getInt("id");
        }
        if (json.has("name")) {
            item.mName = json.getString("name");
        }
        if (json.has("price")) {
            item.mPrice = json.getInt("price");
        }
        if (json.has("image")) {
            item.mImage = json.getString("image");
        }
        if (json.has("amount")) {
            item.mAmount = json.getInt("amount");
        }
        if (json.has("vip")) {
            item.isVip = json.getInt("vip");
        }
        if (json.has("type")) {
            item.type = json.getInt("type");
        }
        if (json.has("resource_idx")) {
            item.resource_idx = json.getInt("resource_idx");
        }
        if (json.has("global")) {
            item.global = json.getInt("global");
        }
        if (json.has("resource_url")) {
            item.resource_url = json.getString("resource_url");
        }
        if (json.has("preview_url")) {
            item.preview_url = json.getString("preview_url");
        }
        if (json.has("currency")) {
            item.currency = json.getString("currency");
        }
        if (json.has("nobleid")) {
            item.nobleType = json.getInt("nobleid");
        }
        // optString returns an empty string rather than null when proper is missing.
        item.mProper = json.optString("proper");
        //特殊礼物的ticket标示
        item.mTicket = json.optInt("ticket");
        item.mLTag = json.optString("ltag");
        item.mRTag = json.optString("rtag");
    }

    public static FriendsSongMenuGiftItem parseFriendsSongMenuGiftItemFromJson(JSONObject json) throws JSONException {
        FriendsSongMenuGiftItem item = new FriendsSongMenuGiftItem();
        initItem(item, json);
        return item;
    }

    public boolean isFree() {
        // Gifts paid in the bean currency count as free; a null currency gives false.
        return "bean".equals(currency);
    }

    public boolean isFreeTicket() {//特殊礼物
        // Both conditions are needed: a pk gift with price 5 is not a free ticket.
        return PROPER_PK.equals(mProper) && mPrice == 0;
    }

    public boolean isGlobalGift() {
        return global == 1;
    }

    @Override
    public int compareTo(FriendsSongMenuGiftItem another) {
        // Sorts in descending price order. If this price is 10 and the other is 30, the result is
        // 20, so this item sorts after the dearer one.
        return another.mPrice - mPrice;
    }

}
