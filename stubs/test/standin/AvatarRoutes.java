// Stands in for the avatar. REST service (/v1/...): the dress-up avatar of a user (user/*: created
// once with a gender and a sign, read by uid, sign and show flag editable, flowers, friends), the
// closet (dress/*: owned clothes and what is worn), the store (store/buy, store/gift: paid with
// Account.coin or the wallet's beans), materials and compounding (material/*), the rankings
// (rank/*), the silk bag (bag/*, task/GetDynamicMsg) and the wheel (wheel/*: prizes drawn at
// random, recorded and added). State in AvatarStore and Account.avatar; the catalogue and art are
// announced to the app in getConfigure's avatar_resource (configure()).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

final class AvatarRoutes {

    static final int CODE_NO_MONEY = 20010;
    static final int CODE_BAG_EMPTY = 20002;

    private AvatarRoutes() {
    }

    static AvatarStore store() {
        return AvatarStore.of(Backend.state());
    }

    /** getConfigure's avatar_resource: where the catalogue (config) and the art (imgResource) are. */
    static void configure(Req r, JsonObject config) {
        AvatarStore st = store();
        JsonObject res = new JsonObject();
        res.addProperty("config", Backend.staticUrl(r, st.configPath));
        res.addProperty("imgResource", Backend.staticUrl(r, st.resPath));
        res.addProperty("patch", "");
        config.add("avatar_resource", res);
    }

