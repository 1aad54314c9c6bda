// Stands in for the game room server behind libproto-jni's GRoomJNI ("who is the spy",
// callback_type 19), with the game by the rules the client shows; stakes and records in
// SpyRoutes.Store. The app's account hears through ProtoInterface.callbackProto; another account
// driven by a test (joinAs, readyAs, ...) gets its lines in an inbox (received).
package JNI.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.Account;
import standin.Backend;
import standin.SpyRoutes;
import standin.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.Comparator;
import java.util.concurrent.ThreadFactory;
import java.util.function.IntSupplier;

public final class GameServer {

    static final int SEATS = 6;
    static final int MIN_PLAYERS = 3;
    static final int ROOM_FULL = 200;
    static final int NO_ROOM = 404;
    static final int NOT_LOGGED_IN = 401;
    static final int GOLD_NOT_ENOUGH = 10022;
    static final int STATUS_READY = 2;
    static final int STATUS_OUT = 4;
    static final long SPEAK_MS = 22_000;
    static final long VOTE_MS = 16_000;

    private static final Object LOCK = new Object();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Random RANDOM = new Random();

    private static final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private static final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private static final Map<String, String> pending = new LinkedHashMap<>();
    private static State state;
    private static int nextRoom = 60001;
    private static int nextGame = 1;

    static {
        SpyRoutes.playersOnline = new IntSupplier() { @Override public int getAsInt() { return GameServer.playersInRooms(); } };
    }

    private static final class Session {
        final Account account;
        final JsonObject propers = new JsonObject();
        final List<JsonObject> inbox = new ArrayList<>();
        Room room;
        int exclude;
        int status;
        boolean spy;
        String word;
        int vote = -1;

        Session(Account account) {
            this.account = account;
        }
    }

    private static final class Room {
        int id;
        int owner;
        int type;
        final int[] seats = new int[SEATS];
        final List<Session> audience = new ArrayList<>();
        String stage = "";
        int gid;
        String civilianWord;
        String spyWord;
        final List<Integer> speakers = new ArrayList<>();
        int speaker = -1;
        List<Integer> pk;
        boolean pkRound;
        long stageAt;
        int timer;
    }

    private GameServer() {
    }

    static void setProper(String key, String value) {
        synchronized (LOCK) {
            pending.put(key, value == null ? "" : value);
        }
    }

    static void setPropers() {
        Account me = ProtoServer.current();
        if (me == null) return;
        synchronized (LOCK) {
            Session s = session(me);
            for (Map.Entry<String, String> e : pending.entrySet()) s.propers.addProperty(e.getKey(), e.getValue());
            pending.clear();
        }
    }

    static boolean create(String host, String device, int uid, String token, String nick, String avatar) {
        Account me = Backend.state().checkToken(uid, token);
        Account app = ProtoServer.current();
        synchronized (LOCK) {
            if (me == null) {
                ProtoServer.push(error(NOT_LOGGED_IN, "Please log in again"));
                return true;
            }
            Session s = session(me);
            Room room = newRoom(me.uid, 1);
            enter(s, room, nick, avatar, app);
        }
        return true;
    }

    static boolean join(String host, String device, int uid, String token, String nick, String avatar, int roomId) {
        Account me = Backend.state().checkToken(uid, token);
        Account app = ProtoServer.current();
        if (me == null) {
            ProtoServer.push(error(NOT_LOGGED_IN, "Please log in again"));
            return true;
        }
        synchronized (LOCK) {
            join(session(me), roomId, nick, avatar, app);
        }
        return true;
    }

