// Stands in for the K room server behind libproto-jni (KRoomJNI, callback_type 17). Rooms are the
// backend stand-in's seed "rooms" (by "rid"). The app's account gets its lines through
// ProtoInterface.callbackProto; another account driven by a test (joinAs, ...) gets them in an inbox.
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

public final class RoomServer {

    static final int ROLE_GUEST = 10;
    static final int ROLE_VIP = 300;
    static final int ROLE_ADMIN = 400;
    static final int ROLE_OWNER = 500;
    static final int ROLE_BLACK = 2000;
    static final int ROLE_LOCK = 3000;

    static final int RESCODE_NOT_LOGGED_IN = 401;
    static final int RESCODE_FORBIDDEN = 403;
    static final int RESCODE_NO_ROOM = 404;
    static final int RESCODE_FULL = 406;
    static final int RESCODE_LOCKED = 402;
    static final int RESCODE_WRONG_PASSWORD = 407;

    private static final Object LOCK = new Object();

    private static final Map<Integer, KSession> kSessions = new LinkedHashMap<>();
    private static final Map<String, String> kPending = new LinkedHashMap<>();
    private static volatile Account kApp;
    static final int SEATS = 8;

    private static final class KSession {
        final Account account;
        final JsonObject propers = new JsonObject();
        final List<JsonObject> inbox = new ArrayList<>();
        JsonObject room;

        KSession(Account account) {
            this.account = account;
        }
    }

    private RoomServer() {
    }

    static void kSetProper(String key, String value) {
        synchronized (LOCK) {
            kPending.put(key, value == null ? "" : value);
        }
    }

    /** setPropers: 604 in a room. */
    static void kSetPropers() {
        Account me = ProtoServer.current();
        if (me == null) return;
        synchronized (lock()) {
            KSession k = session(me);
            for (Map.Entry<String, String> e : kPending.entrySet()) k.propers.addProperty(e.getKey(), e.getValue());
            kPending.clear();
            if (k.room != null) toRoom(k.room, line17(604, "user", kUser(k.room, me)));
        }
    }

    /** joinRoom: the session is checked, then the room. */
    static void kJoin(String host, int uid, String token, String nick, String avatar, int roomId, String passwd, boolean reconnect) {
        State s = Backend.state();
        Account me = s.checkToken(uid, token);
        if (me == null) {
            ProtoServer.push(joinFailed(roomId, RESCODE_NOT_LOGGED_IN, "Please log in again"));
            return;
        }
        synchronized (lock()) {
            KSession k = session(me);
            if (nick != null && !nick.isEmpty()) k.propers.addProperty("nick", nick);
            if (avatar != null && !avatar.isEmpty()) k.propers.addProperty("avatar", avatar);
            join(k, roomId, passwd);
        }
    }

    /** 600, 653 and a running live's 644 (and 631 to its host) to the account, 602 to all; or 601. */
    private static void join(KSession k, int roomId, String passwd) {
        JsonObject room = findRoom(roomId);
        int uid = k.account.uid;
        int rescode = 0;
        String reason = "";
        String pw = room == null ? "" : str(room, "passwd");
        long kickedUntil = room == null ? 0 : State.object(room, "kicked").has(String.valueOf(uid)) ? State.object(room, "kicked").get(String.valueOf(uid)).getAsLong() : 0;
        if (room == null) {
            rescode = RESCODE_NO_ROOM;
            reason = "The room does not exist";
        } else if (uidIn(room, "locks", uid)) {
            rescode = RESCODE_FORBIDDEN;
            reason = "You may not enter this room";
        } else if (kickedUntil > System.currentTimeMillis()) {
            rescode = RESCODE_FORBIDDEN;
            reason = "You were removed from this room, try again later";
        } else if (!pw.isEmpty() && rank(room, uid) < ROLE_ADMIN && (passwd == null || passwd.isEmpty())) {
            rescode = RESCODE_LOCKED;
            reason = "This room is locked, enter its password";
        } else if (!pw.isEmpty() && rank(room, uid) < ROLE_ADMIN && !pw.equals(passwd)) {
            rescode = RESCODE_WRONG_PASSWORD;
            reason = "Wrong room password";
        } else if (num(room, "limit") > 0 && !uidIn(room, "users", uid) && State.array(room, "users").size() >= num(room, "limit")) {
            rescode = RESCODE_FULL;
            reason = "The room is full";
        }
        if (rescode != 0) {
            deliver(k, joinFailed(roomId, rescode, reason));
            return;
        }
        if (k.room != null && k.room != room) leave(k);
        k.room = room;
        JsonArray users = State.array(room, "users");
        if (!users.contains(new JsonPrimitive(uid))) users.add(uid);
        JsonObject o = line(17, 600);
        o.addProperty("roomId", roomId);
        o.add("propers", roomInfo(room, uid).getAsJsonObject("propers"));
        deliver(k, o);
        deliver(k, seatsLine(room));
        Account host = RadioServer.host(room);
        if (host != null) deliver(k, RadioServer.liveLine(room, kUser(room, host)));
        if (host != null && host.uid == uid) deliver(k, RadioServer.startLine(room, host, kUser(room, host)));
        toRoom(room, line17(602, "user", kUser(room, k.account)));
    }

