/*
 * Fetches a ranking summary from the server and turns it into KTVCharmItem rows for registered
 * listeners. requestCharmRank picks one of two actions and sends it through ApiClient with this
 * object as callback. The response comes back in onResult, which parses each ranking entry and
 * sends the same list to every listener. The request's extra value (1 for the home request, 0
 * otherwise) is handed to listeners unchanged as param, so one listener can tell which of the two
 * requests a result answers. Listeners stay registered until removeListener is called.
 */
package com.quavovo.hsing.utils;

import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KTVCharmItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharmRankManager implements ApiClient.Callback {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * object to other threads.
     */
    public static volatile CharmRankManager instance;

    /**
     * Every registered listener gets each result, success or failure; adding the same listener
     * twice makes it called twice per result.
     */
    private ArrayList<CharmRankListener> listeners = new ArrayList<>();


    public static CharmRankManager getInstance() {
        if (instance == null) {
            synchronized (CharmRankManager.class) {
                if (instance == null) {
                    instance = new CharmRankManager();
                }
            }
        }
        return instance;
    }

    public void addListener(CharmRankListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * The home request uses the charm action and the other uses the daily ranking; both ask for
     * vtype 1 and send the current uid and token. The tag is always 0, and isHomeRequest travels
     * as the param value 1 or 0.
     */
    public void requestCharmRank(boolean isHomeRequest) {
        HashMap<String, Object> params = new HashMap<>();
        String action = isHomeRequest ? "Radio.CharmRankSimple" : "KTV.DailyRankSimple";
        params.put("action", action);
        params.put("vtype", 1);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, action, ApiClient.HttpMethod.GET, params, this, 0, isHomeRequest ? 1 : 0);
    }

    public void removeListener(CharmRankListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }


    public interface CharmRankListener {
        public void onResult(boolean success, ArrayList<KTVCharmItem> items, Object param);
    }

    @Override
    public void onResult(int code, String content, int tag, Object param) {
        // Items are delivered only for a 200 response whose JSON parses completely. Any other
        // result reaches listeners as a failure with an empty list.
        if (code == 200) {
            try {
                JSONObject obj = new JSONObject(content);
                JSONArray array = obj.getJSONArray("response_data");
                ArrayList<KTVCharmItem> charmItems = new ArrayList<KTVCharmItem>();
                // Each element of response_data becomes at most one item; the name is set only
                // when non-empty, otherwise the item keeps its default.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.optString("name");
                    String type = object.optString("type", "");
                    int subType = object.optInt("sub_type");

                    KTVCharmItem charmItem = new KTVCharmItem();
                    if (!TextUtils.isEmpty(name)) {
                        charmItem.charmName = name;
                    }
                    charmItem.type = type;
                    charmItem.sub_type = subType;
                    // An element without a rank key is still added, with no image slots filled.
                    if (object.has("rank")) {
                        JSONArray items = object.getJSONArray("rank");
                        // items with an empty rank are left out
                        if (items == null || items.length() == 0) {
                            continue;
                        }
                        // Only positions 0 to 2 fill the first, second and third slots; later
                        // entries are parsed but dropped, so a rank of five users yields three
                        // avatars.
                        for (int j = 0; j < items.length(); j++) {
                            // Rooms of the popular type contribute only their picture; any other
                            // type is read as users, who also carry the VIP flag and level.
                            if ("popular".equals(charmItem.type)) {
                                KRoom room = KRoom.parseToKRoom(items.getJSONObject(j));
                                switch (j) {
                                    case 0:
                                        charmItem.firstImgUrl = room.getPic_url();
                                        break;
                                    case 1:
                                        charmItem.secondImgUrl = room.getPic_url();
                                        break;
                                    case 2:
                                        charmItem.thirdImgUrl = room.getPic_url();
                                        break;
                                }
                            } else {
                                UserInfo info = UserInfo.parseFromJson(items.getJSONObject(j));
                                switch (j) {
                                    case 0:
                                        charmItem.firstImgUrl = info.headImg;
                                        charmItem.firstIsVip = info.isVip();
                                        charmItem.firstVipLevel = info.mVipLevel;
                                        break;
                                    case 1:
                                        charmItem.secondImgUrl = info.headImg;
                                        charmItem.secondIsVip = info.isVip();
                                        charmItem.secondVipLevel = info.mVipLevel;
                                        break;
                                    case 2:
                                        charmItem.thirdImgUrl = info.headImg;
                                        charmItem.thirdIsVip = info.isVip();
                                        charmItem.thirdVipLevel = info.mVipLevel;
                                        break;
                                }
                            }
                        }
                    }
                    charmItems.add(charmItem);
                }
                // Success needs at least one item, so a reply where every element had an empty
                // rank reports false with an empty list.
                boolean result = !charmItems.isEmpty();
                for (CharmRankListener listener : listeners) {
                    listener.onResult(result, charmItems, param);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error anywhere discards the items built so far.
                notifyFailure(param);
            }
        } else {
            notifyFailure(param);
        }
    }

    /**
     * Each listener gets its own new empty list, so one listener changing it can't affect another.
     */
    private void notifyFailure(Object param) {
        for (CharmRankListener listener : listeners) {
            listener.onResult(false, new ArrayList<KTVCharmItem>(), param);
        }
    }
}
