// Stands in for the backend's work-page and people actions on index.php: a work's comments, flowers
// and gifts, a user's works, gifts received and medals, shares, the block check, user search and
// suggestions, the own-work menu and who listened (from the listens FeedRoutes records).
// Seed "comments": [{sid, uid, content, minutes_ago}]; "albums": {uid: [photo colours "#RRGGBB"]},
// each made a small PNG in the user's album when the store is first used.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Comparator;
import java.util.function.Function;

final class PeopleRoutes implements Backend.Route {

    /** response_status.code for too few coins (the app's error_10022 offers the wallet). */
    static final int CODE_NO_COINS = 10022;
    /** response_status.code for a second free flower to the same work on one day: done today, as
     *  a second sign-in (the app's error_10007). */
    static final int CODE_FLOWER_TODAY = WalletRoutes.CODE_SIGNED_TODAY;

    /** Comments {id, sid, uid, answer_uid, content, createAt}, gift records and flowers given. */
    static final class Store {
        final List<JsonObject> comments = new ArrayList<>();
        /** {sid, uid, gid, qty, charm}. */
        final List<JsonObject> gifts = new ArrayList<>();
        /** "uid:sid:day" of each free flower. */
        final Set<String> flowers = new HashSet<>();
        int nextComment = 800001;

        Store(State s) {
            long now = System.currentTimeMillis() / 1000;
            for (JsonElement e : State.array(s.seed, "comments")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("id", nextComment++);
                c.addProperty("createAt", now - n(c, "minutes_ago") * 60L);
                c.remove("minutes_ago");
                comments.add(c);
            }
            for (Map.Entry<String, JsonElement> e : State.object(s.seed, "albums").entrySet()) {
                Account a = s.account(Integer.parseInt(e.getKey()));
                for (JsonElement colour : e.getValue().getAsJsonArray()) {
                    int id = s.nextPhotoId();
                    String path = s.putFile("album/" + a.uid + "_" + id + ".png", "image/png", png(colour.getAsString()));
                    JsonObject p = State.obj("id", id, "uid", a.uid, "url", Backend.staticUrl(null, path), "create_at", now, "delete_at", 0, "modify", now);
                    a.album.add(p);
                }
            }
        }

