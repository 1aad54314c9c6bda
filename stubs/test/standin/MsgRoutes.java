// Stands in for the backend's side of the messages tab: a comment posted on a work
// (index.php?action=PostComment, from the work page or a reply in the comment notices) becomes a
// comment notice for the work's owner in MsgStore, which the IM link hands over. When another
// area serves PostComment (the work page's comments), its answer is kept and only a successful
// one is noticed; otherwise PostComment is served here: {songId, comment, uid, token} -> the
// comment's id. (notice.checkNotice and msg.get/setMsgButton are in MainRoutes/AccountRoutes.)
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class MsgRoutes {

    private static final AtomicLong COMMENT_IDS = new AtomicLong(900001);
    private static Backend.Route served;
    private static boolean hooked;
    private static Backend.Route wrapper;

    private MsgRoutes() {
    }

    static void register() {
        served = r -> {
            Account me = AccountRoutes.auth(r, "uid");
            if (me == null) return AccountRoutes.badToken();
            String comment = r.get("comment", "").trim();
            if (comment.isEmpty()) return AccountRoutes.badParam("comment");
            return Reply.ok(new JsonPrimitive(COMMENT_IDS.get()));
        };
        wrap();
    }

    /**
     * Once all areas have registered (the stand-ins starting, the first use of the store):
     * PostComment, whoever serves it, also makes the notice.
     */
    static synchronized void hook() {
        if (hooked) return;
        hooked = true;
        wrap();
    }

    @SuppressWarnings("unchecked")
    private static synchronized void wrap() {
        Map<String, Backend.Route> actions;
        try {
            Field f = Backend.class.getDeclaredField("ACTIONS");
            f.setAccessible(true);
            actions = (Map<String, Backend.Route>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Backend.Route inner = actions.get("PostComment");
        if (inner != null && inner == wrapper) return;
        Backend.Route route = inner == null ? served : inner;
        wrapper = r -> {
            Reply reply = route.handle(r);
            if (succeeded(reply)) {
                Account me = AccountRoutes.auth(r, "uid");
                if (me != null) {
                    MsgStore.of(Backend.state()).commented(me.uid, r.getInt("songId", 0), r.get("comment", "").trim(),
                            COMMENT_IDS.getAndIncrement());
                }
            }
            return reply;
        };
        Backend.action("PostComment", wrapper);
    }

    private static boolean succeeded(Reply reply) {
        if (reply.status != 200) return false;
        try {
            JsonObject o = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject st = o.getAsJsonObject("response_status");
            return st != null && (!st.has("code") || st.get("code").getAsInt() == 0);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
