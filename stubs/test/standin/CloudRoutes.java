// Stands in for the cloud object storage a recording goes to when getConfigure's song_upload_type
// (mv_upload_type for MV works) is 1 (utils/ucloud), with the backend actions around it: a token
// opens an upload (seqId) with one storage file per file to send, each with its key, host and the
// Authorization values that sign its init, part and finish steps; the storage takes the blocks
// (md5 checked) and joins them once the ETag list names each; the complete action makes the audio
// a work as UploadSong does (and keeps the video as UploadMV does).
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

final class CloudRoutes implements Backend.Route {
    /** response_status.code of the storage: a request whose Authorization does not sign it. */
    static final int CODE_BAD_SIGNATURE = 10401;
    /** No such upload, file or upload id. */
    static final int CODE_NO_UPLOAD = 10402;
    /** A block whose md5 differs, or a finish whose parts or ETags do not match the blocks. */
    static final int CODE_BAD_PART = 10403;
    /** CompleteMultiUpload before the audio is finished. */
    static final int CODE_NOT_FINISHED = 10404;
    /** Block size the storage asks for (small, so a take goes in several blocks). */
    static final int BLOCK = 64 * 1024;

    /** The uploads in progress, in the backend's state. */
    static final class CloudStore {
        final String secret = State.randomHex(16);
        final Map<Integer, Upload> uploads = new LinkedHashMap<>();
        int nextSeq = 1;

        CloudStore(State s) {
        }

        CloudFile byKey(String key) {
            for (Upload u : uploads.values()) {
                for (CloudFile f : u.files.values()) if (f.key.equals(key)) return f;
            }
            return null;
        }

        /** The MV file a request's Authorization signs for a step, or null. */
        CloudFile bySignature(String step, String authorization) {
            for (Upload u : uploads.values()) {
                for (CloudFile f : u.files.values()) if (sign(this, step, f.id).equals(authorization)) return f;
            }
            return null;
        }

        CloudFile byUploadId(String uploadId) {
            for (Upload u : uploads.values()) {
                for (CloudFile f : u.files.values()) if (uploadId != null && uploadId.equals(f.uploadId)) return f;
            }
            return null;
        }
    }

    static final class Upload {
        int seqId;
        int uid;
        final Map<String, String> fields = new LinkedHashMap<>();
        /** By the token response's field name (ucloud_audio_File, ucloud_chorus_lyric_File). */
        final Map<String, CloudFile> files = new LinkedHashMap<>();
    }

    static final class CloudFile {
        String key;
        /** What its Authorization values sign: the key, with the upload's seqId for the MV storage's shared keys. */
        String id;
        String uploadId;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        byte[] bytes;
    }

    private static CloudStore store() {
        return Backend.state().part(CloudStore.class, new Function<State, CloudStore>() { @Override public CloudStore apply(State state) { return new CloudStore(state); } });
    }

    /** The Authorization value that signs one step (init, part, fin) of a file. */
    private static String sign(CloudStore st, String step, String key) {
        return "UCloud " + State.sha1Hex(st.secret + ":" + step + ":" + key);
    }

