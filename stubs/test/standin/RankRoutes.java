// Stands in for the backend's rank and "good voice" competition actions on index.php, computed from
// the state: song charts, charm and wealth ranks, their rewards (seed "rank_awards"). Good voice:
// seed "good_voice" games (times in hours from now) with their entries; a work's score is the sum of
// the 1-5 stars its listeners gave; each game's detail page is files/html/goodvoice.html filled in
// with the game. Kept in Store (Backend.state().part).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import static standin.AccountRoutes.badParam;
import static standin.State.among;
import static standin.State.obj;
import static standin.State.put;
import static standin.AvatarStore.now;
import static standin.State.intOf;

final class RankRoutes implements Backend.Route {

    /** response_status codes the good-voice screens tell apart. */
    static final int CODE_NO_RESULT = 10200;
    static final int CODE_NOT_JOINING = 10201;
    static final int CODE_GAME_OVER = 10202;
    static final int CODE_FULL = 10203;
    static final int CODE_DUPLICATE = 10204;
    static final int CODE_RATED = 10205;
    static final int CODE_NOT_RATING = 10206;
    static final int CODE_NO_SONG_LEFT = 10209;
    static final int CODE_NOT_PLAYER = 10210;

    /** A game's detail page (GoodVoicePastRankItem's detail_url), from files/html/goodvoice.html. */
    static final String GAME_PAGE = "/html/goodvoice/index.html";

    private static final String ACTIONS = " GetMvRanking GetChorusRanking GetGoldenMelodyList NewMusic GetUserCharmRanking Bang.GetSenderGiftRank wealth.getWealthRank Bang.getAwards Bang.GetAwardHistory GoodVoice.GetCurrentGameInfo GoodVoice.GetGameList GoodVoice.GetGameResult GoodVoice.GetMyGameRank GoodVoice.GetMySongList GoodVoice.JoinGame GoodVoice.ListenSong GoodVoice.RateSong ";

    /** One game: its times (seconds) and its entries in join order. */
    static final class Game {
        final JsonObject info;
        final long joinStart, joinEnd, gameStart, gameEnd;
        final List<Entry> entries = new ArrayList<>();

        Game(JsonObject info, long now) {
            this.info = info;
            JsonObject h = State.object(info, "hours");
            joinStart = now + intOf(h, "join_start", 0) * 3600L;
            joinEnd = now + intOf(h, "join_end", 0) * 3600L;
            gameStart = now + intOf(h, "game_start", 0) * 3600L;
            gameEnd = now + intOf(h, "game_end", 0) * 3600L;
        }

        int id() {
            return intOf(info, "id", 0);
        }

        Entry entry(int songId) {
            for (Entry e : entries) if (e.songId == songId) return e;
            return null;
        }

        /** Entries by score, highest first; ties keep join order. */
        List<Entry> ranked() {
            List<Entry> out = new ArrayList<>(entries);
            out.sort(new Comparator<Entry>() { @Override public int compare(Entry a, Entry b) { return Integer.compare(b.score(), a.score()); } });
            return out;
        }
    }

    static final class Entry {
        final int songId;
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();

        Entry(int songId) {
            this.songId = songId;
        }

        int score() {
            int s = 0;
            for (int v : ratings.values()) s += v;
            return s;
        }
    }

    /** The good-voice games, made from the seed on first use. */
    static final class Store {
        final List<Game> games = new ArrayList<>();

        Store(State s) {
            long now = now();
            for (JsonElement e : State.array(State.object(s.seed, "good_voice"), "games")) {
                Game g = new Game(e.getAsJsonObject(), now);
                for (JsonElement x : State.array(g.info, "entries")) {
                    JsonObject eo = x.getAsJsonObject();
                    Entry en = new Entry(intOf(eo, "song_id", 0));
                    for (Map.Entry<String, JsonElement> r : State.object(eo, "ratings").entrySet()) {
                        en.ratings.put(Integer.parseInt(r.getKey()), r.getValue().getAsInt());
                    }
                    g.entries.add(en);
                }
                games.add(g);
            }
            games.sort(new Comparator<Game>() { @Override public int compare(Game a, Game b) { return Long.compare(b.gameStart, a.gameStart); } });
        }

        Game game(int id) {
            for (Game g : games) if (g.id() == id) return g;
            return null;
        }

