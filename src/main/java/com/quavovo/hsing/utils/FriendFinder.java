/*
 * Matches the phone's contacts against the server to build a find-friends list. syncContacts runs
 * findFriendsByMobile on the long-task pool. That method reads every contact number through
 * readContactsMobiles, normalized to a leading-plus form, posts them with the user's uid to the
 * friend-by-mobile endpoint, then parses the reply on the short-task pool. The reply is split into
 * registered users not yet followed and unregistered contacts, each group preceded by a header
 * entry, and the list is delivered in an EventBus message with id 801.
 */
package com.quavovo.hsing.utils;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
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

public class FriendFinder {

    /**
     * Returns a JSON array string of objects with mobile and uname, or null when no usable number
     * was found or reading failed.
     */
    private static String readContactsMobiles() {
        String mobiles = null;
        Cursor cursor = null;
        try {
            JSONArray array = new JSONArray();
            // Only two columns are requested, so index 0 is the display name and index 1 the
            // number in the loop below.
            cursor = HSingApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{""
                    + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String mobile = cursor.getString(1);
                    if (!TextUtils.isEmpty(mobile)) {
                        mobile = mobile.trim();
                        mobile = StringUtils.stripSpacesAndDashes(mobile);
                        // Numbers without a leading plus get the stored country code prepended;
                        // with code 1, "5551234" becomes "+1-5551234", while "+447700900000" is
                        // kept as is.
                        if (!mobile.startsWith("+")) {
                            mobile = "+" + AppPrefs.getInstance().getCountryCode() + "-" + mobile;
                        }
                        // The comparison runs on the normalized form, so the user's own entry is
                        // skipped only when their stored mobile is written the same way.
                        if (mobile.equals(UserInfoManager.getInstance().getCurrentUser().mobile))
                            continue;
                        String name = cursor.getString(0);
                        JSONObject object = new JSONObject();
                        object.put("mobile", mobile);
                        // Concatenating with an empty string turns a null display name into the
                        // text "null" rather than a JSON null.
                        object.put("uname", "" + name);
                        array.put(object);
                    }
                }
                // Every added mobile begins with "+", so the serialized array contains one exactly
                // when at least one entry was added; an empty "[]" leaves mobiles null.
                if (array.toString().contains("+"))
                    mobiles = array.toString();
            }
        } catch (Exception e) {
            // Any exception returns null, since mobiles is only assigned after the loop finishes.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
        return mobiles;
    }

    public static void syncContacts() {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                findFriendsByMobile();
            }
        });
    }

    public static void findFriendsByMobile() {
        final EventBus.EventMessage event = new EventBus.EventMessage(801);
        String mobiles = readContactsMobiles();
        // With no numbers the event is posted with empty set and no request is made.
        if (TextUtils.isEmpty(mobiles)) {
            event.empty = true;
            EventBus.getInstance().post(event);
            return;
        }
        event.success = false;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("mobiles", mobiles);
        ApiClient.request(ApiConfig.friendByMobileUrl, "get_friend_by_mobile", ApiClient.HttpMethod.POST, params,
                new ApiClient.Callback() {

                    @Override
                    public void onResult(final int statusCode, final String body, final int requestId, Object extra) {
                        // Parsing and the batch user-info lookup run on the short-task pool rather
                        // than in the callback itself.
                        ThreadPoolManager.getInstance().executeShort(new Runnable() {
                            @Override
                            public void run() {
                                if (statusCode == 200) {
                                    try {
                                        ArrayList<ContactsUser> users = new ArrayList<ContactsUser>();
                                        JSONObject object = new JSONObject(body);
                                        int rescode = object.getInt("rescode");
                                        // A rescode other than 200 skips parsing and posts the
                                        // event with success false and no error flag set.
                                        if (rescode == 200) {
                                            JSONArray array = object.getJSONArray("mobile_friends");
                                            ArrayList<ContactsUser> registeredUsers = new ArrayList<ContactsUser>();
                                            ArrayList<ContactsUser> unregisteredUsers = new ArrayList<ContactsUser>();
                                            // less collects every registered uid, including those
                                            // already followed and skipped below, and feeds the
                                            // single batch user-info lookup.
                                            ArrayList<Integer> less = new ArrayList<>();
                                            int length = array.length();
                                            for (int i = 0; i < length; i++) {
                                                JSONObject object2 = array.optJSONObject(i);
                                                ContactsUser user = new ContactsUser();
                                                user.name = object2.getString("uname");
                                                user.mobile = object2.getString("mobile");
                                                boolean registered = object2.getBoolean("rc_user");
                                                if (registered) {
                                                    user.uid = object2.getInt("uid");
                                                    less.add(user.uid);
                                                    boolean focus = FriendManager.getInstance().isFocused(user.uid);
                                                    // Already-followed contacts are left out of the list
                                                    // entirely.
                                                    if (focus) {
                                                        // already followed, skip
                                                    } else {
                                                        user.isFocus = false;
                                                        user.type = 2;
                                                        registeredUsers.add(user);
                                                    }
                                                } else {
                                                    user.uid = 0;
                                                    // Unregistered contacts get type 3 and uid 0,
                                                    // registered ones type 2, and the headers built
                                                    // below type 1.
                                                    user.type = 3;
                                                    unregisteredUsers.add(user);

                                                }
                                            }
                                            if (registeredUsers.size() > 0) {
                                                //addFriendlist
                                                SparseArray<UserInfo> userInfoSparseArray = UserInfoManager.getInstance().getUserInfos(less);
                                                for (ContactsUser user : registeredUsers) {
                                                    UserInfo userInfo = userInfoSparseArray.get(user.uid);
                                                    // A user missing from the lookup result keeps
                                                    // whatever userInfo it already had.
                                                    if (userInfo != null)
                                                        user.userInfo = userInfo;
                                                }
                                                ContactsUser addTitle = new ContactsUser();
                                                addTitle.type = 1;
                                                // The header text is the group size followed by a
                                                // string resource, so 3 registered users give "3"
                                                // plus the add-section text.
                                                addTitle.section = registeredUsers.size() + ResourceManager.getInstance().getString(R.string.find_friend_add_section);
                                                users.add(addTitle);
                                                // Resulting order is add header, registered users,
                                                // invite header, unregistered contacts; a group with
                                                // no members gets no header.
                                                users.addAll(registeredUsers);
                                            }

                                            if (unregisteredUsers.size() > 0) {
                                                //invite
                                                ContactsUser inviteTitle = new ContactsUser();
                                                inviteTitle.type = 1;
                                                inviteTitle.section = unregisteredUsers.size() + ResourceManager.getInstance().getString(R.string.find_friend_invite_section);
                                                users.add(inviteTitle);
                                                users.addAll(unregisteredUsers);
                                            }
                                            // If every registered contact is already followed and
                                            // none is unregistered, users stays empty and success
                                            // stays false with no flag set.
                                            if (users.size() > 0) {
                                                event.success = true;
                                                event.data = users;
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // event.data is only assigned after a full parse, so a
                                        // JSON error posts the event with parseError and no
                                        // partial list.
                                        event.parseError = true;
                                    }
                                    EventBus.getInstance().post(event);
                                } else {
                                    event.netInvalid = true;
                                    EventBus.getInstance().post(event);
                                }
                            }
                        });

                    }
                }, 0, null, null, 0, false, true);

    }
}
