/*
 * Fetches the user's Facebook friend list from the app server and turns it into a sectioned
 * display list, and binds a Facebook account to the current user. Each operation has an async
 * entry point that queues the blocking request method on the long-task thread pool. Results never
 * come back as return values: both request methods fill an EventBus message (701 for friends, 704
 * for binding) inside the HTTP callback and post it there, so callers must listen on the bus.
 * Flags on the message tell apart network failure, parse failure and server result codes.
 */
package com.quavovo.hsing.utils;

import android.util.SparseArray;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.ContactsUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsHelper {
    static {
        new ArrayList<String>() {
            {
                add("user_friends");
                add("public_profile");
            }
        };
    }

    /**
     * Runs requestFbFriends off the calling thread; the outcome arrives only as EventBus message
     * 701.
     */
    public static void loadFbFriends(final String fbToken) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                requestFbFriends(fbToken);
            }
        });
    }

    /**
     * Blocking request. The message starts as a failure and only the rescode 200 path marks it
     * successful. When fbToken is null, only the uid is sent.
     */
    public static void requestFbFriends(final String fbToken) {
        final EventBus.EventMessage message = new EventBus.EventMessage(701);
        message.success = false;
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        // The analytics text records whether a token was supplied.
        if (fbToken != null) {
            params.put("fb_token", fbToken);
            Analytics.reportTypedEvent("fb_friend", "get fb friend with fb_token");
        } else {
            Analytics.reportTypedEvent("fb_friend", "get fb friend");
        }
        ApiClient.doRequest(ApiConfig.friendByFbUrl,
                "get_fb_friends",
                ApiClient.HttpMethod.POST, params,
                new ApiClient.Callback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(int responseCode, String response, int type, Object extras) {
                        // Any HTTP status other than 200 skips parsing and is reported as
                        // netInvalid.
                        if (responseCode == 200) {
                            String result = new String(response);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int rescode = jsonObject.getInt("rescode");
                                switch (rescode) {
                                    // Rescodes 404 and 408 are passed through in data so listeners
                                    // can tell them apart, and any unknown code becomes 0; success
                                    // stays false for all of them.
                                    case 404:
                                        message.data = 404;
                                        break;
                                    case 200:
                                        int total = jsonObject.getInt("total");
                                        // A zero total posts early with empty set and success
                                        // still false, and it also skips the rescode analytics
                                        // event below.
                                        if (total == 0) {
                                            message.empty = true;
                                            EventBus.getInstance().post(message);
                                            return;
                                        }
                                        // re is the final display list. following holds app users
                                        // not yet followed. friends collects the uid of every
                                        // app-user friend, followed or not, so its size is the
                                        // count of friends already on the app.
                                        ArrayList<ContactsUser> re = new ArrayList<>();
                                        ArrayList<ContactsUser> following = new ArrayList<>();
                                        ArrayList<Integer> friends = new ArrayList<>();
                                        JSONArray jsonFriends = jsonObject.getJSONArray("fb_friends");
                                        int count = jsonFriends.length();
                                        for (int i = 0; i < count; i++) {
                                            JSONObject friend = jsonFriends.optJSONObject(i);
                                            ContactsUser contactsUser = new ContactsUser();
                                            contactsUser.name = friend.getString("fb_name");
                                            boolean rcUser = friend.getBoolean("rc_user");
                                            // Only friends who are app users get a uid and can get
                                            // a row; non-users are summarised by the invite
                                            // section further down.
                                            if (rcUser) {
                                                contactsUser.uid = friend.getInt("uid");
                                                friends.add(contactsUser.uid);
                                                // Friends already followed are counted in friends
                                                // but left out of the display list; unfollowed ones
                                                // become type 2 rows.
                                                if (!FriendManager.getInstance().isFocused(contactsUser.uid)) {
                                                    contactsUser.isFocus = false;
                                                    contactsUser.type = 2;
                                                    following.add(contactsUser);
                                                }
                                            }
                                        }
                                        if (following.size() > 0) {
                                            // Info is fetched for all app-user friends but
                                            // attached only to the unfollowed rows; when a uid has
                                            // no entry, that row's userInfo stays unset.
                                            SparseArray<UserInfo> userInfoSparseArray = UserInfoManager.getInstance().getUserInfos(friends);
                                            for (ContactsUser u : following) {
                                                UserInfo userInfo = userInfoSparseArray.get(u.uid);
                                                if (userInfo != null) {
                                                    u.userInfo = userInfo;
                                                }
                                            }
                                            // A type 1 row is a section header whose text begins
                                            // with the count: 3 unfollowed friends gives "3"
                                            // followed by the add-section string.
                                            ContactsUser localContactsUser = new ContactsUser();
                                            localContactsUser.type = 1;
                                            localContactsUser.section = following.size() + ResourceManager.getInstance().getString(R.string.find_friend_add_section);
                                            re.add(localContactsUser);
                                            re.addAll(following);
                                        }
                                        // total counts all Facebook friends, so the difference is
                                        // the number not on the app. For example, total 10 with 4
                                        // app users gives a header starting with 6, followed by
                                        // one type 3 placeholder row with uid 0 rather than one
                                        // row per person.
                                        if (friends.size() < total) {
                                            ContactsUser localContactsUser = new ContactsUser();
                                            localContactsUser.type = 1;
                                            localContactsUser.section = (total - friends.size()) + ResourceManager.getInstance().getString(R.string.find_friend_invite_section);
                                            re.add(localContactsUser);
                                            ContactsUser un = new ContactsUser();
                                            un.name = ResourceManager.getInstance().getString(R.string.have_not_use_qsing_fb_friend);
                                            un.uid = 0;
                                            un.type = 3;
                                            re.add(un);
                                        }
                                        // success is set even when re ends up empty, which happens
                                        // when every friend is an app user who is already
                                        // followed.
                                        message.success = true;
                                        message.data = re;
                                        break;
                                    case 408:
                                        message.data = 408;
                                        break;
                                    default:
                                        message.data = 0;
                                        break;
                                }
                                // Sent for every parsed rescode except the zero-total early
                                // return.
                                Analytics.reportTypedEvent("fb_friend", "get fb friend rescode " + rescode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed body or a missing field, even part-way through the
                                // loop, drops any partial list and posts with parseError set.
                                message.parseError = true;
                            }
                        } else {
                            message.netInvalid = true;
                        }
                        EventBus.getInstance().post(message);
                    }
                }, 0, null, null, 0, false, true);
    }

    /**
     * Async wrapper; the result arrives only as EventBus message 704.
     */
    public static void bindFacebook(final int uid, final String token, final String fbId, final String fbToken, final String fbName) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                requestBindFacebook(uid, token, fbId, fbToken, fbName);
            }
        });
    }

    /**
     * fbName is not sent to the server; it is only saved locally once the bind succeeds.
     */
    public static void requestBindFacebook(int uid, String token, final String fbId, final String fbToken, final String fbName) {
        final EventBus.EventMessage message = new EventBus.EventMessage(704);
        message.success = false;
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("fb_id", fbId);
        params.put("fb_token", fbToken);
        ApiClient.doRequest(ApiConfig.bindFacebookUrl,
                "bind_fb",
                ApiClient.HttpMethod.POST, params,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(int responseCode, String response, int type, Object extras) {
                        if (responseCode == 200) {
                            String result = new String(response);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // With no rescode field, the message is posted with success false,
                                // no data and no error flag set.
                                if (jsonObject.has("rescode")) {
                                    switch (jsonObject.getInt("rescode")) {
                                        case 200:
                                            // String concatenation stores a null name as the text
                                            // "null" instead of passing null.
                                            AppPreferences.getInstance().setBindFacebookName("" + fbName);
                                            message.success = true;
                                            break;
                                        // 302 is passed through in data for listeners, and every
                                        // other code collapses to 0.
                                        case 302:
                                            message.data = 302;
                                            break;
                                        default:
                                            message.data = 0;
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message.parseError = true;
                            }
                        } else {
                            message.netInvalid = true;
                        }
                        EventBus.getInstance().post(message);
                    }
                }, 0, null, null, 0, false, true);
    }
}