        /** The newest game not over yet whose joining has begun, or null. */
        Game current(long now) {
            for (Game g : games) if (now >= g.joinStart && now < g.gameEnd) return g;
            return null;
        }
    }

    static void register() {
        Backend.handler(new RankRoutes());
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    /** index.php?action=X of a signed-in user, under the state's lock. */
    @Override
    public Reply handle(Req r) throws Exception {
        String action = r.key();
        if (action.equals(GAME_PAGE)) return gamePage(r);
        if (!among(ACTIONS, action)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            return answer(action, r, me, s);
        }
    }

    private static Reply answer(String action, Req r, Account me, State s) {
        long now = now();
        switch (action) {
            case "GetMvRanking":
                // RankingLoader: the MV, chorus, official and new song charts.
                return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return intOf(w, "type", 0) >= 3; } }, byInt("listenCount"));
            case "GetChorusRanking":
                return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return intOf(w, "type", 0) % 3 != 0; } }, byInt("listenCount"));
            case "GetGoldenMelodyList":
                return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return intOf(w, "giftCount", 0) > 0; } }, byInt("giftCount"));
            case "NewMusic":
                return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return true; } },
                        new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return Integer.compare(intOf(a, "minutes_ago", 0), intOf(b, "minutes_ago", 0)); } });
            case "GetUserCharmRanking":
                // RankManager.requestRank, rank tab: the charm rank (tab 0), the senders' gift rank (tab 1).
                return Reply.ok(users(s, false, "charmRankingValue", 50));
            case "Bang.GetSenderGiftRank":
                return Reply.ok(obj("rank", users(s, true, "score", 50)));
            case "wealth.getWealthRank": {
                // WealthRankManager.requestRank (type 0-3).
                JsonArray list = users(s, true, "wealthValue", 50);
                int rank = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getAsJsonObject().get("uid").getAsInt() == me.uid) rank = i + 1;
                }
                return Reply.ok(obj("rankList", list, "myRank", obj("rank", String.valueOf(rank), "wealthValue", String.valueOf(me.wealth))));
            }
            case "Bang.getAwards":
                // RankManager.loadAwards (bang_type 3 charm, 4 wealth).
                return Reply.ok(State.array(State.object(s.seed, "rank_awards"), r.get("bang_type", "")).deepCopy());
            case "Bang.GetAwardHistory": {
                // RankManager.loadAwardHistory (bang_type): who holds the rewarded places, per period.
                String type = r.get("bang_type", "");
                JsonArray awards = State.array(State.object(s.seed, "rank_awards"), type);
                JsonArray top = users(s, "4".equals(type), "charm", awards.size());
                for (int i = 0; i < top.size(); i++) {
                    top.get(i).getAsJsonObject().addProperty("award", State.strOf(awards.get(i).getAsJsonObject(), "name", ""));
                }
                JsonObject o = new JsonObject();
                for (String p : new String[]{"daily", "weekly", "monthly"}) {
                    o.add(p, obj("title", Character.toUpperCase(p.charAt(0)) + p.substring(1), "date", LocalDate.now().toString(), "list", top.deepCopy()));
                }
                return Reply.ok(o);
            }
            case "GoodVoice.GetCurrentGameInfo": {
                // GoodVoiceManager.requestCurrentGameInfo.
                Game g = store().current(now);
                if (g == null) return Reply.fail(CODE_GAME_OVER, "No competition now");
                return Reply.ok(gameJson(r, s, g, now));
            }
            case "GoodVoice.GetGameList": {
                // requestGameList.
                JsonArray a = new JsonArray();
                for (Game g : store().games) a.add(gameJson(r, s, g, now));
                return Reply.ok(a);
            }
            case "GoodVoice.GetGameResult": {
                // requestGameResult (game_id, else the current game); none before the rating begins.
                Game g = r.has("game_id") ? store().game(r.getInt("game_id", 0)) : store().current(now);
                if (g == null || now < g.gameStart) return Reply.fail(CODE_NO_RESULT, "The ranking is coming soon");
                JsonArray ranking = new JsonArray();
                for (Entry e : g.ranked()) {
                    JsonObject w = work(r, s, e.songId, now);
                    if (w == null) continue;
                    ranking.add(put(w, "user", s.userJson(s.account(intOf(w, "uid", 0)), false), "rank_value", e.score()));
                }
                return Reply.ok(obj("info", gameJson(r, s, g, now), "ranking", ranking));
            }
            case "GoodVoice.GetMyGameRank": {
                // requestMyGameRank: the user's best work in the current game.
                Game g = store().current(now);
                if (g == null) return Reply.fail(CODE_GAME_OVER, "No competition now");
                List<Entry> ranked = g.ranked();
                for (int i = 0; i < ranked.size(); i++) {
                    JsonObject w = FeedRoutes.find(s, ranked.get(i).songId);
                    if (w == null || intOf(w, "uid", 0) != me.uid) continue;
                    if (now < g.gameStart) return Reply.fail(CODE_NOT_RATING, "The rating has not begun");
                    return Reply.ok(obj("rate", ranked.get(i).score(), "ranking", i + 1));
                }
                return Reply.fail(CODE_NOT_PLAYER, "You have no work in this competition");
            }
            case "GoodVoice.GetMySongList": {
                // requestMySongList (status 0: the user's works not in the current game, 1: those entered).
                Game cur = store().current(now);
                JsonArray all = new JsonArray();
                if (r.getInt("status", 0) == 0) {
                    for (JsonElement e : State.array(s.seed, "works")) {
                        JsonObject w = e.getAsJsonObject();
                        if (intOf(w, "uid", 0) != me.uid || !FeedRoutes.visibleTo(w, me) || intOf(w, "privacy", 0) == 1) continue;
                        if (cur != null && cur.entry(intOf(w, "id", 0)) != null) continue;
                        all.add(FeedRoutes.work(r, w, now));
                    }
                } else {
                    for (Game g : store().games) {
                        List<Entry> ranked = g.ranked();
                        for (int i = 0; i < ranked.size(); i++) {
                            JsonObject w = work(r, s, ranked.get(i).songId, now);
                            if (w == null || intOf(w, "uid", 0) != me.uid) continue;
                            w.add("game_status", obj("ranking", i + 1, "rate", ranked.get(i).score(), "status", now >= g.gameEnd ? 5 : 2,
                                    "total", g.entries.size(), "sub_type", State.strOf(g.info, "sub_type", "")));
                            all.add(w);
                        }
                    }
                }
                JsonArray page = new JsonArray();
                int from = Math.max(0, r.getInt("offset", 0));
                int len = Math.max(0, r.getInt("length", 20));
                for (int i = from; i < all.size() && page.size() < len; i++) page.add(all.get(i));
                return Reply.ok(page);
            }
            case "GoodVoice.JoinGame": {
                // joinGame (game_id, song_id): a public work of the user's, while joining is open.
                Game g = store().game(r.getInt("game_id", 0));
                if (g == null || now < g.joinStart || now > g.joinEnd) return Reply.fail(CODE_NOT_JOINING, "This competition is not taking entries");
                int songId = r.getInt("song_id", 0);
                JsonObject w = FeedRoutes.find(s, songId);
                if (w == null || intOf(w, "uid", 0) != me.uid || !FeedRoutes.visibleTo(w, me) || intOf(w, "privacy", 0) == 1) {
                    return badParam("song_id");
                }
                if (g.entry(songId) != null) return Reply.fail(CODE_DUPLICATE, "This work is in the competition already");
                if (g.entries.size() >= intOf(g.info, "max_players", Integer.MAX_VALUE)) return Reply.fail(CODE_FULL, "The competition is full");
                g.entries.add(new Entry(songId));
                return Reply.ok(true);
            }
            case "GoodVoice.ListenSong": {
                // listenSong (game_id): the least rated work the user may rate.
                Game g = store().game(r.getInt("game_id", 0));
                Reply closed = ratingClosed(g, now);
                if (closed != null) return closed;
                Entry next = null;
                for (Entry e : g.entries) {
                    JsonObject w = FeedRoutes.find(s, e.songId);
                    if (w == null || intOf(w, "uid", 0) == me.uid || e.ratings.containsKey(me.uid)) continue;
                    if (next == null || e.ratings.size() < next.ratings.size()) next = e;
                }
                if (next == null) return Reply.fail(CODE_NO_SONG_LEFT, "No work left to rate");
                return Reply.ok(obj("song_info", work(r, s, next.songId, now)));
            }
            case "GoodVoice.RateSong": {
                // rateSong (game_id, song_id, rate 1-5): once per listener and work.
                Game g = store().game(r.getInt("game_id", 0));
                Reply closed = ratingClosed(g, now);
                if (closed != null) return closed;
                Entry e = g.entry(r.getInt("song_id", 0));
                if (e == null) return Reply.fail(CODE_NOT_PLAYER, "This work is not in the competition");
                JsonObject w = FeedRoutes.find(s, e.songId);
                if (w != null && intOf(w, "uid", 0) == me.uid) return badParam("You cannot rate your own work");
                int rate = r.getInt("rate", 0);
                if (rate < 1 || rate > 5) return badParam("rate");
                if (e.ratings.containsKey(me.uid)) return Reply.fail(CODE_RATED, "You have rated this work");
                e.ratings.put(me.uid, rate);
                return Reply.ok(obj("rate", e.score(), "ranking", g.ranked().indexOf(e) + 1));
            }
            default:
                return null;
        }
    }

    static Comparator<JsonObject> byInt(String key) {
        return new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return Integer.compare(intOf(b, key, 0), intOf(a, key, 0)); } };
    }

    /** Accounts with a non-zero charm or wealth, highest first, the value under key. */
    static JsonArray users(State s, boolean wealth, String key, int limit) {
        List<Account> list = ranked(s, wealth);
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            out.add(put(s.userJson(list.get(i), false), key, wealth ? list.get(i).wealth : list.get(i).charm));
        }
        return out;
    }

    /** Accounts with a non-zero charm or wealth, highest first. */
    static List<Account> ranked(State s, final boolean wealth) {
        List<Account> list = new ArrayList<>();
        for (Account a : s.accounts()) if ((wealth ? a.wealth : a.charm) > 0) list.add(a);
        list.sort(new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                return wealth ? Integer.compare(b.wealth, a.wealth) : Integer.compare(b.charm, a.charm);
            }
        });
        return list;
    }

    private static Reply ratingClosed(Game g, long now) {
        if (g == null || now >= g.gameEnd) return Reply.fail(CODE_GAME_OVER, "The competition is over");
        if (now < g.gameStart) return Reply.fail(CODE_NOT_RATING, "The rating has not begun");
        return null;
    }

    /** A work as the app reads it, or null when it is gone. */
    private static JsonObject work(Req r, State s, int songId, long now) {
        JsonObject w = FeedRoutes.find(s, songId);
        if (w == null || intOf(w, "deleted", 0) == 1 || s.account(intOf(w, "uid", 0)) == null) return null;
        return FeedRoutes.work(r, w, now);
    }

    /** The game_id's page, filled in with the game's seed fields. */
    private static Reply gamePage(Req r) throws Exception {
        Game g;
        synchronized (Backend.state()) {
            g = store().game(r.getInt("game_id", 0));
        }
        if (g == null) return Reply.bytes(404, "text/plain", "No such game".getBytes(StandardCharsets.UTF_8));
        String html = new String(SettingRoutes.read("goodvoice.html"), StandardCharsets.UTF_8);
        for (String k : new String[]{"title", "period", "type", "sub_type", "detail", "max_players"}) {
            html = html.replace("{{" + k + "}}", State.strOf(g.info, k, ""));
        }
        return Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A game as GoodVoicePastRankItem reads it (times in seconds), with its three best works. */
    private static JsonObject gameJson(Req r, State s, Game g, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id());
        for (String k : new String[]{"title", "period", "type", "sub_type", "detail", "cover"}) {
            if (g.info.has(k)) o.add(k, g.info.get(k));
        }
        o.addProperty("detail_url", "http://" + r.host + GAME_PAGE + "?game_id=" + g.id());
        put(o, "max_players", intOf(g.info, "max_players", 0), "num_players", g.entries.size(), "join_start", g.joinStart,
                "join_end", g.joinEnd, "game_start", g.gameStart, "game_end", g.gameEnd, "now", now,
                "status", now >= g.gameEnd ? 5 : now >= g.gameStart ? 3 : now < g.joinEnd ? 2 : 0);
        JsonArray top = new JsonArray();
        for (Entry e : g.ranked()) {
            if (top.size() >= 3) break;
            JsonObject w = work(r, s, e.songId, now);
            if (w == null) continue;
            top.add(obj("user_info", s.userJson(s.account(intOf(w, "uid", 0)), false), "song_info", w));
        }
        o.add("toprank", top);
        return o;
    }
}