        /** A small solid-colour PNG. */
        private static byte[] png(String colour) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(java.awt.Color.decode(colour));
            g.fillRect(0, 0, 16, 16);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", out);
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
            return out.toByteArray();
        }
    }

    private PeopleRoutes() {
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    private static final String ACTIONS = " GetComment PostComment SendFlower SendGift GetGiftRankByCharm GetMySong GetSongCount ShareMessage"
            + " DeleteSong ModifySong setStickSong deleteStickSong getMyListenHis getSongListenHis GetUserGiftRankExt GetMedalList"
            + " black.check SearchUser GetIntriguedUserList ";

    static void register() {
        Backend.handler(new PeopleRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String action = r.key();
        if (!State.among(ACTIONS, action)) return null;
        Account me = null;
        if (!action.equals("GetSongCount")) {
            me = AccountRoutes.auth(r, action.equals("GetMySong") ? "selfUid" : "uid");
            if (me == null) return AccountRoutes.badToken();
        }
        State s = Backend.state();
        synchronized (s) {
            return answer(action, r, me, s);
        }
    }

    private static Reply answer(String action, Req r, Account me, State s) {
        switch (action) {
            // FriendsSongActivity.loadComments (sid, start, length): newest first.
            case "GetComment": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject c : store().comments) if (n(c, "sid") == n(w, "id")) all.add(0, c);
                int start = Math.max(0, r.getInt("start", 0));
                int length = r.getInt("length", 20);
                JsonArray page = new JsonArray();
                for (int i = start; i < all.size() && page.size() < length; i++) {
                    JsonObject c = all.get(i);
                    Account from = s.account(n(c, "uid"));
                    if (from == null) continue;
                    JsonObject o = State.obj("id", n(c, "id"), "user", s.userJson(from, false));
                    Account to = s.account(n(c, "answer_uid"));
                    if (to != null) o.add("answer_user", s.userJson(to, false));
                    o.addProperty("content", State.strOf(c, "content", ""));
                    o.addProperty("createAt", c.get("createAt").getAsLong());
                    page.add(o);
                }
                return Reply.ok(page);
            }

            // FriendsSongActivity.postComment and SessionCommentActivity (a reply names answer_id).
            case "PostComment": {
                String text = r.get("comment", "").trim();
                if (text.isEmpty()) return AccountRoutes.badParam("The comment is empty");
                if (text.length() > 300) return AccountRoutes.badParam("The comment is too long");
                JsonObject w = work(s, r.getInt("songId", 0), me);
                if (w == null) return noWork();
                if (s.isBlacked(n(w, "uid"), me.uid)) return AccountRoutes.badParam("This user does not accept your comments");
                JsonObject c = new JsonObject();
                int id = store().nextComment++;
                c.addProperty("id", id);
                c.addProperty("sid", n(w, "id"));
                c.addProperty("uid", me.uid);
                int answerId = r.getInt("answer_id", 0);
                for (JsonObject old : store().comments) {
                    if (answerId != 0 && n(old, "id") == answerId) c.addProperty("answer_uid", n(old, "uid"));
                }
                c.addProperty("content", text);
                c.addProperty("createAt", System.currentTimeMillis() / 1000);
                store().comments.add(c);
                w.addProperty("commentCount", n(w, "commentCount") + 1);
                MsgStore.of(s).commented(me.uid, n(w, "id"), text, id);
                return Reply.ok(State.obj("id", id));
            }

            // GiftSender.sendFlower (sid, qty): one free flower a day from a user to a work.
            case "SendFlower": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                Account singer = s.account(n(w, "uid"));
                if (singer == me) return AccountRoutes.badParam("You cannot send gifts to yourself");
                int qty = r.getInt("qty", 0);
                if (qty != 1) return AccountRoutes.badParam("One free flower at a time");
                if (!store().flowers.add(me.uid + ":" + n(w, "id") + ":" + LocalDate.now())) {
                    return Reply.fail(CODE_FLOWER_TODAY, "You have sent a free flower to this work today");
                }
                w.addProperty("flower", n(w, "flower") + qty);
                singer.flower += qty;
                return Reply.ok(State.obj("flower", n(w, "flower")));
            }

            // GiftSender.sendGift (sid, gid, qty, bid): paid with coins, beans or the backpack entry bid.
            case "SendGift": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                Account singer = s.account(n(w, "uid"));
                if (singer == me) return AccountRoutes.badParam("You cannot send gifts to yourself");
                int gid = r.getInt("gid", 0);
                int qty = r.getInt("qty", 0);
                JsonObject g = WalletRoutes.gift(s, gid);
                boolean forWorks = false;
                if (g != null) for (JsonElement t : State.array(g, "gtypes")) forWorks |= t.getAsInt() == 0;
                if (!forWorks) return Reply.fail(WalletRoutes.CODE_NO_GIFT, "This gift cannot be sent to a work");
                if (qty < 1) return AccountRoutes.badParam("qty");
                int price = n(g, "price") * qty;
                int bid = r.getInt("bid", 0);
                if (bid > 0) {
                    Reply refused = WalletRoutes.useBagGift(me, bid, gid, qty);
                    if (refused != null) return refused;
                } else if ("bean".equals(State.strOf(g, "currency", "coin"))) {
                    Map<Integer, Integer> held = WalletRoutes.store().beans;
                    if (held.getOrDefault(me.uid, 0) < price) return Reply.fail(CODE_NO_COINS, "Not enough beans");
                    held.put(me.uid, held.getOrDefault(me.uid, 0) - price);
                } else {
                    if (me.coin < price) return Reply.fail(CODE_NO_COINS, "Not enough coins");
                    me.coin -= price;
                    me.wealth += price;
                }
                int charm = n(g, "charm") * qty;
                singer.charm += charm;
                w.addProperty("giftCount", n(w, "giftCount") + qty);
                w.addProperty("charm", n(w, "charm") + charm);
                JsonObject rec = State.obj("sid", n(w, "id"), "uid", me.uid, "gid", gid, "qty", qty, "charm", charm);
                store().gifts.add(rec);
                return Reply.ok(State.obj("balance", me.coin, "coin", WalletRoutes.beans(s, me.uid)));
            }

            // GiftListActivity (sid, from, len): the givers of a work, most charm first.
            case "GetGiftRankByCharm": {
                int sid = r.getInt("sid", 0);
                Map<Integer, JsonObject> byUser = new LinkedHashMap<>();
                for (JsonObject g : store().gifts) {
                    if (n(g, "sid") != sid) continue;
                    Account from = s.account(n(g, "uid"));
                    if (from == null) continue;
                    JsonObject o = byUser.get(from.uid);
                    if (o == null) byUser.put(from.uid, o = State.obj("user", s.userJson(from, false), "consume", 0, "gifts", new JsonArray()));
                    o.addProperty("consume", o.get("consume").getAsInt() + n(g, "charm"));
                    o.getAsJsonArray("gifts").add(giftItem(s, n(g, "gid"), n(g, "qty")));
                }
                List<JsonObject> ranked = new ArrayList<>(byUser.values());
                ranked.sort(new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return Integer.compare(b.get("consume").getAsInt(), a.get("consume").getAsInt()); } });
                JsonArray page = new JsonArray();
                int from = Math.max(0, r.getInt("from", 0));
                for (int i = from; i < ranked.size() && page.size() < r.getInt("len", 20); i++) page.add(ranked.get(i));
                return Reply.ok(page);
            }

            // MySongLoader (uid, songId = last id shown, qty): pinned works first, then newest first.
            case "GetMySong": {
                List<JsonObject> works = new ArrayList<>();
                for (JsonElement e : State.array(s.seed, "works")) {
                    JsonObject w = e.getAsJsonObject();
                    // type 2: the launched choruses only (LaunchChorusActivity)
                    if (n(w, "uid") == r.getInt("uid", 0) && FeedRoutes.visibleTo(w, me) && (r.getInt("type", 0) != 2 || w.has("chorusCount"))) works.add(w);
                }
                works.sort(new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return n(a, "stick") != n(b, "stick") ? n(b, "stick") - n(a, "stick")
                            : Integer.compare(n(a, "minutes_ago"), n(b, "minutes_ago"));
                    }
                });
                int after = r.getInt("songId", 0);
                int from = 0;
                for (int i = 0; after != 0 && i < works.size(); i++) if (n(works.get(i), "id") == after) from = i + 1;
                long now = System.currentTimeMillis() / 1000;
                JsonArray page = new JsonArray();
                for (int i = from; i < works.size() && page.size() < r.getInt("qty", 20); i++) {
                    JsonObject o = FeedRoutes.work(r, works.get(i), now);
                    o.addProperty("stick", n(works.get(i), "stick"));
                    page.add(o);
                }
                return Reply.ok(page);
            }

            // UserWorksFragment (uid, type): type 2 counts the chorus invitations, type 3 the other works.
            case "GetSongCount": {
                int n = 0;
                for (JsonElement e : State.array(s.seed, "works")) {
                    JsonObject w = e.getAsJsonObject();
                    if (n(w, "uid") != r.getInt("uid", 0) || n(w, "deleted") == 1) continue;
                    if (w.has("chorusCount") == (r.getInt("type", 0) == 2)) n++;
                }
                return Reply.ok(new com.google.gson.JsonPrimitive(n));
            }

            // ShareMessage.sendShare (sid, type, key = SHA-1 of "hsing" uid sid token).
            case "ShareMessage": {
                if (!State.sha1Hex("hsing" + me.uid + r.get("sid", "") + me.token).equals(r.get("key"))) return AccountRoutes.badParam("key");
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                w.addProperty("sharedCount", n(w, "sharedCount") + 1);
                return Reply.ok(true);
            }

            // The own-work menu: DeleteSongTask, ModifySongTask, StickSongManager (the pinned ids).
            case "DeleteSong":
            case "ModifySong":
            case "setStickSong":
            case "deleteStickSong": {
                JsonObject w = FeedRoutes.find(s, r.getInt("sid", 0));
                if (w == null || n(w, "deleted") == 1) return noWork();
                if (n(w, "uid") != me.uid) return AccountRoutes.badParam("This is not your work");
                if (action.equals("DeleteSong")) {
                    w.addProperty("deleted", 1);
                    return Reply.ok(true);
                }
                if (action.equals("ModifySong")) {
                    if (r.get("desc") != null) w.addProperty("desc", r.get("desc"));
                    if (r.get("privacy") != null) w.addProperty("privacy", r.getInt("privacy", 0) == 1 ? 1 : 0);
                    return Reply.ok(true);
                }
                if (action.equals("setStickSong")) w.addProperty("stick", 1);
                else w.remove("stick");
                return Reply.ok(sticks(n(w, "uid")));
            }

            // ListenHistoryManager: who listened to my works or to one of them (songId), before last_time.
            case "getMyListenHis":
            case "getSongListenHis":
                return listeners(r, me, s, action.equals("getMyListenHis") ? 0 : r.getInt("songId", 0));

            // GiftRankManager (singerUid): the gifts received on his works (none kept for rooms).
            case "GetUserGiftRankExt": {
                int singer = r.getInt("singerUid", 0);
                Map<Integer, Integer> byGift = new LinkedHashMap<>();
                for (JsonObject g : store().gifts) {
                    JsonObject w = FeedRoutes.find(s, n(g, "sid"));
                    int gid = n(g, "gid");
                    if (w != null && n(w, "uid") == singer) byGift.put(gid, byGift.getOrDefault(gid, 0) + n(g, "qty"));
                }
                JsonArray song = new JsonArray();
                for (Map.Entry<Integer, Integer> e : byGift.entrySet()) song.add(giftItem(s, e.getKey(), e.getValue()));
                return Reply.ok(State.obj("song", song, "ktv", new JsonArray(), "radio", new JsonArray()));
            }

            // MedalHelper (peerUid): the user's medals, seed "medals": {uid: [{id, name, icon, ...}]}.
            case "GetMedalList":
                return Reply.ok(State.array(State.object(s.seed, "medals"), r.get("peerUid", "0")).deepCopy());

            // ActivityNavigator.startIfNotBlocked (targetUid): true when either has blocked the other.
            case "black.check": {
                int target = r.getInt("targetUid", 0);
                return Reply.ok(s.isBlacked(target, me.uid) || s.isBlacked(me.uid, target));
            }

            // SearchUserActivity2 (keyword): users whose nick holds the keyword, or whose id it is.
            case "SearchUser": {
                String key = r.get("keyword", "").trim().toLowerCase();
                if (key.isEmpty()) return AccountRoutes.badParam("Please enter a nickname or ID");
                JsonArray list = new JsonArray();
                for (Account a : s.accounts()) {
                    if (a == me) continue;
                    if (String.valueOf(a.uid).equals(key) || a.nick != null && a.nick.toLowerCase().contains(key)) list.add(s.userJson(a, false));
                }
                return Reply.ok(list);
            }

            // SearchFriendActivity: followers of the people followed, then anyone else not followed or blocked.
            default: {
                List<Integer> picked = new ArrayList<>();
                for (int f : s.focusList(me.uid)) for (int u : s.fanList(f)) if (!picked.contains(u)) picked.add(u);
                for (Account a : s.accounts()) if (!picked.contains(a.uid)) picked.add(a.uid);
                JsonArray list = new JsonArray();
                for (int uid : picked) {
                    Account a = s.account(uid);
                    if (a == null || a == me || s.isFollowing(me.uid, uid) || s.isBlacked(me.uid, uid) || s.isBlacked(uid, me.uid)) continue;
                    list.add(s.userJson(a, false));
                }
                return Reply.ok(list);
            }
        }
    }

    /** A work the user may see, or null. */
    private static JsonObject work(State s, int sid, Account me) {
        JsonObject w = FeedRoutes.find(s, sid);
        return w == null || !FeedRoutes.visibleTo(w, me) ? null : w;
    }

    private static int n(JsonObject o, String key) {
        return State.intOf(o, key, 0);
    }

    private static Reply noWork() {
        return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
    }

    /** {id, name, price, image, amount} of a work gift. */
    private static JsonObject giftItem(State s, int gid, int amount) {
        JsonObject gift = WalletRoutes.gift(s, gid);
        JsonObject item = State.obj("id", gid, "name", gift == null ? "" : State.strOf(gift, "name", ""), "price", gift == null ? 0 : n(gift, "price"), "image", gift == null ? "" : State.strOf(gift, "image", ""), "amount", amount);
        return item;
    }

    private static Reply listeners(Req r, Account me, State s, int songId) {
        long before = r.get("last_time") == null ? Long.MAX_VALUE : Long.parseLong(r.get("last_time"));
        long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        int today = 0, total = 0;
        JsonArray his = new JsonArray();
        JsonArray listens = State.array(s.seed, "listens");
        for (int i = listens.size() - 1; i >= 0; i--) {
            JsonObject l = listens.get(i).getAsJsonObject();
            if (n(l, "singerId") != me.uid || songId != 0 && n(l, "songId") != songId) continue;
            long at = l.has("at") ? l.get("at").getAsLong() : 0;
            total++;
            if (at >= dayStart) today++;
            Account who = s.account(n(l, "uid"));
            JsonObject w = FeedRoutes.find(s, n(l, "songId"));
            if (at >= before || who == null || his.size() >= 20) continue;
            JsonObject o = State.obj("uid", who.uid, "userinfo", s.userJson(who, false), "songid", n(l, "songId"), "songname", w == null ? "" : State.strOf(w, "name", ""), "listen_time", at);
            his.add(o);
        }
        return Reply.ok(State.obj("today_num", String.valueOf(today), "total_num", String.valueOf(total), "listen_his", his));
    }

    /** The ids of a user's pinned works. */
    private static JsonArray sticks(int uid) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : State.array(Backend.state().seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (n(w, "uid") == uid && n(w, "stick") == 1 && n(w, "deleted") == 0) ids.add(n(w, "id"));
        }
        return ids;
    }
}
