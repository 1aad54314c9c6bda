/*
 * Wraps the avatar service's HTTP endpoints behind one shared instance that receives every
 * response itself. Each public method builds a parameter map holding the session uid and token,
 * then posts it to a path under ApiConfig.avatarApiUrl. It tags the request with a numeric code
 * and, for some calls, a context object. ApiClient passes that code and object back to onResult,
 * which parses the JSON by code and updates AvatarManager caches and AppPreferences keys for some
 * calls. It then posts exactly one EventMessage to EventBus, so callers get results by listening
 * on the bus, not from return values.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.model.Prize;
import com.quavovo.hsing.model.SilkBag;
import com.quavovo.hsing.model.SilkBagMsg;
import com.quavovo.hsing.model.TurntableMsg;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.Callback;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request names this object as its Callback, so all responses, whichever method sent them,
 * arrive in the single onResult below and are told apart only by urlCode.
 */
public class AvatarApi implements Callback {
    /**
     * Marked volatile so the double-checked locking in getInstance cannot hand another thread a
     * reference to a half-built object.
     */
    private static volatile AvatarApi instance;

    private AvatarApi() {
    }

    /**
     * Checks once without the lock for the common case, then again inside the lock, so two threads
     * racing on the first call still create only one instance.
     */
    public static AvatarApi getInstance() {
        if (instance == null)
            synchronized (AvatarApi.class) {
                if (instance == null)
                    instance = new AvatarApi();
            }

        return instance;
    }

