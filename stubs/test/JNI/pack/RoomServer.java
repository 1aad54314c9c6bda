// Stands in for the room servers behind libproto-jni: the karaoke/radio room service (KRoomJNI,
// callback_type 17), its song queue (KMicJNI, callback_type 18) and the group game room service
// (GRoomJNI, callback_type 19). Rooms are the backend stand-in's seed "rooms" (K rooms, keyed by
// "rid") and game rooms made by createRoom; the only client is the app, so a room holds the app's
// user. Served: user properties, join/create (600 + user entered, or 601 with a reason), leave,
// chat text (605), the getters (room, users, owner, role lists, my uid, user count) and the empty
// song queue. Mic, live, PK, gift and admin commands are not served: they answer "not queued".
package JNI.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import standin.Account;
import standin.Backend;
import standin.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RoomServer {

    static final int ROLE_GUEST = 10;
    static final int ROLE_VIP = 300;
    static final int ROLE_ADMIN = 400;
    static final int ROLE_OWNER = 500;
    static final int ROLE_BLACK = 2000;

    /** 601/645 rescodes. */
    static final int RESCODE_NOT_LOGGED_IN = 401;
    static final int RESCODE_FORBIDDEN = 403;
    static final int RESCODE_NO_ROOM = 404;
    static final int RESCODE_FULL = 406;

    private static final Object LOCK = new Object();

    // K room
    private static final Map<String, String> kPending = new LinkedHashMap<>();
    private static final JsonObject kPropers = new JsonObject();
    private static JsonObject kRoom;
    private static Account kMe;

    // game room
    private static final Map<String, String> gPending = new LinkedHashMap<>();
    private static final JsonObject gPropers = new JsonObject();
    private static final Map<Integer, JsonObject> gRooms = new LinkedHashMap<>();
    private static JsonObject gRoom;
    private static Account gMe;
    private static int nextGameRoom = 50001;

    private RoomServer() {
    }

    // ================================================================ K room (callback_type 17)

    /** setProper: a user property sent before setPropers (pushRoomUserProperties). */
    static void kSetProper(String key, String value) {
        synchronized (LOCK) {
            kPending.put(key, value == null ? "" : value);
        }
    }

    /** setPropers: the pending properties become the user's; in a room they go out as 604. */
    static void kSetPropers() {
        JsonObject me = null;
        synchronized (LOCK) {
            for (Map.Entry<String, String> e : kPending.entrySet()) kPropers.addProperty(e.getKey(), e.getValue());
            kPending.clear();
            if (kRoom != null && kMe != null) me = kUser(kMe);
        }
        if (me != null) push17(604, "user", me.toString());
    }

    /**
     * joinRoom(host, uid, token, nick, avatar, roomId, passwd, reconnect) - the order of the
     * GRoomJNI twin: the session is checked, then the room (seed "rooms", by "rid"), its
     * password, blacklist and limit. Answer: 600 {roomId, propers} and 602 {user}, or 601.
     */
    static void kJoin(String host, int uid, String token, String nick, String avatar, int roomId, String passwd, boolean reconnect) {
        State s = Backend.state();
        Account me = s.checkToken(uid, token);
        JsonObject room = findRoom(roomId);
        int rescode = 0;
        String reason = "";
        if (me == null) {
            rescode = RESCODE_NOT_LOGGED_IN;
            reason = "Please log in again";
        } else if (room == null) {
            rescode = RESCODE_NO_ROOM;
            reason = "The room does not exist";
        } else if (!str(room, "passwd").isEmpty() && !str(room, "passwd").equals(passwd) && num(room, "owner") != uid) {
            rescode = RESCODE_FORBIDDEN;
            reason = "Wrong room password";
        } else if (uidIn(room, "blacks", uid)) {
            rescode = RESCODE_FORBIDDEN;
            reason = "You are on this room's blacklist";
        } else if (num(room, "limit") > 0 && num(room, "users") >= num(room, "limit")) {
            rescode = RESCODE_FULL;
            reason = "The room is full";
        }
        if (rescode != 0) {
            JsonObject o = line(17, 601);
            o.addProperty("roomId", roomId);
            o.addProperty("rescode", rescode);
            o.addProperty("reason", reason);
            ProtoServer.push(o);
            return;
        }
        JsonObject user;
        JsonObject info;
        synchronized (LOCK) {
            if (nick != null && !nick.isEmpty()) kPropers.addProperty("nick", nick);
            if (avatar != null && !avatar.isEmpty()) kPropers.addProperty("avatar", avatar);
            kRoom = room;
            kMe = me;
            user = kUser(me);
            info = roomInfo(room);
        }
        synchronized (s) {
            room.addProperty("users", num(room, "users") + 1);
        }
        JsonObject o = line(17, 600);
        o.addProperty("roomId", roomId);
        o.add("propers", info.getAsJsonObject("propers"));
        ProtoServer.push(o);
        push17(602, "user", user.toString());
    }

    static boolean kLeave() {
        JsonObject room;
        synchronized (LOCK) {
            room = kRoom;
            kRoom = null;
            kMe = null;
        }
        if (room == null) return false;
        State s = Backend.state();
        synchronized (s) {
            room.addProperty("users", Math.max(0, num(room, "users") - 1));
        }
        return true;
    }

    /**
     * sendText(toUid, text, extra): 605 {msg, from, to, timestamp, propers = extra as JSON}; "to"
     * is "{}" (uid 0) for a message to the whole room.
     */
    static boolean kSendText(int toUid, String text, String extra) {
        JsonObject from;
        JsonObject to = null;
        synchronized (LOCK) {
            if (kRoom == null || kMe == null || text == null) return false;
            from = kUser(kMe);
            if (toUid != 0) {
                Account a = Backend.state().account(toUid);
                if (a != null) to = kUser(a);
            }
            JsonArray log = State.array(kRoom, "messages");
            JsonObject m = new JsonObject();
            m.addProperty("from", kMe.uid);
            m.addProperty("to", toUid);
            m.addProperty("msg", text);
            log.add(m);
        }
        JsonObject o = line(17, 605);
        o.addProperty("msg", text);
        o.addProperty("from", from.toString());
        o.addProperty("to", to == null ? "{}" : to.toString());
        o.addProperty("timestamp", (int) (System.currentTimeMillis() / 1000));
        JsonObject propers = parseObject(extra);
        if (propers != null) o.add("propers", propers);
        ProtoServer.push(o);
        return true;
    }

    static String kRoomInfo() {
        synchronized (LOCK) {
            return kRoom == null ? "" : roomInfo(kRoom).toString();
        }
    }

    /** A user in the room (the app's user, or the owner), else "". */
    static String kUserInfo(int uid) {
        synchronized (LOCK) {
            if (kRoom == null || uid == 0) return "";
            if (kMe != null && kMe.uid == uid) return kUser(kMe).toString();
            if (num(kRoom, "owner") == uid) {
                Account a = Backend.state().account(uid);
                return a == null ? "" : kUser(a).toString();
            }
            return "";
        }
    }

    static String kOwner() {
        synchronized (LOCK) {
            if (kRoom == null) return "";
            Account a = Backend.state().account(num(kRoom, "owner"));
            return a == null ? "" : kUser(a).toString();
        }
    }

    /** getAdminList/getVIPList/getBlackList/getLockList: {"users":[...]} of the room's role list. */
    static String kRoleList(String key) {
        JsonArray users = new JsonArray();
        synchronized (LOCK) {
            if (kRoom != null) {
                JsonArray list = kRoom.has(key) && kRoom.get(key).isJsonArray() ? kRoom.getAsJsonArray(key) : new JsonArray();
                for (JsonElement e : list) {
                    Account a = Backend.state().account(e.getAsInt());
                    if (a != null) users.add(kUser(a));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        return o.toString();
    }

    static String kMicList() {
        JsonObject o = new JsonObject();
        o.add("mics", new JsonArray());
        return o.toString();
    }

    static String kUserList() {
        JsonArray users = new JsonArray();
        synchronized (LOCK) {
            if (kRoom != null && kMe != null) users.add(kUser(kMe));
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        return o.toString();
    }

    /** getUserListMore(start, num): 608 with the page of users present. */
    static void kUserListMore(int start, int num) {
        JsonArray page = new JsonArray();
        synchronized (LOCK) {
            if (kRoom == null) return;
            List<JsonObject> all = new ArrayList<>();
            if (kMe != null) all.add(kUser(kMe));
            for (int i = Math.max(0, start); i < all.size() && page.size() < num; i++) page.add(all.get(i));
        }
        JsonObject o = line(17, 608);
        o.addProperty("start", start);
        o.addProperty("num", page.size());
        o.addProperty("users", page.toString());
        ProtoServer.push(o);
    }

    static int kUserNum() {
        synchronized (LOCK) {
            return kRoom == null ? 0 : (kMe == null ? 0 : 1);
        }
    }

    static boolean inKRoom() {
        synchronized (LOCK) {
            return kRoom != null;
        }
    }

    private static JsonObject kUser(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", a.uid);
        u.addProperty("nick", a.nick);
        u.addProperty("name", a.nick);
        u.addProperty("role", role(kRoom, a.uid));
        JsonObject p = new JsonObject();
        p.addProperty("sex", String.valueOf(a.sex));
        p.addProperty("avatar", a.headImg);
        p.addProperty("sign", a.sign);
        p.addProperty("singerLv", String.valueOf(a.singerLv));
        p.addProperty("richLv", String.valueOf(a.richLv));
        if (kMe == a) {
            for (Map.Entry<String, JsonElement> e : kPropers.entrySet()) p.add(e.getKey(), e.getValue());
        }
        u.add("propers", p);
        return u;
    }

    private static JsonObject roomInfo(JsonObject room) {
        JsonObject o = new JsonObject();
        o.addProperty("roomId", num(room, "rid"));
        o.addProperty("name", str(room, "rname"));
        o.addProperty("limit", num(room, "limit"));
        o.addProperty("owner", num(room, "owner"));
        o.addProperty("pic_url", str(room, "pic_url"));
        o.addProperty("type", num(room, "type"));
        o.addProperty("isVideoSupport", room.has("video") && room.get("video").getAsBoolean());
        JsonObject p = room.has("propers") ? room.getAsJsonObject("propers").deepCopy() : new JsonObject();
        if (!p.has("bulletin")) p.addProperty("bulletin", str(room, "bulletin"));
        if (!p.has("intro")) p.addProperty("intro", str(room, "intro"));
        o.add("propers", p);
        return o;
    }

    private static JsonObject findRoom(int rid) {
        for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
            JsonObject r = e.getAsJsonObject();
            if (num(r, "rid") == rid) return r;
        }
        return null;
    }

    private static int role(JsonObject room, int uid) {
        if (room == null) return ROLE_GUEST;
        if (num(room, "owner") == uid) return ROLE_OWNER;
        if (uidIn(room, "admins", uid)) return ROLE_ADMIN;
        if (uidIn(room, "vips", uid)) return ROLE_VIP;
        if (uidIn(room, "blacks", uid)) return ROLE_BLACK;
        return ROLE_GUEST;
    }

    // ================================================================ song queue (callback_type 18)

    /** The queue of the room: nobody is queued (joinQueue is not served). */
    static String micItemList() {
        JsonObject o = new JsonObject();
        o.add("itemlist", new JsonArray());
        return o.toString();
    }

    /** preSendGift: 0 allows a gift to the current singer; with an empty queue there is none. */
    static int micPreSendGift() {
        return -1;
    }

    // ================================================================ game room (callback_type 19)

    static void gSetProper(String key, String value) {
        synchronized (LOCK) {
            gPending.put(key, value == null ? "" : value);
        }
    }

    static void gSetPropers() {
        synchronized (LOCK) {
            for (Map.Entry<String, String> e : gPending.entrySet()) gPropers.addProperty(e.getKey(), e.getValue());
            gPending.clear();
        }
    }

    /** createRoom(host, deviceId, uid, token, nick, headImg): a new game room owned by the caller. */
    static boolean gCreate(String host, String device, int uid, String token, String nick, String headImg) {
        Account me = Backend.state().checkToken(uid, token);
        if (me == null) {
            push19Error(RESCODE_NOT_LOGGED_IN, "Please log in again");
            return true;
        }
        JsonObject room = new JsonObject();
        synchronized (LOCK) {
            room.addProperty("roomId", nextGameRoom++);
            room.addProperty("owner", uid);
            room.addProperty("state", 0);
            room.add("players", new JsonArray());
            gRooms.put(room.get("roomId").getAsInt(), room);
        }
        enterGameRoom(room, me, nick, headImg);
        return true;
    }

    /** joinRoom(host, deviceId, uid, token, nick, headImg, roomId). */
    static boolean gJoin(String host, String device, int uid, String token, String nick, String headImg, int roomId) {
        Account me = Backend.state().checkToken(uid, token);
        JsonObject room;
        synchronized (LOCK) {
            room = gRooms.get(roomId);
        }
        if (me == null) push19Error(RESCODE_NOT_LOGGED_IN, "Please log in again");
        else if (room == null) push19Error(RESCODE_NO_ROOM, "The room does not exist");
        else enterGameRoom(room, me, nick, headImg);
        return true;
    }

    private static void enterGameRoom(JsonObject room, Account me, String nick, String headImg) {
        JsonObject user;
        String dKey;
        synchronized (LOCK) {
            if (nick != null && !nick.isEmpty()) gPropers.addProperty("nick", nick);
            if (headImg != null) gPropers.addProperty("avatar", headImg);
            gRoom = room;
            gMe = me;
            JsonArray players = room.getAsJsonArray("players");
            if (!players.contains(new JsonPrimitive(me.uid))) players.add(me.uid);
            user = gUser(me);
            dKey = State.randomHex(8);
            room.addProperty("dKey", dKey);
        }
        JsonObject o = line(19, 600);
        o.addProperty("roomId", room.get("roomId").getAsInt());
        o.addProperty("dKey", dKey);
        o.add("propers", new JsonObject());
        ProtoServer.push(o);
        JsonObject joined = line(19, 711);
        joined.addProperty("user", user.toString());
        ProtoServer.push(joined);
    }

    static boolean gLeave() {
        synchronized (LOCK) {
            if (gRoom == null) return false;
            JsonArray players = gRoom.getAsJsonArray("players");
            players.remove(new JsonPrimitive(gMe.uid));
            if (players.size() == 0) gRooms.remove(gRoom.get("roomId").getAsInt());
            gRoom = null;
            gMe = null;
            return true;
        }
    }

    static boolean gSendText(int toUid, String text) {
        JsonObject from;
        JsonObject to = null;
        synchronized (LOCK) {
            if (gRoom == null || gMe == null || text == null) return false;
            from = gUser(gMe);
            if (toUid != 0 && gRoom.getAsJsonArray("players").contains(new JsonPrimitive(toUid))) {
                Account a = Backend.state().account(toUid);
                if (a != null) to = gUser(a);
            }
        }
        JsonObject o = line(19, 605);
        o.addProperty("msg", text);
        o.addProperty("from", from.toString());
        o.addProperty("to", to == null ? "{}" : to.toString());
        o.addProperty("timestamp", (int) (System.currentTimeMillis() / 1000));
        ProtoServer.push(o);
        return true;
    }

    static String gRoomInfo() {
        synchronized (LOCK) {
            return gRoom == null ? "" : gRoom.toString();
        }
    }

    static String gUserInfo(int uid) {
        synchronized (LOCK) {
            if (gRoom == null || !gRoom.getAsJsonArray("players").contains(new JsonPrimitive(uid))) return "";
            Account a = Backend.state().account(uid);
            return a == null ? "" : gUser(a).toString();
        }
    }

    static String gPlayerList() {
        JsonObject o = new JsonObject();
        synchronized (LOCK) {
            o.add("list", gRoom == null ? new JsonArray() : gRoom.getAsJsonArray("players").deepCopy());
        }
        return o.toString();
    }

    static int gState() {
        synchronized (LOCK) {
            return gRoom == null ? 0 : gRoom.get("state").getAsInt();
        }
    }

    private static JsonObject gUser(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", a.uid);
        u.addProperty("nick", a.nick);
        u.addProperty("name", a.nick);
        u.addProperty("role", gRoom != null && num(gRoom, "owner") == a.uid ? ROLE_OWNER : ROLE_GUEST);
        u.addProperty("avatar", a.headImg);
        u.addProperty("gstatus", 0);
        JsonObject p = new JsonObject();
        p.addProperty("sex", String.valueOf(a.sex));
        p.addProperty("avatar", a.headImg);
        if (gMe == a) {
            for (Map.Entry<String, JsonElement> e : gPropers.entrySet()) p.add(e.getKey(), e.getValue());
        }
        u.add("propers", p);
        return u;
    }

    private static void push19Error(int rescode, String reason) {
        JsonObject o = line(19, 601);
        o.addProperty("rescode", rescode);
        o.addProperty("reason", reason);
        ProtoServer.push(o);
    }

    // ================================================================ shared

    /** Forgets rooms and properties (the backend state was reset). */
    static void clear() {
        synchronized (LOCK) {
            kPending.clear();
            kPropers.entrySet().clear();
            kRoom = null;
            kMe = null;
            gPending.clear();
            gPropers.entrySet().clear();
            gRooms.clear();
            gRoom = null;
            gMe = null;
        }
    }

    /** The logged-in uid the room libraries report (getMyUid). */
    static int myUid() {
        Account a = ProtoServer.current();
        return a == null ? 0 : a.uid;
    }

    /** A command the stand-in does not serve: logged once per call, answered "not queued". */
    static boolean notServed(String what) {
        System.err.println("[proto] " + what + " is not served by the room stand-in");
        return false;
    }

    private static void push17(int method, String key, String value) {
        JsonObject o = line(17, method);
        o.addProperty(key, value);
        ProtoServer.push(o);
    }

    private static JsonObject line(int callbackType, int method) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", callbackType);
        o.addProperty("method", method);
        return o;
    }

    private static JsonObject parseObject(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean uidIn(JsonObject room, String key, int uid) {
        if (!room.has(key) || !room.get(key).isJsonArray()) return false;
        for (JsonElement e : room.getAsJsonArray(key)) if (e.getAsInt() == uid) return true;
        return false;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
