// Stands in for the backend's rank and "good voice" competition endpoints on index.php.
// Ranks (computed from the state on each request): the song charts of the rank tab and the new/
// official song pages (NewMusic, GetGoldenMelodyList, GetChorusRanking, GetMvRanking, through
// MainRoutes.ranking: works by listens, newest, or gifts), the charm and wealth ranks of the rank
// tab (GetUserCharmRanking, Bang.GetSenderGiftRank, wealth.getWealthRank: accounts by charm or
// wealth, which gifts raise), the rewards of a rank (Bang.getAwards, seed "rank_awards" {"<bang
// type>": [{name, img}]}) and the reward history (Bang.GetAwardHistory: who holds the rewarded
// places now).
// Good voice (GoodVoice.*): seed "good_voice" games {id, title, period, type, sub_type, detail,
// max_players, hours (join_start, join_end, game_start, game_end: hours from now), entries
// [{song_id, ratings {"<uid>": stars}}]}; joining puts a work in the current game, rating gives it
// 1-5 stars once per listener, a work's score is the sum of its stars. Kept in Store
// (Backend.state().part).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.function.Function;
import java.util.function.Predicate;

final class RankRoutes {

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

    /** One game: its times (seconds) and its entries in join order. */
    static final class Game {
        final JsonObject info;
        final long joinStart, joinEnd, gameStart, gameEnd;
        final List<Entry> entries = new ArrayList<>();

        Game(JsonObject info, long now) {
            this.info = info;
            JsonObject h = State.object(info, "hours");
            joinStart = now + State.intOf(h, "join_start", 0) * 3600L;
            joinEnd = now + State.intOf(h, "join_end", 0) * 3600L;
            gameStart = now + State.intOf(h, "game_start", 0) * 3600L;
            gameEnd = now + State.intOf(h, "game_end", 0) * 3600L;
        }

        int id() {
            return State.intOf(info, "id", 0);
        }

        Entry entry(int songId) {
            for (Entry e : entries) if (e.songId == songId) return e;
            return null;
        }

        /** Entries by score, highest first; ties keep join order. */
        List<Entry> ranked() {
            List<Entry> out = new ArrayList<>(entries);
            out.sort(Comparator.comparingInt(new ToIntFunction<Entry>() { @Override public int applyAsInt(Entry arg0) { return arg0.score(); } }).reversed());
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
            long now = System.currentTimeMillis() / 1000;
            for (JsonElement e : State.array(State.object(s.seed, "good_voice"), "games")) {
                Game g = new Game(e.getAsJsonObject(), now);
                for (JsonElement x : State.array(g.info, "entries")) {
                    JsonObject eo = x.getAsJsonObject();
                    Entry en = new Entry(State.intOf(eo, "song_id", 0));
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

    private RankRoutes() {
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State arg0) { return new Store(arg0); } });
    }