    static boolean leave() {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            if (s == null || s.room == null) return false;
            leave(s, me);
            return true;
        }
    }

    static void setExclude(int roomId) {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            if (me != null) session(me).exclude = roomId;
        }
    }

    static boolean ready() {
        Account me = ProtoServer.current();
        return me != null && ready(me.uid, me);
    }

    static boolean cancelReady() {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (LOCK) {
            Session s = sessions.get(me.uid);
            Room room = s == null ? null : s.room;
            if (room == null || !room.stage.isEmpty() || s.status != STATUS_READY) return false;
            s.status = 0;
            JsonObject o = line(722);
            o.addProperty("uid", me.uid);
            toRoom(room, o, me, null);
            return true;
        }
    }

    static boolean speakOver() {
        Account me = ProtoServer.current();
        return me != null && speakOver(me.uid, me);
    }

    static boolean vote(int uid) {
        Account me = ProtoServer.current();
        return me != null && vote(me.uid, uid, me);
    }

    static boolean sendText(int to, String text) {
        Account me = ProtoServer.current();
        return me != null && sendText(me.uid, to, text, me);
    }

    static boolean kick(int uid) {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (LOCK) {
            Session op = sessions.get(me.uid);
            Room room = op == null ? null : op.room;
            Session target = sessions.get(uid);
            if (room == null || room.owner != me.uid || !room.stage.isEmpty() || target == null || target.room != room || uid == me.uid) return false;
            JsonObject o = line(624);
            o.addProperty("op", me.uid);
            o.addProperty("user", uid);
            deliver(target, o, me);
            removeFromRoom(target, me);
            return true;
        }
    }

    static boolean changeRoomType(int type) {
        Account me = ProtoServer.current();
        if (me == null) return false;
        synchronized (LOCK) {
            Session s = sessions.get(me.uid);
            if (s == null || s.room == null || s.room.owner != me.uid) return false;
            s.room.type = type;
            JsonObject o = line(725);
            o.addProperty("rescode", 0);
            o.addProperty("reason", "");
            deliver(s, o, me);
            return true;
        }
    }

    static boolean dynamicKey() {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            if (s == null || s.room == null) return false;
            JsonObject o = line(645);
            o.addProperty("rescode", 0);
            o.addProperty("dKey", State.randomHex(8));
            deliver(s, o, me);
            return true;
        }
    }

    static String roomInfo() {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            if (s == null || s.room == null) return "";
            Room r = s.room;
            JsonObject o = new JsonObject();
            o.addProperty("roomId", r.id);
            o.addProperty("name", "Spy room " + r.id);
            o.addProperty("owner", r.owner);
            o.addProperty("pic_url", "");
            o.addProperty("type", r.type);
            return o.toString();
        }
    }

    static String playerList() {
        Account me = ProtoServer.current();
        JsonArray list = new JsonArray();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            if (s != null && s.room != null) for (int uid : s.room.seats) list.add(uid);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o.toString();
    }

    static String userInfo(int uid) {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            Session u = sessions.get(uid);
            if (s == null || s.room == null || u == null || u.room != s.room) return "";
            return user(u).toString();
        }
    }

    static int state() {
        Account me = ProtoServer.current();
        synchronized (LOCK) {
            Session s = me == null ? null : sessions.get(me.uid);
            return s == null || s.room == null || s.room.stage.isEmpty() ? 0 : 1;
        }
    }

    public static void joinAs(int uid, int roomId) {
        Account a = Backend.state().account(uid);
        Account app = ProtoServer.current();
        synchronized (LOCK) {
            join(session(a), roomId, a.nick, a.headImg, app);
        }
    }

    public static boolean readyAs(int uid) {
        return ready(uid, ProtoServer.current());
    }

    public static boolean speakOverAs(int uid) {
        return speakOver(uid, ProtoServer.current());
    }

    public static boolean voteAs(int uid, int target) {
        return vote(uid, target, ProtoServer.current());
    }

    public static boolean sendTextAs(int uid, int to, String text) {
        return sendText(uid, to, text, ProtoServer.current());
    }

    public static String wordOf(int uid) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            return s == null ? null : s.word;
        }
    }

    public static int spyOf(int uid) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            if (s == null || s.room == null) return 0;
            for (int p : s.room.seats) {
                Session ps = sessions.get(p);
                if (p != 0 && ps != null && ps.spy) return p;
            }
            return 0;
        }
    }

    public static int speakerOf(int uid) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            Room r = s == null ? null : s.room;
            return r == null || !r.stage.endsWith("SPEAK") || r.speaker < 0 ? 0 : r.speakers.get(r.speaker);
        }
    }

    public static List<JsonObject> received(int uid) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            return s == null ? new ArrayList<>() : new ArrayList<>(s.inbox);
        }
    }

    private static void join(Session s, int roomId, String nick, String avatar, Account app) {
        Room room;
        if (roomId == 0) {
            room = null;
            for (Room r : rooms.values()) {
                if (r.type == 0 && r.id != s.exclude && r.stage.isEmpty() && free(r) >= 0) {
                    room = r;
                    break;
                }
            }
            if (room == null) room = newRoom(s.account.uid, 0);
        } else {
            room = rooms.get(roomId);
        }
        if (room == null) {
            deliver(s, error(NO_ROOM, "The room does not exist"), app);
        } else if (room.stage.isEmpty() && free(room) < 0 && seat(room, s.account.uid) < 0) {
            deliver(s, error(ROOM_FULL, "The room is full"), app);
        } else {
            enter(s, room, nick, avatar, app);
        }
    }

    private static Room newRoom(int owner, int type) {
        Room r = new Room();
        r.id = nextRoom++;
        r.owner = owner;
        r.type = type;
        rooms.put(r.id, r);
        return r;
    }

    /** Seated when a seat is free and no game runs, else in the audience; 600 to it, 711 to the rest. */
    private static void enter(Session s, Room room, String nick, String avatar, Account app) {
        if (s.room != null && s.room != room) leave(s, app);
        if (nick != null && !nick.isEmpty()) s.propers.addProperty("nick", nick);
        if (avatar != null) s.propers.addProperty("avatar", avatar);
        s.room = room;
        if (seat(room, s.account.uid) < 0) {
            s.status = 0;
            s.word = null;
            s.spy = false;
            int free = room.stage.isEmpty() ? free(room) : -1;
            if (free >= 0) room.seats[free] = s.account.uid;
            else if (!room.audience.contains(s)) room.audience.add(s);
        }
        JsonObject o = line(600);
        o.addProperty("roomId", room.id);
        o.addProperty("dKey", State.randomHex(8));
        JsonObject propers = new JsonObject();
        if (!room.stage.isEmpty()) {
            propers.addProperty("cur_stage", room.stage);
            propers.addProperty("word", s.word == null ? "" : s.word);
            propers.addProperty("cur_uid", room.speaker >= 0 && room.stage.endsWith("SPEAK") ? room.speakers.get(room.speaker) : 0);
            propers.addProperty("ptime", (int) ((System.currentTimeMillis() - room.stageAt) / 1000));
            if (room.pk != null) propers.addProperty("cur_uids", join(room.pk));
        }
        o.add("propers", propers);
        deliver(s, o, app);
        JsonObject joined = line(711);
        joined.addProperty("user", user(s).toString());
        toRoom(room, joined, app, s);
    }

    private static void leave(Session s, Account app) {
        Room room = s.room;
        JsonObject left = line(712);
        left.addProperty("user", user(s).toString());
        boolean playing = !room.stage.isEmpty() && seat(room, s.account.uid) >= 0 && s.status != STATUS_OUT;
        if (playing) {
            SpyRoutes.Store st = SpyRoutes.store();
            synchronized (Backend.state()) {
                st.count(s.account.uid, "runaway");
            }
            s.status = STATUS_OUT;
        }
        removeFromRoom(s, app);
        toRoom(room, left, app, null);
        if (playing) {
            if (s.spy) settle(room, 1, app);
            else if (alive(room).size() <= 2) settle(room, 2, app);
            else if (room.stage.endsWith("SPEAK") && room.speaker >= 0 && room.speakers.get(room.speaker) == s.account.uid) nextSpeaker(room, app);
            else if (room.stage.endsWith("VOTE")) maybeCount(room, app);
        }
    }

    private static void removeFromRoom(Session s, Account app) {
        Room room = s.room;
        int i = seat(room, s.account.uid);
        if (i >= 0) room.seats[i] = 0;
        room.audience.remove(s);
        s.room = null;
        s.status = 0;
        if (i >= 0 && room.stage.isEmpty()) room.speakers.remove(Integer.valueOf(s.account.uid));
        boolean empty = room.audience.isEmpty();
        for (int uid : room.seats) if (uid != 0) empty = false;
        if (empty) {
            rooms.remove(room.id);
        } else if (room.owner == s.account.uid) {
            for (int uid : room.seats) if (uid != 0) { room.owner = uid; break; }
        }
    }

    private static boolean ready(int uid, Account app) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            Room room = s == null ? null : s.room;
            if (room == null || !room.stage.isEmpty() || seat(room, uid) < 0) return false;
            if (s.status == STATUS_READY) return true;
            SpyRoutes.Store st = SpyRoutes.store();
            int gifted = 0;
            synchronized (Backend.state()) {
                if (st.gold(uid) < st.stake && !st.gifted.contains(uid)) {
                    st.gifted.add(uid);
                    gifted = st.giftGold;
                    st.addGold(uid, gifted);
                }
                if (st.gold(uid) < st.stake) {
                    JsonObject o = line(727);
                    o.addProperty("rescode", GOLD_NOT_ENOUGH);
                    o.addProperty("reason", "Not enough gold to play");
                    deliver(s, o, app);
                    return true;
                }
            }
            s.status = STATUS_READY;
            JsonObject ok = line(713);
            ok.addProperty("rescode", 0);
            ok.addProperty("reason", "");
            if (gifted > 0) {
                JsonObject p = new JsonObject();
                p.addProperty("gifted", gifted);
                ok.add("propers", p);
            }
            deliver(s, ok, app);
            JsonObject o = line(639);
            o.addProperty("opcode", uid);
            toRoom(room, o, app, s);
            maybeStart(room, app);
            return true;
        }
    }

    /** All seated players ready, at least MIN_PLAYERS: stakes, words (715, 724), the first speaker. */
    private static void maybeStart(Room room, Account app) {
        List<Integer> players = new ArrayList<>();
        for (int uid : room.seats) {
            if (uid == 0) continue;
            if (sessions.get(uid).status != STATUS_READY) return;
            players.add(uid);
        }
        if (players.size() < MIN_PLAYERS) return;
        SpyRoutes.Store st = SpyRoutes.store();
        JsonArray pair = st.words().get(RANDOM.nextInt(st.words().size())).getAsJsonArray();
        room.civilianWord = pair.get(0).getAsString();
        room.spyWord = pair.get(1).getAsString();
        int spy = players.get(RANDOM.nextInt(players.size()));
        room.gid = nextGame++;
        JsonObject game = new JsonObject();
        JsonArray ps = new JsonArray();
        synchronized (Backend.state()) {
            for (int uid : players) {
                st.addGold(uid, -st.stake);
                ps.add(uid);
            }
            game.add("players", ps);
            game.addProperty("civilian_word", room.civilianWord);
            game.addProperty("spy_word", room.spyWord);
            st.games.put(room.gid, game);
        }
        for (int uid : players) {
            Session s = sessions.get(uid);
            s.spy = uid == spy;
            s.word = s.spy ? room.spyWord : room.civilianWord;
            s.status = 0;
            s.vote = -1;
            JsonObject o = line(715);
            o.addProperty("word", s.word);
            deliver(s, o, app);
            deliver(s, line(724), app);
        }
        for (Session a : room.audience) deliver(a, line(724), app);
        room.pk = null;
        room.pkRound = false;
        startSpeaking(room, alive(room), app);
    }

    private static void startSpeaking(Room room, List<Integer> speakers, Account app) {
        room.stage = room.pkRound ? "PK_SPEAK" : "SPEAK";
        room.speakers.clear();
        room.speakers.addAll(speakers);
        room.speaker = -1;
        nextSpeaker(room, app);
    }

    private static void nextSpeaker(Room room, Account app) {
        room.speaker++;
        while (room.speaker < room.speakers.size() && !isAlive(room, room.speakers.get(room.speaker))) room.speaker++;
        if (room.speaker >= room.speakers.size()) {
            startVote(room, app);
            return;
        }
        room.stageAt = System.currentTimeMillis();
        int uid = room.speakers.get(room.speaker);
        JsonObject o = line(721);
        o.addProperty("uid", uid);
        toRoom(room, o, app, null);
        schedule(room, SPEAK_MS, new Runnable() {
            @Override
            public void run() {
                if (room.stage.endsWith("SPEAK") && room.speaker >= 0 && room.speaker < room.speakers.size() && room.speakers.get(room.speaker) == uid) nextSpeaker(room, app);
            }
        });
    }

    private static boolean speakOver(int uid, Account app) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            Room room = s == null ? null : s.room;
            if (room == null || !room.stage.endsWith("SPEAK") || room.speaker < 0 || room.speakers.get(room.speaker) != uid) return false;
            nextSpeaker(room, app);
            return true;
        }
    }

    private static void startVote(Room room, Account app) {
        room.stage = room.pkRound ? "PK_VOTE" : "VOTE";
        room.stageAt = System.currentTimeMillis();
        for (int uid : alive(room)) sessions.get(uid).vote = -1;
        toRoom(room, line(621), app, null);
        schedule(room, VOTE_MS, new Runnable() {
            @Override
            public void run() {
                if (room.stage.endsWith("VOTE")) count(room, app);
            }
        });
    }

    /** Who may vote: the players alive, but not the tied ones of a PK round. */
    private static List<Integer> voters(Room room) {
        List<Integer> out = new ArrayList<>();
        for (int uid : alive(room)) if (!room.pkRound || room.pk == null || !room.pk.contains(uid)) out.add(uid);
        return out;
    }

    private static boolean vote(int uid, int target, Account app) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            Room room = s == null ? null : s.room;
            if (room == null || !room.stage.endsWith("VOTE") || !voters(room).contains(uid) || s.vote >= 0) return false;
            if (target != 0) {
                boolean candidate = room.pkRound && room.pk != null ? room.pk.contains(target) : isAlive(room, target);
                if (!candidate || target == uid) return false;
            }
            s.vote = target;
            maybeCount(room, app);
            return true;
        }
    }

    private static void maybeCount(Room room, Account app) {
        for (int uid : voters(room)) if (sessions.get(uid).vote < 0) return;
        count(room, app);
    }

    /** 718: out (1), again (2) or the tied speak (3); then the winner when there is one. */
    private static void count(Room room, Account app) {
        Map<Integer, Integer> tally = new LinkedHashMap<>();
        JsonArray voteInfo = new JsonArray();
        for (int uid : voters(room)) {
            int v = Math.max(0, sessions.get(uid).vote);
            JsonObject vi = new JsonObject();
            vi.addProperty("uid", uid);
            vi.addProperty("vote", v);
            voteInfo.add(vi);
            if (v != 0) tally.put(v, tally.containsKey(v) ? tally.get(v) + 1 : 1);
        }
        int max = tally.isEmpty() ? 0 : Collections.max(tally.values());
        List<Integer> top = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : tally.entrySet()) if (e.getValue() == max) top.add(e.getKey());
        top.sort(new Comparator<Integer>() { @Override public int compare(Integer a, Integer b) { return seat(room, a) - seat(room, b); } });
        int result = max == 0 || top.size() > 1 && room.pkRound ? 2 : top.size() > 1 ? 3 : 1;
        JsonObject o = line(718);
        o.addProperty("result", result);
        o.addProperty("uids", (result == 2 ? new JsonArray() : array(top)).toString());
        o.addProperty("voteInfo", voteInfo.toString());
        if (result == 1) {
            Session out = sessions.get(top.get(0));
            out.status = STATUS_OUT;
            toRoom(room, o, app, null);
            if (out.spy) settle(room, 1, app);
            else if (alive(room).size() <= 2) settle(room, 2, app);
            else {
                room.pk = null;
                room.pkRound = false;
                startSpeaking(room, alive(room), app);
            }
        } else if (result == 3) {
            toRoom(room, o, app, null);
            room.pk = top;
            room.pkRound = true;
            startSpeaking(room, top, app);
        } else {
            toRoom(room, o, app, null);
            room.pk = null;
            room.pkRound = false;
            startSpeaking(room, alive(room), app);
        }
    }

    /** 720 to all: the winners (1 civilians, 2 the spy) share the stakes; records and gold kept. */
    private static void settle(Room room, int winSide, Account app) {
        SpyRoutes.Store st = SpyRoutes.store();
        JsonArray civilians = new JsonArray();
        JsonArray spies = new JsonArray();
        List<Integer> players = new ArrayList<>();
        JsonObject game = st.games.get(room.gid);
        if (game != null) for (int i = 0; i < game.getAsJsonArray("players").size(); i++) players.add(game.getAsJsonArray("players").get(i).getAsInt());
        List<Integer> winners = new ArrayList<>();
        for (int uid : players) {
            Session s = sessions.get(uid);
            boolean spy = s != null && s.spy;
            (spy ? spies : civilians).add(uid);
            if (spy == (winSide == 2)) winners.add(uid);
        }
        int winGold = winners.isEmpty() ? 0 : st.stake * players.size() / winners.size();
        synchronized (Backend.state()) {
            for (int uid : players) {
                boolean win = winners.contains(uid);
                st.count(uid, "total");
                st.count(uid, win ? "win" : "lose");
                if (win) st.addGold(uid, winGold);
            }
        }
        JsonObject o = line(720);
        o.addProperty("win_side", winSide);
        o.addProperty("civilian", civilians.toString());
        o.addProperty("spy", spies.toString());
        o.addProperty("civilian_word", room.civilianWord);
        o.addProperty("spy_word", room.spyWord);
        JsonObject p = new JsonObject();
        p.addProperty("gid", room.gid);
        p.addProperty("win_gold", winGold);
        p.addProperty("lose_gold", 0);
        o.add("propers", p);
        room.stage = "";
        room.speakers.clear();
        room.speaker = -1;
        room.pk = null;
        room.pkRound = false;
        room.timer++;
        for (int uid : room.seats) {
            Session s = sessions.get(uid);
            if (s != null) {
                s.status = 0;
                s.vote = -1;
            }
        }
        toRoom(room, o, app, null);
    }

    private static boolean sendText(int uid, int to, String text, Account app) {
        synchronized (LOCK) {
            Session s = sessions.get(uid);
            Room room = s == null ? null : s.room;
            if (room == null || text == null) return false;
            Session target = to == 0 ? null : sessions.get(to);
            JsonObject o = line(605);
            o.addProperty("msg", text);
            o.addProperty("from", user(s).toString());
            o.addProperty("to", target == null || target.room != room ? "{}" : user(target).toString());
            o.addProperty("timestamp", (int) (System.currentTimeMillis() / 1000));
            toRoom(room, o, app, s);
            return true;
        }
    }

    /** A backend reset starts over. */
    private static Session session(Account a) {
        State now = Backend.state();
        if (state != now) {
            state = now;
            sessions.clear();
            rooms.clear();
            pending.clear();
        }
        Session s = sessions.get(a.uid);
        if (s == null || s.account != a) {
            s = new Session(a);
            sessions.put(a.uid, s);
        }
        return s;
    }

    private static int playersInRooms() {
        synchronized (LOCK) {
            int n = 0;
            for (Session s : sessions.values()) if (s.room != null) n++;
            return n;
        }
    }

    private static void schedule(Room room, long ms, Runnable r) {
        int t = ++room.timer;
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (room.timer == t && rooms.containsValue(room)) r.run();
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    private static int free(Room r) {
        return seat(r, 0);
    }

    private static int seat(Room r, int uid) {
        for (int i = 0; i < SEATS; i++) if (r.seats[i] == uid) return i;
        return -1;
    }

    private static boolean isAlive(Room r, int uid) {
        Session s = sessions.get(uid);
        return uid != 0 && seat(r, uid) >= 0 && s != null && s.status != STATUS_OUT;
    }

    private static List<Integer> alive(Room r) {
        List<Integer> out = new ArrayList<>();
        for (int uid : r.seats) if (isAlive(r, uid)) out.add(uid);
        return out;
    }

    private static JsonObject user(Session s) {
        Account a = s.account;
        JsonObject u = new JsonObject();
        u.addProperty("uid", a.uid);
        u.addProperty("nick", a.nick);
        u.addProperty("name", a.nick);
        u.addProperty("avatar", a.headImg);
        u.addProperty("role", s.room != null && s.room.owner == a.uid ? 500 : 10);
        u.addProperty("gstatus", s.status);
        JsonObject p = new JsonObject();
        p.addProperty("sex", String.valueOf(a.sex));
        p.addProperty("avatar", a.headImg);
        for (Map.Entry<String, com.google.gson.JsonElement> e : s.propers.entrySet()) p.add(e.getKey(), e.getValue());
        int seat = s.room == null ? -1 : seat(s.room, a.uid);
        if (seat >= 0) p.addProperty("position", String.valueOf(seat));
        u.add("propers", p);
        return u;
    }

    private static void deliver(Session s, JsonObject line, Account app) {
        if (app != null && s.account.uid == app.uid) ProtoServer.push(line);
        else s.inbox.add(line.deepCopy());
    }

    private static void toRoom(Room room, JsonObject line, Account app, Session except) {
        for (Session s : sessions.values()) if (s.room == room && s != except) deliver(s, line, app);
    }

    private static JsonObject line(int method) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 19);
        o.addProperty("method", method);
        return o;
    }

    private static JsonObject error(int rescode, String reason) {
        JsonObject o = line(601);
        o.addProperty("rescode", rescode);
        o.addProperty("reason", reason);
        return o;
    }

    private static JsonArray array(List<Integer> uids) {
        JsonArray a = new JsonArray();
        for (int uid : uids) a.add(uid);
        return a;
    }

    private static String join(List<Integer> uids) {
        StringBuilder b = new StringBuilder();
        for (int uid : uids) b.append(b.length() == 0 ? "" : "|").append(uid);
        return b.toString();
    }
}
