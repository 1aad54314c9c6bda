// Stands in for the radio (voice live) side of the room service behind libproto-jni: in a room of
// type 1 its owner or an admin starts a live (631 to all, with the seconds it has left of the
// seed's "radio_live_seconds") and the host ends it (632 to all); one who enters while it is live
// hears 644 after 600, and its host, who comes back to it, his 631 after that. A seed room marked
// "live" runs a live of its owner's, begun as one started through the app when the stand-in first
// serves it.
package JNI.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.Account;
import standin.Backend;
import standin.State;

import java.util.function.Function;

public final class RadioServer {

    private RadioServer() {
    }

    static boolean createLive(int tagId, String tag, String title) {
        Account me = ProtoServer.current();
        return me != null && create(me, MicServer.myRoom(), title, tag);
    }

    static boolean closeLive() {
        Account me = ProtoServer.current();
        return me != null && close(me, MicServer.myRoom());
    }

    public static boolean createLiveAs(int uid, int rid, String title, String tag) {
        return create(Backend.state().account(uid), MicServer.room(rid), title, tag);
    }

    public static boolean closeLiveAs(int uid, int rid) {
        return close(Backend.state().account(uid), MicServer.room(rid));
    }

    private static boolean create(Account host, JsonObject room, String title, String tag) {
        if (host == null || room == null || MicServer.num(room, "type") != 1 || !MicServer.in(room, host.uid)) return false;
        if (MicServer.num(room, "owner") != host.uid && !admin(room, host.uid)) return false;
        synchronized (Backend.state()) {
            if (host(room) != null) return false;
            begin(Backend.state(), room, host, title, tag);
        }
        MicServer.toRoom(room, startLine(room, host, user(room, host)));
        return true;
    }

    /** 631, the live host runs in the room, with the seconds it has left; shown is host as the room shows it. */
    static JsonObject startLine(JsonObject room, Account host, JsonObject shown) {
        JsonObject p = new JsonObject();
        synchronized (Backend.state()) {
            p.addProperty("timelong", MicServer.num(room, "live_length") - (int) ((System.currentTimeMillis() - room.get("live_start").getAsLong()) / 1000));
            p.addProperty("total_charm", host.charm);
        }
        JsonObject o = line(631);
        o.addProperty("ainfo", noble(shown).toString());
        o.addProperty("dynamicKey", State.randomHex(16));
        o.addProperty("channel", "kroom_" + MicServer.num(room, "rid"));
        o.addProperty("title", MicServer.str(room, "title"));
        o.addProperty("tagName", MicServer.str(room, "live_tag"));
        o.add("propers", p);
        return o;
    }

    private static void begin(State s, JsonObject room, Account host, String title, String tag) {
        room.addProperty("live_host", host.uid);
        room.addProperty("live_start", System.currentTimeMillis());
        room.addProperty("live_length", MicServer.num(s.seed, "radio_live_seconds"));
        room.addProperty("live_charm", host.charm);
        room.addProperty("title", title == null ? "" : title);
        room.addProperty("live_tag", tag == null ? "" : tag);
        room.addProperty("live", true);
        JsonArray seen = new JsonArray();
        for (JsonElement u : State.array(room, "users")) if (u.getAsInt() != host.uid) seen.add(u.getAsInt());
        room.add("live_listeners", seen);
        room.addProperty("live_max", seen.size());
    }

    /** The seed's rooms marked "live", each running its owner's live. */
    static final class Store {
        Store(State s) {
            for (JsonElement e : State.array(s.seed, "rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (room.has("live") && room.get("live").getAsBoolean()) begin(s, room, s.account(MicServer.num(room, "owner")), MicServer.str(room, "title"), MicServer.str(room, "live_tag"));
            }
        }
    }

    /** The host of the live running in the room, or null. */
    static Account host(JsonObject room) {
        State s = Backend.state();
        s.part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
        return s.account(MicServer.num(room, "live_host"));
    }

    /** 644, the live running in the room, for one who enters it; host is the host as the room shows it. */
    static JsonObject liveLine(JsonObject room, JsonObject host) {
        JsonObject o = line(644);
        o.addProperty("title", MicServer.str(room, "title"));
        o.addProperty("channelName", "kroom_" + MicServer.num(room, "rid"));
        o.addProperty("tagName", MicServer.str(room, "live_tag"));
        o.addProperty("dKey", State.randomHex(16));
        o.addProperty("ainfo", noble(host).toString());
        o.addProperty("mlist", new JsonArray().toString());
        return o;
    }

    /** Everyone in the room now is a listener of its live (called as the room changes). */
    static void count(JsonObject room) {
        synchronized (Backend.state()) {
            if (host(room) == null) return;
            int host = MicServer.num(room, "live_host");
            JsonArray seen = State.array(room, "live_listeners");
            int now = 0;
            for (JsonElement u : State.array(room, "users")) {
                if (u.getAsInt() == host) continue;
                now++;
                if (!seen.contains(u)) seen.add(u.getAsInt());
            }
            room.addProperty("live_max", Math.max(now, MicServer.num(room, "live_max")));
        }
    }

    private static boolean close(Account host, JsonObject room) {
        if (host == null || room == null || host(room) == null || MicServer.num(room, "live_host") != host.uid) return false;
        count(room);
        JsonObject o = line(632);
        o.addProperty("opinfo", user(room, host).toString()); // outside the state lock: kUserInfo takes ProtoServer's lock first
        synchronized (Backend.state()) {
            o.addProperty("charm", host.charm - MicServer.num(room, "live_charm"));
            o.addProperty("timelong", (int) ((System.currentTimeMillis() - room.get("live_start").getAsLong()) / 1000));
            o.addProperty("users", State.array(room, "live_listeners").size());
            o.addProperty("maxonline", MicServer.num(room, "live_max"));
            room.addProperty("live_host", 0);
            room.addProperty("live", false);
        }
        MicServer.toRoom(room, o);
        return true;
    }

    /** The host as the room shows it, with the noble fields the live dialogs read. */
    private static JsonObject user(JsonObject room, Account a) {
        return noble(MicServer.user(room, a));
    }

    private static JsonObject noble(JsonObject u) {
        JsonObject p = u.getAsJsonObject("propers");
        if (!p.has("nb_type")) p.addProperty("nb_type", "0");
        if (!p.has("is_noble")) p.addProperty("is_noble", 0);
        return u;
    }

    private static boolean admin(JsonObject room, int uid) {
        for (JsonElement e : State.array(room, "admins")) if (e.getAsInt() == uid) return true;
        return false;
    }

    private static JsonObject line(int method) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 17);
        o.addProperty("method", method);
        return o;
    }
}