    private static JsonObject joinFailed(int roomId, int rescode, String reason) {
        JsonObject o = line(17, 601);
        o.addProperty("roomId", roomId);
        o.addProperty("rescode", rescode);
        o.addProperty("reason", reason);
        return o;
    }

    static boolean kLeave() {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (lock()) {
            KSession k = kSessions.get(me.uid);
            return k != null && k.room != null && leave(k);
        }
    }

    private static boolean leave(KSession k) {
        JsonObject room = k.room;
        JsonObject user = kUser(room, k.account);
        k.room = null;
        State.array(room, "users").remove(new JsonPrimitive(k.account.uid));
        boolean seated = unseat(room, k.account.uid);
        toRoom(room, line17(603, "user", user));
        if (seated) toRoom(room, seatsLine(room));
        return true;
    }

    /** sendText: 605 to all in the room; "to" is "{}" for the whole room. */
    static boolean kSendText(int toUid, String text, String extra) {
        Account me = ProtoServer.current();
        return me != null && sendText(me, toUid, text, extra);
    }

    private static boolean sendText(Account a, int toUid, String text, String extra) {
        synchronized (lock()) {
            KSession k = kSessions.get(a.uid);
            if (k == null || k.room == null || text == null || uidIn(k.room, "blacks", a.uid)) return false;
            JsonObject m = new JsonObject();
            m.addProperty("from", a.uid);
            m.addProperty("to", toUid);
            m.addProperty("msg", text);
            State.array(k.room, "messages").add(m);
            Account to = toUid == 0 ? null : Backend.state().account(toUid);
            JsonObject o = line(17, 605);
            o.addProperty("msg", text);
            o.addProperty("from", kUser(k.room, a).toString());
            o.addProperty("to", to == null ? "{}" : kUser(k.room, to).toString());
            o.addProperty("timestamp", (int) (System.currentTimeMillis() / 1000));
            JsonObject propers = parseObject(extra);
            if (propers != null) o.add("propers", propers);
            toRoom(k.room, o);
            return true;
        }
    }

    /** kickUser: 624 to the user, 603 to the others. */
    static boolean kKick(int uid, int minutes, String reason) {
        Account me = ProtoServer.current();
        return me != null && kick(me, uid, minutes, reason);
    }

    private static boolean kick(Account op, int uid, int minutes, String reason) {
        synchronized (lock()) {
            KSession k = kSessions.get(op.uid);
            JsonObject room = k == null ? null : k.room;
            if (room == null || !uidIn(room, "users", uid) || !outranks(room, op.uid, uid)) return false;
            Account target = Backend.state().account(uid);
            JsonObject user = kUser(room, target);
            KSession t = kSessions.get(uid);
            if (t != null && t.room == room) {
                JsonObject o = line(17, 624);
                o.addProperty("op", kUser(room, op).toString());
                o.addProperty("user", user.toString());
                o.addProperty("time", minutes);
                o.addProperty("reason", reason == null ? "" : reason);
                deliver(t, o);
                t.room = null;
            }
            State.array(room, "users").remove(new JsonPrimitive(uid));
            boolean seated = unseat(room, uid);
            if (minutes > 0) State.object(room, "kicked").addProperty(String.valueOf(uid), System.currentTimeMillis() + minutes * 60_000L);
            toRoom(room, line17(603, "user", user));
            if (seated) toRoom(room, seatsLine(room));
            return true;
        }
    }

