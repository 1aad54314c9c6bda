// Stands in for the backend's wallet, gift and sign-in side: the Google Play products, orders and
// receipts (signed by the store, paid, naming an open order of the user; coins added once), the
// gift lists, the backpack and the daily sign-in (the five-day cycle of "sign_in" and its "box").
// Coins are Account.coin; beans, orders, bags and sign-in days live in Store. Seed "wallet":
// {coin_products:[{id, coins}], beans:{uid: n}, gifts:[{id, name, price, currency coin|bean, type,
// gtypes:[0 works,1 K room,2 radio,3 game], charm, resource_idx, resource_url}],
// knapsack:{uid:[{bid, gid, num, days, types:[...]}]}}.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.quavovo.hsing.pay.billing.PlayStore;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class WalletRoutes implements Backend.Route {

    /** The app's salt of account_key (GooglePurchaseManager). */
    static final String ACCOUNT_SALT = "ACCOUNT_KEY_SALT";
    static final int CODE_SIGNED_TODAY = 10007;
    static final int CODE_NO_GIFT = 10031;

    /** Beans, orders, store receipts used, bags and sign-in days. */
    public static final class Store {
        public final Map<Integer, Integer> beans = new LinkedHashMap<>();
        /** tradeId -> {uid, product, account, done}. */
        public final Map<Integer, JsonObject> orders = new LinkedHashMap<>();
        public final Set<String> usedOrders = new HashSet<>();
        /** uid -> bag entries {bid, gid, num, days, types}. */
        public final Map<Integer, List<JsonObject>> bags = new LinkedHashMap<>();
        /** Bag entries the owner has listed (checkKnapsack flags the others as new). */
        public final Set<Integer> seenBids = new HashSet<>();
        /** uid -> the day of the last sign-in. */
        public final Map<Integer, LocalDate> signedOn = new LinkedHashMap<>();
        int nextTrade = 700001;

        Store(State s) {
            JsonObject w = State.object(s.seed, "wallet");
            for (Map.Entry<String, JsonElement> e : State.object(w, "beans").entrySet()) {
                beans.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
            }
            for (Map.Entry<String, JsonElement> e : State.object(w, "knapsack").entrySet()) {
                List<JsonObject> bag = new ArrayList<>();
                for (JsonElement b : e.getValue().getAsJsonArray()) bag.add(b.getAsJsonObject().deepCopy());
                bags.put(Integer.parseInt(e.getKey()), bag);
            }
            for (Map.Entry<String, JsonElement> e : State.object(s.seed, "signins").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                if (o.has("today") && o.get("today").getAsBoolean()) signedOn.put(Integer.parseInt(e.getKey()), LocalDate.now());
            }
        }
    }

    public static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    /** The beans (free currency, UserInfo.coin) of an account. */
    public static int beans(State s, int uid) {
        return store().beans.getOrDefault(uid, 0);
    }

    /**
     * Takes qty of a bag gift (bid) for a gift send that names one; null when done, else the
     * refusal. Gift-sending routes (SendGift, SendKTVGift, sendRadioGift) call it when bid > 0
     * instead of taking coins.
     */
    public static Reply useBagGift(Account me, int bid, int gid, int qty) {
        State s = Backend.state();
        synchronized (s) {
            for (JsonObject b : store().bags.getOrDefault(me.uid, new ArrayList<>())) {
                if (State.intOf(b, "bid", 0) != bid) continue;
                int num = State.intOf(b, "num", 0);
                if (State.intOf(b, "gid", 0) != gid || qty < 1 || num < qty) break;
                b.addProperty("num", num - qty);
                return null;
            }
            return Reply.fail(CODE_NO_GIFT, "This gift is not in your backpack");
        }
    }

    private static Account byToken(String token) {
        for (Account a : Backend.state().accounts()) if (token != null && token.equals(a.token)) return a;
        return null;
    }

    static JsonObject gift(State s, int gid) {
        for (JsonElement e : State.array(State.object(s.seed, "wallet"), "gifts")) {
            if (State.intOf(e.getAsJsonObject(), "id", 0) == gid) return e.getAsJsonObject();
        }
        return null;
    }

    private static int coinsOf(State s, String product) {
        for (JsonElement e : State.array(State.object(s.seed, "wallet"), "coin_products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(product)) return p.get("coins").getAsInt();
        }
        return 0;
    }

    private static boolean listsIn(JsonObject o, int type) {
        for (JsonElement t : State.array(o, o.has("gtypes") ? "gtypes" : "types")) if (t.getAsInt() == type) return true;
        return false;
    }

    private static JsonObject receipt(int status) {
        JsonObject o = new JsonObject();
        o.addProperty("complete_status", status);
        return o;
    }

    static void register() {
        WalletRoutes w = new WalletRoutes();
        Backend.path("/files/wallet/car31.zip", w);
        Backend.handler(w);
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        // Gift animation zips (GiftResManager): files/wallet/ next to this file.
        if (a.equals("/files/wallet/car31.zip")) {
            try (java.io.InputStream in = WalletRoutes.class.getResourceAsStream("files/wallet/car31.zip")) {
                byte[] b = in != null ? in.readAllBytes() : java.nio.file.Files.readAllBytes(
                        new java.io.File(System.getProperty("user.dir"), "stubs/test/standin/files/wallet/car31.zip").toPath());
                return Reply.bytes(200, "application/zip", b);
            }
        }
        // The web wallet (pay_type 2, paymentUrl; pay_type 1, mycardUrl, which names the user by
        // token only): the balance, and the store's products through the app's bridge
        // (onGetProductList -> finishProductList, onPayProduct; refreshBean after a purchase
        // reloads the page). MyCard's own checkout is not served.
        if (r.path.equals("/payment/index.php") || r.path.equals("/mycard_activity/index.php")) {
            Account me = r.has("uid") ? AccountRoutes.auth(r, "uid") : byToken(r.get("token"));
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Wallet</title><script>"
                    + "function finishProductList(s){var l=JSON.parse(s),h='';for(var i=0;i<l.length;i++){"
                    + "h+='<p><a onclick=\"JSInterface.onPayProduct(\\''+l[i].productId+'\\')\">'+l[i].productName+' '+l[i].price+'</a></p>';}"
                    + "document.getElementById('products').innerHTML=h;}"
                    + "function refreshBean(){location.reload();}</script></head>"
                    + "<body onload=\"JSInterface.onGetProductList()\"><h1>Wallet</h1>"
                    + (me == null ? "<p id=\"balance\">Please log in again</p>" : "<p id=\"balance\">" + me.coin + " coins</p>")
                    + "<div id=\"products\"></div></body></html>";
            return Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (!List.of("/googleplay/productList.php", "/googleplay/getOrder.php", "/googleplay/getReceipt.php", "GetNewGiftList",
                "knapsack.getKnapsackGift", "knapsack.checkKnapsack", "SignIn").contains(a)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        Store st = store();
        JsonObject o = new JsonObject();
        switch (a) {
            // GooglePurchaseManager.loadProducts: a plain object {product_id: {coins}}.
            case "/googleplay/productList.php":
                for (JsonElement e : State.array(State.object(s.seed, "wallet"), "coin_products")) {
                    JsonObject p = e.getAsJsonObject();
                    JsonObject coins = new JsonObject();
                    coins.addProperty("coins", p.get("coins").getAsInt());
                    o.add(p.get("id").getAsString(), coins);
                }
                return Reply.json(200, o);
            // requestOrder: a trade id for (uid, product, Google account); account_key must be the
            // salted hash of the account.
            case "/googleplay/getOrder.php": {
                String product = r.get("product_id", "");
                String account = r.get("account", "");
                if (coinsOf(s, product) == 0) return AccountRoutes.badParam("No such product");
                if (!State.sha1Hex(ACCOUNT_SALT + account).equals(r.get("account_key"))) return AccountRoutes.badParam("Bad account key");
                synchronized (st) {
                    JsonObject order = new JsonObject();
                    int tradeId = st.nextTrade++;
                    order.addProperty("uid", me.uid);
                    order.addProperty("product", product);
                    order.addProperty("account", account);
                    st.orders.put(tradeId, order);
                    o.addProperty("uid", me.uid);
                    o.addProperty("tradeId", tradeId);
                    return Reply.ok(o);
                }
            }
            // verifyPurchase: complete_status 1 delivered (coins added once), 2 no such product,
            // 0 refused (bad signature, not paid, not this user's open order).
            case "/googleplay/getReceipt.php": {
                String data = r.get("signture_data", "");
                Signature v = Signature.getInstance("SHA1withRSA");
                v.initVerify(PlayStore.publicKey());
                v.update(data.getBytes(StandardCharsets.UTF_8));
                boolean signed;
                try {
                    signed = v.verify(Base64.getDecoder().decode(r.get("signture", "")));
                } catch (IllegalArgumentException | java.security.SignatureException e) {
                    signed = false;
                }
                if (!signed) return Reply.ok(receipt(0));
                JsonObject p = JsonParser.parseString(data).getAsJsonObject();
                String product = State.strOf(p, "productId", "");
                int coins = coinsOf(s, product);
                if (coins == 0 || !product.equals(r.get("product_id"))) return Reply.ok(receipt(2));
                synchronized (st) {
                    String orderId = State.strOf(p, "orderId", "");
                    JsonObject order = st.orders.get(State.intOf(p, "tradeId", -1));
                    if (order == null || State.intOf(order, "uid", 0) != me.uid || !product.equals(State.strOf(order, "product", ""))) {
                        return Reply.ok(receipt(0));
                    }
                    if (st.usedOrders.contains(orderId)) return Reply.ok(receipt(1));
                    if (State.intOf(p, "purchaseState", -1) != PlayStore.PURCHASED || order.has("done")) return Reply.ok(receipt(0));
                    order.addProperty("done", orderId);
                    st.usedOrders.add(orderId);
                    synchronized (s) {
                        me.coin += coins;
                    }
                    return Reply.ok(receipt(1));
                }
            }
            // GiftSender gift lists: {free, pay, noble} of the panel's gtype (none given: works).
            case "GetNewGiftList": {
                int gtype = r.getInt("gtype", 0);
                JsonArray free = new JsonArray();
                JsonArray pay = new JsonArray();
                for (JsonElement e : State.array(State.object(s.seed, "wallet"), "gifts")) {
                    JsonObject g = e.getAsJsonObject();
                    if (!listsIn(g, gtype)) continue;
                    JsonObject c = g.deepCopy();
                    c.remove("gtypes");
                    if (State.strOf(g, "resource_url", "").startsWith("/")) c.addProperty("resource_url", Backend.staticUrl(r, g.get("resource_url").getAsString()));
                    ("bean".equals(State.strOf(g, "currency", "")) ? free : pay).add(c);
                }
                o.add("free", free);
                o.add("pay", pay);
                o.add("noble", new JsonArray());
                return Reply.ok(o);
            }
            // requestKnapsackGift(type): the user's bag gifts usable there, with what is left.
            case "knapsack.getKnapsackGift": {
                int type = r.getInt("type", 0);
                JsonArray list = new JsonArray();
                synchronized (s) {
                    for (JsonObject b : st.bags.getOrDefault(me.uid, new ArrayList<>())) {
                        JsonObject g = gift(s, State.intOf(b, "gid", 0));
                        if (g == null || State.intOf(b, "num", 0) <= 0 || !listsIn(b, type)) continue;
                        st.seenBids.add(State.intOf(b, "bid", 0));
                        JsonObject c = g.deepCopy();
                        c.remove("gtypes");
                        for (String k : new String[]{"bid", "gid", "num", "days"}) c.add(k, b.get(k));
                        c.addProperty("charm", State.intOf(g, "charm", 0));
                        list.add(c);
                    }
                }
                return Reply.ok(list);
            }
            // checkKnapsack: flag 1 while the bag holds a gift the user has not listed yet.
            case "knapsack.checkKnapsack": {
                int flag = 0;
                synchronized (s) {
                    for (JsonObject b : st.bags.getOrDefault(me.uid, new ArrayList<>())) {
                        if (State.intOf(b, "num", 0) > 0 && !st.seenBids.contains(State.intOf(b, "bid", 0))) flag = 1;
                    }
                }
                o.addProperty("flag", flag);
                return Reply.ok(o);
            }
            // SignInManager.signIn: once a day; the next day of the five-day cycle gives its beans.
            default:
                synchronized (s) {
                    LocalDate today = LocalDate.now();
                    if (today.equals(st.signedOn.get(me.uid))) return Reply.fail(CODE_SIGNED_TODAY, "You have signed in today");
                    JsonObject mine = State.object(State.object(s.seed, "signins"), String.valueOf(me.uid));
                    JsonArray award = State.array(State.object(s.seed, "sign_in"), "plain_award");
                    LocalDate last = st.signedOn.get(me.uid);
                    int process = last != null && last.plusDays(1).equals(today) || last == null ? State.intOf(mine, "process", 0) : 0;
                    int beans = award.size() == 0 ? 0 : award.get(process % award.size()).getAsInt();
                    process++;
                    mine.addProperty("process", process);
                    mine.addProperty("today", true);
                    st.signedOn.put(me.uid, today);
                    st.beans.put(me.uid, st.beans.getOrDefault(me.uid, 0) + beans);
                    o.addProperty("process", process);
                    o.addProperty("beans", beans);
                    // The cycle's last day also opens the box of "sign_in" (coins or beans, num of them).
                    JsonObject box = State.object(State.object(s.seed, "sign_in"), "box");
                    if (award.size() > 0 && process % award.size() == 0 && box.has("type")) {
                        int num = State.intOf(box, "num", 0);
                        if ("coin".equals(State.strOf(box, "type", ""))) me.coin += num;
                        if ("bean".equals(State.strOf(box, "type", ""))) st.beans.put(me.uid, st.beans.getOrDefault(me.uid, 0) + num);
                        o.add("box", box.deepCopy());
                    }
                    return Reply.ok(o);
                }
        }
    }
}
