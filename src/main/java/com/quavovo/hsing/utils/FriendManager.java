/*
 * Keeps the current user's follow, fan, friend and blacklist uid sets in step with the server, and
 * tells the UI about changes through EventBus. Each request method sends an ApiClient call tagged
 * 1 to 10, and onResult switches on that tag. Tags 1 to 4 replace a whole list and its stored
 * JSON, 5 and 6 update the blacklist, 7 and 8 handle one follow or unfollow, 9 a batch follow and
 * 10 a paged blacklist for display. loadLists appends the stored lists to memory, and clearAll
 * empties memory but not preferences.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.ui.songfriends.SongFriendsLoader;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding in-memory uid lists for followed users (focus), fans, friends and
 * the blacklist. It mirrors each list as raw server JSON in AppPreferences and receives every
 * list, follow and blacklist response through onResult, dispatched by request tag.
 */
public class FriendManager implements ApiClient.Callback {


    /**
     * Preference keys holding the raw response JSON of each list; an empty string marks a list
     * stored as empty.
     */
    private static final String KEY_FOCUS = "focus_uid_list_json";
    private static final String KEY_FANS = "fans_uid_list_json";
    private static final String KEY_FRIENDS = "friends_uid_list_json";
    private static final String KEY_BLACK = "black_uid_list_json";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object.
     */
    private static volatile FriendManager instance;

    /**
     * Newest entries go to index 0. Each Vector is also its own lock for check-then-act steps.
     */
    private Vector<Integer> focusUids = new Vector<>();
    private Vector<Integer> fansUids = new Vector<>();
    private Vector<Integer> friendsUids = new Vector<>();
    private Vector<Integer> blackUids = new Vector<>();
    /**
     * Built once for the top activity and reused; rebuilt only when that activity is finishing.
     */
    private ConfirmDialog blackListDialog;
    /**
     * Uid the dialog's remove button acts on; it is read at click time because the button listener
     * is created only once.
     */
    private int blackListUid;

    private FriendManager() {

    }

    /**
     * Returns true only when the uid was not yet followed; case 7 relies on this to notify and
     * raise the fan count just once. The friend list is updated whether or not the follow is new.
     */
    private boolean addFocus(int uid, boolean isFriend) {
        if (isFriend) {
            addFriendUid(uid);
        }
        synchronized (focusUids) {
            if (!focusUids.contains(uid)) {
                focusUids.add(0, uid);
                return true;
            }
        }
        return false;
    }