    /** setRole: 615 to all. */
    static boolean kSetRole(int uid, int newRole) {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (lock()) {
            KSession k = kSessions.get(me.uid);
            JsonObject room = k == null ? null : k.room;
            if (room == null || !outranks(room, me.uid, uid) || (newRole == ROLE_ADMIN || newRole == ROLE_VIP) && newRole >= rank(room, me.uid)) return false;
            for (String key : new String[]{"admins", "vips", "blacks", "locks"}) State.array(room, key).remove(new JsonPrimitive(uid));
            String key = newRole == ROLE_ADMIN ? "admins" : newRole == ROLE_VIP ? "vips" : newRole == ROLE_BLACK ? "blacks" : newRole == ROLE_LOCK ? "locks" : null;
            if (key != null) State.array(room, key).add(uid);
            JsonObject o = line(17, 615);
            o.addProperty("user", kUser(room, Backend.state().account(uid)).toString());
            o.addProperty("role", role(room, uid));
            o.addProperty("admin", kUser(room, me).toString());
            toRoom(room, o);
            return true;
        }
    }

    /** callMultiLive: a free seat (653 to all), or with mic_control "1" a request (650 to the admins). */
    static boolean kCallSeat() {
        Account me = ProtoServer.current();
        return me != null && callSeat(me);
    }

    private static boolean callSeat(Account a) {
        synchronized (lock()) {
            KSession k = kSessions.get(a.uid);
            JsonObject room = k == null ? null : k.room;
            if (room == null || seatOf(room, a.uid) >= 0) return false;
            if (rank(room, a.uid) >= ROLE_ADMIN || !"1".equals(str(State.object(room, "propers"), "mic_control"))) {
                if (!seat(room, a.uid)) return false;
                toRoom(room, seatsLine(room));
                return true;
            }
            JsonArray req = State.array(room, "seat_requests");
            if (!req.contains(new JsonPrimitive(a.uid))) req.add(a.uid);
            JsonObject o = line(17, 650);
            o.addProperty("uinfo", kUser(room, a).toString());
            o.addProperty("total_req", req.size());
            for (KSession s : kSessions.values()) {
                if (s.room == room && rank(room, s.account.uid) >= ROLE_ADMIN) deliver(s, o);
            }
            return true;
        }
    }

    /** confirmMultiLive(1, uid) seats a waiting user; (0, uid) refuses one, (0, 0) all. */
    static boolean kConfirmSeat(int accept, int uid) {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (lock()) {
            KSession k = kSessions.get(me.uid);
            JsonObject room = k == null ? null : k.room;
            if (room == null || rank(room, me.uid) < ROLE_ADMIN) return false;
            JsonArray req = State.array(room, "seat_requests");
            if (accept == 0) {
                if (uid == 0) while (req.size() > 0) req.remove(0);
                else req.remove(new JsonPrimitive(uid));
                return true;
            }
            if (!req.remove(new JsonPrimitive(uid)) || !uidIn(room, "users", uid) || !seat(room, uid)) return false;
            toRoom(room, seatsLine(room));
            return true;
        }
    }

    static boolean kLeaveSeat() {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (lock()) {
            KSession k = kSessions.get(me.uid);
            if (k == null || k.room == null || !unseat(k.room, me.uid)) return false;
            toRoom(k.room, seatsLine(k.room));
            return true;
        }
    }

    /** getDynamicKey: 641. */
    static boolean kDynamicKey() {
        synchronized (lock()) {
            KSession k = kApp == null ? null : kSessions.get(kApp.uid);
            if (k == null || k.room == null) return false;
            JsonObject o = line(17, 641);
            o.addProperty("dynamicKey", State.randomHex(16));
            o.addProperty("channel", "kroom_" + num(k.room, "rid"));
            deliver(k, o);
            return true;
        }
    }

    static String kRoomInfo() {
        synchronized (lock()) {
            JsonObject room = myRoom();
            return room == null ? "" : roomInfo(room, kApp.uid).toString();
        }
    }

    static String kUserInfo(int uid) {
        synchronized (lock()) {
            JsonObject room = myRoom();
            if (room == null || uid == 0 || !(uidIn(room, "users", uid) || num(room, "owner") == uid)) return "";
            Account a = Backend.state().account(uid);
            return a == null ? "" : kUser(room, a).toString();
        }
    }

