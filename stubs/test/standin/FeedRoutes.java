// Stands in for the backend's feed and playback endpoints: the followed users' works, one work,
// the play report and each work's audio, a short sine-tone WAV ("seconds" long, 3 by default) made
// the first time the work is handed out and served as /files/works/<id>.wav.
// Seed: "works" ({id, uid, name, type, privacy, deleted, counts, minutes_ago, seconds}); reported
// listens go to "listens" ({uid, songId, singerId, at}) and are counted on the work.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Comparator;

final class FeedRoutes implements Backend.Route {

    /** response_status.code for a work that is gone (deleted, private, unknown): the app drops its copy. */
    static final int CODE_NO_WORK = 10010;
    static final int SAMPLE_RATE = 8000;

    static void register() {
        Backend.handler(new FeedRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        if (!List.of("GetFocusSongList", "GetSongInfo", "/v1/listen/index").contains(a)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        long now = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        synchronized (s) {
            switch (a) {
                // SongFriendsLoader.loadSongs (id = last work id of the page shown, 0 for the first page,
                // qty = page size): {"user":[the singers], "song":[works, newest first]}.
                case "GetFocusSongList": {
                    List<JsonObject> works = followedWorks(s, me);
                    int after = r.getInt("id", 0), from = after == 0 ? 0 : works.size();
                    for (int i = 0; i < works.size() && after != 0; i++) {
                        if (State.intOf(works.get(i), "id", 0) == after) from = i + 1;
                    }
                    int qty = Math.max(0, r.getInt("qty", 10));
                    JsonArray songs = new JsonArray();
                    JsonArray users = new JsonArray();
                    Set<Integer> singers = new LinkedHashSet<>();
                    for (int i = from; i < works.size() && songs.size() < qty; i++) {
                        JsonObject w = works.get(i);
                        songs.add(work(r, w, now));
                        Account singer = s.account(State.intOf(w, "uid", 0));
                        if (singers.add(singer.uid)) users.add(s.userJson(singer, singer == me));
                    }
                    o.add("user", users);
                    o.add("song", songs);
                    return Reply.ok(o);
                }
                // SongCache.fetchSongInfo (sid): {"user": the singer, "song": the work}; a work the user
                // may not see answers CODE_NO_WORK.
                case "GetSongInfo": {
                    JsonObject w = find(s, r.getInt("sid", 0));
                    Account singer = w == null || !visibleTo(w, me) ? null : s.account(State.intOf(w, "uid", 0));
                    if (singer == null) return Reply.fail(CODE_NO_WORK, "This work has been deleted");
                    o.add("user", s.userJson(singer, singer == me));
                    o.add("song", work(r, w, now));
                    return Reply.ok(o);
                }
                // ListenReporter.reportListen (songId, singerId): one more listen of the work.
                default: {
                    JsonObject w = find(s, r.getInt("songId", 0));
                    if (w == null || !visibleTo(w, me)) return Reply.fail(CODE_NO_WORK, "This work has been deleted");
                    if (State.intOf(w, "uid", 0) != r.getInt("singerId", 0)) return AccountRoutes.badParam("singerId");
                    w.addProperty("listenCount", State.intOf(w, "listenCount", 0) + 1);
                    o.addProperty("uid", me.uid);
                    o.addProperty("songId", State.intOf(w, "id", 0));
                    o.addProperty("singerId", State.intOf(w, "uid", 0));
                    o.addProperty("at", now);
                    State.array(s.seed, "listens").add(o);
                    return Reply.ok(true);
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Works of the accounts me follows that me may see, newest first (ties: higher id first). */
    static List<JsonObject> followedWorks(State s, Account me) {
        List<Integer> followed = s.focusList(me.uid);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : State.array(s.seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (!followed.contains(State.intOf(w, "uid", 0)) || !visibleTo(w, me)) continue;
            if (s.account(State.intOf(w, "uid", 0)) == null) continue;
            out.add(w);
        }
        out.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byAge = Integer.compare(State.intOf(a, "minutes_ago", 0), State.intOf(b, "minutes_ago", 0));
                return byAge != 0 ? byAge : Integer.compare(State.intOf(b, "id", 0), State.intOf(a, "id", 0));
            }
        });
        return out;
    }

    /** Not deleted, and public or the viewer's own. */
    static boolean visibleTo(JsonObject w, Account viewer) {
        if (State.intOf(w, "deleted", 0) == 1) return false;
        return State.intOf(w, "privacy", 0) == 0 || State.intOf(w, "uid", 0) == viewer.uid;
    }

    static JsonObject find(State s, int id) {
        for (JsonElement e : State.array(s.seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (State.intOf(w, "id", 0) == id) return w;
        }
        return null;
    }

    /** A work as the app reads it, with the URL of its audio file ("path"). */
    static JsonObject work(Req r, JsonObject w, long now) {
        JsonObject o = RecommendRoutes.workJson(w, now);
        o.remove("seconds");
        o.addProperty("path", Backend.staticUrl(r, audioPath(Backend.state(), w)));
        return ChorusRoutes.withTake(r, w, o);
    }

    /** The served path of the work's audio, made on first use. */
    static String audioPath(State s, JsonObject w) {
        int id = State.intOf(w, "id", 0);
        String path = "/files/works/" + id + ".wav";
        if (s.file(path) == null) {
            s.putFile("works/" + id + ".wav", "audio/wav", tone(220 + (id % 12) * 20, State.intOf(w, "seconds", 3)));
        }
        return path;
    }

    /** A mono 16-bit PCM WAV file of a sine tone. */
    static byte[] tone(int hz, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 8000));
        }
        return b.array();
    }
}
