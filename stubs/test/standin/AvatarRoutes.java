// Stands in for the avatar. REST service (/v1/...): the dress-up avatar, closet, store (paid with
// Account.coin or the wallet's beans), materials, rankings, silk bag and wheel. State in AvatarStore
// and Account.avatar; getConfigure's avatar_resource names the catalogue and the art (configure()).
// Each case names the AvatarApi call it answers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import standin.AvatarStore.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.AccountRoutes.badParam;
import static standin.AvatarStore.now;
import static standin.State.among;
import static standin.State.intOf;
import static standin.State.obj;
import static standin.State.put;

final class AvatarRoutes implements Backend.Route {

    static final int CODE_NO_MONEY = 20010;
    static final int CODE_BAG_EMPTY = 20002;

    /** The subs for any signed-in user, and those for one with an avatar. */
    private static final String OPEN = " user/uinfo user/create user/friends dress/otherOwn rank/fashion rank/rare rank/flower bag/status task/GetDynamicMsg wheel/news ";
    private static final String NEED_AVATAR = " user/setsign user/setflag user/sendFlower dress/own dress/wear store/buy store/gift material/own material/compound bag/take bag/steal bag/refresh bag/quick bag/list wheel/list wheel/free wheel/bill ";

    static void register() {
        Backend.handler(new AvatarRoutes());
    }

    /** getConfigure's avatar_resource. */
    static void configure(Req r, JsonObject config) {
        AvatarStore st = AvatarStore.of(Backend.state());
        config.add("avatar_resource", obj("config", Backend.staticUrl(r, st.configPath), "imgResource", Backend.staticUrl(r, st.resPath), "patch", ""));
    }

    /** /v1/sub on any host, for the signed-in account (selfUid), under the state's lock. */
    @Override
    public Reply handle(Req r) {
        String sub = r.path.startsWith("/v1/") ? r.path.substring(4) : "";
        boolean open = among(OPEN, sub);
        if (!open && !among(NEED_AVATAR, sub)) return null;
        State s = Backend.state();
        AvatarStore st = AvatarStore.of(s);
        Account me = AccountRoutes.auth(r, "selfUid");
        if (me == null) return AccountRoutes.badToken();
        synchronized (s) {
            if (!open && me.avatar == null) return badParam("No avatar yet");
            return answer(sub, r, s, st, me);
        }
    }

