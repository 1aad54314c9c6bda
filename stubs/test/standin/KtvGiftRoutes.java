// Stands in for the backend's gift payments in K rooms and radio rooms: SendKTVGift (a gift to the
// singer on the mic, for the song being sung: rid, to, mid, gid, qty, bid) and sendRadioGift (a
// gift to someone in the room: rid, to, gid, qty, bid). Both need the sender and the receiver in
// the room (its "users") and a gift listed for the room kind (WalletRoutes' "gifts", gtype 1 K
// room, 2 radio); they take its price in coins (Account.coin; too few: code 10022), beans, or one
// of a backpack entry (bid > 0, WalletRoutes.useBagGift), add its charm to the receiver
// (Account.charm) and open a gift session that the room service (JNI.pack.RoomGiftServer)
// broadcasts once (push 628). response_data {sessionId, coin (beans, as text), walletBalance}.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KtvGiftRoutes {

    static final int GTYPE_KTV = 1;
    static final int GTYPE_RADIO = 2;

    /** Gift sessions paid and not yet broadcast in the room, by session id. */
    public static final class Store {
        public final Map<String, JsonObject> sessions = new LinkedHashMap<>();

        Store(State s) {
        }
    }

    private KtvGiftRoutes() {
    }

    static Store store() {
        return Backend.state().part(Store.class, Store::new);
    }

    static void register() {
        Backend.action("SendKTVGift", r -> send(r, GTYPE_KTV));
        Backend.action("sendRadioGift", r -> send(r, GTYPE_RADIO));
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
        State s = Backend.state();
        synchronized (s) {
            JsonObject room = null;
            for (JsonObject o : MainRoutes.rooms(s)) if (State.intOf(o, "rid", 0) == r.getInt("rid", 0)) room = o;
            int to = r.getInt("to", 0);
            if (room == null || !in(room, "users", me.uid)) return AccountRoutes.badParam("You are not in this room");
            if (to == me.uid) return AccountRoutes.badParam("You cannot send gifts to yourself");
            if (!in(room, "users", to)) return AccountRoutes.badParam("The user is not in the room");
            if (gtype == GTYPE_KTV) {
                JsonArray q = State.array(room, "mic_queue");
                JsonObject head = q.size() == 0 ? null : q.get(0).getAsJsonObject();
                if (head == null || State.intOf(head, "uid", 0) != to || State.intOf(head, "song", 0) != r.getInt("mid", 0)) {
                    return AccountRoutes.badParam("Nobody is singing this song now");
                }
            }
            int gid = r.getInt("gid", 0);
            int qty = r.getInt("qty", 0);
            JsonObject g = WalletRoutes.gift(s, gid);
            boolean listed = false;
            if (g != null) for (JsonElement t : State.array(g, "gtypes")) listed |= t.getAsInt() == gtype;
            if (!listed) return Reply.fail(WalletRoutes.CODE_NO_GIFT, "This gift cannot be sent here");
            if (qty < 1) return AccountRoutes.badParam("qty");
            int price = State.intOf(g, "price", 0) * qty;
            int bid = r.getInt("bid", 0);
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
            JsonObject o = new JsonObject();
            o.addProperty("sessionId", sessionId);
            o.addProperty("coin", String.valueOf(WalletRoutes.beans(s, me.uid)));
            o.addProperty("walletBalance", me.coin);
            return Reply.ok(o);
        }
    }

    private static boolean in(JsonObject room, String key, int uid) {
        for (JsonElement e : State.array(room, key)) if (e.getAsInt() == uid) return true;
        return false;
    }
}
