// Stands in for the server side of the native protocol library libproto-jni (the gateway the app
// logs in to, its session and push channel, and the nearby-users service). The Robolectric shadows
// of ProtoInterface, LoginJNI, LocateInterface, IMInterface and ChatGroupInterface hand each native
// call here; this class works on the backend stand-in's State (accounts, sessions, locations,
// messages) and answers the way the library does, with JSON lines through
// ProtoInterface.callbackProto on its own thread:
//   callback_type 1 login result (sub_type 1 ok / 0 failed with reason 401 wrong password, 404 no
//   such account / 2 reason 1 kicked), 3 IM link state and incoming messages, 4 keep-alive answer,
//   7 locate, 8 result of a message send.
package JNI.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.facebook.internal.LocalIdentity;

import standin.Account;
import standin.Backend;
import standin.MsgStore;
import standin.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.Comparator;
import java.util.concurrent.ThreadFactory;

public final class ProtoServer {

    /** Login result reasons the app maps to its own messages (AccountLoginActivity.onLoginFailed). */
    public static final int REASON_WRONG_PASSWORD = 401;
    public static final int REASON_NO_ACCOUNT = 404;
    /** The gateway named in the login is not one this backend serves. */
    public static final int REASON_NO_GATEWAY = 408;
    /** A keep-alive answer goes out at most this often while logged in. */
    static final long KEEP_ALIVE_ANSWER_MS = 30_000;
    /** While logged in, what arrived for the user goes out within this time. */
    static final long MAIL_CHECK_MS = 300;

    /**
     * A send result goes out this long after the send returns its id, as after a network round
     * trip: the app links the id to its message only once the native call has returned.
     */
    static final long SEND_RESULT_DELAY_MS = 50;