    static void register() {
        Backend.handler(new CloudRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        switch (a) {
            // UploadSongManager: an upload of the audio (and, starting a chorus, its lyric).
            case "GetMultiUploadToken":
            // MV works (mv_upload_type 1, utils/ucloud/UploadManager): the token names the video, the
            // mixed audio, the cover and, starting a chorus (type 5), the lyric; the storage takes them
            // one after the other at http://<host>/<key> (?uploads starts a file, PUT ?uploadId&partNumber
            // a block, POST ?uploadId finishes it), answering plain JSON. Its keys name the kind of file;
            // the Authorization values tell the upload apart.
            case "GetUploadMvToken": {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                boolean mv = a.equals("GetUploadMvToken");
                List<String> names = new ArrayList<>(mv ? List.of("ucloud_mv_File", "ucloud_mv_audio_File", "ucloud_mv_cover_File") : List.of("ucloud_audio_File"));
                if (r.getInt("type", 0) == (mv ? 5 : 2)) names.add(mv ? "ucloud_mv_chorus_lyric_File" : "ucloud_chorus_lyric_File");
                return newUpload(r, me, names, mv);
            }
            case "MultiUploadInit":
            case "MultiUploadPart":
            case "MultiUploadFin":
                return storage(r, a.substring(11).toLowerCase(Locale.ROOT));
            case "CompleteMultiUpload":
                return complete(r, "ucloud_audio_File", null);
            case "CompleteUploadMv":
                return complete(r, "ucloud_mv_audio_File", "ucloud_mv_File");
            case "/ucloud/ucloud_mv_File":
            case "/ucloud/ucloud_mv_audio_File":
            case "/ucloud/ucloud_mv_cover_File":
            case "/ucloud/ucloud_mv_chorus_lyric_File":
                return mvStorage(r);
        }
        return null;
    }

    /**
     * The audio storage at index.php: init starts a file, part takes one block (its md5 checked),
     * fin joins the blocks once the ETag list names each of them.
     */
    private static Reply storage(Req r, String step) throws Exception {
        CloudStore st = store();
        synchronized (st) {
            CloudFile f = st.byKey(r.get("filename", ""));
            boolean init = step.equals("init");
            if (f == null || !init && (f.uploadId == null || !f.uploadId.equals(r.get("uploadId")))) return Reply.fail(CODE_NO_UPLOAD, init ? "No such file" : "No such upload");
            if (!sign(st, step, f.key).equals(r.headers.get("authorization"))) return Reply.fail(CODE_BAD_SIGNATURE, "Signature mismatch");
            JsonObject o = new JsonObject();
            if (init) {
                f.uploadId = State.randomHex(8);
                f.parts.clear();
                f.bytes = null;
                o.addProperty("UploadId", f.uploadId);
                o.addProperty("BlkSize", BLOCK);
                o.addProperty("ServerId", "1");
                return Reply.ok(o);
            }
            String md5 = md5(r.body);
            if (step.equals("part")) {
                if (r.body.length == 0 || r.body.length > BLOCK || !md5.equalsIgnoreCase(r.get("md5", ""))) return Reply.fail(CODE_BAD_PART, "Bad block");
                int n = r.getInt("partNumber", -1);
                f.parts.put(n, r.body);
                o.addProperty("PartNumber", n);
            } else {
                // the ETag list comes in the order the blocks were answered: it must name each block once
                List<String> etags = Arrays.asList(new String(r.body, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT).split(","));
                List<String> mine = new ArrayList<>();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                int i = 0;
                for (Map.Entry<Integer, byte[]> p : f.parts.entrySet()) {
                    if (p.getKey() != i++) return Reply.fail(CODE_BAD_PART, "Missing block " + (i - 1));
                    mine.add(md5(p.getValue()).toLowerCase(Locale.ROOT));
                    all.write(p.getValue());
                }
                if (f.parts.size() != r.getInt("totalNumber", -1) || etags.size() != mine.size() || !new HashSet<>(etags).equals(new HashSet<>(mine))) {
                    return Reply.fail(CODE_BAD_PART, "The blocks do not match");
                }
                f.bytes = all.toByteArray();
                o.addProperty("FileSize", f.bytes.length);
                md5 = md5(f.bytes);
            }
            Reply rep = Reply.ok(o);
            rep.headers.put("ETag", "\"" + md5 + "\"");
            return rep;
        }
    }

    /**
     * A new upload of me's (the request's fields kept for its work) with a file for each name: the
     * answer gives each file's key and its signatures for the three steps. The MV files' keys are
     * the same in every upload ("ucloud/<name>"); their id tells the uploads apart.
     */
    private static Reply newUpload(Req r, Account me, List<String> names, boolean mv) {
        CloudStore st = store();
        synchronized (st) {
            Upload u = new Upload();
            u.seqId = st.nextSeq++;
            u.uid = me.uid;
            u.fields.putAll(r.params);
            JsonObject data = new JsonObject();
            data.addProperty("seqId", u.seqId);
            for (String name : names) {
                CloudFile f = new CloudFile();
                f.key = mv ? "ucloud/" + name : "works/" + me.uid + "/" + u.seqId + "/" + name + "-" + State.randomHex(4);
                f.id = mv ? f.key + "#" + u.seqId : f.key;
                u.files.put(name, f);
                JsonObject o = new JsonObject();
                o.addProperty("key", f.key);
                o.addProperty("host", r.host);
                o.addProperty("bucket", "works");
                for (String step : new String[]{"init", "part", "fin"}) o.addProperty(step, sign(st, step, f.id));
                data.add(name, o);
            }
            st.uploads.put(u.seqId, u);
            return Reply.ok(data);
        }
    }

    /**
     * The signed-in user's upload (seqId), each of its files finished, becomes a work of its audio
     * file; its video file (when named) is stored beside the work, as UploadMV stores it.
     */
    private static Reply complete(Req r, String audio, String video) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        CloudStore st = store();
        Upload u;
        synchronized (st) {
            u = st.uploads.get(r.getInt("seqId", 0));
            if (u == null || u.uid != me.uid) return Reply.fail(CODE_NO_UPLOAD, "No such upload");
            for (CloudFile f : u.files.values()) {
                if (f.bytes == null) return Reply.fail(CODE_NOT_FINISHED, "The upload is not finished");
            }
            st.uploads.remove(u.seqId);
        }
        Map<String, String> fields = new LinkedHashMap<>(u.fields);
        if (r.has("desc")) fields.put("desc", r.get("desc"));
        Reply reply = UploadRoutes.addWork(r, me, u.files.get(audio).bytes, fields);
        if (video == null || reply.status != 200) return reply;
        JsonObject data = com.google.gson.JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (data.has("response_data")) {
            Backend.state().putFile("works/" + data.getAsJsonObject("response_data").get("id").getAsInt() + ".mp4", "video/mp4", u.files.get(video).bytes);
        }
        return reply;
    }

