package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * An entry of the spy game exchange list: pay mCoin coins to get mGold ingots; mItem is the id
 * sent to SPY.ExchangeGold.
 */
public class GameGold {
    public int mItem;
    public int mGold;
    public int mCoin;

    public static GameGold parseFromJson(JSONObject json) {
        GameGold gold = new GameGold();
        gold.mItem = json.optInt("item");
        gold.mGold = json.optInt("gold");
        gold.mCoin = json.optInt("coin");
        return gold;
    }
}