    private static final ScheduledExecutorService OUT = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "proto-standin");
            t.setDaemon(true);
            return t;
        }
    });

    private static final Object LOCK = new Object();
    /** The account the app is logged in with, or null. */
    private static Account session;
    private static String sessionDevice;
    private static boolean sessionNewFbUser;
    private static boolean linkOpen;
    private static long lastKeepAliveAnswer;
    private static State listenedState;
    private static String myName;
    private static long lastMailCheck;
    /** What came while offline is still to be handed over after this login. */
    private static boolean offlineDue;
    /** The app has read this login's person info (getPersonInfo): the login exchange is over. */
    private static volatile boolean loginTaken;
    private static final AtomicInteger SEND_IDS = new AtomicInteger(1);

    // query options of setPosQueryOpt, as the callers use them (NearbyFriendsActivity)
    private static double queryLat;
    private static double queryLng;
    private static int queryMaxDistance = 10000;
    private static int queryMaxMinutes = 1440;
    private static int queryPageSize = 20;
    private static int querySex;
    private static boolean queryOptSet;

    private static final BiConsumer<Account, String> SESSION_LISTENER = new BiConsumer<Account, String>() {
        @Override
        public void accept(Account account, String device) {
            boolean kicked;
            synchronized (LOCK) {
                kicked = session == account && device != null && !device.equals(sessionDevice);
                if (kicked) session = null;
            }
            if (kicked) push(loginResult(2, 1));
        }
    };

    private ProtoServer() {
    }

    /** The backend serves the hosts the app's protocol library connects to; start it with the app's domain. */
    static void ensureBackend(String appDomain) {
        try {
            Backend.start(appDomain);
        } catch (IllegalStateException e) {
            // the app still starts; its requests then fail as they would with the servers down
            System.err.println("[proto] backend stand-in not started: " + e.getMessage());
        }
        MsgStore.of(state());
    }

    /** The shared state, with this server listening for sessions opened elsewhere. */
    private static State state() {
        State s = Backend.state();
        synchronized (LOCK) {
            if (listenedState != s) {
                if (listenedState != null) {
                    listenedState.removeSessionListener(SESSION_LISTENER);
                    session = null;
                    RoomServer.clear();
                }
                s.addSessionListener(SESSION_LISTENER);
                listenedState = s;
            }
        }
        return s;
    }

    // ---------------------------------------------------------------- LoginJNI

    /**
     * LoginJNI.login: checks the account and answers with callback_type 1 (and, on success, the
     * IM link state and a request to report the location). Types: 1/2 phone ("+cc-number") and
     * password SHA-1, 3 Facebook user id and access token (a Facebook id no account has makes a new
     * account, as a first Facebook login does), 4 uid and session token (relogin).
     */
    static void login(int type, String gatewayHost, String name, String password, String source, String imei) {
        State s = state();
        Account account = null;
        int reason = 0;
        boolean newFb = false;
        synchronized (s) {
            if (!servesGateway(gatewayHost)) {
                reason = REASON_NO_GATEWAY;
            } else if (type == 1 || type == 2) {
                account = s.findByMobile(name);
                if (account == null) reason = REASON_NO_ACCOUNT;
                else if (account.passwordHash == null || password == null || !account.passwordHash.equalsIgnoreCase(password.trim())) reason = REASON_WRONG_PASSWORD;
            } else if (type == 3) {
                // name = the Facebook user id, password = its access token (FacebookLoginHelper's
                // profile); the token must be that user's, as Facebook would confirm
                String fbName = LocalIdentity.nameOf(password);
                if (name == null || fbName == null || !LocalIdentity.idFor(fbName).equals(name)) {
                    reason = REASON_WRONG_PASSWORD;
                } else {
                    account = s.findByFbId(name);
                    if (account == null) {
                        account = s.createAccount();
                        account.fbId = name;
                        account.fbName = fbName;
                        account.nick = fbName;
                        account.needGuide = true;
                        newFb = true;
                    }
                    account.fbToken = password;
                }
            } else if (type == 4) {
                try {
                    account = s.account(Integer.parseInt(name == null ? "" : name.trim()));
                } catch (NumberFormatException e) {
                    account = null;
                }
                if (account == null) reason = REASON_NO_ACCOUNT;
                else if (account.token == null || !account.token.equals(password)) reason = REASON_WRONG_PASSWORD;
            } else {
                reason = REASON_NO_ACCOUNT;
            }
            if (reason != 0) account = null;
        }
        if (account == null) {
            synchronized (LOCK) {
                session = null;
            }
            push(loginResult(0, reason));
            return;
        }
        if (type == 4) {
            synchronized (s) {
                account.device = imei;
            }
        } else {
            synchronized (LOCK) {
                // the account moves to this device before the new session opens, so only an
                // older session on another device counts as kicked
                session = account;
                sessionDevice = imei;
            }
            s.openSession(account, imei);
        }
        synchronized (LOCK) {
            session = account;
            sessionDevice = imei;
            sessionNewFbUser = newFb;
            linkOpen = true;
            offlineDue = true;
            loginTaken = false;
            lastKeepAliveAnswer = System.currentTimeMillis();
        }
        push(loginResult(1, 0));
        if (imLinkSupported()) push(json(3, 1, "sub_type", 1));
        push(json(7, 1, "sub_type", 1));
    }

    /**
     * Pushes what waits for the account on the IM link (callback_type 3 method 2): sub_type 1 for
     * what came while it was offline (at login), 0 for what comes while it is online.
     */
    private static void handOver(Account account, int subType) {
        for (JsonObject line : MsgStore.of(state()).take(account.uid)) {
            line.addProperty("sub_type", subType);
            push(line);
        }
    }

    /** LoginJNI.getPersonInfo: the logged-in user as UserInfoManager.saveLoginInfo reads it; "{}" when none. */
    static String personInfo() {
        Account a;
        boolean newFb;
        synchronized (LOCK) {
            a = session;
            newFb = sessionNewFbUser;
            loginTaken = a != null;
        }
        if (a == null) return "{}";
        State s = state();
        JsonObject o = new JsonObject();
        synchronized (s) {
            o.addProperty("uid", a.uid);
            o.addProperty("token", a.token);
            o.addProperty("country", a.countryCode);
            o.addProperty("bind_mobile", a.phone != null);
            if (a.phone != null) o.addProperty("mobile", a.mobile());
            o.addProperty("bind_fb", a.fbId != null);
            if (a.fbName != null) o.addProperty("fb_name", a.fbName);
            o.addProperty("newFbUser", newFb);
            o.addProperty("need_guide", a.needGuide ? 1 : 0);
        }
        return o.toString();
    }

    /** LoginJNI.logout: the session ends on the server; its token stops working. */
    static void logout() {
        Account a;
        synchronized (LOCK) {
            a = session;
            session = null;
            linkOpen = false;
        }
        if (a != null) state().closeSession(a);
    }

    /** LoginJNI.setDeviceToken ("android:<fcm token>"): kept for push notifications. */
    static void setDeviceToken(String token) {
        Account a;
        synchronized (LOCK) {
            a = session;
        }
        if (a != null) {
            synchronized (state()) {
                a.deviceToken = token;
            }
        }
    }

    // ---------------------------------------------------------------- ProtoInterface

    /**
     * ProtoInterface.keeplive (every 100-200 ms): while logged in, a session ended on the server
     * (password reset, logout elsewhere) is reported as a kick, and the link is answered now and
     * then with callback_type 4.
     */
    static void keepAlive() {
        Account a;
        boolean answer = false;
        boolean ended = false;
        synchronized (LOCK) {
            a = session;
            if (a != null && linkOpen) {
                synchronized (state()) {
                    ended = a.token == null;
                }
                if (ended) {
                    session = null;
                } else if (System.currentTimeMillis() - lastKeepAliveAnswer >= KEEP_ALIVE_ANSWER_MS) {
                    lastKeepAliveAnswer = System.currentTimeMillis();
                    answer = true;
                }
            }
        }
        if (ended) push(loginResult(2, 1));
        else if (answer) push(json(4, 1, "sub_type", 0));
        if (a != null && !ended && imLinkSupported() && System.currentTimeMillis() - lastMailCheck >= MAIL_CHECK_MS) {
            lastMailCheck = System.currentTimeMillis();
            // the link hands messages over to the account logged in on it once the login exchange
            // is over (the app has read the login's person info)
            if (linkedAccount() == a && loginTaken) {
                boolean offline;
                synchronized (LOCK) {
                    offline = offlineDue;
                    offlineDue = false;
                }
                handOver(a, offline ? 1 : 0);
            }
        }
    }

    /** ProtoInterface.releaseKeepLive: the app closes its link; nothing is pushed any more. */
    static void releaseKeepAlive() {
        synchronized (LOCK) {
            linkOpen = false;
        }
    }

    // ---------------------------------------------------------------- LocateInterface

    /** LocateInterface.SetLocateInfo(lat, lng, sex + 1): the user's position for nearby searches. */
    static void setLocation(double lat, double lng, int locateSex) {
        Account a = current();
        if (a == null) return;
        synchronized (state()) {
            a.lat = lat;
            a.lng = lng;
            a.locatedAt = System.currentTimeMillis();
            a.locateSex = locateSex;
        }
    }

    /** LocateInterface.PosLocateSetSex: 1 male, 2 female. */
    static void setLocateSex(int locateSex) {
        Account a = current();
        if (a == null) return;
        synchronized (state()) {
            a.locateSex = locateSex;
        }
    }

    /**
     * LocateInterface.setPosQueryOpt. The callers pass (lat, lng, 10000, 1440, 20, filter): a
     * distance limit in metres, an age limit in minutes, the page size and the sex filter (0 all,
     * 1 men, 2 women).
     */
    static void setQueryOptions(double lat, double lng, int maxDistance, int maxMinutes, int pageSize, int sex) {
        synchronized (LOCK) {
            queryLat = lat;
            queryLng = lng;
            queryMaxDistance = maxDistance;
            queryMaxMinutes = maxMinutes;
            queryPageSize = pageSize;
            querySex = sex;
            queryOptSet = true;
        }
    }

    /**
     * LocateInterface.executePosQuery(offset): the page of users near the query point, nearest
     * first, as callback_type 7 method 3 {"result":0,"user_list":"[{uid,distance,refresh_time}]"}
     * (distance in metres, refresh_time = minutes since that user's position came in).
     */
    static void executeQuery(int offset) {
        Account me = current();
        if (me == null) {
            JsonObject o = json(7, 3, "result", 1);
            o.addProperty("user_list", "[]");
            push(o);
            return;
        }
        State s = state();
        double lat, lng;
        int maxDistance, maxMinutes, pageSize, sex;
        synchronized (LOCK) {
            boolean useOwn = !queryOptSet;
            synchronized (s) {
                lat = useOwn ? me.lat : queryLat;
                lng = useOwn ? me.lng : queryLng;
            }
            maxDistance = queryMaxDistance;
            maxMinutes = queryMaxMinutes;
            pageSize = queryPageSize;
            sex = querySex;
        }
        long now = System.currentTimeMillis();
        List<long[]> found = new ArrayList<>();
        synchronized (s) {
            for (Account a : s.accounts()) {
                if (a == me || a.locatedAt == 0) continue;
                long minutes = (now - a.locatedAt) / 60_000L;
                if (minutes > maxMinutes) continue;
                if (sex != 0 && a.locateSex != sex) continue;
                long d = Math.round(distanceMetres(lat, lng, a.lat, a.lng));
                if (d > maxDistance) continue;
                found.add(new long[]{a.uid, d, minutes});
            }
        }
        found.sort(new Comparator<long[]>() { @Override public int compare(long[] x, long[] y) { return Long.compare(x[1], y[1]); } });
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, offset); i < found.size() && list.size() < pageSize; i++) {
            JsonObject u = new JsonObject();
            u.addProperty("uid", found.get(i)[0]);
            u.addProperty("distance", found.get(i)[1]);
            u.addProperty("refresh_time", found.get(i)[2]);
            list.add(u);
        }
        JsonObject o = json(7, 3, "result", 0);
        o.addProperty("user_list", list.toString());
        push(o);
    }

    // ---------------------------------------------------------------- IMInterface, ChatGroupInterface

    /** IMInterface.setMyName({"name": nick}): the name the link shows for this user. */
    static void setMyName(String nameJson) {
        synchronized (LOCK) {
            myName = nameJson;
        }
    }

    /**
     * IMInterface.sendMessage: a private message (or a notice the app sends itself: gift 102,
     * praise/follow 103, comment reply 101). Returns the send id (0 = not queued: no session or
     * link); the result follows as callback_type 8 {request_id, reason}: 0 delivered, 404 no such
     * user, 403 the receiver blocks the sender. A delivered message waits in MsgStore for the
     * receiver's link (now, or at its next login).
     */
    static int sendMessage(int toUid, int type, String body, String info) {
        Account me = linkedAccount();
        if (me == null) return 0;
        State s = state();
        int id = nextSendId();
        int reason;
        synchronized (s) {
            Account to = s.account(toUid);
            reason = to == null ? 404 : s.isBlacked(toUid, me.uid) ? 403 : 0;
            if (reason == 0) {
                JsonObject m = message(id, me.uid, type, body, info);
                m.addProperty("to", toUid);
                s.addMessage(m);
            }
        }
        if (reason == 0) MsgStore.of(s).post(toUid, type, me.uid, body, infoObject(info));
        pushLater(sendResult(id, reason), SEND_RESULT_DELAY_MS);
        return id;
    }

    /** IMInterface.sendRequest: a generic request on the link; answered with callback_type 8. */
    static int sendRequest(int method, int subType, String body, String info) {
        Account me = linkedAccount();
        if (me == null) return 0;
        int id = nextSendId();
        pushLater(sendResult(id, 0), SEND_RESULT_DELAY_MS);
        return id;
    }

    /**
     * ChatGroupInterface.speekInGroup: a line in a clan's chat (seed "clans": {fid, familyname,
     * owner, members}). -1 when there is no session, no such clan or the user is not in it; else
     * the send id, answered with callback_type 8 reason 0, and every other member of the clan gets
     * the line as a clan message (type 94, sub type 11, with the speaker and the clan in "info").
     */
    static int speakInGroup(int groupId, int type, String body, String info) {
        Account me = linkedAccount();
        if (me == null) return -1;
        State s = state();
        int id;
        List<Integer> members = new ArrayList<>();
        JsonObject clan = null;
        synchronized (s) {
            for (JsonElement e : State.array(s.seed, "clans")) {
                if (e.getAsJsonObject().get("fid").getAsInt() == groupId) clan = e.getAsJsonObject();
            }
            if (clan == null) return -1;
            if (clan.has("owner")) members.add(clan.get("owner").getAsInt());
            if (clan.has("members")) {
                for (JsonElement u : clan.getAsJsonArray("members")) members.add(u.getAsInt());
            }
            if (!members.contains(me.uid)) return -1;
            id = nextSendId();
            JsonObject m = message(id, me.uid, type, body, info);
            m.addProperty("group", groupId);
            s.addMessage(m);
        }
        MsgStore store = MsgStore.of(s);
        JsonObject line = store.userInfo(me.uid);
        line.addProperty("subType", MsgStore.CLAN_TEXT);
        JsonObject c = new JsonObject();
        c.addProperty("fid", groupId);
        c.add("name", clan.get("familyname"));
        line.add("clan", c);
        for (int uid : members) {
            if (uid != me.uid) store.post(uid, MsgStore.TYPE_CLAN, me.uid, body, line);
        }
        pushLater(sendResult(id, 0), SEND_RESULT_DELAY_MS);
        return id;
    }

    /**
     * A private message from another user reaches the app (callback_type 3 method 2, online), with
     * the sender's name and user in "info" as IMMessageManager.parseMessage reads them.
     */
    public static void receiveMessage(int fromUid, int type, String body) {
        State s = state();
        Account me = current();
        JsonObject info = new JsonObject();
        JsonObject o = json(3, 2, "type", type);
        synchronized (s) {
            Account from = s.account(fromUid);
            if (from == null) throw new IllegalArgumentException("no account " + fromUid);
            JsonObject user = new JsonObject();
            user.addProperty("uid", from.uid);
            user.addProperty("nick", from.nick);
            user.addProperty("headImg", from.headImg);
            info.addProperty("name", from.nick);
            info.add("user", user);
            o.addProperty("name", from.nick);
            JsonObject m = message(0, fromUid, type, body, info.toString());
            if (me != null) m.addProperty("to", me.uid);
            s.addMessage(m);
        }
        o.addProperty("sub_type", 0);
        o.addProperty("uid", fromUid);
        o.addProperty("body", body);
        o.addProperty("info", info.toString());
        o.addProperty("timestamp", System.currentTimeMillis());
        push(o);
    }

    private static Account linkedAccount() {
        Account a = current();
        synchronized (LOCK) {
            return linkOpen ? a : null;
        }
    }

    /** The info JSON text the app sent, as an object ({} when it is none). */
    private static JsonObject infoObject(String info) {
        try {
            JsonElement e = com.google.gson.JsonParser.parseString(info == null || info.isEmpty() ? "{}" : info);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static int nextSendId() {
        return SEND_IDS.getAndIncrement();
    }

    private static JsonObject message(int id, int from, int type, String body, String info) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("from", from);
        m.addProperty("type", type);
        m.addProperty("body", body == null ? "" : body);
        m.addProperty("info", info == null ? "" : info);
        m.addProperty("timestamp", System.currentTimeMillis());
        return m;
    }

    private static JsonObject sendResult(int id, int reason) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 8);
        o.addProperty("request_id", id);
        o.addProperty("reason", reason);
        return o;
    }

    // ---------------------------------------------------------------- test API

    /** The account the app is logged in with, or null. */
    public static Account current() {
        state();
        synchronized (LOCK) {
            return session;
        }
    }

    /** The same account logs in on another device: the app is kicked (callback 1, sub_type 2, reason 1). */
    public static void kickOut() {
        Account a = current();
        if (a != null) state().openSession(a, "another-device");
    }

    /**
     * The link breaks (network lost): a failed login result with reason, after which the app
     * relogs in with uid and token (type 4).
     */
    public static void dropLink(int reason) {
        synchronized (LOCK) {
            if (session == null) return;
        }
        push(loginResult(0, reason));
    }

    /** The IM link breaks without the app noticing yet: its sends fail (id 0) until reopenLink. */
    public static void breakLink() {
        synchronized (LOCK) {
            linkOpen = false;
        }
    }

    /** The IM link is back: callback_type 3 method 1 sub_type 1 (the app then resends what failed). */
    public static void reopenLink() {
        synchronized (LOCK) {
            if (session == null) return;
            linkOpen = true;
        }
        push(json(3, 1, "sub_type", 1));
    }

    /** Sends one raw callback line to the app (callback_type/method JSON). */
    public static void push(JsonObject line) {
        String text = line.toString();
        OUT.execute(new Runnable() { @Override public void run() { deliver(text); } });
    }

    private static void pushLater(JsonObject line, long delayMs) {
        String text = line.toString();
        OUT.schedule(new Runnable() { @Override public void run() { deliver(text); } }, delayMs, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean servesGateway(String host) {
        if (host == null || host.isEmpty()) return false;
        String domain = Backend.domain();
        if (domain == null || domain.startsWith("localhost:")) return true;
        String h = host.toLowerCase();
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /** IM link pushes call IMInterface natives, so they go out only once IMInterface is shadowed too. */
    private static boolean imLinkSupported() {
        try {
            Class.forName("JNI.pack.ShadowIMInterface");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static JsonObject loginResult(int subType, int reason) {
        JsonObject o = json(1, 1, "sub_type", subType);
        o.addProperty("reason", reason);
        return o;
    }

    static JsonObject json(int callbackType, int method, String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", callbackType);
        o.addProperty("method", method);
        o.addProperty(key, value);
        return o;
    }

    /**
     * Hands a line to ProtoInterface.callbackProto once the app's callback thread is up (its handler
     * is made asynchronously by startKeepLive; the real library also answers only after connecting).
     */
    private static void deliver(String line) {
        ProtoInterface proto = ProtoInterface.getInstance();
        long deadline = System.currentTimeMillis() + 5000;
        while (callbackHandler(proto) == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        proto.callbackProto(line);
    }

    private static Object callbackHandler(ProtoInterface proto) {
        try {
            Field f = ProtoInterface.class.getDeclaredField("callbackHandler");
            f.setAccessible(true);
            return f.get(proto);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1), dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
