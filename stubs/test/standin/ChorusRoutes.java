// Stands in for the backend's MV works and choruses. UploadMV (multipart: the fields as UploadSong
// takes them, type 3 a solo MV, 4 joining a chorus, 5 starting one; parts "song", "mv", "cover_img")
// makes a work as UploadSong does, its MP4 stored beside it. keepParts: a launched chorus (type 2 or
// 5) keeps its lyric "chorusLyric", its mp3 (the "path" SearchChorus gives a joiner) and a count of
// joins; a joined one (type 1 or 4) the chorus it joins ("chorus_id"), and its works are handed out
// with that chorus's singer ("partner"). A seeded launched chorus names its take and lyric under
// standin/files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;

final class ChorusRoutes implements Backend.Route {
    /** An upload without its MP4. */
    static final int CODE_NO_VIDEO = 10410;

    /** Called by UploadRoutes.addWork for each new work w, before it is listed. */
    static void keepParts(Req r, State s, JsonObject w) {
        int id = State.intOf(w, "id", 0), mode = State.intOf(w, "type", 0) % 3;
        if (mode == 2) {
            w.addProperty("chorusCount", 0);
            Req.FilePart lyric = r.files.get("chorusLyric");
            if (lyric != null) {
                s.putFile("works/" + id + ".lrc", "text/plain", lyric.bytes);
                w.addProperty("chorusLyric", Backend.staticUrl(r, "/files/works/" + id + ".lrc"));
            }
            Req.FilePart take = r.files.get("song");
            if (take != null) s.putFile("works/" + id + ".mp3", "audio/mpeg", take.bytes);
        } else if (mode == 1) {
            int joined = r.getInt("chorus_id", 0);
            w.addProperty("chorus_id", joined);
            for (JsonElement e : State.array(s.seed, "works")) {
                JsonObject c = e.getAsJsonObject();
                if (State.intOf(c, "id", 0) == joined && c.has("chorusCount")) c.addProperty("chorusCount", State.intOf(c, "chorusCount", 0) + 1);
            }
        }
    }

    /**
     * A launched chorus as SearchChorus lists it: its path is the uploaded mp3 the joiner sings over;
     * a joined one with its partner.
     */
    static JsonObject withTake(Req r, JsonObject w, JsonObject o) {
        String mp3 = "/files/works/" + State.intOf(w, "id", 0) + (State.intOf(w, "type", 0) == 5 ? ".mp4" : ".mp3");
        // a seeded chorus names its files under standin/files: "take" and "chorusLyric"
        if (w.has("take")) mp3 = SongRoutes.store().filePath(State.strOf(w, "take", ""));
        String lyric = State.strOf(w, "chorusLyric", "");
        if (!lyric.isEmpty() && !lyric.startsWith("http")) o.addProperty("chorusLyric", Backend.staticUrl(r, SongRoutes.store().filePath(lyric)));
        if (w.has("chorusLyric") && mp3 != null && Backend.state().file(mp3) != null) o.addProperty("path", Backend.staticUrl(r, mp3));
        // a joined chorus names the singer of the chorus it joins ("partner")
        JsonObject launched = FeedRoutes.find(Backend.state(), State.intOf(w, "chorus_id", 0));
        Account partner = launched == null ? null : Backend.state().account(State.intOf(launched, "uid", 0));
        if (partner != null) o.add("partner", Backend.state().userJson(partner, false));
        return o;
    }

    static void register() {
        Backend.handler(new ChorusRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        if (!a.equals("GetChorusJoinList") && !a.equals("UploadMV")) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        if (a.equals("GetChorusJoinList")) {
            // PersonWithChorusActivity (chorus_id): the works that joined a launched chorus, each
            // with its singer ("user").
            synchronized (s) {
                long now = System.currentTimeMillis() / 1000;
                JsonArray list = new JsonArray();
                for (JsonElement e : State.array(s.seed, "works")) {
                    JsonObject w = e.getAsJsonObject();
                    Account singer = s.account(State.intOf(w, "uid", 0));
                    if (singer == null || State.intOf(w, "chorus_id", 0) != r.getInt("chorus_id", 0) || !FeedRoutes.visibleTo(w, me)) continue;
                    JsonObject o = FeedRoutes.work(r, w, now);
                    o.add("user", s.userJson(singer, singer == me));
                    list.add(o);
                }
                return Reply.ok(list);
            }
        }
        Req.FilePart song = r.files.get("song"), mv = r.files.get("mv");
        if (mv == null || mv.bytes.length == 0) return Reply.fail(CODE_NO_VIDEO, "The upload has no video");
        Reply reply = UploadRoutes.addWork(r, me, song == null ? null : song.bytes, new LinkedHashMap<>(r.params));
        if (reply.status != 200) return reply;
        synchronized (s) {
            JsonElement last = null;
            for (JsonElement e : State.array(s.seed, "works")) last = e;
            s.putFile("works/" + State.intOf(last.getAsJsonObject(), "id", 0) + ".mp4", "video/mp4", mv.bytes);
        }
        return reply;
    }
}
