// Stands in for the gift broadcast of the K room service behind libproto-jni: KRoomJNI.sendGift
// hands it a gift session the backend stand-in has paid (standin.KtvGiftRoutes); the room hears it
// once as 628. Red envelopes are announced as 659, each account getting its own open link.
package JNI.pack;

import com.google.gson.JsonObject;

import standin.Account;
import standin.Backend;
import standin.KtvGiftRoutes;

public final class RoomGiftServer {

    private RoomGiftServer() {
    }

    /** sendGift(..., sendKey, sessionId) from the app's account. */
    static int sendGift(int gid, int num, int toUid, String sendKey, String sessionId) {
        Account me = ProtoServer.current();
        return me == null ? -1 : broadcast(me, MicServer.myRoom(), sessionId, sendKey);
    }

    /** Another account in room rid sends a gift to a singer, paying and broadcasting it as its library would. */
    public static boolean giftAs(int uid, int rid, int to, int gid, int qty) {
        String session = KtvGiftRoutes.giftAs(uid, rid, to, gid, qty);
        return session != null && broadcast(Backend.state().account(uid), MicServer.room(rid), session, session) == 0;
    }

    /**
     * Another account in room rid sends a red envelope of coins in shares: the room hears it as
     * 659 {gmlist}, each account with its own open link (KGiftMoney {gmid, rid, rname, url}).
     */
    public static boolean redEnvelopeAs(int uid, int rid, int coins, int shares) {
        JsonObject room = MicServer.room(rid);
        Account from = Backend.state().account(uid);
        if (room == null || !MicServer.in(room, uid) || KtvGiftRoutes.sendRedEnvelope(from, rid, coins, shares) == null) return false;
        announceRedEnvelopes(rid);
        return true;
    }

    /** The room's envelopes with shares left, as 659 to each account in it. */
    public static void announceRedEnvelopes(int rid) {
        JsonObject room = MicServer.room(rid);
        for (com.google.gson.JsonElement u : standin.State.array(room, "users")) {
            Account a = Backend.state().account(u.getAsInt());
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (JsonObject gm : KtvGiftRoutes.openEnvelopes(rid)) {
                JsonObject m = new JsonObject();
                m.addProperty("gmid", gm.get("gmid").getAsString());
                m.addProperty("rid", rid);
                m.addProperty("rname", MicServer.str(room, "rname"));
                m.addProperty("url", KtvGiftRoutes.openUrl(gm, a));
                list.add(m);
            }
            JsonObject o = new JsonObject();
            o.addProperty("callback_type", 17);
            o.addProperty("method", 659);
            o.addProperty("gmlist", list.toString());
            MicServer.toUser(a.uid, o);
        }
    }

    private static int broadcast(Account from, JsonObject room, String sessionId, String sendKey) {
        JsonObject g = room == null || sessionId == null ? null : KtvGiftRoutes.takeSession(sessionId, from.uid);
        if (g == null || MicServer.num(g, "rid") != MicServer.num(room, "rid")) return -1;
        Account to = Backend.state().account(MicServer.num(g, "to"));
        JsonObject bean = new JsonObject();
        bean.addProperty("giftId", MicServer.num(g, "id"));
        bean.addProperty("name", MicServer.str(g, "name"));
        bean.addProperty("session", sendKey == null || sendKey.isEmpty() ? sessionId : sendKey);
        bean.addProperty("sessionId", sessionId);
        bean.addProperty("type", MicServer.num(g, "type"));
        bean.addProperty("isGlobalGift", false);
        bean.addProperty("price", MicServer.num(g, "price"));
        bean.addProperty("url", MicServer.str(g, "image"));
        bean.addProperty("resource_idx", MicServer.num(g, "resource_idx"));
        bean.addProperty("resource_url", MicServer.str(g, "resource_url"));
        JsonObject o = new JsonObject();
        o.addProperty("callback_type", 17);
        o.addProperty("method", 628);
        o.addProperty("gift", bean.toString());
        o.addProperty("from", MicServer.user(room, from).toString());
        o.addProperty("to", MicServer.user(room, to).toString());
        o.addProperty("num", MicServer.num(g, "qty"));
        o.addProperty("total_charm", to.charm);
        MicServer.addCharm(room, to.uid, MicServer.num(g, "total_charm"));
        MicServer.addTickets(room, to.uid, MicServer.num(g, "total_charm"));
        MicServer.toRoom(room, o);
        return 0;
    }
}
