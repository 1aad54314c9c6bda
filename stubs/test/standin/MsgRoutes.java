// Stands in for the backend's side of the messages tab: a comment posted on a work
// (index.php?action=PostComment, served by PeopleRoutes: the work page, a reply in the comment
// notices) also becomes a comment notice for the work's owner in MsgStore, which the IM link hands
// over. The route is wrapped once all areas have registered; its answer is kept, and only a
// successful one ({id} of the comment) is noticed. (notice.checkNotice and msg.get/setMsgButton
// are in MainRoutes/AccountRoutes.)
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class MsgRoutes {

    private static boolean hooked;
    private static Backend.Route wrapper;

    private MsgRoutes() {
    }

    static void register() {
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
        Backend.Route route = actions.get("PostComment");
        if (route == null || route == wrapper) return;
        wrapper = r -> {
            Reply reply = route.handle(r);
            long id = commentId(reply);
            Account me = AccountRoutes.auth(r, "uid");
            if (id != 0 && me != null) {
                MsgStore.of(Backend.state()).commented(me.uid, r.getInt("songId", 0), r.get("comment", "").trim(), id);
            }
            return reply;
        };
        Backend.action("PostComment", wrapper);
    }

    /** The id of the comment a successful answer names ({"id"} or a plain number); 0 when it failed. */
    private static long commentId(Reply reply) {
        if (reply.status != 200) return 0;
        try {
            JsonObject o = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject st = o.getAsJsonObject("response_status");
            if (st == null || st.has("code") && st.get("code").getAsInt() != 0) return 0;
            JsonElement data = o.get("response_data");
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("id")) return data.getAsJsonObject().get("id").getAsLong();
            return data != null && data.isJsonPrimitive() ? data.getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
