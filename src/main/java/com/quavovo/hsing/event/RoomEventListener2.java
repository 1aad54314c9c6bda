/*
 * Callbacks for room events, most given parsed KRoomUserInfo objects, lists of them, int codes or
 * strings. Many methods also get a JSONObject next to the parsed values, so an implementation can
 * read fields that were not parsed. Several have the same parameter shape and differ only in name,
 * for example onRoomCodeData and onRoomData both take an int and a JSONObject. An implementing
 * class must provide all of these methods.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;

import java.util.List;

import org.json.JSONObject;

public interface RoomEventListener2 {

    void onUserInfo(KRoomUserInfo user, JSONObject json);

    void onUserListChanged(List<KRoomUserInfo> users, JSONObject json);

    void onRoomState(int state);

    void onRoomClosed();

    void onRoomMessage(int code, String text);

    void onUserPairEvent(KRoomUserInfo from, KRoomUserInfo to, int code, JSONObject json);

    void onRoomStatus(int status);

    void onRoomReset();

    void onRoomMode(int mode);

    void onUserChanged(KRoomUserInfo user, JSONObject json);

    void onUserList(List<KRoomUserInfo> users);

    void onUserListUpdated(List<KRoomUserInfo> users, JSONObject json);

    /**
     * The widest callback: fifteen values, with five ints in a row and the JSON object last.
     */
    void onRoomFullEvent(int code, int type, String title, int level, String content, int first, int second,
                         int third, int fourth, int fifth, String icon, String link, String extra, String message, JSONObject json);

    void onUserPair(KRoomUserInfo from, KRoomUserInfo to);

    void onUserLeave(KRoomUserInfo user);

    void onRoomTextData(int code, String text, JSONObject json);

    void onRoomCounts(int code, int members, int audience);

    void onRoomName(String name);

    void onRoomEventFive(int code, int first, int second, int third, int fourth, JSONObject json);

    /**
     * Four strings, then one user, a user list and the JSON object, in that order.
     */
    void onNamedListEvent(String first, String second, String third, String fourth, KRoomUserInfo user, List<KRoomUserInfo> users, JSONObject json);

    void onUserListData(List<KRoomUserInfo> users, JSONObject json);

    void onUserUpdate(KRoomUserInfo user);

    void onUserData(KRoomUserInfo user, JSONObject json);

    void onRoomTip(int code, String text);

    void onRoomUserList(int code, int count, List<KRoomUserInfo> users);

    void onStringsData(String first, String second, JSONObject json);

    void onGiftSent(GiftBean gift, KRoomUserInfo from, KRoomUserInfo to, int count, long time);

    void onRoomCodeData(int code, JSONObject json);

    void onRoomData(int code, JSONObject json);

    void onUserPairData(KRoomUserInfo from, KRoomUserInfo to, int code, JSONObject json);

    void onRoomUserPair(int code, KRoomUserInfo from, KRoomUserInfo to);

    void onRoomStringEvent(int code, String text);

    void onRoomCodeText(int code, String text);

    void onNamedPairData(String name, KRoomUserInfo from, KRoomUserInfo to, int code, JSONObject json);

    void onUserPairText(KRoomUserInfo from, KRoomUserInfo to, int code, String text);

    void onUserStrings(KRoomUserInfo user, String first, String second, String third, String fourth, JSONObject json);

    /**
     * The only callback whose sole argument is the JSON object.
     */
    void onRawData(JSONObject json);

    void onRoomStringData(int code, String text, JSONObject json);

    void onRoomCode(int code);

    void onUserPairWithData(int code, KRoomUserInfo from, KRoomUserInfo to, JSONObject json);

    void onUserEventFive(KRoomUserInfo user, int first, int second, int third, int fourth, JSONObject json);

    /**
     * The data argument is an untyped Object, so an implementation has to check its type before
     * using it.
     */
    void onObjectData(Object data, JSONObject json);

    void onUserEnter(KRoomUserInfo user);

    void onUserEventData(KRoomUserInfo user, int code, JSONObject json);

    void onRoomNotice(int code);

    void onRoomFlags(boolean first, boolean second);

    void onRoomTextEvent(int code, int type, String text);

    void onRoomLevel(int level);

    void onRoomPair(int first, int second);

}