    /**
     * Every endpoint sends the logged-in user's uid and token read from HSingApplication at call
     * time; keys put in the map afterwards under the same names would replace them.
     */
    private void addCommonParams(HashMap<String, Object> params) {
        params.put("selfUid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
    }

    public void createUser(int gender, String sign) {
        String url = ApiConfig.avatarApiUrl + "user/create";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("gender", gender);
        params.put("sign", sign);
        // The trailing code travels with the request and comes back as urlCode in onResult, where
        // it picks the parsing branch; the last argument is the context returned there as obj,
        // null here.
        ApiClient.request(url, "user/create", HttpMethod.POST, params, this,
                6702, null);
    }

    public void setSign(String sign) {
        String url = ApiConfig.avatarApiUrl + "user/setsign";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("sign", sign);
        ApiClient.request(url, "user/setsign", HttpMethod.POST, params, this,
                6703, null);
    }

    public void getUserInfo(int uid) {
        // When the avatar flavor is off, nothing is sent, so no 6701 event is ever posted and a
        // listener waiting for one gets no reply.
        if (!AppFlavor.isAvatarEnabled()) return;
        String url = ApiConfig.avatarApiUrl + "user/uinfo";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("uid", uid);

        // The uid is passed as context so the 6701 branch can put it in msg.arg, letting listeners
        // tell replies for different users apart.
        ApiClient.request(url, "user/uinfo", HttpMethod.POST, params, this,
                6701, uid);
    }

    public void getFriends(int gender) {
        String url = ApiConfig.avatarApiUrl + "user/friends";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("gender", gender);
        // The requested gender rides along as context because the response items do not carry it;
        // the 6709 branch unboxes it and stamps it on every friend item.
        ApiClient.request(url, "user/friends", HttpMethod.POST, params, this,
                6709, gender);
    }

    public void sendFlower(int uid) {
        String url = ApiConfig.avatarApiUrl + "user/sendFlower";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("uid", uid);
        // Sent through requestAsync with extra arguments rather than request; the uid context is
        // echoed back as msg.arg by the shared boolean branch in onResult.
        ApiClient.requestAsync(url, "user/sendFlower", HttpMethod.POST, params, this,
                6705, uid, null, 0, true);
    }

    /**
     * 购买多个
     */
    public void buyClothes(ArrayList<Clothes> dresses, boolean updateClosetTime) {
        // Returns early on a null or empty list, which also keeps the trailing-comma removal below
        // from running on an empty builder.
        if (dresses == null || dresses.isEmpty()) return;
        // The bundle is the context object for 6707: the handler reads the same list back to cache
        // each bought item and reads the flag to decide whether to mark them new.
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", dresses);
        bundle.putBoolean("isUpdateTime", updateClosetTime);
        // Joins the item ids with commas, for example ids 3 and 7 give "3,7,", and the
        // deleteCharAt below trims the final comma to "3,7".
        StringBuilder sb = new StringBuilder();
        for (Clothes dress : dresses) {
            sb.append(dress.id);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        String url = ApiConfig.avatarApiUrl + "store/buy";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("ids", sb.toString());

        ApiClient.requestAsync(url, "store/buy", HttpMethod.POST, params, this,
                6707, bundle, null, 0, true);
    }

    /**
     * 礼物多个
     */
    public void giftClothes(UserInfo userInfo, ArrayList<Clothes> dresses) {
        // Same empty guard and comma join as buyClothes; userInfo must be non-null because its uid
        // is read for the request.
        if (dresses == null || dresses.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (Clothes dress : dresses) {
            sb.append(dress.id);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);

        // The recipient and the item list go back to onResult as a bundle, and the shared boolean
        // branch for 6708 hands that bundle on unchanged in msg.arg.
        Bundle bundle = new Bundle();
        bundle.putSerializable("userInfo", userInfo);
        bundle.putSerializable("clothesList", dresses);
        String url = ApiConfig.avatarApiUrl + "store/gift";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("ids", sb.toString());
        params.put("uid", userInfo.uid);
        ApiClient.requestAsync(url, "store/gift", HttpMethod.POST, params, this,
                6708, bundle, null, 0, true);
    }

    /**
     * 换装
     *
     * @param dressIds 穿的衣服的id列表
     */
    public void wearDress(List<Integer> dressIds) {
        // A null list sends nothing, but an empty list still sends a request with ids set to the
        // empty string.
        if (dressIds == null) return;
        StringBuilder sb = new StringBuilder();
        // The guard matters: on an empty builder deleteCharAt(-1) would throw instead of leaving
        // the empty string.
        if (!dressIds.isEmpty()) {
            for (Integer dress : dressIds) {
                sb.append(dress);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        String url = ApiConfig.avatarApiUrl + "dress/wear";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("ids", sb.toString());

        // The 6711 branch parses the reply as a list of integer ids, the same handling used for
        // code 6704.
        ApiClient.request(url, "dress/wear", HttpMethod.POST, params, this,
                6711, null);
    }

    /**
     * 材料合成
     */
    public void compoundMaterial(int uid, Clothes clothes) {
        // Uses the same endpoint as compoundMaterialFor but a different code, so only this reply
        // adds the made item to the local wardrobe.
        String url = ApiConfig.avatarApiUrl + "material/compound";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("uid", uid);
        params.put("id", clothes.id);
        // The Clothes passed as context becomes the item that the 6713 branch adds to
        // AvatarManager and stamps with the reply's time.
        ApiClient.requestAsync(url, "material/compound", HttpMethod.POST, params, this,
                6713, clothes, null, 0, true);
    }

    /**
     * 材料替人合成
     */
    public void compoundMaterialFor(UserInfo userInfo, Clothes clothes) {
        // Goes to the same endpoint as compoundMaterial but carries code 6731, whose branch only
        // reports the remaining materials and adds nothing to the local wardrobe.
        String url = ApiConfig.avatarApiUrl + "material/compound";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        params.put("uid", userInfo.uid);
        params.put("id", clothes.id);
        // The bundle carries both the user and the item so listeners can tell which request a
        // reply belongs to; onResult returns it untouched in msg.arg.
        Bundle bundle = new Bundle();
        bundle.putSerializable("userInfo", userInfo);
        bundle.putSerializable("clothes", clothes);
        ApiClient.request(url, "material/compound", HttpMethod.POST, params, this,
                6731, bundle);
    }

    public void getOwnMaterial() {
        String url = ApiConfig.avatarApiUrl + "material/own";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        // No context is passed, so the 6712 branch sets msg.arg to null.
        ApiClient.request(url, "material/own", HttpMethod.POST, params, this,
                6712, null);
    }

    public void getOwnDress() {
        String url = ApiConfig.avatarApiUrl + "dress/own";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        ApiClient.request(url, "dress/own", HttpMethod.POST, params, this,
                6710, null);
    }

    /**
     * The three rank requests differ only in path and code; onResult handles 6714, 6715 and 6716
     * with one shared branch, so listeners must use the message code to tell the rankings apart.
     */
    public void getFashionRank() {
        String url = ApiConfig.avatarApiUrl + "rank/fashion";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        ApiClient.request(url, "rank/fashion", HttpMethod.POST, params, this,
                6716, null);

    }

    public void getRareRank() {
        String url = ApiConfig.avatarApiUrl + "rank/rare";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        ApiClient.request(url, "rank/rare", HttpMethod.POST, params, this,
                6715, null);
    }

    public void getFlowerRank() {
        String url = ApiConfig.avatarApiUrl + "rank/flower";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        ApiClient.request(url, "rank/flower", HttpMethod.POST, params, this,
                6714, null);
    }

    public void getBagStatus(int uid) {
        String url = ApiConfig.avatarApiUrl + "bag/status";
        HashMap<String, Object> params = new HashMap<>();
        // The uid is put before the common params; the keys differ, so the order has no effect on
        // the map sent.
        params.put("uid", uid);
        addCommonParams(params);

        // The uid context is unboxed by the 6717 branch into msg.priority, not msg.arg.
        ApiClient.request(url, "bag/status", HttpMethod.POST, params, this,
                6717, uid);
    }

    /**
     * 刷新一批丝袋
     */
    public void refreshBag() {
        String url = ApiConfig.avatarApiUrl + "bag/refresh";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);

        // The reply is a JSON array read straight from response_data, so a missing or non-array
        // value makes getJSONArray throw and the message is posted with parseError set.
        ApiClient.requestAsync(url, "bag/refresh", HttpMethod.POST, params, this,
                6718, null, null, 0, true);
    }

    /**
     * 盗取丝袋
     */
    public void stealBag(int uid) {
        String url = ApiConfig.avatarApiUrl + "bag/steal";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        addCommonParams(params);

        // The 6724 branch returns only the id and num fields of the reply, with no context from
        // this call.
        ApiClient.requestAsync(url, "bag/steal", HttpMethod.POST, params, this,
                6724, null, null, 0, true);
    }

    /**
     * 收取丝袋
     */
    public void takeBag() {
        String url = ApiConfig.avatarApiUrl + "bag/take";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);

        // The 6720 reply must contain both a get array and a new object holding leftquick, or
        // parsing throws and parseError is set.
        ApiClient.requestAsync(url, "bag/take", HttpMethod.POST, params, this,
                6720, null, null, 0, true);
    }

    /**
     * 快速采集丝袋
     */
    public void quickSilkBag(int quick) {
        String url = ApiConfig.avatarApiUrl + "bag/quick";
        HashMap<String, Object> params = new HashMap<>();
        // The argument is sent under the key uid; the 6719 reply is reduced to one int from
        // response_data.
        params.put("uid", quick);
        addCommonParams(params);

        ApiClient.requestAsync(url, "bag/quick", HttpMethod.POST, params, this,
                6719, null, null, 0, true);
    }

    /**
     * 终极跑马灯消息
     */
    public void getDynamicMsg(int MsgType, int start, int len) {
        // start and len go out as given, and the 6721 branch turns each element of the returned
        // array into a SilkBagMsg.
        String url = ApiConfig.avatarApiUrl + "task/GetDynamicMsg";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", MsgType);
        params.put("start", start);
        params.put("len", len);
        addCommonParams(params);

        ApiClient.request(url, "task/GetDynamicMsg", HttpMethod.POST, params, this,
                6721, null);
    }

    public void getWheelList(int dresstype) {
        String url = ApiConfig.avatarApiUrl + "wheel/list";
        HashMap<String, Object> params = new HashMap<>();
        // The dresstype argument is sent under the key uid, and the four wheel methods below all
        // follow this same shape.
        params.put("uid", dresstype);
        addCommonParams(params);

        ApiClient.request(url, "wheel/list", HttpMethod.POST, params, this,
                6727, null);
    }

    /**
     * 免费转一转
     */
    public void spinWheelFree(int dresstype) {
        String url = ApiConfig.avatarApiUrl + "wheel/free";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", dresstype);
        addCommonParams(params);

        ApiClient.request(url, "wheel/free", HttpMethod.POST, params, this,
                6728, null);
    }

    public void getWheelBill(int dresstype) {
        String url = ApiConfig.avatarApiUrl + "wheel/bill";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", dresstype);
        addCommonParams(params);

        ApiClient.request(url, "wheel/bill", HttpMethod.POST, params, this,
                6729, null);
    }

    public void getWheelNews(int dresstype) {
        String url = ApiConfig.avatarApiUrl + "wheel/news";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", dresstype);
        addCommonParams(params);

        ApiClient.request(url, "wheel/news", HttpMethod.POST, params, this,
                6730, null);
    }

    /**
     * The 6726 branch expects two arrays under the keys "10000" and "10001" and returns them as
     * msg.data and msg.extra.
     */
    public void getBagList() {
        String url = ApiConfig.avatarApiUrl + "bag/list";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);

        ApiClient.request(url, "bag/list", HttpMethod.POST, params, this,
                6726, null);
    }

    public void getOtherOwnDress(int uid) {
        String url = ApiConfig.avatarApiUrl + "dress/otherOwn";
        HashMap<String, Object> params = new HashMap<>();
        addCommonParams(params);
        // Unlike getOwnDress, this reply is stored per user through AvatarManager.setMyDressesOf,
        // and the uid context comes back in msg.arg.
        params.put("uid", uid);
        ApiClient.requestAsync(url, "dress/otherOwn", HttpMethod.POST, params, this,
                6732, uid, null, 0, true);
    }

    public void setFlag(boolean isOpenBrowsePassword) {
        String url = ApiConfig.avatarApiUrl + "user/setflag";
        HashMap<String, Object> params = new HashMap<>();
        // The boolean is sent as 1 or 0, and the reply goes through the shared boolean branch.
        params.put("flag", isOpenBrowsePassword ? 1 : 0);
        addCommonParams(params);

        ApiClient.request(url, "user/setflag", HttpMethod.POST, params, this,
                6733, null);
    }

    /**
     * Builds one EventMessage per response and always posts it at the end, whether the reply
     * succeeded, failed at the server, failed to parse or failed on the network; a code with no
     * case here is posted without success set by this method.
     */
    @Override
    public void onResult(int statusCode, String content, int urlCode, Object obj) {
        EventMessage msg = new EventMessage(urlCode);
        // Any non-200 status skips parsing entirely and only sets netInvalid.
        if (statusCode == 200) {
            try {
                JSONObject j = new JSONObject(content);
                // Only a reply that ResponseParser.hasNoCode accepts is parsed; otherwise the else
                // branch copies the server's code and error text into the message.
                if (ResponseParser.hasNoCode(j)) {
                    switch (urlCode) {
                        case 6701:
                            JSONObject data = ResponseParser.getResponseData(j);
                            AvatarUserInfo item = null;
                            // A missing data object still reports success, but with msg.data null
                            // and nothing cached.
                            if (data != null) {
                                item = AvatarUserInfo.parseFromJson(data);
                                // The fetch time is stamped on the item before it is cached, so
                                // AvatarManager holds the time of this fetch.
                                item.modify = System.currentTimeMillis();
                                AvatarManager.cacheUserInfo(item);
                                // Only the logged-in user's own record is also written to
                                // preferences, as the raw JSON text rather than the parsed object.
                                if (item.getUid() == HSingApplication.getInstance().getUid()) {
                                    AppPreferences.getInstance().putString2("key_avatar_my_info", data.toString());
                                }
                            }
                            msg.arg = obj;
                            msg.success = true;
                            msg.data = item;
                            break;

                        case 6709:
                            JSONArray array;
                            array = ResponseParser.getResponseArray(j);
                            ArrayList<AvatarFriendsItem> items = new ArrayList<>();
                            // Unboxes the gender passed by getFriends; a null or non-Integer
                            // context here would throw and end in parseError.
                            int gender = (int) obj;
                            if (array != null) {
                                int size = array.length();
                                for (int i = 0; i < size; i++) {
                                    AvatarFriendsItem friendItem = AvatarFriendsItem.parseFromJson(array.getJSONObject(i));
                                    friendItem.gender = gender;
                                    items.add(friendItem);
                                }
                            }
                            msg.success = true;
                            msg.data = items;
                            break;

                        case 6732:
                            JSONObject dataJo = ResponseParser.getResponseData(j);
                            HashMap<Integer, MyOwnDress> otherDressMap = new HashMap<>();
                            if (dataJo != null) {
                                //遍历JSONObject
                                Iterator ite = dataJo.keys();
                                if (ite != null) {
                                    while (ite.hasNext()) {
                                        String type = (String) ite.next();
                                        JSONArray ja = dataJo.getJSONArray(type);
                                        if (ja != null) {
                                            int length = ja.length();
                                            for (int i = 0; i < length; i++) {
                                                MyOwnDress dress = MyOwnDress.parseFromJson(ja.getJSONObject(i));
                                                // If the same item id appears under two categories,
                                                // the one read later replaces the earlier entry.
                                                otherDressMap.put(dress.mAvatarItemId, dress);
                                            }
                                        }
                                    }
                                }
                            }
                            msg.success = true;
                            msg.data = otherDressMap;
                            int uid = (int) obj;
                            msg.arg = obj;
                            AvatarManager.setMyDressesOf(uid, otherDressMap);
                            break;

                        case 6702:
                        case 6705:
                        case 6703:
                        case 6706:
                        case 6708:
                        case 6733:
                            // These codes share one shape, a boolean response, with the request's
                            // context, such as the uid or gift bundle, echoed in msg.arg.
                            boolean b = ResponseParser.getResponseBoolean(j);
                            msg.success = true;
                            msg.data = b;
                            msg.arg = obj;
                            break;

                        case 6710:
                            JSONObject dataJO = ResponseParser.getResponseData(j);
                            HashMap<Integer, MyOwnDress> myDressMap = new HashMap<>();
                            if (dataJO != null) {
                                //遍历JSONObject
                                Iterator iterator = dataJO.keys();
                                if (iterator != null) {//类型
                                    // Read once before the loop; while this flag is still true,
                                    // newer items are recorded silently instead of being marked
                                    // new, and only the 6707 branch clears it.
                                    boolean first = AppPreferences.getInstance().getBoolean("key_avatar_my_closet_new_first", true);
                                    while (iterator.hasNext()) {
                                        String type = (String) iterator.next();
                                        JSONArray ja = dataJO.getJSONArray(type);
                                        if (ja != null) {
                                            int length = ja.length();
                                            for (int i = 0; i < length; i++) {
                                                MyOwnDress dress = MyOwnDress.parseFromJson(ja.getJSONObject(i));
                                                myDressMap.put(dress.mAvatarItemId, dress);
                                                // Each item keeps its own last-seen update time in
                                                // preferences, default 0, and the closet as a whole
                                                // keeps the newest time seen.
                                                long dressNew = AppPreferences.getInstance().getLong("key_avatar_my_closet_dress_new_time" + dress.mAvatarItemId, 0);
                                                long closetNew = AppPreferences.getInstance().getLong("key_avatar_my_closet_new_time", 0);
                                                // An item counts as new when its server update time
                                                // is later than the stored time. For example, with 0
                                                // stored and mUpdateTime 1500 on a non-first fetch,
                                                // it is marked new and its category's red-dot key is
                                                // set.
                                                if (dressNew < dress.mUpdateTime) {
                                                    // On the first fetch the stored time is advanced to
                                                    // mUpdateTime, so existing items are not shown as
                                                    // new later.
                                                    if (first) {
                                                        AppPreferences.getInstance().putLong2("key_avatar_my_closet_dress_new_time" + dress.mAvatarItemId, dress.mUpdateTime);
                                                    } else {
                                                        // On later fetches the stored time is not advanced
                                                        // here, so the item keeps being flagged on each
                                                        // fetch until the 6707 or 6713 branch writes a time
                                                        // at least as late.
                                                        dress.mIsNew = true;
                                                        AppPreferences.getInstance().putBoolean2("key_avatar_my_closet_dress_type_new_" + dress.mType, true);// 衣柜红点根据大类变化
                                                    }
                                                    // closetNew is reread for each item, so once it
                                                    // moves to 1500 an item updated at 1200 leaves it
                                                    // alone, and the closet time only ever grows.
                                                    if (closetNew < dress.mUpdateTime) {
                                                        AppPreferences.getInstance().putLong2("key_avatar_my_closet_new_time", dress.mUpdateTime);
                                                        // The closet-wide new flag is set to the opposite of
                                                        // first: false on the first fetch, true afterwards.
                                                        AppPreferences.getInstance().putBoolean2("key_avatar_my_closet_new", !first);//取反
                                                    }
                                                } else {
                                                    dress.mIsNew = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            msg.success = true;
                            msg.data = myDressMap;
                            // The merged map replaces the logged-in user's cached wardrobe in
                            // AvatarManager.
                            AvatarManager.setMyDresses(myDressMap);
                            break;

                        case 6712:
                            JSONArray materialArray = ResponseParser.getResponseArray(j);
                            ArrayList<MyOwnMaterial> materialList = new ArrayList<>();
                            if (materialArray != null) {
                                for (int i = 0; i < materialArray.length(); i++) {
                                    materialList.add(MyOwnMaterial.parseFromJson(materialArray.getJSONObject(i)));
                                }
                            }
                            msg.success = true;
                            msg.data = materialList;
                            // obj is null for requests from getOwnMaterial, so msg.arg is null
                            // here.
                            msg.arg = obj;
                            break;

                        case 6704:
                        case 6711:
                            JSONArray dressDTOArray = ResponseParser.getResponseArray(j);
                            ArrayList<Integer> dressIDList = new ArrayList<>();
                            if (dressDTOArray != null) {
                                int size = dressDTOArray.length();
                                for (int i = 0; i < size; i++) {
                                    // Each element is read as a string and converted with
                                    // Integer.valueOf; a non-numeric entry throws
                                    // NumberFormatException, which the catch turns into
                                    // parseError.
                                    String dressID = dressDTOArray.getString(i);
                                    dressIDList.add(Integer.valueOf(dressID));
                                }
                            }
                            msg.success = true;
                            msg.data = dressIDList;
                            break;

                        case 6707:
                            // obj is the bundle built by buyClothes, holding the bought list and
                            // the update-time flag.
                            Bundle bundle = (Bundle) obj;
                            ArrayList<Clothes> dresses = (ArrayList<Clothes>) bundle.getSerializable("list");
                            boolean updateClosetTime = bundle.getBoolean("isUpdateTime");
                            // optInt yields 0 when response_data is missing or not numeric, and
                            // that value is then stored as the purchase time.
                            int time = j.optInt("response_data");
                            msg.success = true;
                            msg.data = time;
                            msg.extra = dresses;
                            for (Clothes dress : dresses) {
                                AvatarManager.addDress(dress);
                                // When requested, each bought item's last-seen time becomes the
                                // purchase time, and its category's red-dot key is set.
                                if (updateClosetTime) {
                                    AppPreferences.getInstance().putLong2("key_avatar_my_closet_dress_new_time" + dress.id, time);
                                    AppPreferences.getInstance().putBoolean2("key_avatar_my_closet_dress_type_new_" + dress.type, true);// 衣柜红点根据大类变化
                                }
                            }
                            // Any successful purchase ends the first-fetch phase, so later 6710
                            // replies mark newer items as new instead of silently recording them.
                            AppPreferences.getInstance().putBoolean2("key_avatar_my_closet_new_first", false);
                            break;

                        case 6713:
                            JSONObject dresDTO = ResponseParser.getResponseData(j);
                            // The reply's t field is used as the item's last-seen time and is also
                            // handed to listeners in msg.intArg.
                            int time1 = dresDTO.optInt("t");
                            JSONArray materialDTOArray1 = dresDTO.optJSONArray("left");
                            ArrayList<MyOwnMaterial> materialList1 = new ArrayList<>();
                            if (materialDTOArray1 != null) {
                                int size = materialDTOArray1.length();
                                for (int i = 0; i < size; i++) {
                                    materialList1.add(MyOwnMaterial.parseFromJson(materialDTOArray1.getJSONObject(i)));
                                }
                            }
                            msg.success = true;
                            msg.data = materialList1;
                            msg.arg = obj;
                            msg.intArg = time1;
                            // obj is the Clothes from compoundMaterial; the made item is added to
                            // the wardrobe and marked for its category's red dot.
                            if (obj != null) {
                                Clothes tmp = (Clothes) obj;
                                AvatarManager.addDress(tmp);
                                AppPreferences.getInstance().putLong2("key_avatar_my_closet_dress_new_time" + tmp.id, time1);
                                AppPreferences.getInstance().putBoolean2("key_avatar_my_closet_dress_type_new_" + tmp.type, true);// 衣柜红点根据大类变化
                            }
                            break;

                        case 6731:
                            JSONObject compoundForJo = ResponseParser.getResponseData(j);
                            // Parsed exactly like 6713, but obj here is the bundle from
                            // compoundMaterialFor, so nothing is added to the local wardrobe.
                            int time2 = compoundForJo.optInt("t");
                            JSONArray materialDTOArray2 = compoundForJo.optJSONArray("left");
                            ArrayList<MyOwnMaterial> materialList2 = new ArrayList<>();
                            if (materialDTOArray2 != null) {
                                int size = materialDTOArray2.length();
                                for (int i = 0; i < size; i++) {
                                    materialList2.add(MyOwnMaterial.parseFromJson(materialDTOArray2.getJSONObject(i)));
                                }
                            }
                            msg.success = true;
                            msg.data = materialList2;
                            msg.arg = obj;
                            msg.intArg = time2;
                            break;

                        case 6717:
                            JSONObject obuj = ResponseParser.getResponseData(j);
                            // The counters go into a bundle in msg.extra, while the parsed bag
                            // list is the message data.
                            int at = obuj.optInt("lefttime");
                            int co = obuj.optInt("leftquick");
                            boolean ever_stole = obuj.optBoolean("ever_stole");
                            int refreshPrice = obuj.optInt("refresh_price");
                            ArrayList<SilkBag> silkBagArrayList = new ArrayList<>();
                            JSONArray silkBagJA1 = obuj.optJSONArray("list");
                            if (silkBagJA1 != null) {
                                int length = silkBagJA1.length();
                                for (int i = 0; i < length; i++) {
                                    // Each list element is read as a string and passed to
                                    // SilkBag.parseFromJson.
                                    SilkBag silkBag = SilkBag.parseFromJson(silkBagJA1.getString(i));
                                    silkBagArrayList.add(silkBag);
                                }
                            }
                            Bundle bundle1 = new Bundle();
                            bundle1.putBoolean("ever_stole", ever_stole);
                            bundle1.putInt("lefttime", at);
                            bundle1.putInt("leftquick", co);
                            bundle1.putInt("refreshPrice", refreshPrice);
                            msg.success = true;
                            msg.data = silkBagArrayList;
                            msg.extra = bundle1;
                            // The uid passed by getBagStatus is unboxed into priority; a null
                            // context here would throw and end in parseError.
                            msg.priority = (int) obj;
                            break;

                        case 6718:
                            ArrayList<SilkBag> silkBagList = new ArrayList<>();
                            // getJSONArray throws when response_data is missing or not an array,
                            // so such a reply ends in parseError rather than an empty list.
                            JSONArray silkBagJA2 = j.getJSONArray("response_data");
                            if (silkBagJA2 != null) {
                                int length = silkBagJA2.length();
                                for (int i = 0; i < length; i++) {
                                    SilkBag silkBag = SilkBag.parseFromJson(silkBagJA2.getString(i));
                                    silkBagList.add(silkBag);
                                }
                            }
                            msg.success = true;
                            msg.data = silkBagList;
                            break;

                        case 6724:
                            JSONObject robJo = ResponseParser.getResponseData(j);
                            int id = robJo.optInt("id");
                            int counts = robJo.optInt("num");
                            msg.success = true;
                            msg.data = id;
                            msg.extra = counts;
                            break;

                        case 6720:
                            JSONObject bagTakeJo = ResponseParser.getResponseData(j);
                            ArrayList<SilkBag> lessList = new ArrayList<>();
                            // The bags collected come from the get array, and the bags newly
                            // available come from the new object's list.
                            JSONArray bagTakeJa = bagTakeJo.getJSONArray("get");
                            if (bagTakeJa != null) {
                                int length = bagTakeJa.length();
                                for (int i = 0; i < length; i++) {
                                    SilkBag bag = SilkBag.parseFromJson(bagTakeJa.getString(i));
                                    lessList.add(bag);
                                }
                            }
                            JSONObject newJo = bagTakeJo.getJSONObject("new");
                            int firstTime = newJo.optInt("lefttime");
                            // getInt, unlike the optInt beside it, throws if leftquick is missing,
                            // which turns the whole reply into a parseError.
                            int leftQuick = newJo.getInt("leftquick");
                            ArrayList<SilkBag> foundList = new ArrayList<>();
                            JSONArray foundJa = newJo.optJSONArray("list");
                            if (foundJa != null) {
                                int length = foundJa.length();
                                for (int i = 0; i < length; i++) {
                                    SilkBag bag = SilkBag.parseFromJson(foundJa.getString(i));
                                    foundList.add(bag);
                                }
                            }
                            msg.success = true;
                            msg.data = lessList;
                            msg.extra = foundList;
                            // The remaining time is boxed into msg.arg, and the quick count goes
                            // into msg.intArg.
                            msg.arg = firstTime;
                            msg.intArg = leftQuick;
                            break;

                        case 6719:
                            msg.success = true;
                            // The whole reply is one int; optInt gives 0 if response_data is
                            // absent or not numeric.
                            msg.data = j.optInt("response_data");
                            break;

                        case 6721:
                            ArrayList<SilkBagMsg> silkBagArrayList1 = new ArrayList<>();
                            // Like 6718, a missing array throws and ends in parseError.
                            JSONArray dyJA = j.getJSONArray("response_data");
                            if (dyJA != null) {
                                int length = dyJA.length();
                                for (int i = 0; i < length; i++) {
                                    SilkBagMsg silkBag = SilkBagMsg.parseFromJson(dyJA.getString(i));
                                    silkBagArrayList1.add(silkBag);
                                }
                            }
                            msg.success = true;
                            msg.data = silkBagArrayList1;
                            break;

                        case 6727:
                            JSONObject wheelJo = ResponseParser.getResponseData(j);
                            int leftfree = wheelJo.optInt("leftfree");
                            int flushtime = wheelJo.optInt("flushtime");
                            int freetimes = wheelJo.optInt("freetimes");
                            int coins = wheelJo.optInt("coins");
                            int price = wheelJo.optInt("price");
                            int freecost = wheelJo.optInt("freecost");
                            ArrayList<Prize> prizeList = new ArrayList<>();
                            // getJSONArray makes list required here, while the numeric fields
                            // above fall back to 0 through optInt.
                            JSONArray wheelJa = wheelJo.getJSONArray("list");
                            if (wheelJa != null) {
                                int length = wheelJa.length();
                                for (int i = 0; i < length; i++) {
                                    Prize prize = Prize.parseFromJson(wheelJa.getString(i));
                                    prizeList.add(prize);
                                }
                            }
                            Bundle prizeBundle = new Bundle();
                            prizeBundle.putInt("leftfree", leftfree);
                            prizeBundle.putInt("flushtime", flushtime);
                            prizeBundle.putInt("freetimes", freetimes);
                            prizeBundle.putInt("coins", coins);
                            prizeBundle.putInt("price", price);
                            // freecost from the reply is exposed under the bundle key energy, so
                            // listeners must read it by that name.
                            prizeBundle.putInt("energy", freecost);
                            msg.success = true;
                            msg.data = prizeList;
                            msg.extra = prizeBundle;
                            break;

                        case 6728:
                            JSONObject freeJ = ResponseParser.getResponseData(j);
                            // getString makes award required; flushtime is optional and defaults
                            // to 0 in msg.extra.
                            Prize prize = Prize.parseFromJson(freeJ.getString("award"));
                            msg.success = true;
                            msg.data = prize;
                            msg.extra = freeJ.optInt("flushtime");
                            break;

                        case 6729:
                            ArrayList<Prize> prizeBillList = new ArrayList<>();
                            // Each bill entry is read as a string and parsed as a Prize, the same
                            // parser the wheel list uses.
                            JSONArray billJa = j.getJSONArray("response_data");
                            if (billJa != null) {
                                int length = billJa.length();
                                for (int i = 0; i < length; i++) {
                                    Prize billPrize = Prize.parseFromJson(billJa.getString(i));
                                    prizeBillList.add(billPrize);
                                }
                            }
                            msg.success = true;
                            msg.data = prizeBillList;
                            break;

                        case 6730:
                            ArrayList<TurntableMsg> turntableMsgList = new ArrayList<>();
                            // Each element is read as a string and parsed into a TurntableMsg.
                            JSONArray newsJa = j.getJSONArray("response_data");
                            if (newsJa != null) {
                                int length = newsJa.length();
                                for (int i = 0; i < length; i++) {
                                    TurntableMsg msg1 = TurntableMsg.parseFromJson(newsJa.getString(i));
                                    turntableMsgList.add(msg1);
                                }
                            }
                            msg.success = true;
                            msg.data = turntableMsgList;
                            break;

                        case 6726:
                            JSONObject bagList = ResponseParser.getResponseData(j);
                            // Both keyed arrays are required; if either is missing getJSONArray
                            // throws and parseError is set.
                            JSONArray ja0 = bagList.getJSONArray("10000");
                            JSONArray ja1 = bagList.getJSONArray("10001");
                            ArrayList<Integer> bags0 = new ArrayList<>();
                            ArrayList<Integer> bags1 = new ArrayList<>();
                            if (ja0 != null) {
                                int length = ja0.length();
                                for (int i = 0; i < length; i++) {
                                    int bag = ja0.getInt(i);
                                    bags0.add(bag);
                                }
                            }
                            if (ja1 != null) {
                                int length = ja1.length();
                                for (int i = 0; i < length; i++) {
                                    int bag = ja1.getInt(i);
                                    bags1.add(bag);
                                }
                            }
                            msg.success = true;
                            msg.data = bags0;
                            msg.extra = bags1;
                            break;

                        case 6714:
                        case 6715:
                        case 6716:
                            // All three rankings share one shape: the caller's own rank goes in
                            // msg.extra, the score in msg.arg and the ranked entries in msg.data.
                            JSONObject jo = ResponseParser.getResponseData(j);
                            int rank = jo.optInt("rank");
                            int score = jo.optInt("score");
                            ArrayList<AvatarFriendsItem> rankRoleItems = new ArrayList<>();
                            JSONArray rankJa = jo.optJSONArray("list");
                            if (rankJa != null) {
                                int length = rankJa.length();
                                for (int i = 0; i < length; i++) {
                                    AvatarFriendsItem rankRoleItem = AvatarFriendsItem.parseFromJson(rankJa.getJSONObject(i));
                                    rankRoleItems.add(rankRoleItem);
                                }
                            }

                            msg.success = true;
                            msg.data = rankRoleItems;
                            msg.extra = rank;
                            msg.arg = score;
                            break;

                    }
                } else {
                    // On a server-side error, success is not set here, and the code and message
                    // are passed on for listeners to show.
                    msg.resultCode = ResponseParser.getResponseCode(j);
                    msg.errorMessage = ResponseParser.getResponseError(j);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during parsing, including failed casts of obj and missing required
                // keys, is logged and reported only through parseError.
                msg.parseError = true;
            }
        } else {
            // A non-200 status is reported only through this flag, with no attempt to read the
            // body.
            msg.netInvalid = true;
        }
        // Posted once per response on every path, so each request that was actually sent produces
        // exactly one event carrying its code.
        EventBus.getInstance().post(msg);
    }
}
