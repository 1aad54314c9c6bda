// Stands in for the backend's clan (family) lists the clan tab opens on: the user's own clan
// (family.getUidFamily), the hot clans of the week or month (family.getHotFamily) and the newest
// clans (family.getNewFamily), paged by from/len, and the clan tab's banners
// (family.getActivityList: the activities marked "clan"). Seed: "clans" ({fid, familyname,
// description, owner, members:[uid], admins:[uid], days_ago, week_score, month_score}); a clan's
// works are its members' public works.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ClanRoutes {

    private ClanRoutes() {
    }

    static void register() {
        // FamilyApi.loadUidFamily: response_data is the user's clan; fid 0 when in none.
        Backend.action("family.getUidFamily", r -> {
            Account me = AccountRoutes.auth(r, "uid");
            if (me == null) return AccountRoutes.badToken();
            State s = Backend.state();
            synchronized (s) {
                for (JsonObject c : clans(s)) {
                    if (isMember(c, me.uid)) return Reply.ok(clanJson(s, c));
                }
                JsonObject none = new JsonObject();
                none.addProperty("fid", 0);
                return Reply.ok(none);
            }
        });

        // FamilyApi.loadHotFamily (type week|month): clans by that period's score, highest first.
        Backend.action("family.getHotFamily", r -> {
            if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
            String key = "month".equals(r.get("type")) ? "month_score" : "week_score";
            State s = Backend.state();
            synchronized (s) {
                List<JsonObject> list = clans(s);
                list.sort(Comparator.comparingInt((JsonObject c) -> State.intOf(c, key, 0)).reversed());
                return Reply.ok(page(s, r, list, key));
            }
        });

        // FamilyApi.loadNewFamily: the newest clans first.
        Backend.action("family.getNewFamily", r -> {
            if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
            State s = Backend.state();
            synchronized (s) {
                List<JsonObject> list = clans(s);
                list.sort(Comparator.comparingInt((JsonObject c) -> State.intOf(c, "days_ago", 0)));
                return Reply.ok(page(s, r, list, "week_score"));
            }
        });

        // FamilyApi.loadActivityList: banners of the clan tab, the running activities marked "clan".
        Backend.action("family.getActivityList", r -> {
            if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
            State s = Backend.state();
            synchronized (s) {
                JsonArray list = new JsonArray();
                for (JsonElement e : State.array(s.seed, "activities")) {
                    JsonObject a = e.getAsJsonObject();
                    boolean over = a.has("ends_in_days") && a.get("ends_in_days").getAsDouble() < 0;
                    if (!a.has("clan") || !a.get("clan").getAsBoolean() || over) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", State.intOf(a, "id", 0));
                    o.addProperty("name", State.strOf(a, "name", ""));
                    o.addProperty("image", State.strOf(a, "image", ""));
                    o.addProperty("link", "http://" + r.host + RecommendRoutes.ACTIVITY_PAGE + "?aid=" + State.intOf(a, "id", 0));
                    o.addProperty("end", 0);
                    list.add(o);
                }
                return Reply.ok(list);
            }
        });
    }

    static List<JsonObject> clans(State s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : State.array(s.seed, "clans")) out.add(e.getAsJsonObject());
        return out;
    }

    static boolean isMember(JsonObject clan, int uid) {
        if (State.intOf(clan, "owner", 0) == uid) return true;
        for (JsonElement e : State.array(clan, "members")) if (e.getAsInt() == uid) return true;
        return false;
    }

    private static JsonArray page(State s, Req r, List<JsonObject> list, String scoreKey) {
        int from = Math.max(0, r.getInt("from", 0));
        int len = Math.max(0, r.getInt("len", 20));
        JsonArray out = new JsonArray();
        for (int i = from; i < list.size() && out.size() < len; i++) {
            JsonObject o = clanJson(s, list.get(i));
            o.addProperty("rank_score", State.intOf(list.get(i), scoreKey, 0));
            out.add(o);
        }
        return out;
    }

    /** A clan as Clan.parseFromJson reads it; counts come from its members and their works. */
    static JsonObject clanJson(State s, JsonObject c) {
        List<Integer> members = new ArrayList<>();
        members.add(State.intOf(c, "owner", 0));
        for (JsonElement e : State.array(c, "members")) if (!members.contains(e.getAsInt())) members.add(e.getAsInt());
        int songs = 0;
        int lastSid = 0;
        for (JsonElement e : State.array(s.seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (!members.contains(State.intOf(w, "uid", 0))) continue;
            if (State.intOf(w, "deleted", 0) == 1 || State.intOf(w, "privacy", 0) == 1) continue;
            songs++;
            lastSid = Math.max(lastSid, State.intOf(w, "id", 0));
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("fid", State.intOf(c, "fid", 0));
        o.addProperty("familyname", State.strOf(c, "familyname", ""));
        o.addProperty("avatar", State.strOf(c, "avatar", ""));
        o.addProperty("description", State.strOf(c, "description", ""));
        o.addProperty("notice", State.strOf(c, "notice", ""));
        o.addProperty("status", 1);
        o.addProperty("song_num", songs);
        o.addProperty("member_num", members.size());
        o.addProperty("admin_num", State.array(c, "admins").size());
        o.addProperty("create_time", now - State.intOf(c, "days_ago", 0) * 86400L);
        o.addProperty("rank_score", State.intOf(c, "week_score", 0));
        o.addProperty("last_sid", lastSid);
        return o;
    }
}
