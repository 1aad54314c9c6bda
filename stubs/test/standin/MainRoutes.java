// Stands in for the backend endpoints the main screen's tabs open on (sign-in status, live
// anchors, hot rooms, own rooms, small charm ranks, the rank tab's song ranking, announcements,
// new listens, top givers). Seed: "rooms" ({rid, rname, owner, type 0 K room / 1 radio,
// users:[uid], admins, live, tag, title}), "sign_in" ({plain_award:[beans a day]}), "signins"
// ({"<uid>": {process, today}}), "announcements" ({title, time: seconds}), "contributions" ({from,
// to, value}), "listens" (FeedRoutes), works and accounts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class MainRoutes implements Backend.Route {

    static final int ROOM_KTV = 0;
    static final int ROOM_RADIO = 1;
    static final int RANK_PAGE = 20;

    /** Rooms with the most listeners first. */
    static final Comparator<JsonObject> FULLEST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Integer.compare(listeners(b), listeners(a));
        }
    };

    static void register() {
        Backend.handler(new MainRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        switch (a) {
            // KRoomManager.requestHotRooms: static files, a JSON array of rooms, fullest first.
            case "/hsing_ktv_hotroom.dat":
                return hotRooms(ROOM_KTV);
            case "/hsing_radio_hotroom.dat":
                return hotRooms(ROOM_RADIO);
            // CharmRankManager.requestCharmRank: the top three of each small rank.
            case "KTV.DailyRankSimple":
                return charmRanks(r, false);
            case "Radio.CharmRankSimple":
                return charmRanks(r, true);
            // RankingLoader (start = offset): {"user":[singers], "song":[works]}, 20 a page;
            // GetWeekHotRanking for the singers of one zone ("area", a zone name).
            case "Recommend":
                return ranking(r, null, null, BY_LISTENS);
            case "GetWeekHotRanking":
                return ranking(r, r.get("area", ""), null, BY_LISTENS);
        }
        if (!List.of("HasSignIn", "KTV.focusAnchor2", "KTV.GetMyRoom2", "notice.checkNotice", "GetUserContributeList", "getMyNewListenNum").contains(a)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        JsonObject o = new JsonObject();
        synchronized (s) {
            switch (a) {
                // SignInManager.requestSignInStatus: {hasSign, process (days in a row), left (in the
                // five-day cycle), plain_award, isVip, vipLevel, ratio}.
                case "HasSignIn": {
                    JsonObject mine = State.object(State.object(s.seed, "signins"), String.valueOf(me.uid));
                    JsonArray award = State.array(State.object(s.seed, "sign_in"), "plain_award");
                    int process = State.intOf(mine, "process", 0);
                    o.addProperty("hasSign", mine.has("today") && mine.get("today").getAsBoolean() ? 1 : 0);
                    o.addProperty("process", process);
                    o.addProperty("left", award.size() - process % Math.max(1, award.size()));
                    o.add("plain_award", award.deepCopy());
                    o.addProperty("isVip", 0);
                    o.addProperty("vipLevel", 0);
                    o.addProperty("ratio", 1.0);
                    o.addProperty("car_award", "");
                    return Reply.ok(o);
                }
                // LiveAnchorFocus.focusAnchor: {"live":[{uid, rid, nick}]}, followed users live now.
                case "KTV.focusAnchor2": {
                    List<Integer> followed = s.focusList(me.uid);
                    JsonArray live = new JsonArray();
                    for (JsonObject room : rooms(s)) {
                        int owner = State.intOf(room, "owner", 0);
                        Account u = s.account(owner);
                        if (u == null || !isLive(room) || !followed.contains(owner)) continue;
                        JsonObject l = new JsonObject();
                        l.addProperty("uid", owner);
                        l.addProperty("rid", State.intOf(room, "rid", 0));
                        l.addProperty("nick", u.nick);
                        live.add(l);
                    }
                    o.add("live", live);
                    return Reply.ok(o);
                }
                // KRoomManager.requestMyRooms: per kind the rooms the user owns (creator), helps run
                // (manager) and, for radio, is live in (live).
                case "KTV.GetMyRoom2":
                    o.add("ktv", myRooms(s, me, ROOM_KTV));
                    o.add("radio", myRooms(s, me, ROOM_RADIO));
                    return Reply.ok(o);
                // SessionDispatcher.checkNotices (time: the newest announcement seen, seconds):
                // {count of newer ones, title and time of the newest}.
                case "notice.checkNotice": {
                    long seen;
                    try {
                        seen = Long.parseLong(r.get("time", "0").trim());
                    } catch (NumberFormatException e) {
                        return AccountRoutes.badParam("time");
                    }
                    long newest = seen;
                    int count = 0;
                    String title = "";
                    for (JsonElement e : State.array(s.seed, "announcements")) {
                        long at = State.intOf(e.getAsJsonObject(), "time", 0);
                        if (at <= seen) continue;
                        count++;
                        if (at > newest || title.isEmpty()) {
                            newest = Math.max(newest, at);
                            title = State.strOf(e.getAsJsonObject(), "title", "");
                        }
                    }
                    o.addProperty("count", count);
                    o.addProperty("title", title);
                    o.addProperty("time", newest);
                    return Reply.ok(o);
                }
                // MeFragment.loadContributors (peerUid, limit): {"count": givers, "list":[user + "contribute"]}.
                case "GetUserContributeList": {
                    int peer = r.getInt("peerUid", 0), limit = Math.max(0, r.getInt("limit", 20));
                    final java.util.Map<Integer, Integer> byGiver = new java.util.LinkedHashMap<>();
                    for (JsonElement e : State.array(s.seed, "contributions")) {
                        JsonObject c = e.getAsJsonObject();
                        int from = State.intOf(c, "from", 0);
                        if (State.intOf(c, "to", 0) == peer) byGiver.put(from, byGiver.getOrDefault(from, 0) + State.intOf(c, "value", 0));
                    }
                    List<Integer> givers = new ArrayList<>(byGiver.keySet());
                    givers.sort(new Comparator<Integer>() { @Override public int compare(Integer x, Integer y) { return Integer.compare(byGiver.get(y), byGiver.get(x)); } });
                    JsonArray list = new JsonArray();
                    for (int uid : givers) {
                        Account u = s.account(uid);
                        if (u == null || list.size() >= limit) continue;
                        JsonObject g = s.userJson(u, false);
                        g.addProperty("contribute", byGiver.get(uid));
                        list.add(g);
                    }
                    o.addProperty("count", givers.size());
                    o.add("list", list);
                    return Reply.ok(o);
                }
                // ListenHistoryManager.requestNewListenNum: listens of the user's works since the
                // history was last opened ("listens_seen": {"<uid>": seconds}).
                default: {
                    JsonObject seenAt = State.object(s.seed, "listens_seen");
                    long seen = seenAt.has(String.valueOf(me.uid)) ? seenAt.get(String.valueOf(me.uid)).getAsLong() : 0;
                    int unread = 0;
                    for (JsonElement e : State.array(s.seed, "listens")) {
                        JsonObject l = e.getAsJsonObject();
                        if (State.intOf(l, "singerId", 0) == me.uid && l.get("at").getAsLong() > seen) unread++;
                    }
                    o.addProperty("unread_num", String.valueOf(unread));
                    return Reply.ok(o);
                }
            }
        }
    }

    // ---------------------------------------------------------------- rooms

    static List<JsonObject> rooms(State s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : State.array(s.seed, "rooms")) out.add(e.getAsJsonObject());
        return out;
    }

    static boolean isLive(JsonObject room) {
        return room.has("live") && room.get("live").getAsBoolean();
    }

    static int listeners(JsonObject room) {
        return room.has("users") && room.get("users").isJsonArray() ? room.getAsJsonArray("users").size() : 0;
    }

    private static Reply hotRooms(int type) {
        State s = Backend.state();
        synchronized (s) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject room : rooms(s)) if (State.intOf(room, "type", ROOM_KTV) == type) list.add(room);
            list.sort(FULLEST);
            JsonArray a = new JsonArray();
            for (JsonObject room : list) a.add(roomJson(s, room));
            return Reply.json(200, a);
        }
    }

    private static JsonObject myRooms(State s, Account me, int type) {
        JsonArray creator = new JsonArray();
        JsonArray manager = new JsonArray();
        JsonArray live = new JsonArray();
        for (JsonObject room : rooms(s)) {
            if (State.intOf(room, "type", ROOM_KTV) != type) continue;
            if (State.intOf(room, "owner", 0) == me.uid) {
                (type == ROOM_RADIO && isLive(room) ? live : creator).add(roomJson(s, room));
            } else if (contains(State.array(room, "admins"), me.uid)) {
                manager.add(roomJson(s, room));
            }
        }
        JsonObject o = new JsonObject();
        o.add("creator", creator);
        o.add("manager", manager);
        o.add("live", live);
        return o;
    }

    /** A room as KRoom reads it (Gson fields, "liveinfo" for a radio room with its host live). */
    static JsonObject roomJson(State s, JsonObject room) {
        JsonObject o = new JsonObject();
        int owner = State.intOf(room, "owner", 0);
        Account a = s.account(owner);
        o.addProperty("rid", State.intOf(room, "rid", 0));
        o.addProperty("rname", State.strOf(room, "rname", ""));
        o.addProperty("title", State.strOf(room, "title", State.strOf(room, "rname", "")));
        o.addProperty("owner", owner);
        o.addProperty("owner_nick", a == null ? "" : a.nick);
        o.addProperty("pic_url", State.strOf(room, "pic_url", ""));
        o.addProperty("type", State.intOf(room, "type", ROOM_KTV));
        o.addProperty("mode", State.intOf(room, "mode", 0));
        o.addProperty("tag", State.strOf(room, "tag", ""));
        // The notice the owner set (RoomInfoServer keeps it in propers), which RoomNoticeDialog shows.
        o.addProperty("bulletin", State.strOf(State.object(room, "propers"), "bulletin", ""));
        o.addProperty("users", listeners(room));
        // The room's country: its owner's country code (the flag on the room cover).
        o.addProperty("countryZone", a == null ? "0" : String.valueOf(a.countryCode));
        o.addProperty("room_type", State.intOf(room, "type", ROOM_KTV) == ROOM_RADIO ? "radio" : "ktv");
        if (isLive(room) && a != null) {
            JsonObject info = new JsonObject();
            info.addProperty("nick", a.nick);
            info.addProperty("headImg", a.headImg);
            info.addProperty("title", State.strOf(room, "title", State.strOf(room, "rname", "")));
            info.addProperty("mode", State.intOf(room, "mode", 0));
            o.add("liveinfo", info);
        }
        return o;
    }

    // ---------------------------------------------------------------- ranks

    private static Reply charmRanks(Req r, boolean radio) {
        if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            JsonArray out = new JsonArray();
            out.add(userRank(s, radio ? "Anchor charm" : "Charm", "charm", true));
            out.add(userRank(s, radio ? "Anchor gifts" : "Wealth", "gift", false));
            if (!radio) {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject room : rooms(s)) {
                    if (State.intOf(room, "type", ROOM_KTV) == ROOM_KTV && listeners(room) > 0) list.add(room);
                }
                list.sort(FULLEST);
                JsonArray rank = new JsonArray();
                for (int i = 0; i < list.size() && i < 3; i++) rank.add(roomJson(s, list.get(i)));
                JsonObject o = new JsonObject();
                o.addProperty("name", "Popular rooms");
                o.addProperty("type", "popular");
                o.addProperty("sub_type", 0);
                o.add("rank", rank);
                out.add(o);
            }
            return Reply.ok(out);
        }
    }

    /** The three accounts with the highest non-zero charm (else wealth). */
    private static JsonObject userRank(State s, String name, String type, boolean charm) {
        List<Account> list = RankRoutes.ranked(s, !charm);
        JsonArray rank = new JsonArray();
        for (int i = 0; i < list.size() && i < 3; i++) rank.add(s.userJson(list.get(i), false));
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type);
        o.addProperty("sub_type", 0);
        o.add("rank", rank);
        return o;
    }

    /** Most listens first. */
    private static final Comparator<JsonObject> BY_LISTENS = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Integer.compare(State.intOf(b, "listenCount", 0), State.intOf(a, "listenCount", 0));
        }
    };

    /** Public works kept by a filter (null: all), in an order, optionally of the singers of one zone. */
    static Reply ranking(Req r, String zoneName, Predicate<JsonObject> keep, Comparator<JsonObject> order) {
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            List<JsonObject> works = new ArrayList<>();
            for (JsonElement e : State.array(s.seed, "works")) {
                JsonObject w = e.getAsJsonObject();
                if (State.intOf(w, "deleted", 0) == 1 || State.intOf(w, "privacy", 0) == 1 || keep != null && !keep.test(w)) continue;
                Account singer = s.account(State.intOf(w, "uid", 0));
                if (singer == null) continue;
                if (zoneName != null) {
                    JsonObject zone = s.zone(singer.zoneId);
                    if (zone == null || !State.strOf(zone, "name", "").equals(zoneName)) continue;
                }
                works.add(w);
            }
            works.sort(order);
            int start = Math.max(0, r.getInt("start", 0));
            long now = System.currentTimeMillis() / 1000;
            JsonArray songs = new JsonArray();
            JsonArray users = new JsonArray();
            Set<Integer> singers = new LinkedHashSet<>();
            for (int i = start; i < works.size() && songs.size() < RANK_PAGE; i++) {
                JsonObject w = works.get(i);
                songs.add(FeedRoutes.work(r, w, now));
                Account singer = s.account(State.intOf(w, "uid", 0));
                if (singers.add(singer.uid)) users.add(s.userJson(singer, singer == me));
            }
            JsonObject o = new JsonObject();
            o.add("user", users);
            o.add("song", songs);
            return Reply.ok(o);
        }
    }

    private static boolean contains(JsonArray list, int v) {
        for (JsonElement e : list) if (e.getAsInt() == v) return true;
        return false;
    }
}