    private static Reply answer(String sub, Req r, State s, AvatarStore st, Account me) {
        User my = st.user(me.uid);
        switch (sub) {
            case "user/uinfo": {
                // getUserInfo: the avatar, or null when uid has none yet.
                Account a = s.account(r.getInt("uid", 0));
                if (a == null) return Reply.fail(AccountRoutes.CODE_NO_USER, "User does not exist");
                if (a.avatar == null) return Reply.ok((JsonObject) null);
                JsonObject o = put(a.avatar.deepCopy(), "uid", a.uid);
                JsonObject wallet = o.has("wallet") ? o.getAsJsonObject("wallet") : new JsonObject();
                o.add("wallet", put(wallet, "balance", a.coin, "bean", WalletRoutes.store().beans.getOrDefault(a.uid, 0)));
                User u = st.user(a.uid);
                return Reply.ok(put(o, "bag_ready", u.bagRipeAt != 0 && u.bagRipeAt <= now()));
            }
            case "user/create": {
                // createUser (gender 0 female / 1 male, sign): the seed's start for the gender.
                int gender = r.getInt("gender", -1);
                if (gender != 0 && gender != 1) return badParam("Unknown gender");
                if (me.avatar != null) return badParam("Avatar already created");
                me.avatar = st.newAvatar(gender, r.get("sign", ""));
                JsonObject start = State.object(st.seed, "start");
                for (JsonElement id : State.array(State.object(start, "clothes"), String.valueOf(gender))) st.give(my, id.getAsInt(), now());
                for (Map.Entry<String, JsonElement> m : State.object(start, "materials").entrySet()) {
                    add(my.materials, Integer.parseInt(m.getKey()), m.getValue().getAsInt());
                }
                my.bagRipeAt = now();
                return Reply.ok(true);
            }
            case "user/setsign":
                // setSign.
                me.avatar.addProperty("sign", r.get("sign", ""));
                return Reply.ok(true);
            case "user/setflag": {
                // setFlag: 1 shows the avatar on the profile, 0 hides it.
                int flag = r.getInt("flag", -1);
                if (flag != 0 && flag != 1) return badParam("Unknown flag");
                me.avatar.addProperty("flag", flag);
                return Reply.ok(true);
            }
            case "user/sendFlower": {
                // sendFlower: one a day to each avatar.
                Account to = s.account(r.getInt("uid", 0));
                if (to == null || to.avatar == null) return badParam("No avatar");
                String key = (now() / 86400) + ":" + to.uid;
                if (my.flowersSent.contains(key)) return Reply.ok(false);
                my.flowersSent.add(key);
                to.avatar.addProperty("recevie_flower", intOf(to.avatar, "recevie_flower", 0) + 1);
                return Reply.ok(true);
            }
            case "user/friends": {
                // getFriends(gender): the users I follow.
                JsonArray out = new JsonArray();
                for (int uid : s.focusList(me.uid)) {
                    Account a = s.account(uid);
                    if (a == null || a.avatar == null || intOf(a.avatar, "gender", -1) != r.getInt("gender", -1)) continue;
                    out.add(userItem(s, a, intOf(a.avatar, "fashion", 0)));
                }
                return Reply.ok(out);
            }
            case "dress/own":
                // getOwnDress / getOtherOwnDress.
                return Reply.ok(owned(st, me.uid));
            case "dress/otherOwn":
                return Reply.ok(owned(st, r.getInt("uid", 0)));
            case "dress/wear": {
                // wearDress(ids).
                long now = now();
                List<Integer> types = new ArrayList<>();
                JsonArray worn = new JsonArray();
                JsonArray out = new JsonArray();
                for (int id : ids(r)) {
                    long[] o = my.owned.get(id);
                    JsonObject c = st.clothes.get(id);
                    if (c == null || o == null) return badParam("You do not own these clothes");
                    if (o[0] <= now) return badParam("These clothes have expired");
                    if (c.get("gender").getAsInt() != intOf(me.avatar, "gender", 0)) return badParam("These clothes do not fit");
                    if (types.contains(c.get("type").getAsInt())) return badParam("One piece per type");
                    types.add(c.get("type").getAsInt());
                    worn.add(id);
                    out.add(String.valueOf(id));
                }
                me.avatar.add("dress", worn);
                st.score(me);
                return Reply.ok(out);
            }
            case "store/buy": {
                // buyClothes(ids).
                Reply refused = buy(r, st, me, me);
                return refused != null ? refused : Reply.ok(new JsonPrimitive(now()));
            }
            case "store/gift": {
                // giftClothes(ids, uid): I pay, the friend gets them.
                Account to = s.account(r.getInt("uid", 0));
                if (to == null || to.avatar == null) return badParam("Your friend has no avatar yet");
                Reply refused = buy(r, st, me, to);
                return refused != null ? refused : Reply.ok(true);
            }
            case "material/own":
                // getOwnMaterial.
                return Reply.ok(materials(my));
            case "material/compound": {
                // compoundMaterial(uid, id): my materials and 4 energy make clothes for uid.
                JsonObject c = st.clothes.get(r.getInt("id", 0));
                Account to = s.account(r.getInt("uid", me.uid));
                if (c == null || intOf(c, "can_compound", 0) != 1) return badParam("This cannot be made");
                if (to == null || to.avatar == null) return badParam("No avatar");
                for (JsonElement e : State.array(c, "materials")) {
                    JsonObject m = e.getAsJsonObject();
                    if (my.materials.getOrDefault(m.get("id").getAsInt(), 0) < m.get("num").getAsInt()) return badParam("Not enough materials");
                }
                if (intOf(me.avatar, "energy", 0) < 4) return badParam("Not enough energy");
                for (JsonElement e : State.array(c, "materials")) {
                    JsonObject m = e.getAsJsonObject();
                    add(my.materials, m.get("id").getAsInt(), -m.get("num").getAsInt());
                }
                energy(me, -4);
                long now = now();
                st.give(st.user(to.uid), c.get("id").getAsInt(), now);
                return Reply.ok(obj("t", now, "left", materials(my)));
            }
            case "rank/fashion":
                // getFashionRank / getRareRank / getFlowerRank.
                return Reply.ok(rank(s, me, "fashion"));
            case "rank/rare":
                return Reply.ok(rank(s, me, "rare"));
            case "rank/flower":
                return Reply.ok(rank(s, me, "recevie_flower"));
            case "bag/status": {
                // getBagStatus(uid).
                Account a = s.account(r.getInt("uid", 0));
                if (a == null || a.avatar == null) return badParam("No avatar");
                User u = bagOf(st, a.uid);
                return Reply.ok(put(bagState(u), "ever_stole", a.uid != me.uid && u.stolenBy.contains(me.uid),
                        "refresh_price", intOf(State.object(st.seed, "bag"), "refresh_price", 10)));
            }
            case "bag/take": {
                // takeBag: a ripe bag's untaken contents, for energy; a new bag starts.
                User u = bagOf(st, me.uid);
                if (u.bagRipeAt > now()) return badParam("The silk bag is not ready yet");
                int energy = intOf(State.object(st.seed, "bag"), "energy", 2);
                if (intOf(me.avatar, "energy", 0) < energy) return badParam("Not enough energy");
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
                energy(me, -energy);
                fillBag(st, u);
                return Reply.ok(obj("get", got, "new", bagState(u)));
            }
            case "bag/steal": {
                // stealBag(uid): one piece of a ripe friend's bag, once per bag.
                Account a = s.account(r.getInt("uid", 0));
                if (a == null || a.avatar == null || a.uid == me.uid) return badParam("No silk bag to take from");
                User u = bagOf(st, a.uid);
                if (u.bagRipeAt > now()) return badParam("The silk bag is not ready yet");
                if (u.stolenBy.contains(me.uid)) return badParam("You took from this silk bag already");
                List<JsonObject> left = new ArrayList<>();
                for (JsonObject b : u.bag) if (intOf(b, "get", 0) == 0) left.add(b);
                if (left.isEmpty()) return Reply.fail(CODE_BAG_EMPTY, "The silk bag is empty");
                JsonObject b = left.get(st.random.nextInt(left.size()));
                int id = b.get("id").getAsInt(), num = b.get("num").getAsInt();
                b.addProperty("get", 1);
                u.stolenBy.add(me.uid);
                energy(me, -intOf(State.object(st.seed, "bag"), "energy", 2));
                award(st, me, 0, id, num);
                bagNews(u, me, me.nick + " took " + contentName(st, b) + " x" + num);
                return Reply.ok(obj("id", id, "num", num));
            }
            case "bag/refresh": {
                // refreshBag: new contents for beans.
                if (!payBeans(me, intOf(State.object(st.seed, "bag"), "refresh_price", 10))) return Reply.fail(CODE_NO_MONEY, "Not enough beans");
                User u = bagOf(st, me.uid);
                long ripe = u.bagRipeAt;
                int quick = u.quickLeft;
                fillBag(st, u);
                u.bagRipeAt = ripe;
                u.quickLeft = quick;
                return Reply.ok(bagState(u).getAsJsonArray("list"));
            }
            case "bag/quick": {
                // quickSilkBag: 5 minutes sooner for beans.
                User u = bagOf(st, me.uid);
                if (u.quickLeft <= 0) return badParam("No speed-ups left");
                if (!payBeans(me, intOf(State.object(st.seed, "bag"), "quick_price", 5))) return Reply.fail(CODE_NO_MONEY, "Not enough beans");
                u.quickLeft--;
                u.bagRipeAt = Math.max(now(), u.bagRipeAt - 300);
                return Reply.ok(new JsonPrimitive(u.quickLeft));
            }
            case "bag/list": {
                // getBagList: the beans and experience taken from my bags.
                JsonArray b = new JsonArray(), e = new JsonArray();
                for (int n : my.beansTaken) b.add(n);
                for (int n : my.expTaken) e.add(n);
                return Reply.ok(obj("10000", b, "10001", e));
            }
            case "task/GetDynamicMsg": {
                // getDynamicMsg(uid, start, len): the news of uid's silk bag.
                List<JsonObject> news = st.user(r.getInt("uid", me.uid)).bagNews;
                int start = Math.max(0, r.getInt("start", 0));
                int len = r.getInt("len", 6);
                JsonArray out = new JsonArray();
                for (int i = start; i < news.size() && i < start + len; i++) out.add(news.get(i).deepCopy());
                return Reply.ok(out);
            }
            case "wheel/list": {
                // getWheelList.
                JsonObject cfg = State.object(st.seed, "wheel");
                wheelFlush(my);
                JsonArray prizes = State.array(cfg, "prizes");
                JsonArray list = new JsonArray();
                for (int i = 0; i < prizes.size(); i++) list.add(prize(r, prizes, i));
                return Reply.ok(obj("freetimes", intOf(cfg, "free_times", 3), "leftfree", intOf(cfg, "free_times", 3) - my.wheelFreeUsed,
                        "flushtime", my.wheelFlushAt == 0 ? 0 : my.wheelFlushAt - now(), "coins", me.coin, "price", intOf(cfg, "price", 20),
                        "freecost", intOf(cfg, "energy", 5), "list", list));
            }
            case "wheel/free": {
                // spinWheelFree: a free draw for energy.
                JsonObject cfg = State.object(st.seed, "wheel");
                wheelFlush(my);
                if (my.wheelFreeUsed >= intOf(cfg, "free_times", 3)) return badParam("No free draws left");
                int energy = intOf(cfg, "energy", 5);
                if (intOf(me.avatar, "energy", 0) < energy) return badParam("Not enough energy");
                energy(me, -energy);
                my.wheelFreeUsed++;
                if (my.wheelFlushAt == 0) my.wheelFlushAt = now() + intOf(cfg, "flush_hours", 8) * 3600L;
                JsonObject award = draw(r, st, me, false);
                return Reply.ok(obj("award", award, "flushtime", my.wheelFlushAt - now()));
            }
            case "wheel/bill": {
                // getWheelBill: a draw paid with coins.
                int price = intOf(State.object(st.seed, "wheel"), "price", 20);
                if (me.coin < price) return Reply.fail(CODE_NO_MONEY, "Not enough coins");
                me.coin -= price;
                JsonArray out = new JsonArray();
                out.add(draw(r, st, me, true));
                return Reply.ok(out);
            }
            case "wheel/news": {
                // getWheelNews: the latest draws.
                JsonArray out = new JsonArray();
                for (int i = st.draws.size() - 1; i >= 0 && out.size() < 10; i--) {
                    JsonObject d = st.draws.get(i);
                    Account a = s.account(d.get("uid").getAsInt());
                    out.add(obj("uid", d.get("uid").getAsInt(), "nick", a == null ? "" : a.nick, "num", d.get("num").getAsInt(),
                            "info", info(r, d.get("id").getAsInt(), d.get("name").getAsString())));
                }
                return Reply.ok(out);
            }
            default:
                return null;
        }
    }

