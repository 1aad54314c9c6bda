/*
 * Decodes room events delivered as JSON and passes each one to every registered
 * RoomEventListener2. dispatchJson switches on the integer "method" field and pulls that method's
 * fields with org.json. It turns embedded user, gift and list strings into model objects through a
 * Gson instance configured with NumberTypeAdapter for int fields. It then calls one notify method,
 * which loops over the listener queue and invokes a single callback on each listener, on the same
 * thread that called dispatchJson. One lazily created instance, built under double-checked
 * locking, owns both the Gson instance and the listener queue.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KGiftMoney;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.json.NumberTypeAdapter;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomEventDispatcher2 {
    /**
     * Concurrent queue, so listeners may register or unregister from other threads, or inside a
     * callback, while a notify loop is iterating.
     */
    private ConcurrentLinkedQueue<RoomEventListener2> listeners = new ConcurrentLinkedQueue<RoomEventListener2>();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built dispatcher,
     * Gson included, to other threads.
     */
    static volatile RoomEventDispatcher2 instance;
    private Gson gson;

    private RoomEventDispatcher2() {
        GsonBuilder builder = new GsonBuilder();
        // The adapter is used for fields declared as int in the model classes that Gson decodes
        // below.
        builder.registerTypeAdapter(int.class, new NumberTypeAdapter());
        gson = builder.create();
    }

    public static RoomEventDispatcher2 getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building a dispatcher.
        if (instance == null) {
            synchronized (RoomEventDispatcher2.class) {
                if (instance == null) {
                    instance = new RoomEventDispatcher2();
                }
            }
        }

        return instance;
    }

    public void dispatchJson(JSONObject data) {
        // getInt and getString throw JSONException when a field is absent or of the wrong kind,
        // which ends the whole event: no listener is called and the stack trace is printed. opt
        // calls instead fall back to null, 0, false or an empty string. Gson parse failures are
        // runtime exceptions and are not caught by this handler.
        try {
            switch (data.getInt("method")) {
                case 600: {
                    // propers is optional here and in every later case, so listeners get null when
                    // it is absent.
                    notifyIdPropsPublic(data.getInt("roomId"), data.optJSONObject("propers"));
                    break;
                }
                case 601: {
                    // All three fields are required; a missing reason drops the event.
                    notifyTwoIdsReason(data.getInt("roomId"), data.getInt("rescode"), data.getString("reason"));
                    break;
                }
                case 602: {
                    // user holds a JSON string that Gson decodes into a new KRoomUserInfo for this
                    // event only.
                    notifyUserInfo(gson.fromJson(data.getString("user"), KRoomUserInfo.class));
                    break;
                }
                case 603: {
                    notifyUserChanged(gson.fromJson(data.getString("user"), KRoomUserInfo.class));
                    break;
                }
                case 604: {
                    notifyUser(gson.fromJson(data.getString("user"), KRoomUserInfo.class));
                    break;
                }
                case 605: {
                    // Both users are decoded from their own JSON strings; timestamp is read with
                    // getInt and passed as an int.
                    notifyNamedTransfer(
                            data.getString("msg"),
                            gson.fromJson(data.getString("from"), KRoomUserInfo.class),
                            gson.fromJson(data.getString("to"), KRoomUserInfo.class),
                            data.getInt("timestamp"),
                            data.optJSONObject("propers")
                    );
                    break;
                }
                case 606:
                    // malformed payloads for this method are dropped silently
                    try {
                        // Here only the inner handler sees a JSONException, so no stack trace is
                        // printed and control still reaches the break.
                        notifyUserListProps(gson.fromJson(data.getString("users"), new TypeToken<List<KRoomUserInfo>>() {
                        }.getType()), data.optJSONObject("propers"));
                    } catch (JSONException ignored) {
                    }
                    break;
                case 608: {
                    // malformed payloads for this method are dropped silently
                    try {
                        // start and num fall back to 0 when absent, so only a missing users field
                        // aborts this event.
                        notifyIdsUsers(data.optInt("start"), data.optInt("num"), gson.fromJson(data.getString("users"), new TypeToken<List<KRoomUserInfo>>() {
                        }.getType()));
                    } catch (JSONException ignored) {
                    }
                    break;
                }
                case 615:
                    // The role from the event, 0 when absent, is applied to the decoded user by
                    // assignRole before any listener sees it.
                    assignRole(gson.fromJson(data.getString("user"), KRoomUserInfo.class), data.optInt("role"), gson.fromJson(data.getString("admin"), KRoomUserInfo.class));
                    break;
                case 621: {
                    // Method code 621 goes to notifyReset, which fires onRoomClosed, while 625
                    // goes to notifyEnd, which fires onRoomReset; match callbacks by the calls
                    // made, not by the method names.
                    notifyReset();
                    break;
                }
                case 624: {
                    // The decoded op user is the first callback argument and user the second; time
                    // is read as an int.
                    notifyTransferReason(
                            gson.fromJson(data.getString("op"), KRoomUserInfo.class),
                            gson.fromJson(data.getString("user"), KRoomUserInfo.class),
                            data.getInt("time"),
                            data.getString("reason")
                    );
                    break;
                }
                case 625:
                    notifyEnd();
                    break;
                case 627:
                    // Both flags default to false when missing, so this event never fails on field
                    // lookup.
                    notifyFlags(data.optBoolean("switchOn"), data.optBoolean("ret"));
                    break;
                case 628:
                    // gift, from and to are required strings; num defaults to 0 and total_charm to
                    // 0L when absent.
                    notifyGift(gson.fromJson(data.getString("gift"), GiftBean.class),
                            gson.fromJson(data.getString("from"), KRoomUserInfo.class),
                            gson.fromJson(data.getString("to"), KRoomUserInfo.class), data.optInt("num"),
                            data.optLong("total_charm"));
                    break;
                case 629: {
                    // opcode is required but reason falls back to an empty string.
                    notifyCodeReason(data.getInt("opcode"), data.optString("reason"));
                    break;
                }
                case 630: {
                    // Same pattern as 629, with op and msg, delivered to onRoomTip instead of
                    // onRoomStringEvent.
                    notifyOpMessage(data.getInt("op"), data.optString("msg"));
                    break;
                }
                case 631: {
                    // ainfo and all four plain strings are required; the decoded user is the first
                    // callback argument.
                    notifyUserDetails(gson.fromJson(data.getString("ainfo"), KRoomUserInfo.class), data.getString("dynamicKey"), data.getString("channel"), data.getString("title"), data.getString("tagName"), data.optJSONObject("propers"));
                    break;
                }
                case 632: {
                    // charm, timelong, users and maxonline are all required ints, passed in that
                    // order after the decoded user.
                    notifyUserStats(gson.fromJson(data.getString("opinfo"), KRoomUserInfo.class), data.getInt("charm"), data.getInt("timelong"), data.getInt("users"), data.getInt("maxonline"), data.optJSONObject("propers"));
                    break;
                }
                case 633:
                    // 633 and 635 read the same two fields; 633 reaches onUserInfo and 635
                    // onUserData.
                    notifyUserProps(gson.fromJson(data.getString("uinfo"), KRoomUserInfo.class), data.optJSONObject("propers"));
                    break;
                case 634:
                    // 634 and 651 read the same three fields; 634 reaches onRoomStringData and 651
                    // onRoomTextData.
                    notifyTextWithProps(data.getInt("rescode"), data.getString("reason"), data.optJSONObject("propers"));
                    break;
                case 635:
                    notifyUserWithProps(gson.fromJson(data.getString("uinfo"), KRoomUserInfo.class), data.optJSONObject("propers"));
                    break;
                case 636:
                    // optString gives an empty string when users is absent, and Gson returns null
                    // for empty input, so listeners may receive a null list instead of the event
                    // being dropped.
                    notifyUserListWithProps(gson.fromJson(data.optString("users"), new TypeToken<List<KRoomUserInfo>>() {
                    }.getType()), data.optJSONObject("propers"));
                    break;
                case 637: {
                    // 637 and 654 read the same four fields; 637 reaches onUserPairData and 654
                    // onUserPairEvent.
                    notifyPairWithProps(gson.fromJson(data.getString("fromUinfo"), KRoomUserInfo.class),
                            gson.fromJson(data.getString("toUinfo"), KRoomUserInfo.class),
                            data.getInt("total_req"),
                            data.optJSONObject("propers"));
                    break;
                }
                case 638:
                    // op comes first, then the opuinfo and ainfo users in that order.
                    notifyIdPair(data.getInt("op"), gson.fromJson(data.getString("opuinfo"), KRoomUserInfo.class), gson.fromJson(data.getString("ainfo"), KRoomUserInfo.class));
                    break;
                case 639:
                    notifyOpcode(data.getInt("opcode"));
                    break;
                case 640:
                    // mlist is read the same way as in 636, so a missing mlist yields a null list.
                    notifyUserList(gson.fromJson(data.optString("mlist"), new TypeToken<List<KRoomUserInfo>>() {
                    }.getType()));
                    break;
                case 641:
                    notifyStrPair(data.getString("dynamicKey"), data.getString("channel"), data.optJSONObject("propers"));
                    break;
                case 642:
                    // Same leading fields as 634 but without propers, delivered to onRoomMessage.
                    notifyCodeText(data.getInt("rescode"), data.getString("reason"));
                    break;
                case 643:
                    // opcode, fromUinfo and toUinfo are required.
                    notifyIdPairProps(data.getInt("opcode"), gson.fromJson(data.getString("fromUinfo"), KRoomUserInfo.class), gson.fromJson(data.getString("toUinfo"), KRoomUserInfo.class), data.optJSONObject("propers"));
                    break;
                case 644: {
                    // malformed payloads for this method are dropped silently
                    try {
                        // mlist is decoded before the required strings are read and may be null. A
                        // missing title, channelName, tagName, dKey or ainfo ends the event in the
                        // inner handler.
                        List<KRoomUserInfo> mlist = gson.fromJson(data.optString("mlist"), new TypeToken<List<KRoomUserInfo>>() {
                        }.getType());
                        notifyFullSummary(data.getString("title"), data.getString("channelName"), data.getString("tagName"),
                                data.getString("dKey"), gson.fromJson(data.getString("ainfo"), KRoomUserInfo.class), mlist,
                                data.optJSONObject("propers"));
                    } catch (JSONException ignored) {
                    }
                    break;
                }
                case 645:
                    // The dKey string is passed as the text argument of onRoomCodeText.
                    notifyIdReason(data.getInt("rescode"), data.getString("dKey"));
                    break;
                case 646:
                    notifyIdProps(data.getInt("micId"), data.optJSONObject("propers"));
                    break;
                case 647:
                    // micId, opuid and uid are passed to onRoomCounts in that order.
                    notifyThreeIds(data.getInt("micId"), data.getInt("opuid"), data.getInt("uid"));
                    break;
                case 648:
                    notifyCode(data.getInt("rescode"));
                    break;
                case 649:
                    notifyOp(data.getInt("op"));
                    break;
                case 650:
                    // uinfo and total_req are required.
                    notifyUserIdProps(gson.fromJson(data.getString("uinfo"), KRoomUserInfo.class), data.getInt("total_req"), data.optJSONObject("propers"));
                    break;
                case 651:
                    notifyTextProps(data.getInt("rescode"), data.getString("reason"), data.optJSONObject("propers"));

                    break;
                case 652:
                    // 652 reaches onUserChanged, a different callback from the onUserLeave used by
                    // 603.
                    notifyUserPropsChanged(gson.fromJson(data.getString("uinfo"), KRoomUserInfo.class), data.optJSONObject("propers"));

                    break;
                case 653:
                    // A missing users field gives a null list, as in 636.
                    notifyListProps(gson.fromJson(data.optString("users"), new TypeToken<List<KRoomUserInfo>>() {
                    }.getType()), data.optJSONObject("propers"));

                    break;
                case 654:
                    notifyPairTransfer(gson.fromJson(data.getString("fromUinfo"), KRoomUserInfo.class), gson.fromJson(data.getString("toUinfo"), KRoomUserInfo.class), data.getInt("total_req"), data.optJSONObject("propers"));
                    break;
                case 655:
                    // uid and op are passed to onRoomPair in that order.
                    notifyTwoIds(data.getInt("uid"), data.getInt("op"));
                    break;
                case 656:
                    notifyIdOnly(data.getInt("mode"));
                    break;

                case 657:
                    // Fourteen fields are required here and any one missing drops the whole event;
                    // only propers is optional.
                    notifyLargeEvent(data.getInt("rid"), data.getInt("from"),
                            data.getString("fromNick"), data.getInt("to"),
                            data.getString("toNick"), data.getInt("gid"),
                            data.getInt("gnum"), data.getInt("charm"),
                            data.getInt("ts"), data.getInt("duration"),
                            data.getString("gname"), data.getString("fromAvatar"),
                            data.getString("toAvatar"), data.getString("gurl"), data.optJSONObject("propers"));
                    break;
                case 658:
                    notifyStatus(data.getInt("op"));
                    break;
                case 659: {
                    // gmlist is decoded as a List of KGiftMoney but handed on as Object, so
                    // listeners must cast it; a missing gmlist gives null.
                    notifyObjectProps(gson.fromJson(data.optString("gmlist"), new TypeToken<List<KGiftMoney>>() {
                    }.getType()), data.optJSONObject("propers"));
                    break;
                }
                case 660:
                    // Only the optional propers object is passed, so listeners may receive null.
                    notifyProps(data.optJSONObject("propers"));
                    break;
                case 661:
                    // gmid falls back to an empty string and is delivered through onRoomName.
                    notifyText(data.optString("gmid"));
                    break;
                case 662:
                    // Every field is read with an opt call, so this event cannot fail on lookup;
                    // missing values arrive as 0.
                    notifyFiveIds(data.optInt("res"), data.optInt("boxcnt"), data.optInt("type"), data.optInt("val"), data.optInt("box_countdown"), data.optJSONObject("propers"));
                    break;
                case 663:
                    notifyCount(data.getInt("op"));
                    break;
                // Unknown method codes fall through without logging or notifying anyone.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyStatus(int status) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomStatus(status);
            }
        }
    }

    private void notifyTextProps(int code, String text, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomTextData(code, text, json);
            }
        }
    }

    private void notifyTextWithProps(int rescode, String reason, JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomStringData(rescode, reason, data);
            }
        }
    }

    private void notifyUserWithProps(KRoomUserInfo user, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserData(user, json);
            }
        }
    }

    private void notifyUserPropsChanged(KRoomUserInfo user, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserChanged(user, json);
            }
        }
    }

    private void notifyListProps(List<KRoomUserInfo> users, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserListData(users, json);
            }
        }
    }

    private void notifyProps(JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRawData(data);
            }
        }
    }

    private void notifyPairTransfer(KRoomUserInfo fromUinfo, KRoomUserInfo toUinfo, int total_req, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserPairEvent(fromUinfo, toUinfo, total_req, json);
            }
        }
    }

    private void notifyPairWithProps(KRoomUserInfo fromUinfo, KRoomUserInfo toUinfo, int total_req, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserPairData(fromUinfo, toUinfo, total_req, json);
            }
        }
    }

    private void notifyUserIdProps(KRoomUserInfo uinfo, int total_req, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserEventData(uinfo, total_req, json);
            }
        }
    }

    private void notifyUserListWithProps(List<KRoomUserInfo> users, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserListUpdated(users, json);
            }
        }
    }

    private void notifyIdPairProps(int opcode, KRoomUserInfo from, KRoomUserInfo to, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserPairWithData(opcode, from, to, json);
            }
        }
    }

    private void notifyIdPair(int op, KRoomUserInfo from, KRoomUserInfo to) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {


                l.onRoomUserPair(op, from, to);
            }
        }
    }

    private void notifyFiveIds(int code, int first, int second, int third, int fourth, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomEventFive(code, first, second, third, fourth, json);
            }
        }
    }

    /**
     * Typed as Object; the only caller, method 659, passes a List of KGiftMoney.
     */
    private void notifyObjectProps(Object data, JSONObject json) {

        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onObjectData(data, json);
            }
        }
    }

    private void notifyText(String name) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomName(name);
            }
        }
    }

    /**
     * Ignores null. Removing first keeps one entry per listener, compared with equals, and moves a
     * re-registered listener to the end of the notify order.
     */
    public void addListener(RoomEventListener2 l) {
        if (l == null) {
            return;
        }
        listeners.remove(l);
        listeners.add(l);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeListener(RoomEventListener2 l) {
        listeners.remove(l);
    }

    private void notifyStrPair(String first, String second, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onStringsData(first, second, json);
            }
        }
    }

    private void notifyTwoIds(int uid, int op) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomPair(uid, op);
            }
        }
    }

    private void notifyIdOnly(int mode) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomMode(mode);
            }
        }
    }

    private void notifyIdReason(int rescode, String dKey) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomCodeText(rescode, dKey);
            }
        }
    }

    private void notifyIdProps(int micId, JSONObject json) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomData(micId, json);
            }
        }
    }

    private void notifyThreeIds(int micId, int opuid, int uid) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomCounts(micId, opuid, uid);
            }
        }
    }

    /**
     * Reached from method 663 and fires onRoomLevel.
     */
    private void notifyCount(int op) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomLevel(op);
            }
        }
    }

    private void notifyOp(int op) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomNotice(op);
            }
        }
    }

    private void notifyUserList(List<KRoomUserInfo> mlist) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserList(mlist);
            }
        }
    }

    private void notifyCode(int rescode) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomCode(rescode);
            }
        }
    }

    private void notifyOpcode(int opcode) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomState(opcode);
            }
        }
    }

    /**
     * Package-private, so classes in this package can raise this event without building JSON;
     * method 602 routes here and it fires onUserEnter.
     */
    void notifyUserInfo(KRoomUserInfo xInfo) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserEnter(xInfo);
            }
        }
    }

    void notifyUser(KRoomUserInfo xInfo) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserUpdate(xInfo);
            }
        }
    }

    /**
     * Fires onUserLeave; method 603 routes here.
     */
    void notifyUserChanged(KRoomUserInfo xInfo) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserLeave(xInfo);
            }
        }
    }

    /**
     * Writes the role into the passed user object itself, so anyone holding that object sees the
     * new role; the second user is passed through unchanged.
     */
    void assignRole(KRoomUserInfo xInfo, int role, KRoomUserInfo xInfo1) {
        xInfo.setRole(role);
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserPair(xInfo, xInfo1);
            }
        }
    }

    void notifyTransferReason(KRoomUserInfo xInfo, KRoomUserInfo xInfo1, int time, String reason) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserPairText(xInfo, xInfo1, time, reason);
            }
        }
    }

    /**
     * Fires onRoomReset; method 625 routes here.
     */
    void notifyEnd() {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomReset();
            }
        }
    }

    /**
     * Fires onRoomClosed; method 621 routes here.
     */
    void notifyReset() {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomClosed();
            }
        }
    }

    void notifyNamedTransfer(String name, KRoomUserInfo xInfo, KRoomUserInfo xInfo1, int time, JSONObject reason) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onNamedPairData(name, xInfo, xInfo1, time, reason);
            }
        }
    }

    /**
     * Reached from method 606; the propers object, which may be null, is the second argument.
     */
    void notifyUserListProps(List<KRoomUserInfo> xInfo1, JSONObject reason) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserListChanged(xInfo1, reason);
            }
        }
    }

    /**
     * start and num pass through unchanged, so a missing field arrives as 0.
     */
    private void notifyIdsUsers(int start, int num, List<KRoomUserInfo> mlist) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomUserList(start, num, mlist);
            }
        }
    }

    private void notifyFlags(boolean switchOn, boolean ret) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomFlags(switchOn, ret);
            }
        }
    }


    /**
     * totalCharm is the only long value dispatched; it comes from total_charm through optLong.
     */
    private void notifyGift(GiftBean giftBean, KRoomUserInfo fromBean, KRoomUserInfo toBean, int num, long totalCharm) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onGiftSent(giftBean, fromBean, toBean, num, totalCharm);
            }
        }
    }

    private void notifyCodeText(int code, String text) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomMessage(code, text);
            }
        }
    }

    private void notifyCodeReason(int code, String reason) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomStringEvent(code, reason);
            }
        }
    }

    private void notifyOpMessage(int code, String msg) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomTip(code, msg);
            }
        }
    }

    private void notifyUserDetails(KRoomUserInfo operator, String dynamicKey, String channel, String title, String tagName, JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserStrings(operator, dynamicKey, channel, title, tagName, data);
            }
        }
    }

    private void notifyUserStats(KRoomUserInfo operator, int charm, int timeLong, int users, int maxOnline, JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserEventFive(operator, charm, timeLong, users, maxOnline, data);
            }
        }
    }

    private void notifyUserProps(KRoomUserInfo operator, JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onUserInfo(operator, data);
            }
        }
    }

    void notifyTwoIdsReason(int roomId, int rescode, String reason) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomTextEvent(roomId, rescode, reason);
            }
        }
    }

    void notifyIdPropsPublic(int roomId, JSONObject data) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomCodeData(roomId, data);
            }
        }
    }

    /**
     * token receives the dKey field, anchor the decoded ainfo user, and bean the member list,
     * which may be null.
     */
    private void notifyFullSummary(String title, String channelName, String tag, String token, KRoomUserInfo anchor, List<KRoomUserInfo> bean, JSONObject propers) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onNamedListEvent(title, channelName, tag, token, anchor, bean, propers);
            }
        }
    }

    /**
     * Public, unlike most notify methods, so code outside the package can raise this event without
     * JSON; the arguments go to onRoomFullEvent unchanged and in the same order.
     */
    public void notifyLargeEvent(final int rid, final int from, final String fromNick, final int to,
                                 final String toNick, final int gid, final int gnum, final int charm,
                                 final int ts, final int duration, final String gname, final String fromAvatar,
                                 final String toAvatar, final String gurl, JSONObject propers) {
        for (RoomEventListener2 l : listeners) {
            if (l != null) {
                l.onRoomFullEvent(rid, from, fromNick, to, toNick, gid, gnum, charm, ts, duration, gname, fromAvatar, toAvatar, gurl, propers);
            }
        }
    }
}