    static String kOwner() {
        synchronized (lock()) {
            JsonObject room = myRoom();
            Account a = room == null ? null : Backend.state().account(num(room, "owner"));
            return a == null ? "" : kUser(room, a).toString();
        }
    }

    /** getAdminList/getVIPList/getBlackList/getLockList. */
    static String kRoleList(String key) {
        JsonObject o = new JsonObject();
        synchronized (lock()) {
            o.add("users", users(myRoom(), key));
        }
        return o.toString();
    }

    static String kMicList() {
        JsonObject o = new JsonObject();
        JsonArray mics = new JsonArray();
        synchronized (lock()) {
            JsonObject room = myRoom();
            if (room != null) for (JsonElement e : seats(room)) if (e.getAsInt() != 0) mics.add(e.getAsInt());
        }
        o.add("mics", mics);
        return o.toString();
    }

    static String kUserList() {
        JsonObject o = new JsonObject();
        synchronized (lock()) {
            o.add("users", users(myRoom(), "users"));
        }
        return o.toString();
    }

    static void kUserListMore(int start, int num) {
        JsonArray page = new JsonArray();
        synchronized (lock()) {
            JsonObject room = myRoom();
            if (room == null) return;
            JsonArray all = users(room, "users");
            for (int i = Math.max(0, start); i < all.size() && page.size() < num; i++) page.add(all.get(i));
        }
        JsonObject o = line(17, 608);
        o.addProperty("start", start);
        o.addProperty("num", page.size());
        o.addProperty("users", page.toString());
        ProtoServer.push(o);
    }

    static int kUserNum() {
        synchronized (lock()) {
            JsonObject room = myRoom();
            return room == null ? 0 : State.array(room, "users").size();
        }
    }

    static boolean inKRoom() {
        synchronized (lock()) {
            return myRoom() != null;
        }
    }

    public static void joinAs(int uid, int roomId, String passwd) {
        synchronized (lock()) {
            join(session(Backend.state().account(uid)), roomId, passwd);
        }
    }

    public static boolean sendTextAs(int uid, String text) {
        return sendText(Backend.state().account(uid), 0, text, "");
    }

    public static boolean kickAs(int opUid, int uid, int minutes, String reason) {
        return kick(Backend.state().account(opUid), uid, minutes, reason);
    }

    public static List<JsonObject> received(int uid) {
        synchronized (lock()) {
            KSession k = kSessions.get(uid);
            return k == null ? new ArrayList<>() : new ArrayList<>(k.inbox);
        }
    }

    private static KSession session(Account a) {
        KSession k = kSessions.get(a.uid);
        if (k == null || k.account != a) {
            k = new KSession(a);
            kSessions.put(a.uid, k);
        }
        return k;
    }

    /** The state's lock, taken after ProtoServer's (current() takes it). */
    private static State lock() {
        kApp = ProtoServer.current();
        return Backend.state();
    }

    static JsonObject roomOf(int uid) {
        synchronized (Backend.state()) {
            KSession k = kSessions.get(uid);
            return k == null ? null : k.room;
        }
    }

    private static JsonObject myRoom() {
        Account me = kApp;
        KSession k = me == null ? null : kSessions.get(me.uid);
        return k == null ? null : k.room;
    }

    private static void deliver(KSession k, JsonObject line) {
        if (k.account == kApp) ProtoServer.push(line);
        else k.inbox.add(line.deepCopy());
    }

    static void toRoom(JsonObject room, JsonObject line) {
        for (KSession k : kSessions.values()) if (k.room == room) deliver(k, line);
    }

    private static JsonObject line17(int method, String key, JsonObject user) {
        JsonObject o = line(17, method);
        o.addProperty(key, user.toString());
        return o;
    }