    private static void add(Map<Integer, Integer> m, int key, int n) {
        m.put(key, m.getOrDefault(key, 0) + n);
    }

    private static void energy(Account a, int n) {
        a.avatar.addProperty("energy", intOf(a.avatar, "energy", 0) + n);
    }

    /** Takes a price from a user's beans; false when he has too few. */
    private static boolean payBeans(Account me, int price) {
        Map<Integer, Integer> beans = WalletRoutes.store().beans;
        if (beans.getOrDefault(me.uid, 0) < price) return false;
        add(beans, me.uid, -price);
        return true;
    }

    private static List<Integer> ids(Req r) {
        List<Integer> out = new ArrayList<>();
        for (String s : r.get("ids", "").split(",")) {
            if (!s.trim().isEmpty()) out.add(Integer.parseInt(s.trim()));
        }
        return out;
    }

    private static JsonObject userItem(State s, Account a, int score) {
        return put(s.userJson(a, false), "level", intOf(a.avatar, "level", 1), "gender", intOf(a.avatar, "gender", 0), "score", score);
    }

    /** The unexpired clothes of uid by type. */
    private static JsonObject owned(AvatarStore st, int uid) {
        JsonObject out = new JsonObject();
        long now = now();
        for (Map.Entry<Integer, long[]> e : st.user(uid).owned.entrySet()) {
            if (e.getValue()[0] <= now) continue;
            JsonObject c = st.clothes.get(e.getKey());
            int type = c == null ? 0 : c.get("type").getAsInt();
            if (!out.has("" + type)) out.add("" + type, new JsonArray());
            out.getAsJsonArray("" + type).add(obj("id", e.getKey(), "type", type, "lefttime", e.getValue()[0] - now, "update_time", e.getValue()[1]));
        }
        return out;
    }

