// Stands in for the backend's song tables: the accompaniment catalogue (seed "songs": {id, name,
// artist, music, lyric, vip, price, count, days_ago, bgm, hidden}; music and lyric name files under
// standin/files/, served from /files/), the hot search words (seed "hot_search_words"), each
// user's collected works (favourites, newest first) and the VIP songs each user bought.
// Reached by SongRoutes.store().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class SongStore {

    private final State state;
    private final List<JsonObject> songs = new ArrayList<>();
    private final Map<Integer, List<Integer>> collects = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> bought = new LinkedHashMap<>();

    public SongStore(State state) {
        this.state = state;
        for (JsonElement e : State.array(state.seed, "songs")) songs.add(e.getAsJsonObject());
    }

    /** The listed songs: all but the hidden ones (the silent track of "sing without accompaniment"). */
    public synchronized List<JsonObject> songs() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : songs) if (State.intOf(s, "hidden", 0) == 0) out.add(s);
        return out;
    }

    public synchronized JsonObject song(int id) {
        for (JsonObject s : songs) if (State.intOf(s, "id", 0) == id) return s;
        return null;
    }

    /** Songs whose name or artist holds the word (any case), in catalogue order. */
    public synchronized List<JsonObject> search(String word) {
        List<JsonObject> out = new ArrayList<>();
        String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        if (w.isEmpty()) return out;
        for (JsonObject s : songs()) {
            String text = (State.strOf(s, "name", "") + " " + State.strOf(s, "artist", "")).toLowerCase(Locale.ROOT);
            if (text.contains(w)) out.add(s);
        }
        return out;
    }

    /**
     * The served path of a song file named in the catalogue ("songs/5001.mp3"), stored on first
     * use from standin/files/ (class path, else the source tree); null when there is no such file.
     */
    public String filePath(String name) {
        if (name == null || name.isEmpty()) return null;
        String path = "/files/" + name;
        if (state.file(path) != null) return path;
        byte[] bytes = read(name);
        if (bytes == null) return null;
        String type = name.endsWith(".mp3") ? "audio/mpeg" : "text/plain; charset=utf-8";
        return state.putFile(name, type, bytes);
    }

    private static byte[] read(String name) {
        try (InputStream in = SongStore.class.getResourceAsStream("files/" + name)) {
            if (in != null) return in.readAllBytes();
        } catch (IOException e) {
            // falls back to the source tree
        }
        File f = new File(System.getProperty("user.dir"), "stubs/test/standin/files/" + name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- favourites

    public synchronized List<Integer> collects(int uid) {
        return new ArrayList<>(collects.getOrDefault(uid, new ArrayList<>()));
    }

    /** False when the work is collected already. */
    public synchronized boolean collect(int uid, int workId) {
        List<Integer> list = collects.computeIfAbsent(uid, new Function<Integer, List<Integer>>() { @Override public List<Integer> apply(Integer k) { return new ArrayList<>(); } });
        if (list.contains(workId)) return false;
        list.add(0, workId);
        return true;
    }

    /** False when the work was not collected. */
    public synchronized boolean uncollect(int uid, int workId) {
        List<Integer> list = collects.get(uid);
        return list != null && list.remove(Integer.valueOf(workId));
    }

    // ---------------------------------------------------------------- VIP songs

    public synchronized boolean hasBought(int uid, int songId) {
        return bought.getOrDefault(uid, new LinkedHashSet<>()).contains(songId);
    }

    public synchronized void buy(int uid, int songId) {
        bought.computeIfAbsent(uid, new Function<Integer, Set<Integer>>() { @Override public Set<Integer> apply(Integer k) { return new LinkedHashSet<>(); } }).add(songId);
    }

    public JsonArray hotWords() {
        return State.array(state.seed, "hot_search_words");
    }
}
