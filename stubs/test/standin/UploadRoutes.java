// Stands in for the backend's upload of a recorded work (index.php?action=UploadSong, the direct
// multipart path SongUploader takes while getConfigure's song_upload_type is not 1): the fields
// name, desc, musicId, type, privacy and the mp3 file part "song" become a new work of the uploader
// in the seed "works" (newest, so the followers' home feed lists it first), its audio decoded from
// the uploaded mp3 and served as /files/works/<id>.wav like the other works. A part that is not an
// mp3 is refused.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

final class UploadRoutes {
    /** response_status.code for an upload without a playable mp3. */
    static final int CODE_BAD_FILE = 10301;

    private UploadRoutes() {
    }

    static void register() {
        Backend.action("UploadSong", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                Req.FilePart song = r.files.get("song");
                return addWork(r, me, song == null ? null : song.bytes, r.params);
            }
        });
    }

    /**
     * Stores an uploaded mp3 as a new work of me with the upload's fields (name, desc, musicId,
     * type, privacy); the reply is the work as the upload actions answer it (also CloudRoutes).
     */
    static Reply addWork(Req r, Account me, byte[] mp3, java.util.Map<String, String> f) {
        byte[] wav = mp3 == null ? null : toWav(mp3);
        if (wav == null) return Reply.fail(CODE_BAD_FILE, "The recording could not be read");
        State s = Backend.state();
        synchronized (s) {
            int id = 0;
            for (JsonElement e : State.array(s.seed, "works")) id = Math.max(id, State.intOf(e.getAsJsonObject(), "id", 0));
            JsonObject w = new JsonObject();
            w.addProperty("id", ++id);
            w.addProperty("uid", me.uid);
            w.addProperty("name", f.getOrDefault("name", ""));
            w.addProperty("desc", f.getOrDefault("desc", ""));
            w.addProperty("music_id", num(f.get("musicId")));
            w.addProperty("type", num(f.get("type")));
            w.addProperty("privacy", num(f.get("privacy")));
            for (String count : new String[]{"listenCount", "giftCount", "commentCount", "praiseCount", "sharedCount"}) {
                w.addProperty(count, 0);
            }
            w.addProperty("minutes_ago", 0);
            w.addProperty("seconds", ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40) / ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28));
            s.putFile("works/" + id + ".wav", "audio/wav", wav);
            ChorusRoutes.keepParts(r, s, w);
            State.array(s.seed, "works").add(w);
            return Reply.ok(FeedRoutes.work(r, w, System.currentTimeMillis() / 1000));
        }
    }

    private static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The mp3's first channel as a 16-bit mono WAV file, or null if no mp3 frame decodes. */
    static byte[] toWav(byte[] mp3) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int rate = 0;
        try {
            Bitstream bits = new Bitstream(new ByteArrayInputStream(mp3));
            Decoder decoder = new Decoder();
            Header h;
            while ((h = bits.readFrame()) != null) {
                SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bits);
                rate = h.frequency();
                for (int i = 0; i < sb.getBufferLength(); i += sb.getChannelCount()) {
                    short v = sb.getBuffer()[i];
                    pcm.write(v);
                    pcm.write(v >> 8);
                }
                bits.closeFrame();
            }
        } catch (Exception e) {
            return null;
        }
        if (pcm.size() == 0) return null;
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + pcm.size()).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(pcm.size()).put(pcm.toByteArray());
        return b.array();
    }
}