    private static JsonArray materials(User u) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, Integer> e : u.materials.entrySet()) if (e.getValue() > 0) out.add(obj("id", e.getKey(), "num", e.getValue()));
        return out;
    }

    /** Buys clothes for to; null when bought. */
    private static Reply buy(Req r, AvatarStore st, Account me, Account to) {
        List<JsonObject> items = new ArrayList<>();
        for (int id : ids(r)) {
            JsonObject c = st.clothes.get(id);
            if (c == null) return badParam("No such clothes");
            if (c.get("gender").getAsInt() != intOf(to.avatar, "gender", 0)) return badParam("These clothes do not fit");
            if (intOf(c, "level", 1) > intOf(to.avatar, "level", 1)) return badParam("Level too low for these clothes");
            items.add(c);
        }
        if (items.isEmpty()) return badParam("Nothing chosen");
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
        long now = now();
        for (JsonObject c : items) st.give(st.user(to.uid), c.get("id").getAsInt(), now);
        return null;
    }

    /** Adds a wheel prize or bag content to a user. */
    private static void award(AvatarStore st, Account a, int type, int id, int num) {
        if (type == 1 || id == 10000) add(WalletRoutes.store().beans, a.uid, num);
        else if (type == 2) energy(a, num);
        else if (id == 10001) a.avatar.addProperty("exp", intOf(a.avatar, "exp", 0) + num);
        else if (st.clothes.containsKey(id)) st.give(st.user(a.uid), id, now());
        else add(st.user(a.uid).materials, id, num);
    }

    /** Fills a bag with size random contents, ripe after ripe_minutes. */
    private static void fillBag(AvatarStore st, User u) {
        JsonObject cfg = State.object(st.seed, "bag");
        JsonArray contents = State.array(cfg, "contents");
        u.bag.clear();
        u.stolenBy.clear();
        for (int i = 0; i < intOf(cfg, "size", 4); i++) {
            JsonObject b = contents.get(st.random.nextInt(contents.size())).getAsJsonObject().deepCopy();
            b.addProperty("get", 0);
            u.bag.add(b);
        }
        u.bagRipeAt = now() + intOf(cfg, "ripe_minutes", 240) * 60L;
        u.quickLeft = intOf(cfg, "quick_times", 3);
    }

    private static User bagOf(AvatarStore st, int uid) {
        User u = st.user(uid);
        if (u.bag.isEmpty()) {
            long ripe = u.bagRipeAt;
            fillBag(st, u);
            if (ripe != 0) u.bagRipeAt = ripe;
        }
        return u;
    }

    private static JsonObject bagState(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject b : u.bag) list.add(b.deepCopy());
        return obj("lefttime", Math.max(0, u.bagRipeAt - now()), "leftquick", u.quickLeft, "list", list);
    }

    private static void bagNews(User owner, Account actor, String msg) {
        owner.bagNews.add(0, obj("uid", actor.uid, "nick", actor.nick, "avatar", actor.headImg, "time", now(), "msg", msg));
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

    private static JsonObject info(Req r, int id, String name) {
        return obj("id", id, "name", name, "img", Backend.staticUrl(r, "/files/avatar/item/" + id + ".png"));
    }

    /** A wheel prize as the app reads it (Prize). */
    private static JsonObject prize(Req r, JsonArray prizes, int index) {
        JsonObject p = prizes.get(index).getAsJsonObject();
        return obj("index", index, "type", p.get("type").getAsInt(), "num", p.get("num").getAsInt(),
                "info", info(r, p.get("id").getAsInt(), p.get("name").getAsString()));
    }

    /** Draws a prize at random, records it and adds it to the user. */
    private static JsonObject draw(Req r, AvatarStore st, Account me, boolean paid) {
        JsonArray prizes = State.array(State.object(st.seed, "wheel"), "prizes");
        int index = st.random.nextInt(prizes.size());
        JsonObject p = prizes.get(index).getAsJsonObject();
        int type = p.get("type").getAsInt(), num = p.get("num").getAsInt(), id = p.get("id").getAsInt();
        st.draws.add(obj("uid", me.uid, "index", index, "type", type, "num", num, "id", id, "name", p.get("name").getAsString(),
                "paid", paid, "time", now()));
        award(st, me, type, id, num);
        return prize(r, prizes, index);
    }

    private static void wheelFlush(User u) {
        if (u.wheelFlushAt != 0 && u.wheelFlushAt <= now()) {
            u.wheelFreeUsed = 0;
            u.wheelFlushAt = 0;
        }
    }

    private static JsonObject rank(State s, Account me, final String key) {
        List<Account> list = new ArrayList<>();
        for (Account a : s.accounts()) if (a.avatar != null) list.add(a);
        list.sort(new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                int d = Integer.compare(intOf(b.avatar, key, 0), intOf(a.avatar, key, 0));
                return d != 0 ? d : Integer.compare(a.uid, b.uid);
            }
        });
        JsonArray out = new JsonArray();
        int myRank = 0;
        for (int i = 0; i < list.size(); i++) {
            Account a = list.get(i);
            out.add(userItem(s, a, intOf(a.avatar, key, 0)));
            if (a.uid == me.uid) myRank = i + 1;
        }
        return obj("rank", myRank, "score", me.avatar == null ? 0 : intOf(me.avatar, key, 0), "list", out);
    }
}
