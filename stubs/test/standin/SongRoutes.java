// Stands in for the backend's song actions on index.php: the accompaniment lists, search, one
// song, the works sung to a song, favourites, and the VIP-song check and purchase with coins.
// State: SongStore and the seed "works".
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

final class SongRoutes implements Backend.Route {

    static final int CODE_NO_SONG = 10020;
    static final int CODE_NO_BALANCE = 10021;
    static final int CODE_NO_TICKET = 10022;

    private static final String ACTIONS = " MusicSearch bgMusicSearch GetHotSearchWord HotMusic NewAccompany GetChorusRecommend"
            + " GetMusicInfo SearchSong SearchChorus GetCollectList AddCollect DeleteCollect GetMultiSong MyMusic.checkPermission MyMusic.buyMusic ";

    private SongRoutes() {
    }

    static SongStore store() {
        return Backend.state().part(SongStore.class, new Function<State, SongStore>() { @Override public SongStore apply(State state) { return new SongStore(state); } });
    }

    static void register() {
        Backend.handler(new SongRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String action = r.key();
        if (!State.among(ACTIONS, action)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        switch (action) {
            // SongSearchApi.searchMusic and searchBgMusic (query, start, length): {"start": start, "list": [songs]}.
            case "MusicSearch":
            case "bgMusicSearch": {
                List<JsonObject> found = store().search(r.get("query"));
                if (action.equals("bgMusicSearch")) found.removeIf(new Predicate<JsonObject>() { @Override public boolean test(JsonObject s) { return State.intOf(s, "bgm", 1) == 0; } });
                return page(r, found, "list");
            }
            // SongSearchApi.fetchHotSearchWords: {"count": n, "keywords": [{"text": word}]}.
            case "GetHotSearchWord": {
                JsonArray words = new JsonArray();
                for (var e : store().hotWords()) {
                    JsonObject w = State.obj("text", e.getAsString());
                    words.add(w);
                }
                return Reply.ok(State.obj("count", words.size(), "keywords", words));
            }
            // SingSongListFragment tabs (start, length): {"start", "list"}.
            case "HotMusic":
            case "NewAccompany": {
                List<JsonObject> list = store().songs();
                if (action.equals("HotMusic")) sort(list, "count", -1);
                else sort(list, "days_ago", 1);
                return page(r, list, "list");
            }
            // Chorus tab (start, qty): {"song": [songs with public chorus works, "chorusCount"]}.
            case "GetChorusRecommend": {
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
            // SongActivity.requestInfo (musicId): the song.
            case "GetMusicInfo": {
                JsonObject s = store().song(r.getInt("musicId", 0));
                if (s == null) return Reply.fail(CODE_NO_SONG, "This song is not available");
                return Reply.ok(songJson(r, s));
            }
            // SongRankFragment: the works sung to a song (SearchChorus: the launched choruses), most listened first.
            case "SearchSong":
            case "SearchChorus": {
                List<JsonObject> works = worksOf(me, r.getInt("musicId", 0), action.equals("SearchChorus"));
                sort(works, "listenCount", -1);
                return Reply.ok(worksWithUsers(r, me, works));
            }
            // CollectSongManager: the collected work ids as strings, newest first.
            case "GetCollectList": {
                JsonArray ids = new JsonArray();
                for (int id : store().collects(me.uid)) ids.add(String.valueOf(id));
                return Reply.ok(ids);
            }
            case "AddCollect": {
                JsonObject w = FeedRoutes.find(Backend.state(), r.getInt("sid", 0));
                if (w == null || !FeedRoutes.visibleTo(w, me)) return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
                return Reply.ok(store().collect(me.uid, r.getInt("sid", 0)));
            }
            case "DeleteCollect":
                return Reply.ok(store().uncollect(me.uid, r.getInt("sid", 0)));
            // GetMultiSong (sids "1,2,3"): {"user", "song"} of those works the user may see, in order.
            case "GetMultiSong": {
                List<JsonObject> works = new ArrayList<>();
                for (int id : State.parseUids(r.get("sids"))) {
                    JsonObject w = FeedRoutes.find(Backend.state(), id);
                    if (w != null && FeedRoutes.visibleTo(w, me)) works.add(w);
                }
                return Reply.ok(worksWithUsers(r, me, works));
            }
            // ListenHistoryManager.checkMusicPermission (musicid): 1 when free or bought.
            case "MyMusic.checkPermission": {
                int id = r.getInt("musicid", 0);
                JsonObject s = store().song(id);
                if (s == null) return Reply.fail(CODE_NO_SONG, "This song is not available");
                return Reply.ok(State.obj("permission", State.intOf(s, "vip", 0) != 1 || store().hasBought(me.uid, id) ? 1 : 0));
            }
            // ListenHistoryManager.buyMusic (musicid, type 1 = coins, else a song ticket, which no one holds).
            default: {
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
                return Reply.ok(State.obj("msg", "success", "remain", me.coin));
            }
        }
    }

    /** Sorts by an int field, ascending (sign 1) or descending (sign -1). */
    private static void sort(List<JsonObject> list, final String key, final int sign) {
        list.sort(new Comparator<JsonObject>() { @Override public int compare(JsonObject a, JsonObject b) { return sign * Integer.compare(State.intOf(a, key, 0), State.intOf(b, key, 0)); } });
    }
    /** The song as Song.parseToSong reads it, with absolute URLs of its files. */
    static JsonObject songJson(Req r, JsonObject s) {
        JsonObject o = State.obj("id", State.intOf(s, "id", 0), "name", State.strOf(s, "name", ""), "artist", State.strOf(s, "artist", ""), "type", 0, "erlo", 0, "vip", State.intOf(s, "vip", 0), "count", State.intOf(s, "count", 0));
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
        JsonObject o = State.obj("start", start);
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
        JsonObject o = State.obj("user", users, "song", songs);
        return o;
    }
}