    /** The MV storage: init (?uploads), block (PUT ?uploadId&partNumber) and finish (POST ?uploadId). */
    private static Reply mvStorage(Req r) throws Exception {
        CloudStore st = store();
        String auth = r.headers.get("authorization");
        synchronized (st) {
            JsonObject o = new JsonObject();
            if (r.params.containsKey("uploads")) {
                CloudFile f = st.bySignature("init", auth);
                if (f == null || !r.path.equals("/" + f.key)) return Reply.json(403, o);
                f.uploadId = State.randomHex(8);
                f.parts.clear();
                f.bytes = null;
                o.addProperty("UploadId", f.uploadId);
                o.addProperty("BlkSize", BLOCK);
                return Reply.json(200, o);
            }
            CloudFile f = st.byUploadId(r.get("uploadId"));
            boolean part = r.method.equals("PUT");
            if (f == null || !sign(st, part ? "part" : "fin", f.id).equals(auth)) return Reply.json(403, o);
            if (part) {
                int n = r.getInt("partNumber", -1);
                if (r.body.length > BLOCK || n < 0) return Reply.json(400, o);
                f.parts.put(n, r.body);
                o.addProperty("PartNumber", n);
                Reply rep = Reply.json(200, o);
                rep.headers.put("ETag", "\"" + md5(r.body) + "\"");
                return rep;
            }
            // the ETag list in part order names each block
            List<String> mine = new ArrayList<>();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int i = 0;
            for (Map.Entry<Integer, byte[]> p : f.parts.entrySet()) {
                if (p.getKey() != i++) return Reply.json(400, o);
                mine.add(md5(p.getValue()));
                all.write(p.getValue());
            }
            if (!String.join(",", mine).equalsIgnoreCase(new String(r.body, StandardCharsets.UTF_8).trim())) return Reply.json(400, o);
            f.bytes = all.toByteArray();
            o.addProperty("FileSize", f.bytes.length);
            Reply rep = Reply.json(200, o);
            rep.headers.put("ETag", "\"" + md5(f.bytes) + "\"");
            return rep;
        }
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
