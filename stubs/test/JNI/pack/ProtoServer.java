// Stands in for the server side of libproto-jni: the login gateway, its session and IM link, and
// the nearby-users service. The shadows of ProtoInterface, LoginJNI, LocateInterface, IMInterface
// and ChatGroupInterface hand each native call here; answers go out as JSON lines through
// ProtoInterface.callbackProto on its own thread.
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

    public static final int REASON_WRONG_PASSWORD = 401;
    public static final int REASON_NO_ACCOUNT = 404;
    public static final int REASON_NO_GATEWAY = 408;
    static final long KEEP_ALIVE_ANSWER_MS = 30_000;
    static final long MAIL_CHECK_MS = 300;

    /** The app links a send id to its message only once the native call has returned. */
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
    private static Account session;
    private static String sessionDevice;
    private static boolean sessionNewFbUser;
    private static boolean linkOpen;
    private static long lastKeepAliveAnswer;
    private static State listenedState;
    private static long lastMailCheck;
    private static boolean offlineDue;
    /** The app has read this login's person info. */
    private static volatile boolean loginTaken;
    private static final AtomicInteger SEND_IDS = new AtomicInteger(1);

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

    static void ensureBackend(String appDomain) {
        try {
            Backend.start(appDomain);
        } catch (IllegalStateException e) {
            // the app still starts; its requests then fail as they would with the servers down
            System.err.println("[proto] backend stand-in not started: " + e.getMessage());
        }
        MsgStore.of(state());
    }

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

    /** Types: 1/2 phone and password SHA-1, 3 Facebook id and token (a new id makes an account), 4 uid and token. */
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
        if (type != 4) {
            synchronized (LOCK) {
                // only an older session on another device counts as kicked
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
        push(json(3, 1, "sub_type", 1));
        push(json(7, 1, "sub_type", 1));
    }

    /** sub_type 1: what came while offline (at login), 0: while online. */
    private static void handOver(Account account, int subType) {
        for (JsonObject line : MsgStore.of(state()).take(account.uid)) {
            line.addProperty("sub_type", subType);
            push(line);
        }
    }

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

    static void logout() {
        Account a;
        synchronized (LOCK) {
            a = session;
            session = null;
            linkOpen = false;
        }
        if (a != null) state().closeSession(a);
    }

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

    /** keeplive: a session ended on the server is reported as a kick; callback_type 4 now and then. */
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
        if (a != null && !ended && System.currentTimeMillis() - lastMailCheck >= MAIL_CHECK_MS) {
            lastMailCheck = System.currentTimeMillis();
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

    static void releaseKeepAlive() {
        synchronized (LOCK) {
            linkOpen = false;
        }
    }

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

    static void setLocateSex(int locateSex) {
        Account a = current();
        if (a == null) return;
        synchronized (state()) {
            a.locateSex = locateSex;
        }
    }

    /** setPosQueryOpt: metres, minutes, page size, sex (0 all, 1 men, 2 women). */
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

    /** executePosQuery: nearest first, as callback_type 7 method 3. */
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

    /** sendMessage: the send id (0: no link), then callback_type 8 reason 0, 404 no such user or 403 blocked. */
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
        if (reason == 0) MsgStore.of(s).relay(toUid, type, me.uid, body, infoObject(info));
        pushLater(sendResult(id, reason), SEND_RESULT_DELAY_MS);
        return id;
    }

    static int sendRequest(int method, int subType, String body, String info) {
        Account me = linkedAccount();
        if (me == null) return 0;
        int id = nextSendId();
        pushLater(sendResult(id, 0), SEND_RESULT_DELAY_MS);
        return id;
    }

    /** speekInGroup: -1 outside the clan; else the send id, and the other members get the line. */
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

    private static Account linkedAccount() {
        Account a = current();
        synchronized (LOCK) {
            return linkOpen ? a : null;
        }
    }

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

    public static Account current() {
        state();
        synchronized (LOCK) {
            return session;
        }
    }

    /** The same account logs in on another device. */
    public static void kickOut() {
        Account a = current();
        if (a != null) state().openSession(a, "another-device");
    }

    /** The IM link breaks without the app noticing: sends fail until reopenLink. */
    public static void breakLink() {
        synchronized (LOCK) {
            linkOpen = false;
        }
    }

    public static void reopenLink() {
        synchronized (LOCK) {
            if (session == null) return;
            linkOpen = true;
        }
        push(json(3, 1, "sub_type", 1));
    }

    public static void push(JsonObject line) {
        String text = line.toString();
        OUT.execute(new Runnable() { @Override public void run() { deliver(text); } });
    }

    private static void pushLater(JsonObject line, long delayMs) {
        String text = line.toString();
        OUT.schedule(new Runnable() { @Override public void run() { deliver(text); } }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static boolean servesGateway(String host) {
        if (host == null || host.isEmpty()) return false;
        String domain = Backend.domain();
        if (domain == null || domain.startsWith("localhost:")) return true;
        String h = host.toLowerCase();
        return h.equals(domain) || h.endsWith("." + domain);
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

    /** Waits for the app's callback handler (startKeepLive makes it asynchronously). */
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