    private boolean addFriendUid(int uid) {
        synchronized (friendsUids) {
            if (!friendsUids.contains(uid)) {
                friendsUids.add(0, uid);
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking a user also drops the follow and, through removeFocusUid, the friendship.
     */
    private boolean addToBlackList(int uid) {
        removeFocusUid(uid);
        synchronized (blackUids) {
            if (!blackUids.contains(uid)) {
                blackUids.add(0, uid);
                return true;
            }
        }
        return false;
    }

    private void removeFriendUid(int uid) {
        synchronized (friendsUids) {
            if (friendsUids.contains(uid)) {
                // The Integer cast selects remove(Object); with a plain int, Vector would remove
                // by index.
                friendsUids.remove((Integer) uid);
            }
        }
    }

    private void removeFocusUid(int uid) {
        synchronized (focusUids) {
            if (focusUids.contains(uid)) {
                focusUids.remove((Integer) uid);
            }
        }
        // Unfollowing also ends friendship, so the friend list is cleaned even when the uid was
        // not in the follow list.
        removeFriendUid(uid);
    }

    private void removeBlack(int uid) {
        synchronized (blackUids) {
            if (blackUids.contains(uid)) {
                blackUids.remove((Integer) uid);
            }
        }
    }

    public void saveFocusJson(String json) {
        AppPreferences.getInstance().putString(KEY_FOCUS, json);
    }

    public void saveFriendsJson(String json) {
        AppPreferences.getInstance().putString(KEY_FRIENDS, json);
    }

    public void saveFansJson(String json) {
        AppPreferences.getInstance().putString(KEY_FANS, json);
    }

    /**
     * Readers return an empty string when nothing is stored, which parseUidList turns into null.
     */
    public String readFocusJson() {
        return AppPreferences.getInstance().getString(KEY_FOCUS, "");
    }

    public String readFriendsJson() {
        return AppPreferences.getInstance().getString(KEY_FRIENDS, "");
    }

    public String readFansJson() {
        return AppPreferences.getInstance().getString(KEY_FANS, "");
    }

    private String readBlackJson() {
        return AppPreferences.getInstance().getString(KEY_BLACK, "");
    }

    public static FriendManager getInstance() {
        if (instance == null) {
            synchronized (FriendManager.class) {
                if (instance == null) {
                    instance = new FriendManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for empty text, which is how a list stored as empty is recognised. On a JSON
     * error, the uids read before it are returned, possibly none. Each entry is read as a string
     * and parsed, so both "42" and 42 become 42.
     */
    private ArrayList<Integer> parseUidList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        ArrayList<Integer> uids = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray array = jsonObject.getJSONArray("response_data");
            for (int i = 0; i < array.length(); i++) {
                int uid = Integer.parseInt(array.getString(i));
                uids.add(uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uids;
    }

    /**
     * The second argument becomes the event id of the EventMessage posted when the reply arrives;
     * arg1 is 0 and the default FocusExt action is used.
     */
    public void focusUser(int uid, int isFriend) {
        focusUserAsync(uid, isFriend, 0, null);
    }

    public void unfocusUser(int uid, int isFriend) {
        unfocusUserAsync(uid, isFriend, 0, null);
    }

    /**
     * Runs the request on the long-task pool so the caller's thread is not held up; arg1 comes
     * back in the result message as data and tag.
     */
    public void focusUserAsync(final int singer_uid, final int event_type, int arg1, String action) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                requestFocus(singer_uid, event_type, arg1, action);
            }
        });
    }

    public void unfocusUserAsync(final int singerUid, final int eventType, final int arg1, final String action) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                requestUnfocus(singerUid, eventType, arg1, action);
            }
        });
    }

