// Stands in for the song-queue ("mic") service behind libproto-jni (KMicJNI, callback_type 18) in
// the K room joined through RoomServer: each seed room keeps "mic_queue"; its head is the song
// being sung. PK rooms (propers.pk): the first two songs sing against each other for a round.
// Another account driven by a test (joinQueueAs, ...) keeps its lines in an inbox.
package JNI.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Account;
import standin.Backend;
import standin.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

/**
 * Keeps each seeded room's song queue as JSON inside the shared backend state, filling it once
 * from "mic_queues" through the Store part, and accepts changes from either the current account or
 * a uid named by a test. When a song is added to an empty queue, or the head is removed, the next
 * song starts: a 701 line goes to the room and, outside PK mode, a single daemon clock thread
 * drops that song after its timeLong seconds, sending 707 and 709. In PK mode the first two songs
 * collect gift tickets for a timed round. After the round both songs are dropped, pk_winner is set
 * to the uid with more tickets (0 on a tie), and a 712 line with st 2 is sent. Lines meant for the
 * current account go through ProtoServer.push, while every other room member gets a deep copy in
 * its inbox, read back with received.
 */
public final class MicServer {

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "mic-clock");
            t.setDaemon(true);
            return t;
        }
    });

    static final class Store {
        int nextItem = 1;
        final Map<Integer, List<JsonObject>> inbox = new LinkedHashMap<>();

        /** Seed "mic_queues": the songs already queued. */
        Store(State s) {
            for (Map.Entry<String, JsonElement> e : State.object(s.seed, "mic_queues").entrySet()) {
                for (JsonElement r : State.array(s.seed, "rooms")) {
                    if (!String.valueOf(num(r.getAsJsonObject(), "rid")).equals(e.getKey())) continue;
                    JsonArray q = State.array(r.getAsJsonObject(), "mic_queue");
                    for (JsonElement i : e.getValue().getAsJsonArray()) {
                        JsonObject seed = i.getAsJsonObject();
                        JsonObject item = new JsonObject();
                        item.addProperty("id", nextItem++);
                        item.addProperty("uid", num(seed, "uid"));
                        item.addProperty("song", num(seed, "song"));
                        item.addProperty("time", num(seed, "timeLong"));
                        JsonObject p = new JsonObject();
                        p.addProperty("songName", str(seed, "songName"));
                        p.addProperty("lyricUrl", "");
                        p.addProperty("timeLong", num(seed, "timeLong"));
                        p.addProperty("video", 0);
                        p.addProperty("charm", 0);
                        item.add("propers", p);
                        q.add(item);
                    }
                }
            }
        }
    }

    private MicServer() {
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    static boolean joinQueue(int song, int video, String songName, String lyricUrl, int seconds) {
        Account me = ProtoServer.current();
        return me != null && order(me, myRoom(), song, video, songName, lyricUrl, seconds);
    }

    static boolean removeItem(int id, int op) {
        Account me = ProtoServer.current();
        return me != null && remove(me, myRoom(), id);
    }

    static boolean syncList() {
        JsonObject room = myRoom();
        if (room == null) return false;
        ProtoServer.push(listLine(room));
        return true;
    }

    static String itemList() {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        JsonObject room = myRoom();
        if (room != null) {
            List<JsonObject> q = queue(room);
            // a queue seeded before anyone watched starts its first song now
            if (!q.isEmpty() && !q.get(0).getAsJsonObject("propers").has("start")) startHead(room);
            RadioServer.count(room);
            for (JsonObject item : q) a.add(withUser(room, item));
        }
        o.add("itemlist", a);
        return o.toString();
    }

    static String item(int id) {
        JsonObject room = myRoom();
        JsonObject item = room == null ? null : find(room, id);
        if (item == null) return "";
        JsonObject o = new JsonObject();
        o.addProperty("item", withUser(room, item).toString());
        return o.toString();
    }

    static int curItemId() {
        JsonObject room = myRoom();
        List<JsonObject> q = room == null ? new ArrayList<>() : queue(room);
        return q.isEmpty() ? 0 : num(q.get(0), "id");
    }

    static int creator(int id) {
        JsonObject room = myRoom();
        JsonObject item = room == null ? null : find(room, id);
        return item == null ? 0 : num(item, "uid");
    }

    static int preSendGift() {
        Account me = ProtoServer.current();
        JsonObject room = myRoom();
        if (me == null || room == null || queue(room).isEmpty()) return -1;
        return num(queue(room).get(0), "uid") == me.uid ? -1 : 0;
    }

    public static boolean joinQueueAs(int uid, int rid, int song, String songName, int seconds) {
        return order(Backend.state().account(uid), room(rid), song, 0, songName, "", seconds);
    }

    public static boolean endSongAs(int uid, int rid) {
        JsonObject room = room(rid);
        List<JsonObject> q = room == null ? new ArrayList<>() : queue(room);
        return !q.isEmpty() && num(q.get(0), "uid") == uid && remove(Backend.state().account(uid), room, num(q.get(0), "id"));
    }

    public static List<JsonObject> received(int uid) {
        Store st = store();
        synchronized (st) {
            return new ArrayList<>(st.inbox.getOrDefault(uid, new ArrayList<>()));
        }
    }

    private static boolean order(Account a, JsonObject room, int song, int video, String songName, String lyricUrl, int seconds) {
        if (a == null || room == null || !in(room, a.uid) || song <= 0) return false;
        boolean starts;
        synchronized (Backend.state()) {
            JsonArray q = State.array(room, "mic_queue");
            for (JsonElement e : q) {
                if (num(e.getAsJsonObject(), "uid") == a.uid && num(e.getAsJsonObject(), "song") == song) return false;
            }
            JsonObject item = new JsonObject();
            Store st = store();
            synchronized (st) {
                item.addProperty("id", st.nextItem++);
            }
            item.addProperty("uid", a.uid);
            item.addProperty("song", song);
            item.addProperty("time", Math.max(0, seconds));
            JsonObject p = new JsonObject();
            p.addProperty("songName", songName == null ? "" : songName);
            p.addProperty("lyricUrl", lyricUrl == null ? "" : lyricUrl);
            p.addProperty("timeLong", Math.max(0, seconds));
            p.addProperty("video", video);
            p.addProperty("charm", 0);
            item.add("propers", p);
            q.add(item);
            starts = q.size() == 1;
        }
        toRoom(room, listLine(room));
        if (starts) startHead(room);
        return true;
    }

    private static boolean remove(Account op, JsonObject room, int id) {
        if (op == null || room == null) return false;
        boolean wasHead;
        JsonObject item;
        synchronized (Backend.state()) {
            item = find(room, id);
            if (item == null) return false;
            int owner = num(item, "uid");
            if (owner != op.uid && !isAdmin(room, op.uid)) return false;
            wasHead = curId(room) == id;
            State.array(room, "mic_queue").remove(item);
        }
        if (wasHead) finish(room, item, op);
        toRoom(room, listLine(room));
        if (wasHead && !queue(room).isEmpty()) startHead(room);
        return true;
    }

    /** 701 to all; its end is due after its length. */
    private static void startHead(JsonObject room) {
        JsonObject head;
        synchronized (Backend.state()) {
            List<JsonObject> q = queue(room);
            if (q.isEmpty()) return;
            head = q.get(0);
            head.getAsJsonObject("propers").addProperty("start", (int) (System.currentTimeMillis() / 1000));
        }
        JsonObject o = line(701);
        o.addProperty("kMicItem", withUser(room, head).toString());
        o.addProperty("order", 0);
        toRoom(room, o);
        int seconds = num(State.object(room, "propers"), "pk") == 1 ? 0 : num(head.getAsJsonObject("propers"), "timeLong");
        int id = num(head, "id");
        State state = Backend.state();
        if (seconds > 0) CLOCK.schedule(new Runnable() {
            @Override
            public void run() {
                if (Backend.state() != state || curId(room) != id) return;
                synchronized (state) {
                    State.array(room, "mic_queue").remove(head);
                }
                finish(room, head, null);
                toRoom(room, listLine(room));
                if (!queue(room).isEmpty()) startHead(room);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /** 707 and the song's report (709) to all; op null = its time was up. */
    private static void finish(JsonObject room, JsonObject item, Account op) {
        JsonObject end = line(707);
        end.addProperty("micId", num(item, "id"));
        toRoom(room, end);
        Account singer = Backend.state().account(num(item, "uid"));
        JsonObject p = item.getAsJsonObject("propers");
        JsonObject o = line(709);
        o.addProperty("itemId", num(item, "id"));
        o.addProperty("singerInfo", user(room, singer).toString());
        o.addProperty("charm", num(p, "charm"));
        o.addProperty("opcode", op == null ? 0 : 2);
        o.addProperty("opUInfo", (op == null ? new JsonObject() : user(room, op)).toString());
        o.addProperty("sname", str(p, "songName"));
        JsonObject rp = new JsonObject();
        rp.addProperty("timelong", (int) (System.currentTimeMillis() / 1000) - num(p, "start"));
        rp.addProperty("watch_user", State.array(room, "users").size());
        rp.addProperty("video", num(p, "video"));
        o.add("propers", rp);
        toRoom(room, o);
    }

    static void addCharm(JsonObject room, int to, int charm) {
        synchronized (Backend.state()) {
            List<JsonObject> q = queue(room);
            if (q.isEmpty() || num(q.get(0), "uid") != to) return;
            JsonObject p = q.get(0).getAsJsonObject("propers");
            p.addProperty("charm", num(p, "charm") + charm);
        }
    }

    /** switchPK: 627 to all. */
    static boolean switchPK(int on) {
        Account me = ProtoServer.current();
        return me != null && switchPK(me, myRoom(), on);
    }

    public static boolean switchPKAs(int uid, int rid, int on) {
        return switchPK(Backend.state().account(uid), room(rid), on);
    }

    private static boolean switchPK(Account op, JsonObject room, int on) {
        if (op == null || room == null || !isAdmin(room, op.uid) || num(room, "pk_status") == 1) return false;
        synchronized (Backend.state()) {
            State.object(room, "propers").addProperty("pk", on == 0 ? 0 : 1);
        }
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 17);
        o.addProperty("method", 627);
        o.addProperty("switchOn", on == 0 ? 0 : 1);
        o.addProperty("ret", 0);
        toRoom(room, o);
        return true;
    }

    static int pkStatus() {
        JsonObject room = myRoom();
        return room == null ? 0 : num(room, "pk_status");
    }

    static String pkItems() {
        JsonObject room = myRoom();
        return room == null ? "[]" : pkPair(room).toString();
    }

    /** start(0): a PK round; gifts count as tickets, the one with more wins (712). */
    static boolean startPK(int seconds) {
        Account me = ProtoServer.current();
        return me != null && startPK(me, myRoom(), seconds <= 0 ? PK_SECONDS : seconds);
    }

    public static boolean startPKAs(int uid, int rid, int seconds) {
        return startPK(Backend.state().account(uid), room(rid), seconds);
    }

    static final int PK_SECONDS = 30;

    private static boolean startPK(Account op, JsonObject room, int seconds) {
        if (op == null || room == null || num(State.object(room, "propers"), "pk") != 1 || num(room, "pk_status") == 1) return false;
        List<JsonObject> q = queue(room);
        if (q.size() < 2) return false;
        int a = num(q.get(0), "uid");
        int b = num(q.get(1), "uid");
        if (!isAdmin(room, op.uid) && op.uid != a && op.uid != b) return false;
        synchronized (Backend.state()) {
            room.addProperty("pk_status", 1);
            for (int i = 0; i < 2; i++) q.get(i).getAsJsonObject("propers").addProperty("ticket", "0");
        }
        toRoom(room, pkLine(room, 1));
        State state = Backend.state();
        CLOCK.schedule(new Runnable() {
            @Override
            public void run() {
                if (Backend.state() != state) return;
                JsonObject result;
                List<JsonObject> pair = queue(room).subList(0, 2);
                synchronized (state) {
                    room.addProperty("pk_status", 0);
                    int ta = Integer.parseInt(str(pair.get(0).getAsJsonObject("propers"), "ticket"));
                    int tb = Integer.parseInt(str(pair.get(1).getAsJsonObject("propers"), "ticket"));
                    room.addProperty("pk_winner", ta == tb ? 0 : num(pair.get(ta > tb ? 0 : 1), "uid"));
                    result = pkLine(room, 2);
                    State.array(room, "mic_queue").remove(pair.get(0));
                    State.array(room, "mic_queue").remove(pair.get(1));
                }
                toRoom(room, result);
                finish(room, pair.get(0), null);
                finish(room, pair.get(1), null);
                toRoom(room, listLine(room));
                if (!queue(room).isEmpty()) startHead(room);
            }
        }, seconds, TimeUnit.SECONDS);
        return true;
    }

    static void addTickets(JsonObject room, int to, int charm) {
        if (num(room, "pk_status") != 1) return;
        synchronized (Backend.state()) {
            List<JsonObject> q = queue(room);
            for (int i = 0; i < Math.min(2, q.size()); i++) {
                JsonObject p = q.get(i).getAsJsonObject("propers");
                if (num(q.get(i), "uid") == to) p.addProperty("ticket", String.valueOf(Integer.parseInt(str(p, "ticket")) + charm));
            }
        }
        toRoom(room, pkLine(room, 1));
    }

    private static JsonArray pkPair(JsonObject room) {
        JsonArray a = new JsonArray();
        if (num(State.object(room, "propers"), "pk") != 1) return a;
        List<JsonObject> q = queue(room);
        for (int i = 0; i < Math.min(2, q.size()); i++) a.add(withUser(room, q.get(i)));
        return a;
    }

    private static JsonObject pkLine(JsonObject room, int st) {
        JsonArray next = new JsonArray();
        List<JsonObject> q = queue(room);
        for (int i = 2; i < q.size(); i++) next.add(withUser(room, q.get(i)));
        JsonObject o = line(712);
        o.addProperty("st", st);
        o.addProperty("pklist", pkPair(room).toString());
        o.addProperty("next_pklist", next.toString());
        return o;
    }

    private static JsonObject listLine(JsonObject room) {
        JsonArray a = new JsonArray();
        for (JsonObject item : queue(room)) a.add(withUser(room, item));
        JsonObject o = line(711);
        o.addProperty("st", a.size() == 0 || num(State.object(room, "propers"), "pk") != 1 ? 0 : 1);
        o.addProperty("pklist", a.toString());
        return o;
    }

    private static JsonObject withUser(JsonObject room, JsonObject item) {
        JsonObject o = item.deepCopy();
        Account a = Backend.state().account(num(item, "uid"));
        if (a != null) o.add("userInfo", user(room, a));
        return o;
    }

    static JsonObject user(JsonObject room, Account a) {
        String s = RoomServer.kUserInfo(a.uid);
        if (s != null && !s.isEmpty()) return JsonParser.parseString(s).getAsJsonObject();
        JsonObject u = new JsonObject();
        u.addProperty("uid", a.uid);
        u.addProperty("nick", a.nick);
        u.addProperty("name", a.nick);
        u.addProperty("role", 10);
        JsonObject p = new JsonObject();
        p.addProperty("avatar", a.headImg);
        p.addProperty("sex", String.valueOf(a.sex));
        u.add("propers", p);
        return u;
    }

    static List<JsonObject> queue(JsonObject room) {
        store();
        synchronized (Backend.state()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : State.array(room, "mic_queue")) list.add(e.getAsJsonObject());
            return list;
        }
    }

    private static int curId(JsonObject room) {
        List<JsonObject> q = queue(room);
        return q.isEmpty() ? 0 : num(q.get(0), "id");
    }

    private static JsonObject find(JsonObject room, int id) {
        for (JsonObject item : queue(room)) if (num(item, "id") == id) return item;
        return null;
    }

    private static boolean isAdmin(JsonObject room, int uid) {
        if (num(room, "owner") == uid) return true;
        for (JsonElement e : State.array(room, "admins")) if (e.getAsInt() == uid) return true;
        return false;
    }

    static boolean in(JsonObject room, int uid) {
        synchronized (Backend.state()) {
            for (JsonElement u : State.array(room, "users")) if (u.getAsInt() == uid) return true;
            return false;
        }
    }

    static JsonObject room(int rid) {
        synchronized (Backend.state()) {
            for (JsonElement e : State.array(Backend.state().seed, "rooms")) if (num(e.getAsJsonObject(), "rid") == rid) return e.getAsJsonObject();
            return null;
        }
    }

    static JsonObject myRoom() {
        String info = RoomServer.kRoomInfo();
        return info == null || info.isEmpty() ? null : room(num(JsonParser.parseString(info).getAsJsonObject(), "roomId"));
    }

    static void toRoom(JsonObject room, JsonObject line) {
        Account me = ProtoServer.current();
        List<Integer> uids = new ArrayList<>();
        synchronized (Backend.state()) {
            for (JsonElement u : State.array(room, "users")) uids.add(u.getAsInt());
        }
        Store st = store();
        for (int uid : uids) {
            if (me != null && me.uid == uid) ProtoServer.push(line);
            else synchronized (st) {
                st.inbox.computeIfAbsent(uid, new Function<Integer, List<JsonObject>>() { @Override public List<JsonObject> apply(Integer k) { return new ArrayList<>(); } }).add(line.deepCopy());
            }
        }
    }

    static int num(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : 0;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    static void toUser(int uid, JsonObject line) {
        Account me = ProtoServer.current();
        if (me != null && me.uid == uid) {
            ProtoServer.push(line);
            return;
        }
        Store st = store();
        synchronized (st) {
            st.inbox.computeIfAbsent(uid, new Function<Integer, List<JsonObject>>() { @Override public List<JsonObject> apply(Integer k) { return new ArrayList<>(); } }).add(line.deepCopy());
        }
    }

    private static JsonObject line(int method) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 18);
        o.addProperty("method", method);
        return o;
    }
}
