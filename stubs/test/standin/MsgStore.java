// Stands in for the backend's message store behind the IM link: what waits for each account until
// it is online, and the notices made from what other accounts did (new followers, comments).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class MsgStore {

    public static final int TYPE_CLAN = 94;
    public static final int TYPE_FANS = 97;
    public static final int TYPE_COMMENT = 101;
    public static final int TYPE_PRAISE = 103;
    /** The sub type of a fan notice, which the app's fan list gives a follow button. */
    public static final int SUB_FOLLOW = 1032;
    public static final int CLAN_TEXT = 11;

    private final State state;
    private final Map<Integer, List<JsonObject>> pending = new LinkedHashMap<>();
    private final Set<String> noticed = new HashSet<>();

    private MsgStore(State s) {
        state = s;
        for (JsonElement e : State.array(s.seed, "follows")) {
            noticed.add("fan:" + e.getAsJsonArray().get(0).getAsInt() + ":" + e.getAsJsonArray().get(1).getAsInt());
        }
    }

    public static MsgStore of(State s) {
        return s.part(MsgStore.class, new Function<State, MsgStore>() { @Override public MsgStore apply(State state) { return new MsgStore(state); } });
    }

    /** An IM line for uid, kept until the link hands it over. */
    public void post(int toUid, int type, int fromUid, String body, JsonObject info) {
        synchronized (state) {
            Account from = state.account(fromUid);
            JsonObject o = new JsonObject();
            o.addProperty("callback_type", 3);
            o.addProperty("method", 2);
            o.addProperty("type", type);
            o.addProperty("uid", fromUid);
            o.addProperty("name", from == null ? "" : from.nick);
            o.addProperty("body", body == null ? "" : body);
            o.addProperty("info", info == null ? "{}" : info.toString());
            o.addProperty("timestamp", System.currentTimeMillis());
            if (!pending.containsKey(toUid)) pending.put(toUid, new ArrayList<JsonObject>());
            pending.get(toUid).add(o);
        }
    }

    /**
     * A line one account sent another. The app tells of a new follow with a type-103 line of
     * subtype "focus": the followed account gets it as the fan notice of that follow, and no other.
     */
    public void relay(int toUid, int type, int fromUid, String body, JsonObject info) {
        synchronized (state) {
            if (type == TYPE_PRAISE && "focus".equals(State.strOf(info, "subtype", ""))) {
                noticed.add("fan:" + fromUid + ":" + toUid);
                post(toUid, TYPE_FANS, fromUid, body, fanInfo(fromUid));
                return;
            }
            post(toUid, type, fromUid, body, info);
        }
    }

    private JsonObject fanInfo(int uid) {
        JsonObject info = userInfo(uid);
        info.addProperty("subType", SUB_FOLLOW);
        return info;
    }

    public JsonObject userInfo(int uid) {
        JsonObject info = new JsonObject();
        synchronized (state) {
            Account a = state.account(uid);
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            user.addProperty("nick", a == null ? "" : a.nick);
            user.addProperty("headImg", a == null ? "" : a.headImg);
            info.addProperty("name", a == null ? "" : a.nick);
            info.add("user", user);
        }
        return info;
    }

    /** What waits for uid; new followers become fan notices first. */
    public List<JsonObject> take(int uid) {
        synchronized (state) {
            for (int fan : state.fanList(uid)) {
                if (!noticed.add("fan:" + fan + ":" + uid)) continue;
                Account a = state.account(fan);
                post(uid, TYPE_FANS, fan, (a == null ? "" : a.nick) + " followed you", fanInfo(fan));
            }
            List<JsonObject> out = pending.remove(uid);
            return out == null ? new ArrayList<>() : out;
        }
    }

    void commented(int fromUid, int workId, String comment, long commentId) {
        synchronized (state) {
            JsonObject work = FeedRoutes.find(state, workId);
            if (work == null || !noticed.add("comment:" + commentId)) return;
            int owner = State.intOf(work, "uid", 0);
            if (owner == 0 || owner == fromUid) return;
            JsonObject info = userInfo(fromUid);
            info.addProperty("song", State.strOf(work, "name", ""));
            info.addProperty("song_id", workId);
            info.addProperty("comment", comment);
            info.addProperty("answer_id", commentId);
            info.addProperty("cover", "");
            post(owner, TYPE_COMMENT, fromUid, comment, info);
        }
    }
}