    private static JsonObject seatsLine(JsonObject room) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seats(room)) {
            Account a = e.getAsInt() == 0 ? null : Backend.state().account(e.getAsInt());
            if (a != null) list.add(kUser(room, a));
        }
        JsonObject o = line(17, 653);
        o.addProperty("users", list.toString());
        return o;
    }

    private static JsonArray seats(JsonObject room) {
        JsonArray seats = State.array(room, "seats");
        while (seats.size() < SEATS) seats.add(0);
        return seats;
    }

    private static int seatOf(JsonObject room, int uid) {
        JsonArray seats = seats(room);
        for (int i = 0; i < seats.size(); i++) if (seats.get(i).getAsInt() == uid) return i;
        return -1;
    }

    private static boolean seat(JsonObject room, int uid) {
        int free = seatOf(room, 0);
        if (free < 0) return false;
        seats(room).set(free, new JsonPrimitive(uid));
        return true;
    }

    private static boolean unseat(JsonObject room, int uid) {
        int i = seatOf(room, uid);
        if (i < 0) return false;
        seats(room).set(i, new JsonPrimitive(0));
        return true;
    }

    private static JsonArray users(JsonObject room, String key) {
        JsonArray users = new JsonArray();
        if (room == null) return users;
        for (JsonElement e : State.array(room, key)) {
            Account a = Backend.state().account(e.getAsInt());
            if (a != null) users.add(kUser(room, a));
        }
        return users;
    }

    private static boolean outranks(JsonObject room, int op, int uid) {
        return op != uid && rank(room, op) >= ROLE_ADMIN && rank(room, op) > rank(room, uid);
    }

    private static JsonObject roomInfo(JsonObject room, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("roomId", num(room, "rid"));
        o.addProperty("name", str(room, "rname"));
        o.addProperty("limit", num(room, "limit"));
        o.addProperty("owner", num(room, "owner"));
        o.addProperty("pic_url", str(room, "pic_url"));
        o.addProperty("type", str(room, "passwd").isEmpty() ? 1 : 2);
        o.addProperty("isVideoSupport", room.has("video") && room.get("video").getAsBoolean());
        JsonObject p = room.has("propers") ? room.getAsJsonObject("propers").deepCopy() : new JsonObject();
        if (!p.has("bulletin")) p.addProperty("bulletin", str(room, "bulletin"));
        if (!p.has("intro")) p.addProperty("intro", str(room, "intro"));
        if (rank(room, viewer) >= ROLE_ADMIN) p.addProperty("passwd", str(room, "passwd"));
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
        if (uidIn(room, "locks", uid)) return ROLE_LOCK;
        if (uidIn(room, "blacks", uid)) return ROLE_BLACK;
        return rank(room, uid);
    }

    private static int rank(JsonObject room, int uid) {
        if (room == null) return ROLE_GUEST;
        if (num(room, "owner") == uid) return ROLE_OWNER;
        if (uidIn(room, "admins", uid)) return ROLE_ADMIN;
        if (uidIn(room, "vips", uid)) return ROLE_VIP;
        return ROLE_GUEST;
    }

    private static JsonObject kUser(JsonObject room, Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", a.uid);
        u.addProperty("nick", a.nick);
        u.addProperty("name", a.nick);
        u.addProperty("role", role(room, a.uid));
        JsonObject p = new JsonObject();
        p.addProperty("sex", String.valueOf(a.sex));
        p.addProperty("avatar", a.headImg);
        p.addProperty("sign", a.sign);
        p.addProperty("singerLv", String.valueOf(a.singerLv));
        p.addProperty("richLv", String.valueOf(a.richLv));
        p.addProperty("isVip", "0");
        p.addProperty("vipLevel", "0");
        p.addProperty("fansNum", String.valueOf(Backend.state().fanList(a.uid).size()));
        KSession k = kSessions.get(a.uid);
        if (k != null) for (Map.Entry<String, JsonElement> e : k.propers.entrySet()) p.add(e.getKey(), e.getValue());
        int seat = room == null ? -1 : seatOf(room, a.uid);
        if (seat >= 0) p.addProperty("mic_position", seat);
        if (room != null && num(room, "type") == 1 && role(room, a.uid) >= ROLE_ADMIN) p.addProperty("room_anchor", "1");
        u.add("propers", p);
        return u;
    }

    static void clear() {
        synchronized (LOCK) {
            kPending.clear();
            kSessions.clear();
        }
    }

    static int myUid() {
        Account a = ProtoServer.current();
        return a == null ? 0 : a.uid;
    }

    /** A command not served: answered "not queued". */
    static boolean notServed(String what) {
        System.err.println("[proto] " + what + " is not served by the room stand-in");
        return false;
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