    private static int intOf(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    private static List<Integer> ids(Req r) {
        List<Integer> out = new ArrayList<>();
        for (String s : r.get("ids", "").split(",")) {
            if (!s.trim().isEmpty()) out.add(Integer.parseInt(s.trim()));
        }
        return out;
    }

    private static JsonObject userItem(State s, Account a, int score) {
        JsonObject o = s.userJson(a, false);
        o.addProperty("level", intOf(a.avatar, "level", 1));
        o.addProperty("gender", intOf(a.avatar, "gender", 0));
        o.addProperty("score", score);
        return o;
    }

    /** dress/own and dress/otherOwn: {type: [{id, type, lefttime, update_time}]}, unexpired only. */
    private static JsonObject owned(AvatarStore st, int uid) {
        JsonObject out = new JsonObject();
        long now = AvatarStore.now();
        for (Map.Entry<Integer, long[]> e : st.user(uid).owned.entrySet()) {
            if (e.getValue()[0] <= now) continue;
            JsonObject c = st.clothes.get(e.getKey());
            String type = String.valueOf(c == null ? 0 : c.get("type").getAsInt());
            JsonObject d = new JsonObject();
            d.addProperty("id", e.getKey());
            d.addProperty("type", Integer.parseInt(type));
            d.addProperty("lefttime", e.getValue()[0] - now);
            d.addProperty("update_time", e.getValue()[1]);
            if (!out.has(type)) out.add(type, new JsonArray());
            out.getAsJsonArray(type).add(d);
        }
        return out;
    }

    private static JsonArray materials(AvatarStore.User u) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, Integer> e : u.materials.entrySet()) {
            if (e.getValue() <= 0) continue;
            JsonObject m = new JsonObject();
            m.addProperty("id", e.getKey());
            m.addProperty("num", e.getValue());
            out.add(m);
        }
        return out;
    }

    /** Pays a price in coins (price_type 0, Account.coin) and beans (1); null when paid. */
    private static Reply pay(Account me, List<JsonObject> items) {
        int coins = 0, beans = 0;
        for (JsonObject c : items) {
            if (intOf(c, "price_type", 0) == 1) beans += intOf(c, "price", 0);
            else coins += intOf(c, "price", 0);
        }
        Map<Integer, Integer> wallet = WalletRoutes.store().beans;
        int have = wallet.getOrDefault(me.uid, 0);
        if (coins > me.coin || beans > have) return Reply.fail(CODE_NO_MONEY, "Not enough coins");
        me.coin -= coins;
        wallet.put(me.uid, have - beans);
        return null;
    }

    /** Adds a wheel prize or bag content to a user: beans, energy, clothes or material. */
    private static void award(AvatarStore st, Account a, int type, int id, int num) {
        if (type == 1 || id == 10000) WalletRoutes.store().beans.merge(a.uid, num, new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
        else if (type == 2) a.avatar.addProperty("energy", intOf(a.avatar, "energy", 0) + num);
        else if (id == 10001) a.avatar.addProperty("exp", intOf(a.avatar, "exp", 0) + num);
        else if (st.clothes.containsKey(id)) st.give(st.user(a.uid), id, AvatarStore.now());
        else st.user(a.uid).materials.merge(id, num, new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
    }

    /** Fills a bag with size random contents, ripe after ripe_minutes. */
    private static void fillBag(AvatarStore st, AvatarStore.User u) {
        JsonObject cfg = State.object(st.seed, "bag");
        JsonArray contents = State.array(cfg, "contents");
        u.bag.clear();
        u.stolenBy.clear();
        for (int i = 0; i < intOf(cfg, "size", 4); i++) {
            JsonObject b = contents.get(st.random.nextInt(contents.size())).getAsJsonObject().deepCopy();
            b.addProperty("get", 0);
            u.bag.add(b);
        }
        u.bagRipeAt = AvatarStore.now() + intOf(cfg, "ripe_minutes", 240) * 60L;
        u.quickLeft = intOf(cfg, "quick_times", 3);
    }

    private static AvatarStore.User bagOf(AvatarStore st, int uid) {
        AvatarStore.User u = st.user(uid);
        if (u.bag.isEmpty()) {
            long ripe = u.bagRipeAt;
            fillBag(st, u);
            if (ripe != 0) u.bagRipeAt = ripe;
        }
        return u;
    }

    private static JsonObject bagState(AvatarStore st, AvatarStore.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("lefttime", Math.max(0, u.bagRipeAt - AvatarStore.now()));
        o.addProperty("leftquick", u.quickLeft);
        JsonArray list = new JsonArray();
        for (JsonObject b : u.bag) list.add(b.deepCopy());
        o.add("list", list);
        return o;
    }

    private static void bagNews(AvatarStore.User owner, Account actor, String msg) {
        JsonObject n = new JsonObject();
        n.addProperty("uid", actor.uid);
        n.addProperty("nick", actor.nick);
        n.addProperty("avatar", actor.headImg);
        n.addProperty("time", AvatarStore.now());
        n.addProperty("msg", msg);
        owner.bagNews.add(0, n);
    }

    private static String contentName(AvatarStore st, JsonObject b) {
        int id = b.get("id").getAsInt();
        if (id == 10000) return "beans";
        if (id == 10001) return "experience";
        for (JsonElement e : State.array(st.seed, "materials")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        }
        return "item " + id;
    }

    /** A wheel prize as the app reads it (Prize): {index, type, num, info{id, name, img}}. */
    private static JsonObject prize(Req r, JsonArray prizes, int index) {
        JsonObject p = prizes.get(index).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("index", index);
        o.addProperty("type", p.get("type").getAsInt());
        o.addProperty("num", p.get("num").getAsInt());
        JsonObject info = new JsonObject();
        info.addProperty("id", p.get("id").getAsInt());
        info.addProperty("name", p.get("name").getAsString());
        info.addProperty("img", Backend.staticUrl(r, "/files/avatar/item/" + p.get("id").getAsInt() + ".png"));
        o.add("info", info);
        return o;
    }

    /** Draws a prize at random, records it and adds it to the user. */
    private static JsonObject draw(Req r, AvatarStore st, Account me, boolean paid) {
        JsonArray prizes = State.array(State.object(st.seed, "wheel"), "prizes");
        int index = st.random.nextInt(prizes.size());
        JsonObject p = prize(r, prizes, index);
        JsonObject rec = new JsonObject();
        rec.addProperty("uid", me.uid);
        rec.addProperty("index", index);
        rec.addProperty("type", p.get("type").getAsInt());
        rec.addProperty("num", p.get("num").getAsInt());
        rec.addProperty("id", p.getAsJsonObject("info").get("id").getAsInt());
        rec.addProperty("name", p.getAsJsonObject("info").get("name").getAsString());
        rec.addProperty("paid", paid);
        rec.addProperty("time", AvatarStore.now());
        st.draws.add(rec);
        award(st, me, rec.get("type").getAsInt(), rec.get("id").getAsInt(), rec.get("num").getAsInt());
        return p;
    }

    private static void wheelFlush(AvatarStore.User u) {
        if (u.wheelFlushAt != 0 && u.wheelFlushAt <= AvatarStore.now()) {
            u.wheelFreeUsed = 0;
            u.wheelFlushAt = 0;
        }
    }

    private static JsonObject rank(State s, AvatarStore st, Account me, String key) {
        List<Account> list = new ArrayList<>();
        for (Account a : s.accounts()) if (a.avatar != null) list.add(a);
        list.sort(Comparator.comparingInt(new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return intOf(a.avatar, key, 0); } }).reversed().thenComparingInt(new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.uid; } }));
        JsonArray out = new JsonArray();
        int myRank = 0;
        for (int i = 0; i < list.size(); i++) {
            Account a = list.get(i);
            out.add(userItem(s, a, intOf(a.avatar, key, 0)));
            if (a.uid == me.uid) myRank = i + 1;
        }
        JsonObject o = new JsonObject();
        o.addProperty("rank", myRank);
        o.addProperty("score", me.avatar == null ? 0 : intOf(me.avatar, key, 0));
        o.add("list", out);
        return o;
    }

    /** Every route: the signed-in account, or a reply refusing the request. */
    private interface AvatarRoute {
        Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception;
    }

    private static void route(String sub, boolean needAvatar, AvatarRoute route) {
        Backend.v1Avatar(sub, new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                AvatarStore st = store();
                Account me = AccountRoutes.auth(r, "selfUid");
                if (me == null) return AccountRoutes.badToken();
                State s = Backend.state();
                synchronized (s) {
                    if (needAvatar && me.avatar == null) return AccountRoutes.badParam("No avatar yet");
                    return route.handle(r, s, st, me);
                }
            }
        });
    }

    static void register() {
        // AvatarApi.getUserInfo: response_data = the avatar, or null when uid has none yet
        // (AvatarActivity then sends its owner to AvatarChooseSexActivity).
        route("user/uinfo", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Account a = s.account(r.getInt("uid", 0));
                if (a == null) return Reply.fail(AccountRoutes.CODE_NO_USER, "User does not exist");
                if (a.avatar == null) return Reply.ok((JsonObject) null);
                JsonObject o = a.avatar.deepCopy();
                o.addProperty("uid", a.uid);
                JsonObject wallet = o.has("wallet") ? o.getAsJsonObject("wallet") : new JsonObject();
                wallet.addProperty("balance", a.coin);
                wallet.addProperty("bean", WalletRoutes.store().beans.getOrDefault(a.uid, 0));
                o.add("wallet", wallet);
                AvatarStore.User u = st.user(a.uid);
                o.addProperty("bag_ready", u.bagRipeAt != 0 && u.bagRipeAt <= AvatarStore.now());
                return Reply.ok(o);
            }
        });

        // AvatarApi.createUser (gender 0 female / 1 male, sign): response_data true; the avatar
        // starts with the seed's clothes and materials for its gender.
        route("user/create", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                int gender = r.getInt("gender", -1);
                if (gender != 0 && gender != 1) return AccountRoutes.badParam("Unknown gender");
                if (me.avatar != null) return AccountRoutes.badParam("Avatar already created");
                me.avatar = st.newAvatar(gender, r.get("sign", ""));
                JsonObject start = State.object(st.seed, "start");
                AvatarStore.User u = st.user(me.uid);
                for (JsonElement id : State.array(State.object(start, "clothes"), String.valueOf(gender))) {
                    st.give(u, id.getAsInt(), AvatarStore.now());
                }
                for (Map.Entry<String, JsonElement> m : State.object(start, "materials").entrySet()) {
                    u.materials.merge(Integer.parseInt(m.getKey()), m.getValue().getAsInt(), new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
                }
                // The first silk bag is ready at once.
                u.bagRipeAt = AvatarStore.now();
                return Reply.ok(true);
            }
        });

        // AvatarApi.setSign: response_data true.
        route("user/setsign", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                me.avatar.addProperty("sign", r.get("sign", ""));
                return Reply.ok(true);
            }
        });

        // AvatarApi.setFlag: 1 shows the avatar on the profile, 0 hides it.
        route("user/setflag", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                int flag = r.getInt("flag", -1);
                if (flag != 0 && flag != 1) return AccountRoutes.badParam("Unknown flag");
                me.avatar.addProperty("flag", flag);
                return Reply.ok(true);
            }
        });

        // AvatarApi.sendFlower: one flower a day to each avatar; false when already sent today.
        route("user/sendFlower", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Account to = s.account(r.getInt("uid", 0));
                if (to == null || to.avatar == null) return AccountRoutes.badParam("No avatar");
                String key = (AvatarStore.now() / 86400) + ":" + to.uid;
                AvatarStore.User u = st.user(me.uid);
                if (u.flowersSent.contains(key)) return Reply.ok(false);
                u.flowersSent.add(key);
                to.avatar.addProperty("recevie_flower", intOf(to.avatar, "recevie_flower", 0) + 1);
                return Reply.ok(true);
            }
        });

        // AvatarApi.getFriends(gender): the users I follow whose avatar has that gender.
        route("user/friends", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                int gender = r.getInt("gender", -1);
                JsonArray out = new JsonArray();
                for (int uid : s.focusList(me.uid)) {
                    Account a = s.account(uid);
                    if (a == null || a.avatar == null || intOf(a.avatar, "gender", -1) != gender) continue;
                    out.add(userItem(s, a, intOf(a.avatar, "fashion", 0)));
                }
                return Reply.ok(out);
            }
        });

        // AvatarApi.getOwnDress / getOtherOwnDress.
        route("dress/own", true, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(owned(st, me.uid)); } });
        route("dress/otherOwn", false, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(owned(st, r.getInt("uid", 0))); } });

        // AvatarApi.wearDress(ids): only unexpired owned clothes of the avatar's gender, one per
        // type; response_data = the worn ids as strings.
        route("dress/wear", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                long now = AvatarStore.now();
                AvatarStore.User u = st.user(me.uid);
                List<Integer> types = new ArrayList<>();
                JsonArray worn = new JsonArray();
                JsonArray out = new JsonArray();
                for (int id : ids(r)) {
                    long[] o = u.owned.get(id);
                    JsonObject c = st.clothes.get(id);
                    if (c == null || o == null) return AccountRoutes.badParam("You do not own these clothes");
                    if (o[0] <= now) return AccountRoutes.badParam("These clothes have expired");
                    if (c.get("gender").getAsInt() != intOf(me.avatar, "gender", 0)) return AccountRoutes.badParam("These clothes do not fit");
                    if (types.contains(c.get("type").getAsInt())) return AccountRoutes.badParam("One piece per type");
                    types.add(c.get("type").getAsInt());
                    worn.add(id);
                    out.add(String.valueOf(id));
                }
                me.avatar.add("dress", worn);
                st.score(me);
                return Reply.ok(out);
            }
        });

        // AvatarApi.buyClothes(ids): pays the prices, adds the clothes; response_data the time.
        route("store/buy", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Reply refused = buy(r, st, me, me);
                return refused != null ? refused : Reply.ok(new com.google.gson.JsonPrimitive(AvatarStore.now()));
            }
        });

        // AvatarApi.giftClothes(ids, uid): I pay, the friend gets them; response_data true.
        route("store/gift", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Account to = s.account(r.getInt("uid", 0));
                if (to == null || to.avatar == null) return AccountRoutes.badParam("Your friend has no avatar yet");
                Reply refused = buy(r, st, me, to);
                return refused != null ? refused : Reply.ok(true);
            }
        });

        // AvatarApi.getOwnMaterial: [{id, num}].
        route("material/own", true, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(materials(st.user(me.uid))); } });

        // AvatarApi.compoundMaterial(uid, id): my materials and 4 energy make the clothes for uid;
        // response_data {t, left: my materials now}.
        route("material/compound", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                JsonObject c = st.clothes.get(r.getInt("id", 0));
                Account to = s.account(r.getInt("uid", me.uid));
                if (c == null || intOf(c, "can_compound", 0) != 1) return AccountRoutes.badParam("This cannot be made");
                if (to == null || to.avatar == null) return AccountRoutes.badParam("No avatar");
                AvatarStore.User u = st.user(me.uid);
                for (JsonElement e : State.array(c, "materials")) {
                    JsonObject m = e.getAsJsonObject();
                    if (u.materials.getOrDefault(m.get("id").getAsInt(), 0) < m.get("num").getAsInt()) {
                        return AccountRoutes.badParam("Not enough materials");
                    }
                }
                if (intOf(me.avatar, "energy", 0) < 4) return AccountRoutes.badParam("Not enough energy");
                for (JsonElement e : State.array(c, "materials")) {
                    JsonObject m = e.getAsJsonObject();
                    u.materials.merge(m.get("id").getAsInt(), -m.get("num").getAsInt(), new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
                }
                me.avatar.addProperty("energy", intOf(me.avatar, "energy", 0) - 4);
                long now = AvatarStore.now();
                st.give(st.user(to.uid), c.get("id").getAsInt(), now);
                JsonObject o = new JsonObject();
                o.addProperty("t", now);
                o.add("left", materials(u));
                return Reply.ok(o);
            }
        });

        // AvatarApi.getFashionRank / getRareRank / getFlowerRank: every avatar, highest first.
        route("rank/fashion", false, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(rank(s, st, me, "fashion")); } });
        route("rank/rare", false, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(rank(s, st, me, "rare")); } });
        route("rank/flower", false, new AvatarRoute() { @Override public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception { return Reply.ok(rank(s, st, me, "recevie_flower")); } });

        // AvatarApi.getBagStatus(uid): {lefttime, leftquick, ever_stole, refresh_price, list}.
        route("bag/status", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Account a = s.account(r.getInt("uid", 0));
                if (a == null || a.avatar == null) return AccountRoutes.badParam("No avatar");
                AvatarStore.User u = bagOf(st, a.uid);
                JsonObject o = bagState(st, u);
                o.addProperty("ever_stole", a.uid != me.uid && u.stolenBy.contains(me.uid));
                o.addProperty("refresh_price", intOf(State.object(st.seed, "bag"), "refresh_price", 10));
                return Reply.ok(o);
            }
        });

        // AvatarApi.takeBag: a ripe bag's untaken contents go to its owner (2 energy); a new bag
        // starts; response_data {get: taken, new: {lefttime, leftquick, list}}.
        route("bag/take", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                AvatarStore.User u = bagOf(st, me.uid);
                if (u.bagRipeAt > AvatarStore.now()) return AccountRoutes.badParam("The silk bag is not ready yet");
                int energy = intOf(State.object(st.seed, "bag"), "energy", 2);
                if (intOf(me.avatar, "energy", 0) < energy) return AccountRoutes.badParam("Not enough energy");
                JsonArray got = new JsonArray();
                for (JsonObject b : u.bag) {
                    if (intOf(b, "get", 0) != 0) continue;
                    int id = b.get("id").getAsInt(), num = b.get("num").getAsInt();
                    award(st, me, 0, id, num);
                    if (id == 10000) u.beansTaken.add(num);
                    if (id == 10001) u.expTaken.add(num);
                    got.add(b.deepCopy());
                    bagNews(u, me, me.nick + " opened the silk bag: " + contentName(st, b) + " x" + num);
                }
                if (got.size() == 0) return Reply.fail(CODE_BAG_EMPTY, "The silk bag is empty");
                me.avatar.addProperty("energy", intOf(me.avatar, "energy", 0) - energy);
                fillBag(st, u);
                JsonObject o = new JsonObject();
                o.add("get", got);
                o.add("new", bagState(st, u));
                return Reply.ok(o);
            }
        });

        // AvatarApi.stealBag(uid): one untaken piece of a ripe friend's bag, once per bag.
        route("bag/steal", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                Account a = s.account(r.getInt("uid", 0));
                if (a == null || a.avatar == null || a.uid == me.uid) return AccountRoutes.badParam("No silk bag to take from");
                AvatarStore.User u = bagOf(st, a.uid);
                if (u.bagRipeAt > AvatarStore.now()) return AccountRoutes.badParam("The silk bag is not ready yet");
                if (u.stolenBy.contains(me.uid)) return AccountRoutes.badParam("You took from this silk bag already");
                List<JsonObject> left = new ArrayList<>();
                for (JsonObject b : u.bag) if (intOf(b, "get", 0) == 0) left.add(b);
                if (left.isEmpty()) return Reply.fail(CODE_BAG_EMPTY, "The silk bag is empty");
                JsonObject b = left.get(st.random.nextInt(left.size()));
                b.addProperty("get", 1);
                u.stolenBy.add(me.uid);
                me.avatar.addProperty("energy", intOf(me.avatar, "energy", 0) - intOf(State.object(st.seed, "bag"), "energy", 2));
                award(st, me, 0, b.get("id").getAsInt(), b.get("num").getAsInt());
                bagNews(u, me, me.nick + " took " + contentName(st, b) + " x" + b.get("num").getAsInt());
                JsonObject o = new JsonObject();
                o.addProperty("id", b.get("id").getAsInt());
                o.addProperty("num", b.get("num").getAsInt());
                return Reply.ok(o);
            }
        });

        // AvatarApi.refreshBag: new contents for beans; response_data the bag list.
        route("bag/refresh", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                int price = intOf(State.object(st.seed, "bag"), "refresh_price", 10);
                Map<Integer, Integer> beans = WalletRoutes.store().beans;
                if (beans.getOrDefault(me.uid, 0) < price) return Reply.fail(CODE_NO_MONEY, "Not enough beans");
                beans.merge(me.uid, -price, new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
                AvatarStore.User u = bagOf(st, me.uid);
                long ripe = u.bagRipeAt;
                int quick = u.quickLeft;
                fillBag(st, u);
                u.bagRipeAt = ripe;
                u.quickLeft = quick;
                return Reply.ok(bagState(st, u).getAsJsonArray("list"));
            }
        });

        // AvatarApi.quickSilkBag: 5 minutes sooner for beans; response_data the speed-ups left.
        route("bag/quick", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                JsonObject cfg = State.object(st.seed, "bag");
                AvatarStore.User u = bagOf(st, me.uid);
                if (u.quickLeft <= 0) return AccountRoutes.badParam("No speed-ups left");
                int price = intOf(cfg, "quick_price", 5);
                Map<Integer, Integer> beans = WalletRoutes.store().beans;
                if (beans.getOrDefault(me.uid, 0) < price) return Reply.fail(CODE_NO_MONEY, "Not enough beans");
                beans.merge(me.uid, -price, new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer arg0, Integer arg1) { return Integer.sum(arg0, arg1); } });
                u.quickLeft--;
                u.bagRipeAt = Math.max(AvatarStore.now(), u.bagRipeAt - 300);
                return Reply.ok(new com.google.gson.JsonPrimitive(u.quickLeft));
            }
        });

        // AvatarApi.getBagList: the bean and experience amounts taken from my bags.
        route("bag/list", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                AvatarStore.User u = st.user(me.uid);
                JsonObject o = new JsonObject();
                JsonArray b = new JsonArray(), e = new JsonArray();
                for (int n : u.beansTaken) b.add(n);
                for (int n : u.expTaken) e.add(n);
                o.add("10000", b);
                o.add("10001", e);
                return Reply.ok(o);
            }
        });

        // AvatarApi.getDynamicMsg(uid, start, len): the news of uid's silk bag.
        route("task/GetDynamicMsg", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                List<JsonObject> news = st.user(r.getInt("uid", me.uid)).bagNews;
                int start = Math.max(0, r.getInt("start", 0));
                int len = r.getInt("len", 6);
                JsonArray out = new JsonArray();
                for (int i = start; i < news.size() && i < start + len; i++) out.add(news.get(i).deepCopy());
                return Reply.ok(out);
            }
        });

        // AvatarApi.getWheelList: the prizes, free draws left and the prices.
        route("wheel/list", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                JsonObject cfg = State.object(st.seed, "wheel");
                AvatarStore.User u = st.user(me.uid);
                wheelFlush(u);
                JsonArray prizes = State.array(cfg, "prizes");
                JsonArray list = new JsonArray();
                for (int i = 0; i < prizes.size(); i++) list.add(prize(r, prizes, i));
                JsonObject o = new JsonObject();
                o.addProperty("freetimes", intOf(cfg, "free_times", 3));
                o.addProperty("leftfree", intOf(cfg, "free_times", 3) - u.wheelFreeUsed);
                o.addProperty("flushtime", u.wheelFlushAt == 0 ? 0 : u.wheelFlushAt - AvatarStore.now());
                o.addProperty("coins", me.coin);
                o.addProperty("price", intOf(cfg, "price", 20));
                o.addProperty("freecost", intOf(cfg, "energy", 5));
                o.add("list", list);
                return Reply.ok(o);
            }
        });

        // AvatarApi.spinWheelFree: a free draw for energy; response_data {award, flushtime}.
        route("wheel/free", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                JsonObject cfg = State.object(st.seed, "wheel");
                AvatarStore.User u = st.user(me.uid);
                wheelFlush(u);
                if (u.wheelFreeUsed >= intOf(cfg, "free_times", 3)) return AccountRoutes.badParam("No free draws left");
                int energy = intOf(cfg, "energy", 5);
                if (intOf(me.avatar, "energy", 0) < energy) return AccountRoutes.badParam("Not enough energy");
                me.avatar.addProperty("energy", intOf(me.avatar, "energy", 0) - energy);
                u.wheelFreeUsed++;
                if (u.wheelFlushAt == 0) u.wheelFlushAt = AvatarStore.now() + intOf(cfg, "flush_hours", 8) * 3600L;
                JsonObject o = new JsonObject();
                o.add("award", draw(r, st, me, false));
                o.addProperty("flushtime", u.wheelFlushAt - AvatarStore.now());
                return Reply.ok(o);
            }
        });

        // AvatarApi.getWheelBill: a draw paid with coins; response_data [prize].
        route("wheel/bill", true, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                int price = intOf(State.object(st.seed, "wheel"), "price", 20);
                if (me.coin < price) return Reply.fail(CODE_NO_MONEY, "Not enough coins");
                me.coin -= price;
                JsonArray out = new JsonArray();
                out.add(draw(r, st, me, true));
                return Reply.ok(out);
            }
        });

        // AvatarApi.getWheelNews: the latest draws of everyone, newest first.
        route("wheel/news", false, new AvatarRoute() {
            @Override
            public Reply handle(Req r, State s, AvatarStore st, Account me) throws Exception {
                JsonArray out = new JsonArray();
                for (int i = st.draws.size() - 1; i >= 0 && out.size() < 10; i--) {
                    JsonObject d = st.draws.get(i);
                    Account a = s.account(d.get("uid").getAsInt());
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", d.get("uid").getAsInt());
                    o.addProperty("nick", a == null ? "" : a.nick);
                    o.addProperty("num", d.get("num").getAsInt());
                    JsonObject info = new JsonObject();
                    info.addProperty("id", d.get("id").getAsInt());
                    info.addProperty("name", d.get("name").getAsString());
                    info.addProperty("img", Backend.staticUrl(r, "/files/avatar/item/" + d.get("id").getAsInt() + ".png"));
                    o.add("info", info);
                    out.add(o);
                }
                return Reply.ok(out);
            }
        });
    }

    /** store/buy and store/gift: the clothes must exist, fit the receiver and his level; null when bought. */
    private static Reply buy(Req r, AvatarStore st, Account me, Account to) {
        List<JsonObject> items = new ArrayList<>();
        for (int id : ids(r)) {
            JsonObject c = st.clothes.get(id);
            if (c == null) return AccountRoutes.badParam("No such clothes");
            if (c.get("gender").getAsInt() != intOf(to.avatar, "gender", 0)) return AccountRoutes.badParam("These clothes do not fit");
            if (intOf(c, "level", 1) > intOf(to.avatar, "level", 1)) return AccountRoutes.badParam("Level too low for these clothes");
            items.add(c);
        }
        if (items.isEmpty()) return AccountRoutes.badParam("Nothing chosen");
        Reply refused = pay(me, items);
        if (refused != null) return refused;
        long now = AvatarStore.now();
        AvatarStore.User u = st.user(to.uid);
        for (JsonObject c : items) st.give(u, c.get("id").getAsInt(), now);
        return null;
    }
}
