// Stands in for the backend's K room and radio room endpoints beyond the lists of the main screen
// (MainRoutes serves the hot-room .dat files and KTV.GetMyRoom2): search by name or id
// (KTV.SearchRoom2), create a room (KTV.CreateRoom / Radio.CreateRoom, with an optional four-digit
// password and cover), change its cover (KTV.UpdateRoomPic / Radio.UpdateRoomPic), the countries
// with rooms and their hot rooms (KTV.GetHotCountry, KTV.GetCountryHotRoom and the Radio twins) and
// rooms by id (KTV.GetRoomsInfo). Rooms are the seed "rooms", the same state the room service
// stand-in (JNI.pack.RoomServer) runs them on.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class KtvRoutes implements Backend.Route {

    static final int FIRST_NEW_ROOM = 400101;

    static void register() {
        Backend.handler(new KtvRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        if (!List.of("KTV.SearchRoom2", "KTV.CreateRoom", "Radio.CreateRoom", "KTV.UpdateRoomPic", "Radio.UpdateRoomPic", "KTV.GetHotCountry",
                "Radio.GetHotCountry", "KTV.GetCountryHotRoom", "Radio.GetCountryHotRoom", "KTV.GetRoomsInfo").contains(a)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        int type = a.startsWith("Radio.") ? MainRoutes.ROOM_RADIO : MainRoutes.ROOM_KTV;
        State s = Backend.state();
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        synchronized (s) {
            switch (a.substring(a.indexOf('.') + 1)) {
                // KRoomManager.searchRooms: query (a name or a room id), type ktv / radio / all;
                // response_data is the array of matching rooms, most listeners first.
                case "SearchRoom2": {
                    String query = r.get("query", "").trim().toLowerCase(Locale.ROOT);
                    String kind = r.get("type", "all");
                    List<JsonObject> found = new ArrayList<>();
                    for (JsonObject room : MainRoutes.rooms(s)) {
                        int t = State.intOf(room, "type", MainRoutes.ROOM_KTV);
                        if (kind.equals("ktv") && t != MainRoutes.ROOM_KTV || kind.equals("radio") && t != MainRoutes.ROOM_RADIO) continue;
                        String name = State.strOf(room, "rname", "").toLowerCase(Locale.ROOT);
                        if (!query.isEmpty() && (name.contains(query) || String.valueOf(State.intOf(room, "rid", 0)).equals(query))) found.add(room);
                    }
                    found.sort(MainRoutes.FULLEST);
                    for (JsonObject room : found) list.add(MainRoutes.roomJson(s, room));
                    return Reply.ok(list);
                }
                // KRoomManager.createRoom: name, access_type (1 open, 2 password), passwd (four
                // digits), optional picture part "pic"; the caller owns the new room, a talk room with
                // propers live_type 4, as the seed's. {rinfo: the room}.
                case "CreateRoom": {
                    String name = r.get("name", "").trim();
                    String passwd = r.getInt("access_type", 1) == 2 ? r.get("passwd", "") : "";
                    if (name.isEmpty()) return AccountRoutes.badParam("Please enter a room name");
                    if (r.getInt("access_type", 1) == 2 && !passwd.matches("[0-9]{4}")) return AccountRoutes.badParam("The room password is four digits");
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
                    if (type == MainRoutes.ROOM_RADIO) State.object(room, "propers").addProperty("live_type", "4");
                    Req.FilePart pic = r.files.get("pic");
                    if (pic != null && pic.bytes.length > 0) room.addProperty("pic_url", Backend.staticUrl(r, s.putFile("room/" + rid + ".jpg", "image/jpeg", pic.bytes)));
                    State.array(s.seed, "rooms").add(room);
                    o.add("rinfo", MainRoutes.roomJson(s, room));
                    return Reply.ok(o);
                }
                // KRoomManager.updateRoomPic: rid and picture part "pic", by the owner; {rid, pic_url}.
                case "UpdateRoomPic": {
                    Req.FilePart pic = r.files.get("pic");
                    JsonObject room = find(s, r.getInt("rid", 0));
                    if (room == null) return AccountRoutes.badParam("The room does not exist");
                    if (State.intOf(room, "owner", 0) != me.uid) return AccountRoutes.badParam("Only the room owner can change its cover");
                    if (pic == null || pic.bytes.length == 0) return AccountRoutes.badParam("No picture uploaded");
                    int rid = State.intOf(room, "rid", 0);
                    room.addProperty("pic_url", Backend.staticUrl(r, s.putFile("room/" + rid + "_" + System.currentTimeMillis() + ".jpg", "image/jpeg", pic.bytes)));
                    o.addProperty("rid", String.valueOf(rid));
                    o.addProperty("pic_url", State.strOf(room, "pic_url", ""));
                    return Reply.ok(o);
                }
                // KRoomManager.requestHotCountries: {countrylist: countries with rooms of the kind,
                // hot: those with listeners, user_zone}.
                case "GetHotCountry": {
                    Set<Integer> all = new LinkedHashSet<>(), hot = new LinkedHashSet<>();
                    for (JsonObject room : ofType(s, type)) {
                        all.add(countryOf(s, room));
                        if (MainRoutes.listeners(room) > 0) hot.add(countryOf(s, room));
                    }
                    JsonArray hotList = new JsonArray();
                    for (int c : all) list.add(c);
                    for (int c : hot) hotList.add(c);
                    o.add("countrylist", list);
                    o.add("hot", hotList);
                    o.addProperty("user_zone", me.countryCode);
                    return Reply.ok(o);
                }
                // KRoomManager.requestCountryHotRooms: zone (a country code) -> the ids of its rooms
                // of the kind, most listeners first.
                case "GetCountryHotRoom":
                    for (JsonObject room : ofType(s, type)) if (countryOf(s, room) == r.getInt("zone", 0)) list.add(State.intOf(room, "rid", 0));
                    return Reply.ok(list);
                // KRoomManager.requestRoomsInfo: rids "1,2,3" -> the rooms, in that order.
                default:
                    for (int rid : State.parseUids(r.get("rids", ""))) {
                        JsonObject room = find(s, rid);
                        if (room != null) list.add(MainRoutes.roomJson(s, room));
                    }
                    return Reply.ok(list);
            }
        }
    }

    private static List<JsonObject> ofType(State s, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : MainRoutes.rooms(s)) if (State.intOf(room, "type", MainRoutes.ROOM_KTV) == type) list.add(room);
        list.sort(MainRoutes.FULLEST);
        return list;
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