    static void register() {
        // RankingLoader: the other song charts, 20 a page like the overall one.
        Backend.action("GetMvRanking", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return State.intOf(w, "type", 0) >= 3; } }, byInt("listenCount")); } });
        Backend.action("GetChorusRanking", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return State.intOf(w, "type", 0) % 3 != 0; } }, byInt("listenCount")); } });
        Backend.action("GetGoldenMelodyList", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return State.intOf(w, "giftCount", 0) > 0; } }, byInt("giftCount")); } });
        Backend.action("NewMusic", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                return MainRoutes.ranking(r, null, new Predicate<JsonObject>() { @Override public boolean test(JsonObject w) { return true; } },
                    Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject w) { return State.intOf(w, "minutes_ago", 0); } }));
            }
        });

        // RankManager.requestRank, rank tab (fromType 0): tab 0 the charm rank (a bare array of
        // users with charmRankingValue), tab 1 the senders' gift rank {rank: users with score}.
        AccountRoutes.signedIn("GetUserCharmRanking", new AccountRoutes.SignedIn() { @Override public Reply run(Req r, Account me, State s) throws Exception { return Reply.ok(users(new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.charm; } }, "charmRankingValue", 50)); } });
        AccountRoutes.signedIn("Bang.GetSenderGiftRank", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                JsonObject o = new JsonObject();
                o.add("rank", users(new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.wealth; } }, "score", 50));
                return Reply.ok(o);
            }
        });

        // WealthRankManager.requestRank (type 0-3): {rankList: users with wealthValue, myRank:
        // {rank ("0" unranked), wealthValue}}.
        AccountRoutes.signedIn("wealth.getWealthRank", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                JsonArray list = users(new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.wealth; } }, "wealthValue", 50);
                int rank = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getAsJsonObject().get("uid").getAsInt() == me.uid) rank = i + 1;
                }
                JsonObject mine = new JsonObject();
                mine.addProperty("rank", String.valueOf(rank));
                mine.addProperty("wealthValue", String.valueOf(me.wealth));
                JsonObject o = new JsonObject();
                o.add("rankList", list);
                o.add("myRank", mine);
                return Reply.ok(o);
            }
        });

        // RankManager.loadAwards (bang_type 3 charm, 4 wealth): the rewards of the first places.
        AccountRoutes.signedIn("Bang.getAwards", new AccountRoutes.SignedIn() { @Override public Reply run(Req r, Account me, State s) throws Exception { return Reply.ok(State.array(State.object(s.seed, "rank_awards"), r.get("bang_type", "")).deepCopy()); } });

        // RankManager.loadAwardHistory (bang_type): per period who holds the rewarded places,
        // {daily|weekly|monthly: {title, date, list: [user + charm + award]}}.
        AccountRoutes.signedIn("Bang.GetAwardHistory", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                String type = r.get("bang_type", "");
                JsonArray awards = State.array(State.object(s.seed, "rank_awards"), type);
                JsonArray top = users("4".equals(type) ? new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.wealth; } } : new ToIntFunction<Account>() { @Override public int applyAsInt(Account a) { return a.charm; } }, "charm", awards.size());
                for (int i = 0; i < top.size(); i++) {
                    top.get(i).getAsJsonObject().addProperty("award", State.strOf(awards.get(i).getAsJsonObject(), "name", ""));
                }
                JsonObject o = new JsonObject();
                String[] periods = {"daily", "weekly", "monthly"};
                for (String p : periods) {
                    JsonObject h = new JsonObject();
                    h.addProperty("title", Character.toUpperCase(p.charAt(0)) + p.substring(1));
                    h.addProperty("date", LocalDate.now().toString());
                    h.add("list", top.deepCopy());
                    o.add(p, h);
                }
                return Reply.ok(o);
            }
        });

        // GoodVoiceManager.requestCurrentGameInfo: the game now open for joining or rating.
        AccountRoutes.signedIn("GoodVoice.GetCurrentGameInfo", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = store().current(now);
                if (g == null) return Reply.fail(CODE_GAME_OVER, "No competition now");
                return Reply.ok(gameJson(r, s, g, now));
            }
        });

        // requestGameList: every game, newest first, each with its three best works.
        AccountRoutes.signedIn("GoodVoice.GetGameList", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                JsonArray a = new JsonArray();
                for (Game g : store().games) a.add(gameJson(r, s, g, now));
                return Reply.ok(a);
            }
        });

        // requestGameResult (game_id, the current game when absent): {info, ranking: works with
        // user and rank_value}; none before the rating begins.
        AccountRoutes.signedIn("GoodVoice.GetGameResult", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = r.has("game_id") ? store().game(r.getInt("game_id", 0)) : store().current(now);
                if (g == null || now < g.gameStart) return Reply.fail(CODE_NO_RESULT, "The ranking is coming soon");
                JsonArray ranking = new JsonArray();
                for (Entry e : g.ranked()) {
                    JsonObject w = work(r, s, e.songId, now);
                    if (w == null) continue;
                    w.add("user", s.userJson(s.account(State.intOf(w, "uid", 0)), false));
                    w.addProperty("rank_value", e.score());
                    ranking.add(w);
                }
                JsonObject o = new JsonObject();
                o.add("info", gameJson(r, s, g, now));
                o.add("ranking", ranking);
                return Reply.ok(o);
            }
        });

        // requestMyGameRank: the score and place of the user's best work in the current game.
        AccountRoutes.signedIn("GoodVoice.GetMyGameRank", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = store().current(now);
                if (g == null) return Reply.fail(CODE_GAME_OVER, "No competition now");
                List<Entry> ranked = g.ranked();
                for (int i = 0; i < ranked.size(); i++) {
                    JsonObject w = FeedRoutes.find(s, ranked.get(i).songId);
                    if (w == null || State.intOf(w, "uid", 0) != me.uid) continue;
                    if (now < g.gameStart) return Reply.fail(CODE_NOT_RATING, "The rating has not begun");
                    JsonObject o = new JsonObject();
                    o.addProperty("rate", ranked.get(i).score());
                    o.addProperty("ranking", i + 1);
                    return Reply.ok(o);
                }
                return Reply.fail(CODE_NOT_PLAYER, "You have no work in this competition");
            }
        });

        // requestMySongList (status 0: the user's works not in the current game, 1: the works
        // entered, in any game; offset, length): works with game_status {ranking, rate, status 2
        // entered / 5 over, total, sub_type}.
        AccountRoutes.signedIn("GoodVoice.GetMySongList", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game cur = store().current(now);
                JsonArray all = new JsonArray();
                if (r.getInt("status", 0) == 0) {
                    for (JsonElement e : State.array(s.seed, "works")) {
                        JsonObject w = e.getAsJsonObject();
                        if (State.intOf(w, "uid", 0) != me.uid || !FeedRoutes.visibleTo(w, me) || State.intOf(w, "privacy", 0) == 1) continue;
                        if (cur != null && cur.entry(State.intOf(w, "id", 0)) != null) continue;
                        all.add(FeedRoutes.work(r, w, now));
                    }
                } else {
                    for (Game g : store().games) {
                        List<Entry> ranked = g.ranked();
                        for (int i = 0; i < ranked.size(); i++) {
                            JsonObject w = work(r, s, ranked.get(i).songId, now);
                            if (w == null || State.intOf(w, "uid", 0) != me.uid) continue;
                            JsonObject st = new JsonObject();
                            st.addProperty("ranking", i + 1);
                            st.addProperty("rate", ranked.get(i).score());
                            st.addProperty("status", now >= g.gameEnd ? 5 : 2);
                            st.addProperty("total", g.entries.size());
                            st.addProperty("sub_type", State.strOf(g.info, "sub_type", ""));
                            w.add("game_status", st);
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
        });

        // joinGame (game_id, song_id): enters one of the user's public works while joining is
        // open; true on success.
        AccountRoutes.signedIn("GoodVoice.JoinGame", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = store().game(r.getInt("game_id", 0));
                if (g == null || now < g.joinStart || now > g.joinEnd) return Reply.fail(CODE_NOT_JOINING, "This competition is not taking entries");
                int songId = r.getInt("song_id", 0);
                JsonObject w = FeedRoutes.find(s, songId);
                if (w == null || State.intOf(w, "uid", 0) != me.uid || !FeedRoutes.visibleTo(w, me) || State.intOf(w, "privacy", 0) == 1) {
                    return AccountRoutes.badParam("song_id");
                }
                if (g.entry(songId) != null) return Reply.fail(CODE_DUPLICATE, "This work is in the competition already");
                if (g.entries.size() >= State.intOf(g.info, "max_players", Integer.MAX_VALUE)) return Reply.fail(CODE_FULL, "The competition is full");
                g.entries.add(new Entry(songId));
                return Reply.ok(true);
            }
        });

        // listenSong (game_id): the next work of the game for the user to rate: not theirs, not
        // rated by them, the least rated first; {song_info: the work}.
        AccountRoutes.signedIn("GoodVoice.ListenSong", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = store().game(r.getInt("game_id", 0));
                Reply closed = ratingClosed(g, now);
                if (closed != null) return closed;
                Entry next = null;
                for (Entry e : g.entries) {
                    JsonObject w = FeedRoutes.find(s, e.songId);
                    if (w == null || State.intOf(w, "uid", 0) == me.uid || e.ratings.containsKey(me.uid)) continue;
                    if (next == null || e.ratings.size() < next.ratings.size()) next = e;
                }
                if (next == null) return Reply.fail(CODE_NO_SONG_LEFT, "No work left to rate");
                JsonObject o = new JsonObject();
                o.add("song_info", work(r, s, next.songId, now));
                return Reply.ok(o);
            }
        });

        // rateSong (game_id, song_id, rate 1-5): once per listener and work; {rate: the work's
        // score, ranking: its place}.
        AccountRoutes.signedIn("GoodVoice.RateSong", new AccountRoutes.SignedIn() {
            @Override
            public Reply run(Req r, Account me, State s) throws Exception {
                long now = now();
                Game g = store().game(r.getInt("game_id", 0));
                Reply closed = ratingClosed(g, now);
                if (closed != null) return closed;
                Entry e = g.entry(r.getInt("song_id", 0));
                if (e == null) return Reply.fail(CODE_NOT_PLAYER, "This work is not in the competition");
                JsonObject w = FeedRoutes.find(s, e.songId);
                if (w != null && State.intOf(w, "uid", 0) == me.uid) return AccountRoutes.badParam("You cannot rate your own work");
                int rate = r.getInt("rate", 0);
                if (rate < 1 || rate > 5) return AccountRoutes.badParam("rate");
                if (e.ratings.containsKey(me.uid)) return Reply.fail(CODE_RATED, "You have rated this work");
                e.ratings.put(me.uid, rate);
                JsonObject o = new JsonObject();
                o.addProperty("rate", e.score());
                o.addProperty("ranking", g.ranked().indexOf(e) + 1);
                return Reply.ok(o);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Comparator<JsonObject> byInt(String key) {
        return new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return Integer.compare(State.intOf(b, key, 0), State.intOf(a, key, 0)); } };
    }

    /** Accounts with a non-zero value, highest first, as user objects with the value under key. */
    static JsonArray users(ToIntFunction<Account> value, String key, int limit) {
        State s = Backend.state();
        synchronized (s) {
            List<Account> list = new ArrayList<>();
            for (Account a : s.accounts()) if (value.applyAsInt(a) > 0) list.add(a);
            list.sort(Comparator.comparingInt(value).reversed());
            JsonArray out = new JsonArray();
            for (int i = 0; i < list.size() && i < limit; i++) {
                JsonObject o = s.userJson(list.get(i), false);
                o.addProperty(key, value.applyAsInt(list.get(i)));
                out.add(o);
            }
            return out;
        }
    }

    private static Reply ratingClosed(Game g, long now) {
        if (g == null || now >= g.gameEnd) return Reply.fail(CODE_GAME_OVER, "The competition is over");
        if (now < g.gameStart) return Reply.fail(CODE_NOT_RATING, "The rating has not begun");
        return null;
    }

    /** A work as the app reads it, or null when it is gone. */
    private static JsonObject work(Req r, State s, int songId, long now) {
        JsonObject w = FeedRoutes.find(s, songId);
        if (w == null || State.intOf(w, "deleted", 0) == 1 || s.account(State.intOf(w, "uid", 0)) == null) return null;
        return FeedRoutes.work(r, w, now);
    }

    /** A game as GoodVoicePastRankItem reads it (times in seconds), with its three best works. */
    private static JsonObject gameJson(Req r, State s, Game g, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id());
        for (String k : new String[]{"title", "period", "type", "sub_type", "detail", "detail_url", "cover"}) {
            if (g.info.has(k)) o.add(k, g.info.get(k));
        }
        o.addProperty("max_players", State.intOf(g.info, "max_players", 0));
        o.addProperty("num_players", g.entries.size());
        o.addProperty("join_start", g.joinStart);
        o.addProperty("join_end", g.joinEnd);
        o.addProperty("game_start", g.gameStart);
        o.addProperty("game_end", g.gameEnd);
        o.addProperty("now", now);
        o.addProperty("status", now >= g.gameEnd ? 5 : now >= g.gameStart ? 3 : now < g.joinEnd ? 2 : 0);
        JsonArray top = new JsonArray();
        for (Entry e : g.ranked()) {
            if (top.size() >= 3) break;
            JsonObject w = work(r, s, e.songId, now);
            if (w == null) continue;
            JsonObject t = new JsonObject();
            t.add("user_info", s.userJson(s.account(State.intOf(w, "uid", 0)), false));
            t.add("song_info", w);
            top.add(t);
        }
        o.add("toprank", top);
        return o;
    }
}
