// Stands in for the backend's paid room barrage (SendBarrage, GiftSender.sendBarrage): a user in a
// K room (rtype "ktv") or radio room pays the seed "barrage_price" in coins (Account.coin; too
// few: code 10022) and gets a sessionId, which the room service stand-in (JNI.pack.RoomServer)
// accepts once with the barrage's text.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class KtvInfoRoutes {

    /** Paid barrages not yet shown: sessionId -> "uid:rid". */
    static final class Store {
        final Map<String, String> sessions = new LinkedHashMap<>();

        Store(State s) {
        }
    }

    private KtvInfoRoutes() {
    }

    static void register() {
        Backend.action("SendBarrage", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                int rid = r.getInt("rid", 0);
                State s = Backend.state();
                synchronized (s) {
                    JsonObject room = null;
                    for (JsonElement e : State.array(s.seed, "rooms")) {
                        if (State.intOf(e.getAsJsonObject(), "rid", 0) == rid) room = e.getAsJsonObject();
                    }
                    if (room == null || !State.array(room, "users").contains(new JsonPrimitive(me.uid))) return AccountRoutes.badParam("You are not in this room");
                    int price = s.seed.has("barrage_price") ? s.seed.get("barrage_price").getAsInt() : 0;
                    if (me.coin < price) return Reply.fail(PeopleRoutes.CODE_NO_COINS, "Not enough coins");
                    me.coin -= price;
                    String sessionId = State.randomHex(8);
                    store(s).sessions.put(sessionId, me.uid + ":" + rid);
                    JsonObject o = new JsonObject();
                    o.addProperty("sessionId", sessionId);
                    return Reply.ok(o);
                }
            }
        });
    }

    /** The room service takes a paid barrage once: true when sessionId is uid's, paid in room rid. */
    public static boolean takeBarrage(String sessionId, int uid, int rid) {
        State s = Backend.state();
        synchronized (s) {
            return (uid + ":" + rid).equals(store(s).sessions.remove(sessionId));
        }
    }

    private static Store store(State s) {
        return s.part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }
}
