// Stands in for the room servers behind libproto-jni: the karaoke/radio room service (KRoomJNI,
// callback_type 17), its song queue (KMicJNI, callback_type 18) and the group game room service
// (GRoomJNI, callback_type 19). K rooms are the backend stand-in's seed "rooms" (keyed by "rid"),
// so the HTTP lists and the room service read one state: "users" (uids present), "seats" (8 seat
// slots, uid or 0), "admins", "vips", "blacks" (silenced), "locks" (kept out), "passwd",
// propers.mic_control ("1": a seat needs an admin's yes), "seat_requests", "kicked", "messages".
// Each account in a K room has a session here: the app's account (ProtoServer.current()) gets its
// pushes through ProtoInterface.callbackProto, another account driven by a test (joinAs,
// sendTextAs, ...: what its own library would send) gets them in an inbox. Served: user
// properties, join (600, 653 seats and, in a live radio room, 644 the live to it, 602 to all; or
// 601 with a reason), leave (603), chat
// (605), kick (624 to the user, 603 to the rest), roles (615), the voice channel key (641), seats (callMultiLive,
// confirmMultiLive, closeMultiLive: 650 to the admins, 653 to all), the getters and the empty song
// queue. Live, PK and gift commands answer "not queued".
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

    /** 601/645 rescodes. */
    static final int RESCODE_NOT_LOGGED_IN = 401;
    static final int RESCODE_FORBIDDEN = 403;
    static final int RESCODE_NO_ROOM = 404;
    static final int RESCODE_FULL = 406;
    static final int RESCODE_LOCKED = 402;
    static final int RESCODE_WRONG_PASSWORD = 407;

    private static final Object LOCK = new Object();

    // K room: one session per account
    private static final Map<Integer, KSession> kSessions = new LinkedHashMap<>();
    private static final Map<String, String> kPending = new LinkedHashMap<>();
    /** The app's account, as ProtoServer last reported it. */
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

    /** setPropers: the pending properties become the app user's; in a room they go out as 604. */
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

    /**
     * joinRoom(host, uid, token, nick, avatar, roomId, passwd, reconnect) - the order of the
     * GRoomJNI twin: the session is checked, then the room.
     */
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

    /**
     * The room (seed "rooms", by "rid") lets the account in unless it is kept out (locks), was
     * kicked a while ago, has not the password of a locked room (owner and admins need none) or
     * the room is full. Answer: 600 {roomId, propers}, 653 seats and, while a live runs, 644 (the
     * live, RadioServer) to it, 602 {user} to all, or 601 {roomId, rescode, reason} to it.
     */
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
        Account host = Backend.state().account(num(room, "live_host"));
        if (host != null) deliver(k, RadioServer.liveLine(room, kUser(room, host)));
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

    /** Off the seat and the user list; the others get 603 {user} (and 653 when a seat frees). */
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

    /**
     * sendText(toUid, text, extra): 605 {msg, from, to, timestamp, propers = extra as JSON} to all
     * in the room; "to" is "{}" (uid 0) for the whole room. A silenced user (blacks) is refused.
     */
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

    /**
     * kickUser(uid, minutes, reason): an admin or the owner puts out a user of a lower role; the
     * user gets 624 {op, user, time, reason} and may not come back for that many minutes, the
     * others get 603.
     */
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

    /**
     * setRole(uid, role): the owner names admins (400) and VIPs (300), an admin silences (2000),
     * keeps out (3000) or restores (10) a user below them; 615 {user, role, admin} to all.
     */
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

    /**
     * callMultiLive: asks for a seat. Admins and the owner, or anyone when the room's
     * mic_control is not "1", sit on the first free seat (653 to all); otherwise the request
     * waits for an admin (650 {uinfo, total_req} to the admins present).
     */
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

    /** closeMultiLive: leaves one's seat (653 to all). */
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

    /**
     * getDynamicKey: the voice channel of the app user's room ("kroom_<rid>") and a fresh key to
     * join it with, as 641 {dynamicKey, channel}.
     */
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

    /** A user present in the app user's room (or its owner), else "". */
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

    /** getAdminList/getVIPList/getBlackList/getLockList: {"users":[...]} of the room's role list. */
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

    /** getUserListMore(start, num): 608 with that page of the users present. */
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

    // ---------------------------------------------------------------- another account (tests)

    /** Another account joins a K room as its own library would (joinRoom with its session). */
    public static void joinAs(int uid, int roomId, String passwd) {
        synchronized (lock()) {
            join(session(Backend.state().account(uid)), roomId, passwd);
        }
    }

    public static boolean sendTextAs(int uid, String text) {
        return sendText(Backend.state().account(uid), 0, text, "");
    }

    public static boolean callSeatAs(int uid) {
        return callSeat(Backend.state().account(uid));
    }

    public static boolean kickAs(int opUid, int uid, int minutes, String reason) {
        return kick(Backend.state().account(opUid), uid, minutes, reason);
    }

    public static void leaveAs(int uid) {
        synchronized (lock()) {
            KSession k = kSessions.get(uid);
            if (k != null && k.room != null) leave(k);
        }
    }

    /** The callback lines another account's library has received, oldest first. */
    public static List<JsonObject> received(int uid) {
        synchronized (lock()) {
            KSession k = kSessions.get(uid);
            return k == null ? new ArrayList<>() : new ArrayList<>(k.inbox);
        }
    }

    // ---------------------------------------------------------------- K room helpers

    private static KSession session(Account a) {
        KSession k = kSessions.get(a.uid);
        if (k == null || k.account != a) {
            k = new KSession(a);
            kSessions.put(a.uid, k);
        }
        return k;
    }

    /**
     * The state's lock, taken after the app's account is looked up: ProtoServer takes its own
     * lock before the state's, so it is never asked for while the state is held.
     */
    private static State lock() {
        kApp = ProtoServer.current();
        return Backend.state();
    }

    /** The K room an account is in (the one its session joined last), or null. */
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

    /** The app's account hears through its callback; another account's lines wait in its inbox. */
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

    /** 653 {users}: the seated users, each with its seat in propers.mic_position. */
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

    /** The room as KRoomInfo reads it; its password only for the owner and admins. */
    private static JsonObject roomInfo(JsonObject room, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("roomId", num(room, "rid"));
        o.addProperty("name", str(room, "rname"));
        o.addProperty("limit", num(room, "limit"));
        o.addProperty("owner", num(room, "owner"));
        o.addProperty("pic_url", str(room, "pic_url"));
        o.addProperty("type", str(room, "passwd").isEmpty() ? 1 : 2); // who may enter: 1 anyone, 2 with the password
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

    /** The role the app shows: owner, admin, VIP, silenced (2000), kept out (3000) or guest. */
    private static int role(JsonObject room, int uid) {
        if (uidIn(room, "locks", uid)) return ROLE_LOCK;
        if (uidIn(room, "blacks", uid)) return ROLE_BLACK;
        return rank(room, uid);
    }

    /** The authority of a user in the room: owner 500, admin 400, VIP 300, anyone else 10. */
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
        KSession k = kSessions.get(a.uid);
        if (k != null) for (Map.Entry<String, JsonElement> e : k.propers.entrySet()) p.add(e.getKey(), e.getValue());
        int seat = room == null ? -1 : seatOf(room, a.uid);
        if (seat >= 0) p.addProperty("mic_position", seat);
        if (room != null && num(room, "type") == 1 && role(room, a.uid) >= ROLE_ADMIN) p.addProperty("room_anchor", "1"); // a radio room's owner and admins host its lives
        u.add("propers", p);
        return u;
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
            kSessions.clear();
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
