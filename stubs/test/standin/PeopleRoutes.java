// Stands in for the backend's work-page and people actions on index.php: a work's comments
// (GetComment, PostComment), free flowers and coin gifts to a work (SendFlower, SendGift: the gift
// from the seed "wallet" gifts listed for works, paid from the sender's coins or beans, or from a
// backpack entry when bid > 0) and its givers ranked by charm (GetGiftRankByCharm), a user's works
// (GetMySong, GetSongCount), the gifts a user received (GetUserGiftRankExt) and his medals
// (GetMedalList), share counts (ShareMessage), the chat/chorus block check (black.check), user
// search (SearchUser), users to find (GetIntriguedUserList), the own-work menu (DeleteSong,
// ModifySong, setStickSong, deleteStickSong) and who listened (getMyListenHis, getSongListenHis,
// from the listens FeedRoutes records).
// Seed "comments": [{sid, uid, content, minutes_ago}]; "albums": {uid: [photo colours "#RRGGBB"]},
// each made a small PNG in the user's album (Account.album, served by AccountRoutes) when the store
// is first used. Comments, gift records and the day's flowers live in Store (Backend.state().part).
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
                c.addProperty("createAt", now - State.intOf(c, "minutes_ago", 0) * 60L);
                c.remove("minutes_ago");
                comments.add(c);
            }
            for (Map.Entry<String, JsonElement> e : State.object(s.seed, "albums").entrySet()) {
                Account a = s.account(Integer.parseInt(e.getKey()));
                for (JsonElement colour : e.getValue().getAsJsonArray()) {
                    int id = s.nextPhotoId();
                    String path = s.putFile("album/" + a.uid + "_" + id + ".png", "image/png", png(colour.getAsString()));
                    JsonObject p = new JsonObject();
                    p.addProperty("id", id);
                    p.addProperty("uid", a.uid);
                    p.addProperty("url", Backend.staticUrl(null, path));
                    p.addProperty("create_at", now);
                    p.addProperty("delete_at", 0);
                    p.addProperty("modify", now);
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
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State arg0) { return new Store(arg0); } });
    }

    private static final String ACTIONS = " GetComment PostComment SendFlower SendGift GetGiftRankByCharm GetMySong GetSongCount ShareMessage"
            + " DeleteSong ModifySong setStickSong deleteStickSong getMyListenHis getSongListenHis GetUserGiftRankExt GetMedalList"
            + " black.check SearchUser GetIntriguedUserList ";

    static void register() {
        Backend.handler(new PeopleRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String action = String.valueOf(r.action());
        if (!ACTIONS.contains(" " + action + " ")) return null;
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
            // FriendsSongActivity.loadComments (sid, start, length): newest first, each {id, user,
            // answer_user when a reply, content, createAt}.
            case "GetComment": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject c : store().comments) if (State.intOf(c, "sid", 0) == State.intOf(w, "id", 0)) all.add(0, c);
                int start = Math.max(0, r.getInt("start", 0));
                int length = r.getInt("length", 20);
                JsonArray page = new JsonArray();
                for (int i = start; i < all.size() && page.size() < length; i++) {
                    JsonObject c = all.get(i);
                    Account from = s.account(State.intOf(c, "uid", 0));
                    if (from == null) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", State.intOf(c, "id", 0));
                    o.add("user", s.userJson(from, false));
                    Account to = s.account(State.intOf(c, "answer_uid", 0));
                    if (to != null) o.add("answer_user", s.userJson(to, false));
                    o.addProperty("content", State.strOf(c, "content", ""));
                    o.addProperty("createAt", c.get("createAt").getAsLong());
                    page.add(o);
                }
                return Reply.ok(page);
            }

            // FriendsSongActivity.postComment and SessionCommentActivity (a reply: answer_id names the
            // comment answered): the comment's id; the work counts one more comment.
            case "PostComment": {
                String text = r.get("comment", "").trim();
                if (text.isEmpty()) return AccountRoutes.badParam("The comment is empty");
                if (text.length() > 300) return AccountRoutes.badParam("The comment is too long");
                JsonObject w = work(s, r.getInt("songId", 0), me);
                if (w == null) return noWork();
                if (s.isBlacked(State.intOf(w, "uid", 0), me.uid)) return AccountRoutes.badParam("This user does not accept your comments");
                JsonObject c = new JsonObject();
                int id = store().nextComment++;
                c.addProperty("id", id);
                c.addProperty("sid", State.intOf(w, "id", 0));
                c.addProperty("uid", me.uid);
                int answerId = r.getInt("answer_id", 0);
                for (JsonObject old : store().comments) {
                    if (answerId != 0 && State.intOf(old, "id", 0) == answerId) c.addProperty("answer_uid", State.intOf(old, "uid", 0));
                }
                c.addProperty("content", text);
                c.addProperty("createAt", System.currentTimeMillis() / 1000);
                store().comments.add(c);
                w.addProperty("commentCount", State.intOf(w, "commentCount", 0) + 1);
                MsgStore.of(s).commented(me.uid, State.intOf(w, "id", 0), text, id);
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                return Reply.ok(o);
            }

            // GiftSender.sendFlower (sid, qty): free flowers, one a day from a user to a work; the work
            // and its singer count them.
            case "SendFlower": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                Account singer = s.account(State.intOf(w, "uid", 0));
                if (singer == me) return AccountRoutes.badParam("You cannot send gifts to yourself");
                int qty = r.getInt("qty", 0);
                if (qty != 1) return AccountRoutes.badParam("One free flower at a time");
                if (!store().flowers.add(me.uid + ":" + State.intOf(w, "id", 0) + ":" + LocalDate.now())) {
                    return Reply.fail(CODE_FLOWER_TODAY, "You have sent a free flower to this work today");
                }
                w.addProperty("flower", State.intOf(w, "flower", 0) + qty);
                singer.flower += qty;
                JsonObject o = new JsonObject();
                o.addProperty("flower", State.intOf(w, "flower", 0));
                return Reply.ok(o);
            }

            // GiftSender.sendGift (sid, gid, qty, bid): a gift listed for works, paid with coins (or
            // beans, by its currency) or taken from the backpack entry bid; the work counts the gifts
            // and their charm, the singer gains the charm and the sender the wealth.
            case "SendGift": {
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                Account singer = s.account(State.intOf(w, "uid", 0));
                if (singer == me) return AccountRoutes.badParam("You cannot send gifts to yourself");
                int gid = r.getInt("gid", 0);
                int qty = r.getInt("qty", 0);
                JsonObject g = WalletRoutes.gift(s, gid);
                boolean forWorks = false;
                if (g != null) for (JsonElement t : State.array(g, "gtypes")) forWorks |= t.getAsInt() == 0;
                if (!forWorks) return Reply.fail(WalletRoutes.CODE_NO_GIFT, "This gift cannot be sent to a work");
                if (qty < 1) return AccountRoutes.badParam("qty");
                int price = State.intOf(g, "price", 0) * qty;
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
                int charm = State.intOf(g, "charm", 0) * qty;
                singer.charm += charm;
                w.addProperty("giftCount", State.intOf(w, "giftCount", 0) + qty);
                w.addProperty("charm", State.intOf(w, "charm", 0) + charm);
                JsonObject rec = new JsonObject();
                rec.addProperty("sid", State.intOf(w, "id", 0));
                rec.addProperty("uid", me.uid);
                rec.addProperty("gid", gid);
                rec.addProperty("qty", qty);
                rec.addProperty("charm", charm);
                store().gifts.add(rec);
                JsonObject o = new JsonObject();
                o.addProperty("balance", me.coin);
                o.addProperty("coin", WalletRoutes.beans(s, me.uid));
                return Reply.ok(o);
            }

            // GiftListActivity (sid, from, len): the givers of a work, most charm first, each {user,
            // consume, gifts:[{id, name, price, image, amount}]}.
            case "GetGiftRankByCharm": {
                int sid = r.getInt("sid", 0);
                Map<Integer, JsonObject> byUser = new LinkedHashMap<>();
                for (JsonObject g : store().gifts) {
                    if (State.intOf(g, "sid", 0) != sid) continue;
                    Account from = s.account(State.intOf(g, "uid", 0));
                    if (from == null) continue;
                    JsonObject o = byUser.get(from.uid);
                    if (o == null) {
                        o = new JsonObject();
                        o.add("user", s.userJson(from, false));
                        o.addProperty("consume", 0);
                        o.add("gifts", new JsonArray());
                        byUser.put(from.uid, o);
                    }
                    o.addProperty("consume", o.get("consume").getAsInt() + State.intOf(g, "charm", 0));
                    o.getAsJsonArray("gifts").add(giftItem(s, State.intOf(g, "gid", 0), State.intOf(g, "qty", 0)));
                }
                List<JsonObject> ranked = new ArrayList<>(byUser.values());
                ranked.sort(new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return Integer.compare(b.get("consume").getAsInt(), a.get("consume").getAsInt()); } });
                JsonArray page = new JsonArray();
                int from = Math.max(0, r.getInt("from", 0));
                for (int i = from; i < ranked.size() && page.size() < r.getInt("len", 20); i++) page.add(ranked.get(i));
                return Reply.ok(page);
            }

            // MySongLoader (uid = whose works, songId = last id of the page shown, 0 first, qty): the
            // works the viewer may see, pinned ones (stick) first, then newest first.
            case "GetMySong": {
                List<JsonObject> works = new ArrayList<>();
                for (JsonElement e : State.array(s.seed, "works")) {
                    JsonObject w = e.getAsJsonObject();
                    // type 2: the launched choruses only (LaunchChorusActivity)
                    if (State.intOf(w, "uid", 0) == r.getInt("uid", 0) && FeedRoutes.visibleTo(w, me) && (r.getInt("type", 0) != 2 || w.has("chorusCount"))) works.add(w);
                }
                works.sort(new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return State.intOf(a, "stick", 0) != State.intOf(b, "stick", 0) ? State.intOf(b, "stick", 0) - State.intOf(a, "stick", 0)
                            : Integer.compare(State.intOf(a, "minutes_ago", 0), State.intOf(b, "minutes_ago", 0));
                    }
                });
                int after = r.getInt("songId", 0);
                int from = 0;
                for (int i = 0; after != 0 && i < works.size(); i++) if (State.intOf(works.get(i), "id", 0) == after) from = i + 1;
                long now = System.currentTimeMillis() / 1000;
                JsonArray page = new JsonArray();
                for (int i = from; i < works.size() && page.size() < r.getInt("qty", 20); i++) {
                    JsonObject o = FeedRoutes.work(r, works.get(i), now);
                    o.addProperty("stick", State.intOf(works.get(i), "stick", 0));
                    page.add(o);
                }
                return Reply.ok(page);
            }

            // UserWorksFragment (uid, type): type 2 counts the user's chorus invitations (works with
            // a chorusCount), type 3 the other works.
            case "GetSongCount": {
                int n = 0;
                for (JsonElement e : State.array(s.seed, "works")) {
                    JsonObject w = e.getAsJsonObject();
                    if (State.intOf(w, "uid", 0) != r.getInt("uid", 0) || State.intOf(w, "deleted", 0) == 1) continue;
                    if (w.has("chorusCount") == (r.getInt("type", 0) == 2)) n++;
                }
                return Reply.ok(new com.google.gson.JsonPrimitive(n));
            }

            // ShareMessage.sendShare (sid, type = the channel, key = SHA-1 of "hsing" uid sid token):
            // one more share of the work.
            case "ShareMessage": {
                if (!State.sha1Hex("hsing" + me.uid + r.get("sid", "") + me.token).equals(r.get("key"))) return AccountRoutes.badParam("key");
                JsonObject w = work(s, r.getInt("sid", 0), me);
                if (w == null) return noWork();
                w.addProperty("sharedCount", State.intOf(w, "sharedCount", 0) + 1);
                return Reply.ok(true);
            }

            // The own-work menu: DeleteSongTask (sid), ModifySongTask (sid, desc | privacy),
            // StickSongManager setStickSong/deleteStickSong (sid; the answer lists the pinned ids).
            case "DeleteSong":
            case "ModifySong":
            case "setStickSong":
            case "deleteStickSong": {
                JsonObject w = FeedRoutes.find(s, r.getInt("sid", 0));
                if (w == null || State.intOf(w, "deleted", 0) == 1) return noWork();
                if (State.intOf(w, "uid", 0) != me.uid) return AccountRoutes.badParam("This is not your work");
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
                return Reply.ok(sticks(State.intOf(w, "uid", 0)));
            }

            // ListenHistoryManager: who listened to my works (getMyListenHis) or to one of them
            // (getSongListenHis, songId), newest first, before last_time: {today_num, total_num,
            // listen_his:[{uid, userinfo, songid, songname, listen_time}]}, from the listens reported.
            case "getMyListenHis":
            case "getSongListenHis":
                return listeners(r, me, s, action.equals("getMyListenHis") ? 0 : r.getInt("songId", 0));

            // GiftRankManager (singerUid): the gifts a user received, by kind, summed: "song" on his
            // works (from the gift records), "ktv" and "radio" in rooms (none kept here).
            case "GetUserGiftRankExt": {
                int singer = r.getInt("singerUid", 0);
                Map<Integer, Integer> byGift = new LinkedHashMap<>();
                for (JsonObject g : store().gifts) {
                    JsonObject w = FeedRoutes.find(s, State.intOf(g, "sid", 0));
                    int gid = State.intOf(g, "gid", 0);
                    if (w != null && State.intOf(w, "uid", 0) == singer) byGift.put(gid, byGift.getOrDefault(gid, 0) + State.intOf(g, "qty", 0));
                }
                JsonArray song = new JsonArray();
                for (Map.Entry<Integer, Integer> e : byGift.entrySet()) song.add(giftItem(s, e.getKey(), e.getValue()));
                JsonObject o = new JsonObject();
                o.add("song", song);
                o.add("ktv", new JsonArray());
                o.add("radio", new JsonArray());
                return Reply.ok(o);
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

            // SearchFriendActivity: users the user may like to follow: the followers of the people
            // followed, then anyone else, never the user, people followed or blocked.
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

    private static Reply noWork() {
        return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
    }

    /** {id, name, price, image, amount} of a work gift. */
    private static JsonObject giftItem(State s, int gid, int amount) {
        JsonObject gift = WalletRoutes.gift(s, gid);
        JsonObject item = new JsonObject();
        item.addProperty("id", gid);
        item.addProperty("name", gift == null ? "" : State.strOf(gift, "name", ""));
        item.addProperty("price", gift == null ? 0 : State.intOf(gift, "price", 0));
        item.addProperty("image", gift == null ? "" : State.strOf(gift, "image", ""));
        item.addProperty("amount", amount);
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
            if (State.intOf(l, "singerId", 0) != me.uid || songId != 0 && State.intOf(l, "songId", 0) != songId) continue;
            long at = l.has("at") ? l.get("at").getAsLong() : 0;
            total++;
            if (at >= dayStart) today++;
            Account who = s.account(State.intOf(l, "uid", 0));
            JsonObject w = FeedRoutes.find(s, State.intOf(l, "songId", 0));
            if (at >= before || who == null || his.size() >= 20) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uid", who.uid);
            o.add("userinfo", s.userJson(who, false));
            o.addProperty("songid", State.intOf(l, "songId", 0));
            o.addProperty("songname", w == null ? "" : State.strOf(w, "name", ""));
            o.addProperty("listen_time", at);
            his.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("today_num", String.valueOf(today));
        o.addProperty("total_num", String.valueOf(total));
        o.add("listen_his", his);
        return Reply.ok(o);
    }

    /** The ids of a user's pinned works. */
    private static JsonArray sticks(int uid) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : State.array(Backend.state().seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (State.intOf(w, "uid", 0) == uid && State.intOf(w, "stick", 0) == 1 && State.intOf(w, "deleted", 0) == 0) ids.add(State.intOf(w, "id", 0));
        }
        return ids;
    }
}
