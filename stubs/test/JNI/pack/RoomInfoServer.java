// Stands in for the room-settings commands of the K room service behind libproto-jni (KRoomJNI,
// callback_type 17) on the app account's room: a change by the owner (or an admin) is kept in the
// seed room and goes out as 625 (the host switch as 656); a barrage passes only once paid.
package JNI.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import standin.Account;
import standin.Backend;
import standin.KtvInfoRoutes;
import standin.State;

final class RoomInfoServer {

    private RoomInfoServer() {
    }

    static boolean changeRoomName(String name) {
        return change(true, name != null && !name.trim().isEmpty(), new Edit() { @Override public void apply(JsonObject room) { room.addProperty("rname", name.trim()); } });
    }

    /** changeRoomInfo(intro, bulletin, 1 = the intro (owner), 2 = the notice (owner or admin)). */
    static boolean changeRoomInfo(String intro, String bulletin, int which) {
        if (which == 1) return change(true, intro != null, new Edit() { @Override public void apply(JsonObject room) { State.object(room, "propers").addProperty("intro", intro); } });
        return change(false, which == 2 && bulletin != null, new Edit() { @Override public void apply(JsonObject room) { State.object(room, "propers").addProperty("bulletin", bulletin); } });
    }

    /** changeRoomType(1 anyone, or 2 with a four-digit password). */
    static boolean changeRoomType(int type, String passwd) {
        boolean ok = type == 1 || type == 2 && passwd != null && passwd.matches("[0-9]{4}");
        return change(true, ok, new Edit() {
            @Override
            public void apply(JsonObject room) {
                if (type == 1) room.remove("passwd");
                else room.addProperty("passwd", passwd);
            }
        });
    }

    /** changeMicControl(flag): one bit per role kept off the mic (1 audience, 2 admins, 4 VIPs). */
    static boolean changeMicControl(String flag) {
        return change(false, flag != null && flag.matches("[0-7]"), new Edit() { @Override public void apply(JsonObject room) { State.object(room, "propers").addProperty("mic_control", flag); } });
    }

    static boolean changeMicLimit(String limit) {
        return change(false, limit != null && limit.matches("[1-9][0-9]*"), new Edit() { @Override public void apply(JsonObject room) { State.object(room, "propers").addProperty("mic_limit", limit); } });
    }

    /** switchRoomHost(1 on, 0 off): the owner's; everyone hears 656 {mode}. */
    static boolean switchRoomHost(int on) {
        JsonObject room = allowed(true);
        if (room == null || on != 0 && on != 1) return false;
        JsonObject o = line(656);
        o.addProperty("mode", on);
        synchronized (Backend.state()) {
            State.object(room, "propers").addProperty("allow_host", on);
            RoomServer.toRoom(room, o);
        }
        return true;
    }

    /**
     * A room message with a "barrage" property flies over the room only once paid: the sessionId
     * the backend gave the sender for it in this room (standin.KtvInfoRoutes), taken once.
     */
    static boolean barragePaid(String extra) {
        JsonObject propers = null;
        try {
            JsonElement e = extra == null || extra.isEmpty() ? null : JsonParser.parseString(extra);
            if (e != null && e.isJsonObject()) propers = e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        if (propers == null || !propers.has("barrage")) return true;
        Account me = ProtoServer.current();
        JsonObject room = me == null ? null : RoomServer.roomOf(me.uid);
        return room != null && KtvInfoRoutes.takeBarrage(propers.get("barrage").getAsString(), me.uid, room.get("rid").getAsInt());
    }

    private interface Edit {
        void apply(JsonObject room);
    }

    private static boolean change(boolean ownerOnly, boolean valid, Edit edit) {
        JsonObject room = allowed(ownerOnly);
        if (room == null || !valid) return false;
        synchronized (Backend.state()) {
            edit.apply(room);
            RoomServer.toRoom(room, line(625));
        }
        return true;
    }

    /** The app account's room when it is the owner there (or, unless ownerOnly, an admin). */
    private static JsonObject allowed(boolean ownerOnly) {
        Account me = ProtoServer.current();
        JsonObject room = me == null ? null : RoomServer.roomOf(me.uid);
        if (room == null) return null;
        synchronized (Backend.state()) {
            if (room.has("owner") && room.get("owner").getAsInt() == me.uid) return room;
            if (!ownerOnly && State.array(room, "admins").contains(new JsonPrimitive(me.uid))) return room;
        }
        return null;
    }

    private static JsonObject line(int method) {
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 17);
        o.addProperty("method", method);
        return o;
    }
}
