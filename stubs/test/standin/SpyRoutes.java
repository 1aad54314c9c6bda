// Stands in for the backend's side of the game room ("who is the spy", SpyApiClient): a player's
// card, the gold (ingots) staked in games, the players in game rooms now, the coin-to-gold exchange,
// the focus cost and the gifts received in game rooms. Gold, game records and gifts live in Store;
// the game server (JNI.pack.GameServer) takes the stakes and pays the winners through it.
// Seed "spy": {gold:{uid:n}, stake, gift_gold, exchange:[{item, coin, gold}], words:[[civilian, spy]]}.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Function;

public final class SpyRoutes implements Backend.Route {

    static final int CODE_NO_ITEM = 10021;
    static final int CODE_NOT_ENOUGH_COIN = 10022;
    static final int CODE_NOT_PLAYED = 10023;

    /** Gold, game records {total, win, lose, runaway, flower, charm}, games and their words, gifts. */
    public static final class Store {
        public final Map<Integer, Integer> gold = new LinkedHashMap<>();
        public final Map<Integer, JsonObject> records = new LinkedHashMap<>();
        /** gid -> {players:[uid], civilian_word, spy_word}. */
        public final Map<Integer, JsonObject> games = new LinkedHashMap<>();
        /** Players given the free gold once. */
        public final Set<Integer> gifted = new HashSet<>();
        /** uid -> {gid -> {gid, name, num, charm}} gifts received in game rooms. */
        public final Map<Integer, Map<Integer, JsonObject>> gifts = new LinkedHashMap<>();
        public final int stake;
        public final int giftGold;
        private final JsonObject seed;

        Store(State s) {
            seed = State.object(s.seed, "spy");
            for (Map.Entry<String, JsonElement> e : State.object(seed, "gold").entrySet()) {
                gold.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
            }
            stake = State.intOf(seed, "stake", 20);
            giftGold = State.intOf(seed, "gift_gold", 50);
        }

        public JsonArray words() {
            return State.array(seed, "words");
        }

        public int gold(int uid) {
            return gold.getOrDefault(uid, 0);
        }

        /** Adds n (negative: takes, never below 0); the new balance. */
        public int addGold(int uid, int n) {
            int g = Math.max(0, gold(uid) + n);
            gold.put(uid, g);
            return g;
        }

        public JsonObject record(int uid) {
            return records.computeIfAbsent(uid, new Function<Integer, JsonObject>() {
                @Override
                public JsonObject apply(Integer k) {
                    JsonObject r = new JsonObject();
                    for (String key : new String[]{"total", "win", "lose", "runaway", "flower", "charm"}) r.addProperty(key, 0);
                    return r;
                }
            });
        }

        public void count(int uid, String key) {
            JsonObject r = record(uid);
            r.addProperty(key, r.get(key).getAsInt() + 1);
        }
    }

    /** The game server's count of players in game rooms (set by JNI.pack.GameServer). */
    public static volatile IntSupplier playersOnline = new IntSupplier() { @Override public int getAsInt() { return 0; } };

    public static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    static void register() {
        Backend.handler(new SpyRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        if (!List.of("SPY.GetUserInfo", "SPY.GetFocusCost", "SPY.GetGoldInfo", "SPY.GetTotalPlayers", "SPY.GetExchangeList", "SPY.ExchangeGold",
                "GetUserGiftStats").contains(a)) return null;
        Account me = AccountRoutes.auth(r, a.equals("SPY.GetUserInfo") ? "selfUid" : "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        JsonObject o = new JsonObject();
        if (a.equals("SPY.GetTotalPlayers")) {
            o.addProperty("total_user", playersOnline.getAsInt());
            return Reply.ok(o);
        }
        synchronized (s) {
            switch (a) {
                // SpyCardDialog: the player's card, with game_info and focus_value.
                case "SPY.GetUserInfo": {
                    Account u = s.account(r.getInt("uid", 0));
                    if (u == null) return AccountRoutes.badParam("No such user");
                    o = s.userJson(u, u == me);
                    o.add("game_info", store().record(u.uid).deepCopy());
                    o.addProperty("focus_value", focusValue(s, me.uid, u.uid));
                    return Reply.ok(o);
                }
                case "SPY.GetFocusCost":
                    o.addProperty("focus_value", focusValue(s, me.uid, r.getInt("focusUid", 0)));
                    return Reply.ok(o);
                case "SPY.GetGoldInfo":
                    o.add("gold", balance(store().gold(me.uid)));
                    return Reply.ok(o);
                case "SPY.GetExchangeList":
                    o.add("list", State.array(store().seed, "exchange").deepCopy());
                    o.add("wallet", wallet(me));
                    return Reply.ok(o);
                case "SPY.ExchangeGold": {
                    JsonObject item = null;
                    for (JsonElement e : State.array(store().seed, "exchange")) {
                        if (State.intOf(e.getAsJsonObject(), "item", 0) == r.getInt("item", 0)) item = e.getAsJsonObject();
                    }
                    if (item == null) return Reply.fail(CODE_NO_ITEM, "No such exchange item");
                    int coin = State.intOf(item, "coin", 0);
                    if (me.coin < coin) return Reply.fail(CODE_NOT_ENOUGH_COIN, "Not enough coins");
                    me.coin -= coin;
                    store().addGold(me.uid, State.intOf(item, "gold", 0));
                    return Reply.ok(wallet(me));
                }
                // GameGiftActivity (singerUid): the gifts received in game rooms.
                default: {
                    JsonArray list = new JsonArray();
                    int total = 0, charm = 0;
                    for (JsonObject g : store().gifts.getOrDefault(r.getInt("singerUid", 0), new LinkedHashMap<>()).values()) {
                        list.add(g.deepCopy());
                        total += State.intOf(g, "num", 0);
                        charm += State.intOf(g, "num", 0) * State.intOf(g, "charm", 0);
                    }
                    o.add("glist", list);
                    o.addProperty("total_num", total);
                    o.addProperty("total_charm", charm);
                    return Reply.ok(o);
                }
            }
        }
    }

    /** 0 self, 1 not followed, 2 followed one way, 3 both ways (KRoomUserInfo.Propers.focusValue). */
    private static int focusValue(State s, int me, int uid) {
        if (me == uid) return 0;
        if (!s.isFollowing(me, uid)) return 1;
        return s.isFollowing(uid, me) ? 3 : 2;
    }

    private static JsonObject balance(int n) {
        JsonObject b = new JsonObject();
        b.addProperty("balance", n);
        return b;
    }

    private static JsonObject wallet(Account me) {
        JsonObject w = new JsonObject();
        w.add("gold", balance(store().gold(me.uid)));
        w.add("coin", balance(me.coin));
        return w;
    }
}
