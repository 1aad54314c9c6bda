/*
 * Builds and sends the gift-related HTTP requests (gift lists by room type, song gifts, flowers,
 * room gifts, discount checks, barrage messages and knapsack queries) and turns their replies into
 * listener calls or event-bus messages. Every request goes through ApiClient with one shared
 * GiftResponseHandler, and the request id plus an extra object passed with it come back into
 * onResponse, which switches on the id to pick a parser. Parsed gift lists are cached in AppPrefs
 * and replayed from there on the next request. The list from the typed gift-list parser is kept
 * for findGiftById.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.GiftResourceManager;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ControlScreenView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single process-wide instance holds the registered listeners and the last parsed typed gift
 * list, so every caller sees the same state.
 */
public class GiftSender {

    /**
     * Callback interface for gift sending events.
     */
    public interface GiftListener {
        /**
         * The int type passed to the list callbacks matches the value given when the list was
         * requested: 0 for the general list, 1 for KTV, 2 for radio, 3 for game.
         */
        void onGiftSent(int errorCode, JSONObject responseData, int count, int totalPrice, int flowerCount);
        void onKtvGiftSent(String response, KTVGiftInfo giftInfo);
        void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> payableGifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type);
        void onGiftPop(int salt, String sign, int giftId, int giveCoin);
        void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> payableGifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type);
    }

    /**
     * Purchase result from checkPurchase().
     */
    public enum PurchaseResult {
        /**
         * Only checkPurchase produces these. Free gifts can only yield COIN_NOT_ENOUGH and paid
         * gifts only BALANCE_NOT_ENOUGH; BOTH_ENOUGH is the default when the relevant funds cover
         * the total.
         */
        COIN_NOT_ENOUGH, BALANCE_NOT_ENOUGH, BOTH_ENOUGH
    }

    public static int[] quantityPresetsA = new int[] { 1, 2, 3, 4, 5 };
    public static int[] quantityPresetsB = new int[] { 1, 2, 3, 5, 10 };
    public static int[] quantityPresetsC = new int[] { 1, 5, 10, 66, 100 };
    public static int[] quantityPresetsD = new int[] { 1, 2, 3, 4, 1 };

    // ========== Request types ==========
    private static final int REQUEST_GIFT_LIST = 0;
    /**
     * Each request id is passed to ApiClient and handed back to onResponse, where it selects the
     * parsing branch. Changing a value here changes which branch handles that reply.
     */
    private static final int REQUEST_SEND_GIFT = 1;
    private static final int REQUEST_SEND_FLOWER = 2;
    private static final int REQUEST_TYPED_GIFT_LIST = 3;
    private static final int REQUEST_SEND_ROOM_GIFT = 4;
    private static final int REQUEST_CHECK_DISCOUNT_GIFT = 6;
    private static final int REQUEST_SEND_BARRAGE = 7;
    private static final int REQUEST_KNAPSACK_GIFT = 8;
    private static final int REQUEST_CHECK_KNAPSACK = 9;

    // ========== Singleton ==========
    private static volatile GiftSender instance = null;

    // ========== Instance fields ==========
    private List<FriendsSongMenuGiftItem> giftList;
    /**
     * Created lazily by addListener and not synchronized. Every callback loop checks it for null,
     * because no listener may ever have been added.
     */
    private ArrayList<GiftListener> listeners = null;
    /**
     * One handler instance is reused for every request, so all replies reach the same onResponse
     * method.
     */
    private GiftResponseHandler responseHandler;

    /**
     * Private, so instances come only from getInstance.
     */
    private GiftSender() {
        HSingApplication.getInstance();
        responseHandler = new GiftResponseHandler();
    }

    /**
     * Double-checked locking on the class object. The second null check inside the lock stops two
     * threads that both saw null from creating two instances.
     */
    public static GiftSender getInstance() {
        if (instance == null) {
            synchronized (GiftSender.class) {
                if (instance == null) {
                    instance = new GiftSender();
                }
            }
        }
        return instance;
    }

    // =============================================
    // Listener
    // =============================================
    public void addListener(GiftListener l) {
        // Duplicates are not filtered. A listener added twice receives every callback twice until
        // it is removed twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(l);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry and does nothing if the
     * listener is absent.
     */
    public void removeListener(GiftListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    // =============================================
    // Network requests
    // =============================================

    /**
     * Request gift list (general).
     */
    public void requestGiftList() {
        // This general list request sends no gtype, and its reply goes through parseGiftList with
        // type 0 instead of the typed-list parser.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetNewGiftList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("new", 1);
        // The trailing 0 is the extra object; onResponse casts it back to int and forwards it to
        // listeners as the list type.
        ApiClient.request(ApiConfig.indexUrl, "GetNewGiftList", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_GIFT_LIST, 0);

        // Any cached copy is parsed right away in this call, so listeners can receive the cached
        // list as well as the one from the network reply.
        String cached = AppPrefs.getInstance().getString("cache_gift_list", null);
        if (cached != null) {
            parseGiftList(cached, 0);
        }
    }

    /**
     * Request radio gift list (type 2).
     */
    public void requestRadioGiftList(boolean useCache) {
        // gtype 2 selects the radio gift list; the same value goes out as the extra, so
        // parseGiftLists caches the reply under the radio key.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetNewGiftList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("new", 1);
        params.put("gtype", 2);
        // REQUEST_TYPED_GIFT_LIST routes the reply to parseGiftLists rather than parseGiftList.
        ApiClient.request(ApiConfig.indexUrl, "GetNewGiftList", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_TYPED_GIFT_LIST, 2);

        String cached = AppPrefs.getInstance().getString("cache_radiogift_list", null);
        // The cached radio list is replayed only when the caller asks for it with useCache.
        if (cached != null && useCache) {
            parseGiftLists(cached, 2);
        }
    }

    /**
     * Request KTV gift list (type 1).
     */
    public void requestKtvGiftList(boolean useCache) {
        // gtype 1 marks the KTV list, which also sends proper "pk". Type 1 is passed as the extra
        // so the reply is cached under the KTV key.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetNewGiftList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("new", 1);
        params.put("gtype", 1);
        params.put("proper", "pk");
        ApiClient.request(ApiConfig.indexUrl, "GetNewGiftList", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_TYPED_GIFT_LIST, 1);

        // As with radio, the cached KTV list is used only when useCache is true.
        String cached = AppPrefs.getInstance().getString("cache_ktvgift_list", null);
        if (cached != null && useCache) {
            parseGiftLists(cached, 1);
        }
    }

    /**
     * Request game gift list (type 3).
     */
    public void requestGameGiftList() {
        // gtype 3 is the game list. In parseGiftLists any type other than 1 or 2 is cached under
        // the game key.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetNewGiftList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("new", 1);
        params.put("gtype", 3);
        ApiClient.request(ApiConfig.indexUrl, "GetNewGiftList", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_TYPED_GIFT_LIST, 3);

        String cached = AppPrefs.getInstance().getString("cache_gamegift_list", null);
        // Unlike the KTV and radio variants there is no useCache flag here; a cached game list is
        // always replayed when present.
        if (cached != null) {
            parseGiftLists(cached, 3);
        }
    }

    /**
     * Send radio gift.
     */
    public void sendRadioGift(int rid, int qty, int to, KTVGiftInfo giftInfo, String discountSign, int salt, int bid) {
        // The gift id comes from giftInfo, so giftInfo must not be null.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "sendRadioGift");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("rid", rid);
        params.put("qty", qty);
        params.put("gid", giftInfo.id);
        params.put("to", to);
        params.put("bid", bid);
        // Discount fields are sent as a pair, and only when a non-empty sign is given; otherwise
        // the salt argument is ignored.
        if (!TextUtils.isEmpty(discountSign)) {
            params.put("discount_sign", discountSign);
            params.put("salt", salt);
        }
        // giftInfo travels as the extra, and the REQUEST_SEND_ROOM_GIFT branch hands it back to
        // listeners with the raw reply.
        ApiClient.request(ApiConfig.indexUrl, "sendRadioGift", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_SEND_ROOM_GIFT, giftInfo);
    }

    /**
     * Send KTV gift.
     */
    public void sendKtvGift(int roomId, int qty, int songId, int to, int mtype, KTVGiftInfo giftInfo, String discountSign, int salt, String env, int bid) {
        // Same shape as sendRadioGift, with the song id sent as mid, plus mtype and env.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SendKTVGift");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("rid", roomId);
        params.put("qty", qty);
        params.put("mid", songId);
        params.put("gid", giftInfo.id);
        params.put("to", to);
        params.put("mtype", mtype);
        params.put("bid", bid);
        // The discount sign and salt normally come from the values delivered by onGiftPop after
        // checkDiscountGift.
        if (!TextUtils.isEmpty(discountSign)) {
            params.put("discount_sign", discountSign);
            params.put("salt", salt);
        }
        // env is added even when null. How a null value is encoded depends on ApiClient.
        params.put("env", env);
        // Shares the REQUEST_SEND_ROOM_GIFT reply path with radio gifts, so listeners cannot tell
        // the two apart from the request id.
        ApiClient.request(ApiConfig.indexUrl, "SendKTVGift", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_SEND_ROOM_GIFT, giftInfo);
    }

    /**
     * Send gift to a song.
     */
    public void sendGift(int songId, int qty, int giftId, String sendInfo, int bid) {
        // sendInfo is not sent to the server. It rides along as the extra and is split on "::" in
        // onResponse to build the push message and totals, so its layout must match what that
        // branch expects.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SendGift");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        params.put("gid", giftId);
        params.put("qty", qty);
        params.put("bid", bid);
        // The reply is handled together with flowers; requestId later decides between a gift total
        // and a flower count.
        ApiClient.request(ApiConfig.indexUrl, "SendGift", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_SEND_GIFT, sendInfo);
    }

    /**
     * Send flower.
     */
    public void sendFlower(int songId, int qty, String sendInfo) {
        // No gift id is sent. sendInfo must still have the same seven "::"-separated fields as for
        // sendGift, because the shared branch reads all of them.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SendFlower");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        params.put("qty", qty);
        // Routed to the same branch as REQUEST_SEND_GIFT, which sets flowerCount instead of
        // totalPrice for this id.
        ApiClient.request(ApiConfig.indexUrl, "SendFlower", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_SEND_FLOWER, sendInfo);
    }

    /**
     * Check discount gift.
     */
    public void checkDiscountGift(int kind, int roomId) {
        // The reply is read by handleGiftPop, which fires onGiftPop only when the server returns
        // pop equal to 1.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "CheckDiscountGift");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("kind", kind);
        params.put("rid", roomId);
        // No extra is needed, so null is passed.
        ApiClient.request(ApiConfig.indexUrl, "CheckDiscountGift", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_CHECK_DISCOUNT_GIFT, null);
    }

    /**
     * Send barrage/chat message to room.
     */
    public void sendBarrage(int roomId, String roomType, String message) {
        // Only the room id and room type are sent in the request; the message string rides along
        // as the extra and is copied into the event payload on success.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SendBarrage");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("rid", roomId);
        params.put("rtype", roomType);
        // The reply always ends in an EventBus message with id 6611, whatever the outcome.
        ApiClient.request(ApiConfig.indexUrl, "SendBarrage", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_SEND_BARRAGE, message);
    }

    /**
     * Get knapsack (bag) gift list.
     */
    public void requestKnapsackGift(int type) {
        // The requested type is also passed as the extra, so the 6202 event can tell subscribers
        // which knapsack type the reply belongs to.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "knapsack.getKnapsackGift");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("type", type);
        // Parsed into PackGiftItem objects in the REQUEST_KNAPSACK_GIFT branch.
        ApiClient.request(ApiConfig.indexUrl, "knapsack.getKnapsackGift", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_KNAPSACK_GIFT, type);
    }

    // =============================================
    // Response parsing
    // =============================================

    private class GiftResponseHandler implements ApiClient.Callback {
        /**
         * Forwards every ApiClient result unchanged into the outer instance's onResponse.
         */
        @Override
        public void onResult(int statusCode, String response, int requestId, Object extra) {
            onResponse(statusCode, response, requestId, extra);
        }
    }

    /**
     * The meaning of extra depends on requestId: an Integer list type for the list requests, a
     * "::"-joined String for gifts and flowers, a KTVGiftInfo for room gifts, the message String
     * for barrage and the Integer type for knapsack lists. Replies with a status other than 200
     * are dropped silently except in the room-gift, barrage and knapsack branches.
     */
    public void onResponse(int statusCode, String response, int requestId, Object extra) {
        switch (requestId) {
            case REQUEST_GIFT_LIST:
                if (statusCode == 200) {
                    // The unboxing cast needs the Integer type value passed as the extra; a null
                    // extra would throw here.
                    parseGiftList(response, (int) extra);
                }
                break;

            case REQUEST_SEND_GIFT:
            case REQUEST_SEND_FLOWER:
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject status = json.getJSONObject("response_status");
                        // A response_status without a "code" key counts as success; when a code is
                        // present it is read as the error code.
                        if (!status.has("code")) {
                            // Success
                            String[] extraParts = ((String) extra).split("::");
                            // The extra layout is
                            // qty::giftName::songName::songId::toUid::price::vipFlag. For example
                            // "3::Rose::Hello::42::1001::10::1" gives qty 3, song id 42, receiver
                            // 1001 and price 10, and marks the name as a VIP gift. Fields 0, 3, 4,
                            // 5 and 6 must parse as integers.
                            int qty = Integer.valueOf(extraParts[0]);
                            String songName = extraParts[2];
                            int songId = Integer.valueOf(extraParts[3]);
                            int toUid = Integer.valueOf(extraParts[4]);
                            int price = Integer.valueOf(extraParts[5]);
                            int isVip = Integer.valueOf(extraParts[6]);
                            // A vipFlag of 1 puts the localized VIP prefix before the gift name;
                            // any other value leaves the name unchanged.
                            String displayName = (isVip == 1 ? ResourceManager.getInstance().getString(R.string.vip_gift) : "") + extraParts[1];
                            JSONObject giftInfo = new JSONObject();
                            int totalPrice = 0;
                            int flowerCount = 0;

                            // A failure while building the message payload does not stop the push
                            try {
                                if (requestId == REQUEST_SEND_GIFT) {
                                    // Only gifts get a price total; with the example above this is
                                    // 3 × 10 = 30. Flowers leave totalPrice at 0 and report their
                                    // quantity as flowerCount.
                                    totalPrice = qty * price;
                                    giftInfo.put("gift", String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_you_gift), qty) + " \"" + displayName + "\"");
                                } else {
                                    // For flowers the quantity becomes the flower count sent to
                                    // listeners, and the price field from the extra is parsed but
                                    // not used.
                                    flowerCount = qty;
                                    giftInfo.put("gift", String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_you_flower), qty) + " \"" + displayName + "\"");
                                }
                                giftInfo.put("song", songName);
                                giftInfo.put("song_id", songId);
                                giftInfo.put("name", UserInfoManager.getInstance().getCurrentUser().nick);
                                giftInfo.put("body", String.format(ResourceManager.getInstance().getString(R.string.gift_you), displayName, qty));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Message type 102 goes to the receiving user, carrying a readable
                            // line for display and the giftInfo JSON as payload. If building the
                            // payload failed above, the partly filled object is still sent.
                            ProtoInterface.getInstance().getConfig().pushMessage(toUid, 102,
                                    UserInfoManager.getInstance().getCurrentUser().nick + " " + String.format(ResourceManager.getInstance().getString(R.string.gift_you), displayName, qty),
                                    giftInfo.toString());

                            // response_data must be present on success, or the JSONException skips
                            // all listener calls for this reply.
                            JSONObject data = json.getJSONObject("response_data");
                            if (listeners != null) {
                                for (GiftListener l : listeners) {
                                    l.onGiftSent(0, data, qty, totalPrice, flowerCount);
                                }
                            }
                        } else {
                            // Error
                            int errorCode = status.getInt("code");
                            // On a server error, listeners get the code with null data and zero
                            // counts.
                            if (listeners != null) {
                                for (GiftListener l : listeners) {
                                    l.onGiftSent(errorCode, null, 0, 0, 0);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case REQUEST_TYPED_GIFT_LIST:
                if (statusCode == 200) {
                    // The extra holds the list type (1, 2 or 3), which selects the cache key and
                    // is forwarded to onGiftListUpdated.
                    parseGiftLists(response, (int) extra);
                }
                break;

            case REQUEST_SEND_BARRAGE:
                // The event is created before the status check so that an event is posted even on
                // HTTP failure, with success left at its default.
                EventBus.EventMessage notifyMsg2 = new EventBus.EventMessage(6611);
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The code is read before checking for its absence so the 10022 branch can
                        // use it. 10022 makes the room dialog manager show its barrage money tip
                        // instead of reporting success.
                        int code = ResponseParser.getResponseCode(json);
                        if (ResponseParser.hasNoCode(json)) {
                            JSONObject data = ResponseParser.getResponseData(json);
                            notifyMsg2.success = true;
                            notifyMsg2.payloadH = (String) extra;
                            notifyMsg2.payloadI = data.optString("sessionId");
                        } else if (code == 10022) {
                            KRoomDialogManager.getInstance().showDanmuMoneyTip();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted on every path, including JSON errors, so subscribers waiting on id 6611
                // always get a reply.
                EventBus.getInstance().post(notifyMsg2);
                break;

            // There is no status or JSON check here; listeners receive the raw response, possibly
            // from a failed request, and parse it themselves.
            case REQUEST_SEND_ROOM_GIFT: // radio/KTV gift
                // The explicit iterator loop works the same as the for-each loops elsewhere.
                if (listeners != null) {
                    Iterator<GiftListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        it.next().onKtvGiftSent(response, (KTVGiftInfo) extra);
                    }
                }
                break;

            case REQUEST_CHECK_DISCOUNT_GIFT:
                if (statusCode == 200) {
                    // Only replies with HTTP 200 reach handleGiftPop; other statuses produce no
                    // callback.
                    handleGiftPop(response);
                }
                break;

            case REQUEST_CHECK_KNAPSACK:
                // A flag of 1 in the response data means the knapsack has something new; any other
                // value, or a missing flag, gives false.
                final EventBus.EventMessage event = new EventBus.EventMessage(6203);
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (ResponseParser.hasNoCode(json)) {
                            JSONObject data = ResponseParser.getResponseData(json);
                            // optInt returns 0 for a missing flag, so a reply without it still
                            // sets success but reports false.
                            boolean flag = data.optInt("flag") == 1;
                            event.success = true;
                            event.data = flag;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Event 6203 is posted even on failure, with success left at its default and no
                // data.
                EventBus.getInstance().post(event);
                break;

            case REQUEST_KNAPSACK_GIFT:
                // The type from the request is copied into payloadH before any parsing, so even a
                // failed reply carries it.
                EventBus.EventMessage knapsackMsg = new EventBus.EventMessage(6202);
                knapsackMsg.payloadH = extra;
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (ResponseParser.hasNoCode(json)) {
                            JSONArray data = ResponseParser.getResponseArray(json);
                            List<PackGiftItem> giftItems = new ArrayList<>();
                            // A null array gives an empty list that is still marked successful.
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    giftItems.add(PackGiftItem.parseFromJson(data.getJSONObject(i)));
                                }
                            }
                            knapsackMsg.success = true;
                            knapsackMsg.data = giftItems;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted in every case so subscribers waiting on 6202 are always answered.
                EventBus.getInstance().post(knapsackMsg);
                break;
            default:
                break;
        }
    }

    /**
     * Handle discount gift check response (discount gift dialog).
     */
    private void handleGiftPop(String response) {
        // The catch takes any Exception, so a missing pop, salt, sign, gid or give_coin field ends
        // the method with no callback.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject status = json.getJSONObject("response_status");
            // An empty "error" string is treated the same as no error key at all.
            if (!status.has("error") || "".equals(status.getString("error"))) {
                // response_data is read as a string and parsed again, so it may arrive as a JSON
                // object or as a string holding JSON.
                String data = json.getString("response_data");
                JSONObject dataObj = new JSONObject(data);
                // Only pop equal to 1 triggers the callback. The salt and sign handed to listeners
                // are the values that sendKtvGift and sendRadioGift accept as discount parameters.
                int pop = dataObj.getInt("pop");
                if (pop == 1) {
                    final int salt = dataObj.getInt("salt");
                    final String sign = dataObj.getString("sign");
                    int giftId = dataObj.getInt("gid");
                    final int giveCoin = dataObj.getInt("give_coin");
                    // Every registered listener gets the same salt, sign, gift id and coin amount.
                    if (listeners != null) {
                        Iterator<GiftListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            it.next().onGiftPop(salt, sign, giftId, giveCoin);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse gift list for single-tab system (request 0).
     */
    private void parseGiftList(String response, int type) {
        // Called both with network replies and with the cached string from requestGiftList. A
        // cached string is written back to the cache unchanged.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject status = json.getJSONObject("response_status");
            if (!status.has("error") || "".equals(status.getString("error"))) {
                // The raw reply is cached as soon as the status passes, before the arrays are
                // read, so a reply that later fails to parse is still stored.
                AppPrefs.getInstance().putString2("cache_gift_list", response);
                ArrayList<FriendsSongMenuGiftItem> freeGifts = new ArrayList<>();
                ArrayList<FriendsSongMenuGiftItem> payableGifts = new ArrayList<>();
                ArrayList<FriendsSongMenuGiftItem> nobleGifts = new ArrayList<>();
                FriendsSongMenuGiftItem freeFlower;

                // Outside the special channel, a locally built free flower with id 0 and price 0
                // comes first in the free list.
                if (!ApiConfig.isSpecialChannel()) {
                    freeFlower = new FriendsSongMenuGiftItem();
                    freeFlower.mId = 0;
                    freeFlower.mName = ResourceManager.getInstance().getString(R.string.free_flower);
                    freeFlower.mPrice = 0;
                    freeFlower.mImage = "image_flower";
                    freeGifts.add(freeFlower);
                }

                JSONObject data = json.getJSONObject("response_data");
                // "free" and "pay" are required here; if either is missing, getJSONArray throws
                // and no listener is called. "noble" is optional through optJSONArray.
                JSONArray freeArray = data.getJSONArray("free");
                JSONArray payArray = data.getJSONArray("pay");
                // A missing noble array gives an empty noble list.
                JSONArray nobleArray = data.optJSONArray("noble");
                for (int i = 0; i < freeArray.length(); i++) {
                    freeGifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(freeArray.getJSONObject(i)));
                }
                for (int i = 0; i < payArray.length(); i++) {
                    payableGifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(payArray.getJSONObject(i)));
                }
                // Free gifts go to the front of the payable list. For example, free [A] and pay
                // [B, C] become [flower, A, B, C] when the flower is added.
                payableGifts.addAll(0, freeGifts);
                if (nobleArray != null) {
                    for (int i = 0; i < nobleArray.length(); i++) {
                        nobleGifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(nobleArray.getJSONObject(i)));
                    }
                }
                // This general list does not update giftList, so findGiftById cannot see it; only
                // onGiftListLoaded is called.
                if (listeners != null) {
                    for (GiftListener l : listeners) {
                        l.onGiftListLoaded(payableGifts, nobleGifts, type);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse gift list for multi-tab system (request 3).
     * type=1 → cache_ktvgift_list, type=2 → cache_radiogift_list, else → cache_gamegift_list
     */
    private void parseGiftLists(String response, int type) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject status = json.getJSONObject("response_status");
            // Only a non-empty error string stops parsing. An empty or absent error continues,
            // matching the check in parseGiftList.
            if (status.has("error") && !"".equals(status.getString("error"))) {
                return; // error → don't call listeners
            }

            // Cache
            if (type == 1) {
                // The cache key follows the type: 1 is KTV, 2 is radio, and any other value falls
                // through to the game key.
                AppPrefs.getInstance().putString2("cache_ktvgift_list", response);
            } else if (type == 2) {
                AppPrefs.getInstance().putString2("cache_radiogift_list", response);
            } else {
                AppPrefs.getInstance().putString2("cache_gamegift_list", response);
            }

            // Unlike parseGiftList, no free flower is added, and each of the three arrays is read
            // only when present.
            ArrayList<FriendsSongMenuGiftItem> freeGifts = new ArrayList<>();
            ArrayList<FriendsSongMenuGiftItem> payableGifts = new ArrayList<>();
            ArrayList<FriendsSongMenuGiftItem> nobleGifts = new ArrayList<>();

            // Parse data
            JSONObject data = json.getJSONObject("response_data");
            // Each missing array is skipped rather than failing the whole reply.
            if (data.has("free")) {
                JSONArray arr = data.getJSONArray("free");
                for (int i = 0; i < arr.length(); i++) {
                    FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(arr.getJSONObject(i));
                    freeGifts.add(item);
                    // The shared screen gift is overwritten by each global gift found, so the last
                    // one across free, pay and noble, in that order, is kept.
                    if (item.isGlobalGift()) ControlScreenView.sharedGift = item;
                }
            }
            if (data.has("pay")) {
                JSONArray arr = data.getJSONArray("pay");
                for (int i = 0; i < arr.length(); i++) {
                    FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(arr.getJSONObject(i));
                    payableGifts.add(item);
                    if (item.isGlobalGift()) ControlScreenView.sharedGift = item;
                }
            }
            // The combined list has free gifts first, then paid ones.
            payableGifts.addAll(0, freeGifts);
            // Resources are queued only for gifts with a resource URL that the resource manager
            // does not already hold.
            preloadResources(payableGifts);

            if (data.has("noble")) {
                JSONArray arr = data.getJSONArray("noble");
                for (int i = 0; i < arr.length(); i++) {
                    FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(arr.getJSONObject(i));
                    nobleGifts.add(item);
                    if (item.isGlobalGift()) ControlScreenView.sharedGift = item;
                }
            }
            // Preview images are fetched only for noble gifts, before their resources.
            preloadPreviews(nobleGifts);
            preloadResources(nobleGifts);

            // giftList ends up pointing at the new payableGifts list, so each typed reply replaces
            // the searchable list regardless of its type.
            if (giftList == null) {
                giftList = new ArrayList<>();
            }
            // The list is shared by reference, so any change a listener makes to payableGifts is
            // also seen by findGiftById.
            giftList = payableGifts;

            // onGiftListUpdated is called only from this typed parser; the general parser calls
            // onGiftListLoaded instead.
            if (listeners != null) {
                for (GiftListener l : listeners) {
                    l.onGiftListUpdated(payableGifts, nobleGifts, type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // =============================================
    // Resource preloading
    // =============================================

    /**
     * Preload gift resources.
     */
    private void preloadResources(ArrayList<FriendsSongMenuGiftItem> gifts) {
        // Gifts with an empty resource URL, or whose resource index is already present, are
        // skipped.
        for (FriendsSongMenuGiftItem gift : gifts) {
            // Presence is checked by resource index, not by URL, so a changed URL under the same
            // index is not downloaded again.
            if (!TextUtils.isEmpty(gift.resource_url) && !GiftResManager.getInstance().hasResource(gift.resource_idx)) {
                GiftResManager.getInstance().queueDownload(gift.resource_url, gift.resource_idx);
            }
        }
        // startDownloads is called even when nothing was queued in this pass.
        GiftResManager.getInstance().startDownloads();
    }

    /**
     * Preload gift previews.
     */
    private void preloadPreviews(ArrayList<FriendsSongMenuGiftItem> gifts) {
        // Previews are keyed by gift id together with the preview URL, so a new URL for the same
        // gift triggers a fresh download.
        for (FriendsSongMenuGiftItem gift : gifts) {
            if (!TextUtils.isEmpty(gift.preview_url) && !GiftResourceManager.getInstance().hasDownloaded(gift.mId, gift.preview_url)) {
                GiftResourceManager.getInstance().addDownload(gift.preview_url, gift.mId);
            }
        }
        // As with resources, the download run is started whether or not anything was added.
        GiftResourceManager.getInstance().startDownloads();
    }

    // =============================================
    // Utility
    // =============================================

    /**
     * Find gift by id.
     */
    public FriendsSongMenuGiftItem findGiftById(int mid) {
        // Returns null before any typed list has been parsed, and for ids that are only in the
        // noble list or the general list.
        if (giftList == null) return null;
        // Linear search that returns the first gift with a matching id, so with duplicate ids the
        // earlier entry, free before paid, wins.
        for (int i = 0; i < giftList.size(); i++) {
            if (giftList.get(i).mId == mid) {
                return giftList.get(i);
            }
        }
        return null;
    }

    /**
     * Check purchase result.
     */
    public PurchaseResult checkPurchase(FriendsSongMenuGiftItem giftInfo, int qty) {
        // Needs a current user and a non-null gift; neither is checked here.
        UserInfo user = UserInfoManager.getInstance().getCurrentUser();
        // The total is quantity times unit price, for example 3 × 10 = 30.
        int totalPrice = qty * giftInfo.mPrice;
        PurchaseResult result = PurchaseResult.BOTH_ENOUGH;
        // Free gifts are compared against coin and paid gifts against balance. A free gift priced
        // 10 bought 3 times with 20 coin gives COIN_NOT_ENOUGH.
        if (giftInfo.isFree()) {
            if (user.coin < totalPrice) {
                result = PurchaseResult.COIN_NOT_ENOUGH;
            }
        } else {
            // A paid gift is checked only against balance, so coin never affects the result for
            // it.
            if (user.balance < totalPrice) {
                result = PurchaseResult.BALANCE_NOT_ENOUGH;
            }
        }
        return result;
    }

    // =============================================
    // Knapsack
    // =============================================

    /**
     * Check if there are new knapsack gifts.
     */
    public void checkKnapsack() {
        // Only uid and token are sent; the reply is read in the REQUEST_CHECK_KNAPSACK branch.
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "knapsack.checkKnapsack");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // No extra is needed, so null is passed; the result reaches subscribers only through event
        // 6203.
        ApiClient.request(ApiConfig.indexUrl, "knapsack.checkKnapsack", ApiClient.HttpMethod.GET, params, responseHandler, REQUEST_CHECK_KNAPSACK, null);
    }
}