    /**
     * arg2 in the bundle is the target uid, which case 8 reads back to update lists and counts; a
     * null action falls back to UnFocus in the query.
     */
    public void requestUnfocus(int singerUid, int eventType, int arg1, String action) {
        String command = action;
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action == null ? "UnFocus" : action);
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", "" + HSingApplication.getInstance().getToken());
        params.put("singerUid", singerUid);

        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventType);
        bundle.putInt("arg1", arg1);
        bundle.putInt("arg2", singerUid);
        ApiClient.request(ApiConfig.indexUrl, command, ApiClient.HttpMethod.GET, params, this, 8, bundle);
    }

    /**
     * Same shape as requestUnfocus but tagged 7, so the follow branch of onResult handles the
     * reply.
     */
    private void requestFocus(int singerUid, int eventType, int arg1, String action) {
        String command = action;
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action == null ? "FocusExt" : action);
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", "" + HSingApplication.getInstance().getToken());
        params.put("singerUid", singerUid);

        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventType);
        bundle.putInt("arg1", arg1);
        bundle.putInt("arg2", singerUid);
        ApiClient.request(ApiConfig.indexUrl, command, ApiClient.HttpMethod.GET, params, this, 7, bundle);
    }

    /**
     * singerUids is sent as given; the uids listed under star_uids in the reply (tag 9) are then
     * followed locally.
     */
    public void requestFocusInReg(String singerUids) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "FocusInReg");
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", "" + HSingApplication.getInstance().getToken());
        params.put("singerUids", singerUids);

        ApiClient.request(ApiConfig.indexUrl, "FocusInReg", ApiClient.HttpMethod.GET, params, this, 9, null);
    }

    /**
     * Types 1 to 4 refresh follows, fans, friends and blacklist in that order; any other value
     * does nothing.
     */
    public void refreshList(final int type) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        requestFocusList();
                        break;
                    case 2:
                        requestFanList();
                        break;
                    case 3:
                        requestFriendList();
                        break;
                    case 4:
                        requestBlackListIds();
                        break;
                }
            }
        });
    }

    /**
     * Receives the reply to every request this class sends; the tag set by the request method
     * picks the branch, and param carries whatever that method attached.
     */
    @Override
    public void onResult(int code, String content, int tag, Object param) {
        switch (tag) {
            case 1:
                // A non-200 reply leaves both memory and the stored JSON as they were.
                if (code == 200) {
                    ArrayList<Integer> arrays = parseUidList(content);
                    if (arrays != null && arrays.size() > 0) {
                        focusUids.clear();
                        focusUids.addAll(arrays);
                        saveFocusJson(content);
                    } else {
                        // An empty or unparsable list clears memory and stores an empty string,
                        // which loadLists later reads as no list.
                        focusUids.clear();
                        saveFocusJson("");
                    }
                    // Chats of followed users filed among the hi sessions before the list came
                    // leave the folder, as after a follow (case 7).
                    SessionStore store = SessionStore.getInstance(HSingApplication.getInstance());
                    for (SessionItem item : store.getHiSessions()) {
                        if (isFocused(item.mUid)) {
                            store.updateHiSession(store.getUnreadCount(item.mUid, true));
                        }
                    }
                }
                break;
            case 2:
                // Event 305 goes out on every fan-list reply, with success or netInvalid set, so a
                // waiting screen always hears back.
                EventMessage msg0 = new EventMessage(305);
                if (code == 200) {
                    ArrayList<Integer> arrays = parseUidList(content);
                    if (arrays != null && arrays.size() > 0) {
                        fansUids.clear();
                        fansUids.addAll(arrays);
                        saveFansJson(content);
                    } else {
                        fansUids.clear();
                        saveFansJson("");
                    }
                    msg0.success = true;
                    EventBus.getInstance().post(msg0);
                } else {
                    msg0.netInvalid = true;
                    EventBus.getInstance().post(msg0);
                }
                break;
            case 3:
                // Friend-list replies update memory and storage without posting any event.
                if (code == 200) {
                    ArrayList<Integer> arrays = parseUidList(content);
                    if (arrays != null && arrays.size() > 0) {
                        friendsUids.clear();
                        friendsUids.addAll(arrays);
                        saveFriendsJson(content);
                    } else {
                        friendsUids.clear();
                        saveFriendsJson("");
                    }
                }
                break;
            case 4:
                if (code == 200) {
                    ArrayList<Integer> arrays = parseUidList(content);
                    if (arrays != null && arrays.size() > 0) {
                        blackUids.clear();
                        blackUids.addAll(arrays);
                        // The blacklist has no save helper, so its JSON is written here directly.
                        AppPreferences.getInstance().putString(KEY_BLACK, content);
                    } else {
                        blackUids.clear();
                        AppPreferences.getInstance().putString(KEY_BLACK, "");
                    }
                }
                break;
            case 5:
                try {
                    // param is the uid boxed by requestAddBlackList. Event 3301 goes out before
                    // the local list changes, and only when the reply carries no error code; a
                    // failed add posts nothing.
                    if (code == 200 && ResponseParser.hasNoCode(new JSONObject(content))) {
                        EventMessage msg = new EventMessage(3301);
                        EventBus.getInstance().post(msg);
                        addToBlackList((Integer) param);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    // Event 3302 carries the unblocked uid as data, and the local set follows only
                    // on success.
                    if (code == 200 && ResponseParser.hasNoCode(new JSONObject(content))) {
                        EventMessage msg = new EventMessage(3302);
                        msg.data = param;
                        EventBus.getInstance().post(msg);
                        removeBlack((Integer) param);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                break;
            case 7:
                // param is the Bundle built in requestFocus; its eventId decides which event this
                // reply posts, and one message is posted per reply whatever the outcome.
                Bundle bundle0 = (Bundle) param;
                EventMessage msg2 = new EventMessage(bundle0.getInt("eventId"));
                msg2.data = bundle0.getInt("arg1");
                msg2.tag = msg2.data; // the row position the finder screens read back
                msg2.extra = bundle0.getInt("arg2");
                // arg2 is the target uid used for list updates, counts and the follow notice.
                final int uid1 = (Integer) msg2.extra;
                if (code == 200) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        boolean no = ResponseParser.hasNoCode(obj);
                        JSONObject responseJson = ResponseParser.getResponseData(obj);
                        // Success needs both no error code and result true in response_data.
                        if (no && responseJson.optBoolean("result")) {
                            msg2.success = true;
                            // type 1 in the reply marks the follow as mutual, so the uid also
                            // joins the friends list.
                            boolean focusSucc = addFocus(uid1, responseJson.optInt("type") == 1);
                            // When the user was already followed, the cached fan count is reported
                            // unchanged (0 when the user isn't cached) and no notice is sent, so a
                            // repeated tap can't count twice.
                            if (!focusSucc) {
                                UserInfo info = UserInfoManager.getInstance().getCachedUserInfo(uid1);
                                msg2.count = info == null ? 0 : info.fansNum;
                            } else {
                                notifyFocused(uid1);
                                msg2.count = UserInfoManager.getInstance().updateFansNum(uid1, true);
                            }
                            msg2.targetUid = uid1;
                            // A chat with this user that sits among the hi sessions is refiled,
                            // using its unread count, now that the user is followed.
                            ArrayList<SessionItem> his = SessionStore.getInstance(HSingApplication.getInstance()).getHiSessions();
                            if (his != null) {
                                for (SessionItem item : his) {
                                    if (item.mUid == uid1) {
                                        int num = SessionStore.getInstance(HSingApplication.getInstance())
                                                .getUnreadCount(uid1, true);
                                        SessionStore.getInstance(HSingApplication.getInstance()).updateHiSession(num);
                                    }
                                }
                            }
                        } else {
                            // Error 20001 brings up the server's message in a dialog offering to
                            // remove the block; other errors only fill the event fields.
                            if (ResponseParser.getResponseCode(obj) == 20001) {
                                showRemoveBlackDialog(ResponseParser.getResponseError(obj), uid1);
                            }
                            msg2.errorMessage = ResponseParser.getResponseError(obj);
                            msg2.resultCode = ResponseParser.getResponseCode(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg2.parseError = true;
                    }

                } else {
                    msg2.netInvalid = true;
                }
                EventBus.getInstance().post(msg2);
                break;
            case 8:
                Bundle bundle1 = (Bundle) param;
                EventMessage msg3 = new EventMessage(bundle1.getInt("eventId"));
                msg3.data = bundle1.getInt("arg1");
                msg3.tag = msg3.data; // the row position the finder screens read back
                msg3.extra = bundle1.getInt("arg2");
                final int uid2 = (Integer) msg3.extra;
                if (code == 200) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        // getBoolean throws when response_data is missing or not a boolean, ending
                        // as parseError; a false value just leaves success unset.
                        if (ResponseParser.hasNoCode(obj) && obj.getBoolean("response_data")) {
                            msg3.success = true;
                            // Unfollowing drops friendship too, and the fan count is lowered
                            // through UserInfoManager.
                            removeFocusUid(uid2);
                            msg3.count = UserInfoManager.getInstance().updateFansNum(uid2, false);
                            msg3.targetUid = uid2;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg3.parseError = true;
                    }
                } else {
                    msg3.netInvalid = true;
                }
                EventBus.getInstance().post(msg3);
                break;
            case 9:
                if (code == 200) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        boolean no = ResponseParser.hasNoCode(obj);
                        JSONObject responseJson = ResponseParser.getResponseData(obj);
                        if (no && responseJson.optBoolean("result")) {
                            // star_uids holds an array as text; when it is missing, optString
                            // gives an empty string and the JSONArray constructor throws, which is
                            // caught below.
                            JSONArray arr = new JSONArray(responseJson.optString("star_uids"));
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    final int uid = arr.getInt(i);
                                    // Each uid gets the once-a-day follow notice; the song-friends
                                    // feed reloads only when at least one uid arrived.
                                    addFocus(uid, false);
                                    notifyFocused(uid);
                                }
                                SongFriendsLoader.getInstance(HSingApplication.getInstance()).loadLatest();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10:
                if (code == 200) {
                    // A page fetched by requestBlackList goes to the UI as event 309 without
                    // touching blackUids; data is null when the body is empty.
                    ArrayList<Integer> blackList = parseUidList(content);
                    EventMessage msg4 = new EventMessage(309);
                    msg4.data = blackList;
                    EventBus.getInstance().post(msg4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The tags 1 to 4 used by these list requests must match the onResult cases that replace each
     * list.
     */
    protected void requestFocusList() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetFocusList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetFocusList", ApiClient.HttpMethod.GET, params, this, 1, null);
    }

    protected void requestFanList() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetFanList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetFanList", ApiClient.HttpMethod.GET, params, this, 2, null);
    }

    protected void requestFriendList() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetFriendList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetFriendList", ApiClient.HttpMethod.GET, params, this, 3, null);
    }

    protected void requestBlackListIds() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetBlackList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetBlackList", ApiClient.HttpMethod.GET, params, this, 4, null);
    }

    /**
     * The getters return copies taken under the list's lock, so callers can iterate while replies
     * change the live Vector.
     */
    public ArrayList<Integer> getFriends() {
        ArrayList<Integer> friends = new ArrayList<>();
        synchronized (friendsUids) {
            friends.addAll(friendsUids);
        }
        return friends;
    }

    public ArrayList<Integer> getFans() {
        ArrayList<Integer> fans = new ArrayList<>();
        synchronized (fansUids) {
            fans.addAll(fansUids);
        }
        return fans;
    }

    public ArrayList<Integer> getFocus() {
        ArrayList<Integer> focus = new ArrayList<>();
        synchronized (focusUids) {
            focus.addAll(focusUids);
        }
        return focus;
    }

    public boolean isFocused(int uid) {
        synchronized (focusUids) {
            if (focusUids.contains(uid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFriend(int uid) {
        synchronized (friendsUids) {
            if (friendsUids.contains(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same server action as requestBlackListIds, but with start and qty and tag 10, so the page
     * goes to the UI instead of replacing the cached set.
     */
    public void requestBlackList(int start, int limit) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetBlackList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("start", start);
        params.put("qty", limit);
        ApiClient.request(ApiConfig.indexUrl, "GetBlackList", ApiClient.HttpMethod.GET, params, this, 10, null);
    }

    /**
     * toId is passed as the callback param so case 5 knows which uid to add locally.
     */
    public void requestAddBlackList(int toId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "AddBlackList");
        params.put("peerUid", toId);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "AddBlackList", ApiClient.HttpMethod.GET, params, this, 5, toId);
    }

    /**
     * toId is passed as the callback param so case 6 knows which uid to remove and report.
     */
    public void requestRemoveBlackList(int toId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "DelBlackList");
        params.put("peerUid", toId);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "DelBlackList", ApiClient.HttpMethod.GET, params, this, 6, toId);
    }

    public boolean isBlacklisted(int uid) {
        synchronized (blackUids) {
            if (blackUids.contains(uid)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Clears memory only; the stored JSON stays, so a later loadLists brings the old lists back.
     */
    public void clearAll() {
        friendsUids.clear();
        blackUids.clear();
        focusUids.clear();
        fansUids.clear();
    }

    /**
     * Appends without clearing, so it expects empty lists, as at start or after clearAll; calling
     * it twice would duplicate every uid.
     */
    public void loadLists() {
        ArrayList<Integer> focuses = parseUidList(readFocusJson());
        if (focuses != null && !focuses.isEmpty()) {
            synchronized (focusUids) {
                focusUids.addAll(focuses);
            }
        }
        ArrayList<Integer> fans = parseUidList(readFansJson());
        if (fans != null && !fans.isEmpty()) {
            synchronized (fansUids) {
                fansUids.addAll(fans);
            }
        }
        ArrayList<Integer> friends = parseUidList(readFriendsJson());
        if (friends != null && !friends.isEmpty()) {
            synchronized (friendsUids) {
                friendsUids.addAll(friends);
            }
        }
        ArrayList<Integer> blacks = parseUidList(readBlackJson());
        if (blacks != null && !blacks.isEmpty()) {
            synchronized (blackUids) {
                blackUids.addAll(blacks);
            }
        }
    }

    // Sends a "focused you" message to the user, at most once per user per day
    private void notifyFocused(int uid) {
        // Spaces on both sides keep the lookup exact: in " 5  123 ", searching " 12 " finds
        // nothing while " 123 " is found.
        String seg = " " + uid + " ";
        // A missing day stamp defaults to 0, which is not today, so the first call starts a new
        // day.
        boolean isToday = TimeFormatter.isToday(AppPreferences.getInstance().getLong("key_last_day", 0L));
        String lastData = "";
        if (isToday) {
            lastData = AppPreferences.getInstance().getString("key_focused_uid", "");
            if (lastData.indexOf(seg) >= 0) {
                return;
            }
        } else {
            // A new day resets the followed-uid record and the liked-sid record kept under the
            // same day stamp, then stamps the current time.
            AppPreferences.getInstance().putString("key_focused_uid", "");
            AppPreferences.getInstance().putString("key_liked_sid", "");
            AppPreferences.getInstance().putLong("key_last_day", System.currentTimeMillis());
        }
        // The uid is recorded before the message is sent, so an exception from sending still
        // counts it for today.
        AppPreferences.getInstance().putString("key_focused_uid", lastData + seg);

        JSONObject param = new JSONObject();
        String body = UserInfoManager.getInstance().getCurrentUser().nick + " " + ResourceManager.getInstance().getString(R.string.focus_you);
        try {
            param.put("name", UserInfoManager.getInstance().getCurrentUser().nick);
            param.put("body", ResourceManager.getInstance().getString(R.string.focus_you));
            param.put("subtype", "focus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Message type 103 carries the plain-text body plus a JSON payload with name, body and
        // subtype focus.
        ProtoInterface.getInstance().getMessenger().sendMessage(uid, 103, body, param.toString());
    }

    /**
     * content is the server's error text, shown as the dialog message.
     */
    private void showRemoveBlackDialog(String content, final int uid) {
        if (blackListDialog == null) {
            Activity currentAct = ActivityNavigator.getTopActivity();
            if (currentAct != null) {
                blackListDialog = new ConfirmDialog(currentAct);
                blackListDialog.setGravity(Gravity.CENTER);
                blackListDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle handle, int which) {
                        handle.cancel();
                    }
                });
                blackListDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.remove_black), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle handle, int which) {
                        handle.cancel();
                        requestRemoveBlackList(blackListUid);
                    }
                });
            }
        } else {
            // A dialog tied to a finishing activity can't be shown, so it is dropped and rebuilt
            // once against the current top activity.
            if (blackListDialog.getActivity().isFinishing()) {
                blackListDialog = null;
                showRemoveBlackDialog(content, uid);
                return;
            }
        }
        // Still null when there was no top activity; nothing is shown then.
        if (blackListDialog == null) {
            return;
        }
        blackListUid = uid;
        blackListDialog.setMessage(content);
        blackListDialog.show();
    }
}
