// Stands in for the backend's K room and radio room endpoints beyond the lists of the main screen
// (MainRoutes serves the hot-room .dat files and KTV.GetMyRoom2): search by name or id
// (KTV.SearchRoom2), create a room (KTV.CreateRoom / Radio.CreateRoom, with an optional four-digit
// password and cover), change its cover (KTV.UpdateRoomPic / Radio.UpdateRoomPic), the most popular
// room (KTV.PopularRoomRec), the countries with rooms and their hot rooms (KTV.GetHotCountry,
// KTV.GetCountryHotRoom and the Radio twins) and rooms by id (KTV.GetRoomsInfo). Rooms are the
// seed "rooms", the same state the room service stand-in (JNI.pack.RoomServer) runs them on.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

final class KtvRoutes {

    static final int FIRST_NEW_ROOM = 400101;

    private KtvRoutes() {
    }

    static void register() {
        // KRoomManager.searchRooms: query (a name or a room id), type ktv / radio / all;
        // response_data is the array of matching rooms, most listeners first.
        Backend.action("KTV.SearchRoom2", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                String query = r.get("query", "").trim().toLowerCase(Locale.ROOT);
                String type = r.get("type", "all");
                State s = Backend.state();
                synchronized (s) {
                    List<JsonObject> found = new ArrayList<>();
                    for (JsonObject room : MainRoutes.rooms(s)) {
                        int kind = State.intOf(room, "type", MainRoutes.ROOM_KTV);
                        if (type.equals("ktv") && kind != MainRoutes.ROOM_KTV || type.equals("radio") && kind != MainRoutes.ROOM_RADIO) continue;
                        String name = State.strOf(room, "rname", "").toLowerCase(Locale.ROOT);
                        if (!query.isEmpty() && (name.contains(query) || String.valueOf(State.intOf(room, "rid", 0)).equals(query))) found.add(room);
                    }
                    return Reply.ok(list(s, found));
                }
            }
        });

        Backend.action("KTV.CreateRoom", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return create(r, MainRoutes.ROOM_KTV); } });
        Backend.action("Radio.CreateRoom", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return create(r, MainRoutes.ROOM_RADIO); } });
        Backend.action("KTV.UpdateRoomPic", new Backend.Route() { @Override public Reply handle(Req arg0) throws Exception { return KtvRoutes.updatePic(arg0); } });
        Backend.action("Radio.UpdateRoomPic", new Backend.Route() { @Override public Reply handle(Req arg0) throws Exception { return KtvRoutes.updatePic(arg0); } });

        // KRoomManager.requestPopularKtvRooms: {rinfo: the K room with most listeners}.
        Backend.action("KTV.PopularRoomRec", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                State s = Backend.state();
                synchronized (s) {
                    List<JsonObject> rooms = ofType(s, MainRoutes.ROOM_KTV);
                    JsonObject o = new JsonObject();
                    if (!rooms.isEmpty()) o.add("rinfo", MainRoutes.roomJson(s, rooms.get(0)));
                    return Reply.ok(o);
                }
            }
        });

        Backend.action("KTV.GetHotCountry", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return hotCountries(r, MainRoutes.ROOM_KTV); } });
        Backend.action("Radio.GetHotCountry", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return hotCountries(r, MainRoutes.ROOM_RADIO); } });
        Backend.action("KTV.GetCountryHotRoom", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return countryRooms(r, MainRoutes.ROOM_KTV); } });
        Backend.action("Radio.GetCountryHotRoom", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return countryRooms(r, MainRoutes.ROOM_RADIO); } });

        // KRoomManager.requestRoomsInfo: rids "1,2,3" -> the rooms, in that order.
        Backend.action("KTV.GetRoomsInfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                State s = Backend.state();
                synchronized (s) {
                    List<JsonObject> found = new ArrayList<>();
                    for (int rid : State.parseUids(r.get("rids", ""))) {
                        JsonObject room = find(s, rid);
                        if (room != null) found.add(room);
                    }
                    JsonArray a = new JsonArray();
                    for (JsonObject room : found) a.add(MainRoutes.roomJson(s, room));
                    return Reply.ok(a);
                }
            }
        });
    }

    /**
     * KRoomManager.createRoom: name, access_type (1 open, 2 password), passwd (four digits, as
     * the room's password prompt takes them), optional picture part "pic"; the caller owns the
     * new room. response_data {rinfo: the room}.
     */
    private static Reply create(Req r, int type) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        String name = r.get("name", "").trim();
        String passwd = r.getInt("access_type", 1) == 2 ? r.get("passwd", "") : "";
        if (name.isEmpty()) return AccountRoutes.badParam("Please enter a room name");
        if (r.getInt("access_type", 1) == 2 && !passwd.matches("[0-9]{4}")) return AccountRoutes.badParam("The room password is four digits");
        State s = Backend.state();
        synchronized (s) {
            int rid = FIRST_NEW_ROOM;
            for (JsonObject room : MainRoutes.rooms(s)) rid = Math.max(rid, State.intOf(room, "rid", 0) + 1);
            JsonObject room = new JsonObject();
            room.addProperty("rid", rid);
            room.addProperty("rname", name);
            room.addProperty("owner", me.uid);
            room.addProperty("type", type);
            room.add("users", new JsonArray());
            room.add("admins", new JsonArray());
            if (!passwd.isEmpty()) room.addProperty("passwd", passwd);
            Req.FilePart pic = r.files.get("pic");
            if (pic != null && pic.bytes.length > 0) room.addProperty("pic_url", Backend.staticUrl(r, s.putFile("room/" + rid + ".jpg", "image/jpeg", pic.bytes)));
            State.array(s.seed, "rooms").add(room);
            JsonObject o = new JsonObject();
            o.add("rinfo", MainRoutes.roomJson(s, room));
            return Reply.ok(o);
        }
    }

    /** KRoomManager.updateRoomPic: rid and picture part "pic", by the owner; {rid, pic_url}. */
    private static Reply updatePic(Req r) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        Req.FilePart pic = r.files.get("pic");
        State s = Backend.state();
        synchronized (s) {
            JsonObject room = find(s, r.getInt("rid", 0));
            if (room == null) return AccountRoutes.badParam("The room does not exist");
            if (State.intOf(room, "owner", 0) != me.uid) return AccountRoutes.badParam("Only the room owner can change its cover");
            if (pic == null || pic.bytes.length == 0) return AccountRoutes.badParam("No picture uploaded");
            int rid = State.intOf(room, "rid", 0);
            room.addProperty("pic_url", Backend.staticUrl(r, s.putFile("room/" + rid + "_" + System.currentTimeMillis() + ".jpg", "image/jpeg", pic.bytes)));
            JsonObject o = new JsonObject();
            o.addProperty("rid", String.valueOf(rid));
            o.addProperty("pic_url", State.strOf(room, "pic_url", ""));
            return Reply.ok(o);
        }
    }

    /** {countrylist: countries with rooms of the kind, hot: those with listeners, user_zone}. */
    private static Reply hotCountries(Req r, int type) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            Set<Integer> all = new LinkedHashSet<>();
            Set<Integer> hot = new LinkedHashSet<>();
            for (JsonObject room : ofType(s, type)) {
                int country = countryOf(s, room);
                all.add(country);
                if (MainRoutes.listeners(room) > 0) hot.add(country);
            }
            JsonObject o = new JsonObject();
            JsonArray list = new JsonArray();
            all.forEach(new Consumer<Integer>() { @Override public void accept(Integer arg0) { list.add(arg0); } });
            JsonArray hotList = new JsonArray();
            hot.forEach(new Consumer<Integer>() { @Override public void accept(Integer arg0) { hotList.add(arg0); } });
            o.add("countrylist", list);
            o.add("hot", hotList);
            o.addProperty("user_zone", me.countryCode);
            return Reply.ok(o);
        }
    }

    /** zone: a country code -> the ids of its rooms of the kind, most listeners first. */
    private static Reply countryRooms(Req r, int type) {
        if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
        int zone = r.getInt("zone", 0);
        State s = Backend.state();
        synchronized (s) {
            JsonArray a = new JsonArray();
            for (JsonObject room : ofType(s, type)) if (countryOf(s, room) == zone) a.add(State.intOf(room, "rid", 0));
            return Reply.ok(a);
        }
    }

    private static List<JsonObject> ofType(State s, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : MainRoutes.rooms(s)) if (State.intOf(room, "type", MainRoutes.ROOM_KTV) == type) list.add(room);
        list.sort(Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject arg0) { return MainRoutes.listeners(arg0); } }).reversed());
        return list;
    }

    private static JsonArray list(State s, List<JsonObject> rooms) {
        rooms.sort(Comparator.comparingInt(new ToIntFunction<JsonObject>() { @Override public int applyAsInt(JsonObject arg0) { return MainRoutes.listeners(arg0); } }).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject room : rooms) a.add(MainRoutes.roomJson(s, room));
        return a;
    }

    private static JsonObject find(State s, int rid) {
        for (JsonObject room : MainRoutes.rooms(s)) if (State.intOf(room, "rid", 0) == rid) return room;
        return null;
    }

    /** A room's country is its owner's. */
    private static int countryOf(State s, JsonObject room) {
        Account owner = s.account(State.intOf(room, "owner", 0));
        return owner == null ? 0 : owner.countryCode;
    }
}
