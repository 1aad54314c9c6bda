// Stands in for the backend's gift payments in K rooms and radio rooms: the sender and receiver
// must be in the room and the gift listed for its kind (WalletRoutes' "gifts", gtype 1 K room, 2
// radio); its price is taken in coins (too few: 10022), beans or a backpack entry (bid > 0), its
// charm goes to the receiver, and the room service (JNI.pack.RoomGiftServer) broadcasts the gift
// session once (push 628). Also red envelopes (coins in shares sent into a room, one share per
// account) and the star ranks of the gifts shown in rooms.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class KtvGiftRoutes implements Backend.Route {

    static final int GTYPE_KTV = 1;
    static final int GTYPE_RADIO = 2;
    static final int CODE_OPENED = 10051;
    static final int CODE_EMPTY = 10052;

    /** Gift sessions paid and not yet broadcast in the room, by session id; red envelopes by gmid. */
    public static final class Store {
        public final Map<String, JsonObject> sessions = new LinkedHashMap<>();
        /** gmid -> {gmid, rid, from, coins, shares, ts, opened: [{uid, coin, ts}]}. */
        public final Map<String, JsonObject> envelopes = new LinkedHashMap<>();

        Store(State s) {
        }
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    static void register() {
        Backend.handler(new KtvGiftRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        State s = Backend.state();
        JsonObject d = new JsonObject();
        switch (r.key()) {
            case "SendKTVGift":
                return send(r, GTYPE_KTV);
            case "sendRadioGift":
                return send(r, GTYPE_RADIO);
            // StarRankingListFragment: the rooms by the stars (charm) their gifts brought, and in one
            // room (rid) the senders by the stars they gave; gifts broadcast in the room count.
            case "GM.StarRank":
                return stars(null);
            case "GM.StarContriRank":
                return stars(r.getInt("rid", 0));
            // The personal open link of a red envelope (KGiftMoney.url): a share once per account.
            case "GM.Open": {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                synchronized (s) {
                    JsonObject gm = store().envelopes.get(r.get("gmid", ""));
                    if (gm == null) return AccountRoutes.badParam("This red envelope does not exist");
                    JsonArray opened = State.array(gm, "opened");
                    for (JsonElement e : opened) if (State.intOf(e.getAsJsonObject(), "uid", 0) == me.uid) return Reply.fail(CODE_OPENED, "You have already opened this red envelope");
                    int left = State.intOf(gm, "shares", 0) - opened.size();
                    if (left <= 0) return Reply.fail(CODE_EMPTY, "This red envelope is empty");
                    int taken = 0;
                    for (JsonElement e : opened) taken += State.intOf(e.getAsJsonObject(), "coin", 0);
                    int coin = left == 1 ? State.intOf(gm, "coins", 0) - taken : State.intOf(gm, "coins", 0) / State.intOf(gm, "shares", 1);
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", me.uid);
                    o.addProperty("coin", coin);
                    o.addProperty("ts", System.currentTimeMillis() / 1000);
                    opened.add(o);
                    me.coin += coin;
                    d.addProperty("coin", coin);
                    return Reply.ok(d);
                }
            }
            // RedEnvelopeDialog's details: {num, remain, usetime (s from sending to the last open), list}.
            case "GM.GetGMOpenDetail":
                synchronized (s) {
                    JsonObject gm = store().envelopes.get(r.get("gmid", ""));
                    if (gm == null) return AccountRoutes.badParam("This red envelope does not exist");
                    JsonArray opened = State.array(gm, "opened");
                    JsonArray list = new JsonArray();
                    long last = State.intOf(gm, "ts", 0);
                    for (JsonElement e : opened) {
                        JsonObject o = e.getAsJsonObject();
                        Account a = s.account(State.intOf(o, "uid", 0));
                        JsonObject u = new JsonObject();
                        u.addProperty("uid", a.uid);
                        u.addProperty("nick", a.nick);
                        u.addProperty("headImg", a.headImg);
                        JsonObject row = new JsonObject();
                        row.addProperty("ts", o.get("ts").getAsLong());
                        row.addProperty("coin", State.intOf(o, "coin", 0));
                        row.add("uinfo", u);
                        list.add(row);
                        last = o.get("ts").getAsLong();
                    }
                    d.addProperty("num", State.intOf(gm, "shares", 0));
                    d.addProperty("remain", State.intOf(gm, "shares", 0) - opened.size());
                    d.addProperty("usetime", last - State.intOf(gm, "ts", 0));
                    d.add("list", list);
                    return Reply.ok(d);
                }
        }
        return null;
    }

    /**
     * A red envelope of coins in shares, sent by an account in room rid: its coins are taken
     * (null when it has too few) and it waits to be opened.
     */
    public static JsonObject sendRedEnvelope(Account from, int rid, int coins, int shares) {
        State s = Backend.state();
        synchronized (s) {
            if (from == null || shares < 1 || coins < shares || from.coin < coins) return null;
            from.coin -= coins;
            JsonObject gm = new JsonObject();
            gm.addProperty("gmid", State.randomHex(6));
            gm.addProperty("rid", rid);
            gm.addProperty("from", from.uid);
            gm.addProperty("coins", coins);
            gm.addProperty("shares", shares);
            gm.addProperty("ts", (int) (System.currentTimeMillis() / 1000));
            gm.add("opened", new JsonArray());
            store().envelopes.put(gm.get("gmid").getAsString(), gm);
            return gm;
        }
    }

    /** The envelopes of room rid with shares left. */
    public static List<JsonObject> openEnvelopes(int rid) {
        State s = Backend.state();
        synchronized (s) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject gm : store().envelopes.values()) {
                if (State.intOf(gm, "rid", 0) == rid && State.array(gm, "opened").size() < State.intOf(gm, "shares", 0)) list.add(gm);
            }
            return list;
        }
    }

    /** The personal link that opens an envelope for an account. */
    public static String openUrl(JsonObject gm, Account a) {
        String d = Backend.domain();
        String host = d == null || d.startsWith("localhost:") ? d : "act." + d;
        return "http://" + host + "/index.php?action=GM.Open&gmid=" + gm.get("gmid").getAsString() + "&uid=" + a.uid + "&token=" + a.token;
    }

    private static Reply stars(Integer rid) {
        State s = Backend.state();
        synchronized (s) {
            final Map<Integer, Integer> stars = new LinkedHashMap<>();
            for (JsonObject g : store().sessions.values()) {
                if (!g.has("sent") || rid != null && State.intOf(g, "rid", 0) != rid) continue;
                int key = State.intOf(g, rid == null ? "rid" : "from", 0);
                stars.put(key, stars.getOrDefault(key, 0) + State.intOf(g, "total_charm", 0));
            }
            List<Integer> keys = new ArrayList<>(stars.keySet());
            keys.sort(new Comparator<Integer>() { @Override public int compare(Integer x, Integer y) { return stars.get(y) - stars.get(x); } });
            JsonArray a = new JsonArray();
            for (int key : keys) {
                JsonObject o = new JsonObject();
                if (rid == null) {
                    JsonObject room = null;
                    for (JsonObject m : MainRoutes.rooms(s)) if (State.intOf(m, "rid", 0) == key) room = m;
                    o.addProperty("rid", key);
                    o.addProperty("rname", room == null ? "" : State.strOf(room, "rname", ""));
                    o.addProperty("pic_url", room == null ? "" : State.strOf(room, "pic_url", ""));
                } else {
                    Account a2 = s.account(key);
                    o.addProperty("uid", a2.uid);
                    o.addProperty("nick", a2.nick);
                    o.addProperty("headImg", a2.headImg);
                }
                o.addProperty("star", stars.get(key));
                a.add(o);
            }
            return Reply.ok(a);
        }
    }

    /** The paid session of a gift from uid, taken once: null when unknown or already broadcast. */
    public static JsonObject takeSession(String sessionId, int fromUid) {
        State s = Backend.state();
        synchronized (s) {
            JsonObject g = store().sessions.get(sessionId);
            if (g == null || State.intOf(g, "from", 0) != fromUid || g.has("sent")) return null;
            g.addProperty("sent", true);
            return g;
        }
    }

    private static Reply send(Req r, int gtype) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        Object paid = pay(me, r.getInt("rid", 0), r.getInt("to", 0), r.getInt("mid", 0), r.getInt("gid", 0), r.getInt("qty", 0), r.getInt("bid", 0), gtype);
        if (paid instanceof Reply) return (Reply) paid;
        State s = Backend.state();
        synchronized (s) {
            JsonObject o = new JsonObject();
            o.addProperty("sessionId", ((JsonObject) paid).get("sessionId").getAsString());
            o.addProperty("coin", String.valueOf(WalletRoutes.beans(s, me.uid)));
            o.addProperty("walletBalance", me.coin);
            return Reply.ok(o);
        }
    }

    /** Another account in room rid pays for a gift to the singer to (as SendKTVGift): its session id, or null. */
    public static String giftAs(int uid, int rid, int to, int gid, int qty) {
        State s = Backend.state();
        int mid = 0;
        synchronized (s) {
            for (JsonObject o : MainRoutes.rooms(s)) {
                if (State.intOf(o, "rid", 0) != rid) continue;
                for (JsonElement e : State.array(o, "mic_queue")) if (State.intOf(e.getAsJsonObject(), "uid", 0) == to) mid = State.intOf(e.getAsJsonObject(), "song", 0);
            }
        }
        Object paid = pay(s.account(uid), rid, to, mid, gid, qty, 0, GTYPE_KTV);
        return paid instanceof JsonObject ? ((JsonObject) paid).get("sessionId").getAsString() : null;
    }

    /**
     * The gift checked and paid: the open session, or the refusal. A K room gift goes to the
     * singer of the song on the mic (mid), or in a PK round to either of its two singers.
     */
    private static Object pay(Account me, int rid, int to, int mid, int gid, int qty, int bid, int gtype) {
        State s = Backend.state();
        synchronized (s) {
            JsonObject room = null;
            for (JsonObject o : MainRoutes.rooms(s)) if (State.intOf(o, "rid", 0) == rid) room = o;
            if (room == null || !in(room, "users", me.uid)) return AccountRoutes.badParam("You are not in this room");
            if (to == me.uid) return AccountRoutes.badParam("You cannot send gifts to yourself");
            if (!in(room, "users", to)) return AccountRoutes.badParam("The user is not in the room");
            if (gtype == GTYPE_KTV) {
                JsonArray q = State.array(room, "mic_queue");
                boolean singing = false;
                for (int i = 0; i < Math.min(q.size(), State.intOf(room, "pk_status", 0) == 1 ? 2 : 1); i++) {
                    JsonObject item = q.get(i).getAsJsonObject();
                    singing |= State.intOf(item, "uid", 0) == to && (i > 0 || State.intOf(item, "song", 0) == mid);
                }
                if (!singing) return AccountRoutes.badParam("Nobody is singing this song now");
            }
            JsonObject g = WalletRoutes.gift(s, gid);
            boolean listed = false;
            if (g != null) for (JsonElement t : State.array(g, "gtypes")) listed |= t.getAsInt() == gtype;
            if (!listed) return Reply.fail(WalletRoutes.CODE_NO_GIFT, "This gift cannot be sent here");
            if (qty < 1) return AccountRoutes.badParam("qty");
            int price = State.intOf(g, "price", 0) * qty;
            if (bid > 0) {
                Reply refused = WalletRoutes.useBagGift(me, bid, gid, qty);
                if (refused != null) return refused;
            } else if ("bean".equals(State.strOf(g, "currency", "coin"))) {
                Map<Integer, Integer> held = WalletRoutes.store().beans;
                if (held.getOrDefault(me.uid, 0) < price) return Reply.fail(PeopleRoutes.CODE_NO_COINS, "Not enough beans");
                held.put(me.uid, held.getOrDefault(me.uid, 0) - price);
            } else {
                if (me.coin < price) return Reply.fail(PeopleRoutes.CODE_NO_COINS, "Not enough coins");
                me.coin -= price;
                me.wealth += price;
            }
            Account receiver = s.account(to);
            int charm = State.intOf(g, "charm", 0) * qty;
            receiver.charm += charm;
            String sessionId = State.randomHex(8);
            JsonObject session = g.deepCopy();
            session.remove("gtypes");
            session.addProperty("sessionId", sessionId);
            session.addProperty("from", me.uid);
            session.addProperty("to", to);
            session.addProperty("rid", State.intOf(room, "rid", 0));
            session.addProperty("qty", qty);
            session.addProperty("total_charm", charm);
            store().sessions.put(sessionId, session);
            return session;
        }
    }

    private static boolean in(JsonObject room, String key, int uid) {
        for (JsonElement e : State.array(room, key)) if (e.getAsInt() == uid) return true;
        return false;
    }
}
