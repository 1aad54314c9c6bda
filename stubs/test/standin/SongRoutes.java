// Stands in for the backend's song endpoints (index.php actions): the accompaniment lists
// (HotMusic by plays, NewAccompany by age, GetChorusRecommend: songs with launched choruses,
// MyMusic.getMyMusic: the VIP songs bought), search (MusicSearch, bgMusicSearch over name and
// artist; GetHotSearchWord), one song (GetMusicInfo), the works sung to a song (SearchSong, and
// SearchChorus for the launched choruses), favourites (GetCollectList, AddCollect, DeleteCollect,
// GetMultiSong), the VIP-song check and purchase with coins (MyMusic.checkPermission,
// MyMusic.buyMusic). State: SongStore and the seed "works".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class SongRoutes {

    static final int CODE_NO_SONG = 10020;
    static final int CODE_NO_BALANCE = 10021;
    static final int CODE_NO_TICKET = 10022;

    private SongRoutes() {
    }

    static SongStore store() {
        return Backend.state().part(SongStore.class, new Function<State, SongStore>() { @Override public SongStore apply(State arg0) { return new SongStore(arg0); } });
    }

    static void register() {
        // SongSearchApi.searchMusic (query, start, length): {"start": start, "list": [songs]}.
        Backend.Route search = new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                List<JsonObject> found = store().search(r.get("query"));
                if ("bgMusicSearch".equals(r.action())) found.removeIf(new Predicate<JsonObject>() { @Override public boolean test(JsonObject s) { return State.intOf(s, "bgm", 1) == 0; } });
                return page(r, found, "list");
            }
        };
        Backend.action("MusicSearch", search);
        Backend.action("bgMusicSearch", search);

        // SongSearchApi.fetchHotSearchWords: {"count": n, "keywords": [{"text": word}]}.
        Backend.action("GetHotSearchWord", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                JsonArray words = new JsonArray();
                for (var e : store().hotWords()) {
                    JsonObject w = new JsonObject();
                    w.addProperty("text", e.getAsString());
                    words.add(w);
                }
                JsonObject o = new JsonObject();
                o.addProperty("count", words.size());
                o.add("keywords", words);
                return Reply.ok(o);
            }
        });

        // SingSongListFragment tabs (start, length): {"start", "list"}.
        Backend.action("HotMusic", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                List<JsonObject> list = store().songs();
                list.sort(Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject s) { return -State.intOf(s, "count", 0); } }));
                return page(r, list, "list");
            }
        });
        Backend.action("NewAccompany", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                List<JsonObject> list = store().songs();
                list.sort(Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject s) { return State.intOf(s, "days_ago", 0); } }));
                return page(r, list, "list");
            }
        });
        // Chorus tab (start, qty): {"song": [songs with public chorus works, "chorusCount"]}.
        Backend.action("GetChorusRecommend", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject s : store().songs()) {
                    int n = worksOf(me, State.intOf(s, "id", 0), true).size();
                    if (n == 0) continue;
                    JsonObject o = s.deepCopy();
                    o.addProperty("chorusCount", n);
                    list.add(o);
                }
                return page(r, list, "song");
            }
        });
        // Bought tab: response_data is the array of the user's bought songs.
        Backend.action("MyMusic.getMyMusic", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                JsonArray list = new JsonArray();
                for (int id : store().boughtSongs(me.uid)) {
                    JsonObject s = store().song(id);
                    if (s != null) list.add(songJson(r, s));
                }
                return Reply.ok(list);
            }
        });

        // SongActivity.requestInfo (musicId): the song.
        Backend.action("GetMusicInfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                JsonObject s = store().song(r.getInt("musicId", 0));
                if (s == null) return Reply.fail(CODE_NO_SONG, "This song is not available");
                return Reply.ok(songJson(r, s));
            }
        });

        // SongRankFragment: the works sung to a song (SearchSong: all, SearchChorus: the launched choruses),
        // {"user": [singers], "song": [works]}, most listened first.
        Backend.Route sung = new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                List<JsonObject> works = worksOf(me, r.getInt("musicId", 0), "SearchChorus".equals(r.action()));
                works.sort(Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject w) { return -State.intOf(w, "listenCount", 0); } }));
                return Reply.ok(worksWithUsers(r, me, works));
            }
        };
        Backend.action("SearchSong", sung);
        Backend.action("SearchChorus", sung);

        // CollectSongManager: the collected work ids as strings, newest first.
        Backend.action("GetCollectList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                JsonArray ids = new JsonArray();
                for (int id : store().collects(me.uid)) ids.add(String.valueOf(id));
                return Reply.ok(ids);
            }
        });
        Backend.action("AddCollect", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                JsonObject w = FeedRoutes.find(Backend.state(), r.getInt("sid", 0));
                if (w == null || !FeedRoutes.visibleTo(w, me)) return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
                return Reply.ok(store().collect(me.uid, r.getInt("sid", 0)));
            }
        });
        Backend.action("DeleteCollect", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                return Reply.ok(store().uncollect(me.uid, r.getInt("sid", 0)));
            }
        });
        // GetMultiSong (sids "1,2,3"): {"user", "song"} of those works the user may see, in order.
        Backend.action("GetMultiSong", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                List<JsonObject> works = new ArrayList<>();
                for (int id : State.parseUids(r.get("sids"))) {
                    JsonObject w = FeedRoutes.find(Backend.state(), id);
                    if (w != null && FeedRoutes.visibleTo(w, me)) works.add(w);
                }
                return Reply.ok(worksWithUsers(r, me, works));
            }
        });

        // ListenHistoryManager.checkMusicPermission (musicid): permission 1 when the song is free,
        // or VIP and bought by the user.
        Backend.action("MyMusic.checkPermission", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                int id = r.getInt("musicid", 0);
                JsonObject s = store().song(id);
                if (s == null) return Reply.fail(CODE_NO_SONG, "This song is not available");
                JsonObject o = new JsonObject();
                o.addProperty("permission", State.intOf(s, "vip", 0) != 1 || store().hasBought(me.uid, id) ? 1 : 0);
                return Reply.ok(o);
            }
        });
        // ListenHistoryManager.buyMusic (musicid, type 1 = coins, else a song ticket, of which
        // the stand-in's accounts hold none): {"msg": "success", "remain": coins left}.
        Backend.action("MyMusic.buyMusic", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                int id = r.getInt("musicid", 0);
                JsonObject s = store().song(id);
                if (s == null) return Reply.fail(CODE_NO_SONG, "This song is not available");
                if (r.getInt("type", 0) != 1) return Reply.fail(CODE_NO_TICKET, "No song ticket");
                int price = State.intOf(s, "price", 10);
                synchronized (Backend.state()) {
                    if (!store().hasBought(me.uid, id)) {
                        if (me.coin < price) return Reply.fail(CODE_NO_BALANCE, "Not enough coins");
                        me.coin -= price;
                        store().buy(me.uid, id);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("msg", "success");
                o.addProperty("remain", me.coin);
                return Reply.ok(o);
            }
        });

    }

    /** The song as Song.parseToSong reads it, with absolute URLs of its files. */
    static JsonObject songJson(Req r, JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", State.intOf(s, "id", 0));
        o.addProperty("name", State.strOf(s, "name", ""));
        o.addProperty("artist", State.strOf(s, "artist", ""));
        o.addProperty("type", 0);
        o.addProperty("erlo", 0);
        o.addProperty("vip", State.intOf(s, "vip", 0));
        o.addProperty("count", State.intOf(s, "count", 0));
        if (s.has("chorusCount")) o.addProperty("chorusCount", State.intOf(s, "chorusCount", 0));
        String music = store().filePath(State.strOf(s, "music", null));
        if (music != null) {
            o.addProperty("music", Backend.staticUrl(r, music));
            o.addProperty("music_size", Backend.state().file(music).bytes.length);
        }
        String lyric = store().filePath(State.strOf(s, "lyric", null));
        if (lyric != null) o.addProperty("lyric", Backend.staticUrl(r, lyric));
        return o;
    }

    /** A page of songs (start, length or qty): {"start": start, key: [...]}. */
    private static Reply page(Req r, List<JsonObject> songs, String key) {
        int start = Math.max(0, r.getInt("start", 0));
        int length = Math.max(0, r.getInt("length", r.getInt("qty", 20)));
        JsonArray list = new JsonArray();
        for (int i = start; i < songs.size() && list.size() < length; i++) list.add(songJson(r, songs.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("start", start);
        o.add(key, list);
        return Reply.ok(o);
    }

    /** Works sung to a song that me may see (only launched choruses, type 2 or 5, when chorus). */
    private static List<JsonObject> worksOf(Account me, int musicId, boolean chorus) {
        List<JsonObject> out = new ArrayList<>();
        State s = Backend.state();
        synchronized (s) {
            for (var e : State.array(s.seed, "works")) {
                JsonObject w = e.getAsJsonObject();
                if (State.intOf(w, "music_id", 0) != musicId || !FeedRoutes.visibleTo(w, me)) continue;
                if (chorus && State.intOf(w, "type", 0) % 3 != 2) continue;
                if (s.account(State.intOf(w, "uid", 0)) != null) out.add(w);
            }
        }
        return out;
    }

    private static JsonObject worksWithUsers(Req r, Account me, List<JsonObject> works) {
        State s = Backend.state();
        long now = System.currentTimeMillis() / 1000;
        JsonArray songs = new JsonArray();
        JsonArray users = new JsonArray();
        Set<Integer> singers = new LinkedHashSet<>();
        for (JsonObject w : works) {
            Account singer = s.account(State.intOf(w, "uid", 0));
            if (singer == null) continue;
            songs.add(ChorusRoutes.withTake(r, w, FeedRoutes.work(r, w, now)));
            if (singers.add(singer.uid)) users.add(s.userJson(singer, singer == me));
        }
        JsonObject o = new JsonObject();
        o.add("user", users);
        o.add("song", songs);
        return o;
    }
}
