// Stands in for the backend's MV works and choruses. UploadMV (request/SongUploader, multipart):
// the fields uid, token, name, desc, musicId, type (3 a solo MV, 4 joining a chorus, 5 starting
// one), privacy and the parts "song" (the mixed mp3), "mv" (the MP4) and "cover_img" become a new
// work of the uploader as UploadSong does, its MP4 stored beside it (works/<id>.mp4).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class ChorusRoutes {
    /** An upload without its MP4. */
    static final int CODE_NO_VIDEO = 10410;

    private ChorusRoutes() {
    }

    static void register() {
        Backend.action("UploadMV", r -> {
            Account me = AccountRoutes.auth(r, "uid");
            if (me == null) return AccountRoutes.badToken();
            Req.FilePart song = r.files.get("song"), mv = r.files.get("mv");
            if (mv == null || mv.bytes.length == 0) return Reply.fail(CODE_NO_VIDEO, "The upload has no video");
            Map<String, String> fields = new LinkedHashMap<>(r.params);
            Reply reply = UploadRoutes.addWork(r, me, song == null ? null : song.bytes, fields);
            if (reply.status != 200) return reply;
            State s = Backend.state();
            synchronized (s) {
                JsonElement last = null;
                for (JsonElement e : State.array(s.seed, "works")) last = e;
                JsonObject w = last.getAsJsonObject();
                s.putFile("works/" + State.intOf(w, "id", 0) + ".mp4", "video/mp4", mv.bytes);
            }
            return reply;
        });
    }
}
