// Stands in for the backend's recommendation and promotion endpoints: the home recommendation
// modules, activities and banners, splash ads, their click and view reports and the small web pages
// banners and ads open. Seed: "activities", "ads", "recommend" (modules naming works by id); reports
// are counted on the seed entries, so a reset forgets them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RecommendRoutes implements Backend.Route {

    /** response_status.code for an activity or ad id the backend does not know. */
    static final int CODE_NO_ACTIVITY = 30001;
    /** GetActivityList kinds: 1 the activity list page, 5 the banners of a screen (type = screen bits). */
    static final int KIND_BANNER = 5;
    static final String ACTIVITY_PAGE = "/html/activity/index.html";
    static final String AD_PAGE = "/html/ad/index.html";
    /** SongFriendsCircleItem.TAG_TYPE_ALL: the tag shows in every flavour of the app. */
    static final int TAG_TYPE_ALL = 2;

    static void register() {
        Backend.handler(new RecommendRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        State s = Backend.state();
        // The pages banners, activities and ads open in the app's web view (WebFragment), with
        // the calls its JSInterface bridge answers.
        if (a.equals(ACTIVITY_PAGE)) {
            synchronized (s) {
                JsonObject act = find(State.array(s.seed, "activities"), r.getInt("aid", 0));
                if (act == null) return page(404, "Not found", "<p>This activity does not exist.</p>");
                String name = State.strOf(act, "name", "");
                JsonObject share = new JsonObject();
                share.addProperty("title", State.strOf(act, "share_title", name));
                share.addProperty("desc", State.strOf(act, "share_content", ""));
                share.addProperty("headImg", State.strOf(act, "share_image", ""));
                share.addProperty("link", "http://" + r.host + ACTIVITY_PAGE + "?aid=" + State.intOf(act, "id", 0));
                return page(200, name, "<h1>" + esc(name) + "</h1>\n<p id=\"status\">" + (isOver(act) ? "Ended" : "Ongoing") + "</p>\n<p>"
                        + esc(State.strOf(act, "desc", "")) + "</p>\n<button onclick='JSInterface.shareLink(" + esc(quote(share.toString())) + ")'>Share</button>\n"
                        + (isOver(act) ? "" : "<a href=\"goto:songLibrary\">Sing now</a>\n") + "<button onclick='JSInterface.closeWeb()'>Close</button>\n");
            }
        }
        if (a.equals(AD_PAGE)) {
            synchronized (s) {
                JsonObject ad = find(State.array(s.seed, "ads"), r.getInt("id", 0));
                if (ad == null) return page(404, "Not found", "<p>This ad does not exist.</p>");
                String name = State.strOf(ad, "name", "");
                return page(200, name, "<h1>" + esc(name) + "</h1>\n<p>" + esc(State.strOf(ad, "desc", "")) + "</p>\n"
                        + "<button onclick='JSInterface.closeWeb()'>Close</button>\n");
            }
        }
        if (!List.of("/v1/recommend/homev2", "/v1/recommend/more", "/v1/recommend/ktv", "GetActivityList", "activity.clickActivity",
                "activity.tagClickActivity", "activity.getADList", "activity.reportAdCount").contains(a)) return null;
        if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
        long now = System.currentTimeMillis() / 1000;
        JsonArray list = new JsonArray();
        synchronized (s) {
            switch (a) {
                // RecommendLoader.loadHome: {"ktv":[KRoom], "board":[module {id, name, perline, pagenum,
                // song:[work], user:[singer]}]}.
                case "/v1/recommend/homev2": {
                    for (JsonElement e : State.array(recommend(s), "modules")) {
                        JsonObject m = module(s, e.getAsJsonObject());
                        if (m.getAsJsonArray("song").size() > 0) list.add(m);
                    }
                    JsonObject o = new JsonObject();
                    o.add("ktv", ktvRooms(s));
                    o.add("board", list);
                    return Reply.ok(o);
                }
                // RecommendLoader.loadMore (fid = module id): the module; an unknown one is empty.
                case "/v1/recommend/more":
                    for (JsonElement e : State.array(recommend(s), "modules")) {
                        if (State.intOf(e.getAsJsonObject(), "id", 0) == r.getInt("fid", 0)) return Reply.ok(module(s, e.getAsJsonObject()));
                    }
                    return Reply.ok(new JsonObject());
                // RecommendLoader.loadKtvRooms: response_data is the array of recommended rooms.
                case "/v1/recommend/ktv":
                    return Reply.ok(ktvRooms(s));
                // BannerLoader (kind 5, type = the screen's bit) and ActivityListManager (kind 1): the
                // activities of that kind, ongoing ones first; banners only while the activity runs.
                case "GetActivityList": {
                    int kind = r.getInt("kind", 0), type = r.getInt("type", 0);
                    JsonArray ended = new JsonArray();
                    for (JsonElement e : State.array(s.seed, "activities")) {
                        JsonObject act = e.getAsJsonObject();
                        if (!contains(State.array(act, "kinds"), kind) || type != 0 && (State.intOf(act, "types", 0) & type) == 0) continue;
                        boolean over = isOver(act);
                        if (over && kind == KIND_BANNER) continue;
                        (over ? ended : list).add(activityJson(r, act));
                    }
                    list.addAll(ended);
                    return Reply.ok(list);
                }
                // Analytics.reportClickActivity (a banner or an activity page opened).
                case "activity.clickActivity":
                // ReportManager.reportTagClick: a work's activity tag tapped; counted per source (from).
                case "activity.tagClickActivity": {
                    JsonObject act = find(State.array(s.seed, "activities"), r.getInt("aid", 0));
                    if (act == null) return Reply.fail(CODE_NO_ACTIVITY, "No such activity");
                    JsonObject counts = a.equals("activity.clickActivity") ? act : State.object(act, "tag_clicks");
                    String key = a.equals("activity.clickActivity") ? "clicks" : String.valueOf(r.getInt("from", 0));
                    counts.addProperty(key, State.intOf(counts, key, 0) + 1);
                    return Reply.ok(true);
                }
                // GetAdListTask: the splash ads not over yet, times in seconds (the app scales them).
                case "activity.getADList":
                    for (JsonElement e : State.array(s.seed, "ads")) {
                        JsonObject ad = e.getAsJsonObject();
                        long end = at(ad, "ends_in_days", now);
                        if (end <= now) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("id", State.intOf(ad, "id", 0));
                        o.addProperty("name", State.strOf(ad, "name", ""));
                        o.addProperty("image", State.strOf(ad, "image", ""));
                        o.addProperty("link", "http://" + r.host + AD_PAGE + "?id=" + State.intOf(ad, "id", 0));
                        o.addProperty("starttime", at(ad, "starts_in_days", now));
                        o.addProperty("endtime", end);
                        o.addProperty("showtime", State.intOf(ad, "showtime", 3));
                        list.add(o);
                    }
                    return Reply.ok(list);
                // AdsActivity.reportAdEvent: type 0 the ad was shown, 1 it was tapped.
                default: {
                    int type = r.getInt("type", -1);
                    if (type != 0 && type != 1) return AccountRoutes.badParam("Unknown report type");
                    JsonObject ad = find(State.array(s.seed, "ads"), r.getInt("id", 0));
                    if (ad == null) return Reply.fail(CODE_NO_ACTIVITY, "No such ad");
                    String key = type == 0 ? "views" : "clicks";
                    ad.addProperty(key, State.intOf(ad, key, 0) + 1);
                    return Reply.ok(true);
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject recommend(State s) {
        return State.object(s.seed, "recommend");
    }

    /** A board module: its public works (by id, from "works") and their singers' user objects. */
    private static JsonObject module(State s, JsonObject m) {
        JsonArray songs = new JsonArray();
        JsonArray users = new JsonArray();
        Set<Integer> singers = new LinkedHashSet<>();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement id : State.array(m, "works")) {
            JsonObject w = find(State.array(s.seed, "works"), id.getAsInt());
            if (w == null || State.intOf(w, "privacy", 0) == 1 || State.intOf(w, "deleted", 0) == 1) continue;
            Account singer = s.account(State.intOf(w, "uid", 0));
            if (singer == null) continue;
            songs.add(workJson(w, now));
            if (singers.add(singer.uid)) users.add(s.userJson(singer, false));
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", State.intOf(m, "id", 0));
        o.addProperty("name", State.strOf(m, "name", ""));
        o.addProperty("perline", State.intOf(m, "perline", 1));
        o.addProperty("pagenum", 1);
        o.add("song", songs);
        o.add("user", users);
        return o;
    }

    /**
     * A work as the app's SongFriendsCircleItem parser reads it; "minutes_ago" becomes createAt,
     * and a work entered in an activity ("aid") carries that activity's tag and page.
     */
    static JsonObject workJson(JsonObject w, long now) {
        JsonObject o = w.deepCopy();
        o.remove("minutes_ago");
        if (!o.has("createAt")) o.addProperty("createAt", now - State.intOf(w, "minutes_ago", 0) * 60L);
        JsonObject a = w.has("aid") ? find(State.array(Backend.state().seed, "activities"), State.intOf(w, "aid", 0)) : null;
        if (a != null) {
            o.addProperty("tag_name", State.strOf(a, "name", ""));
            o.addProperty("tag_url", actUrl(ACTIVITY_PAGE + "?aid=" + State.intOf(a, "id", 0)));
            if (!o.has("tag_type")) o.addProperty("tag_type", TAG_TYPE_ALL);
        }
        return o;
    }

    /** Absolute URL of a path on the act. host of the domain served. */
    private static String actUrl(String path) {
        String d = Backend.domain();
        if (d == null || d.startsWith("localhost:")) return "http://" + (d == null ? "localhost" : d) + path;
        return "http://act." + d + path;
    }

    /** Rooms for the recommendation's room row: the seed rooms, as KRoom reads them. */
    private static JsonArray ktvRooms(State s) {
        JsonArray list = new JsonArray();
        int limit = State.intOf(recommend(s), "ktv_limit", 8);
        for (JsonElement e : State.array(s.seed, "rooms")) {
            if (list.size() >= limit) break;
            list.add(MainRoutes.roomJson(s, e.getAsJsonObject()));
        }
        return list;
    }

    /** An activity as Banner.parseBannerItem reads it; its link is its page on this host. */
    private static JsonObject activityJson(Req r, JsonObject a) {
        int id = State.intOf(a, "id", 0);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", State.strOf(a, "name", ""));
        o.addProperty("image", State.strOf(a, "image", ""));
        o.addProperty("link", "http://" + r.host + ACTIVITY_PAGE + "?aid=" + id);
        o.addProperty("end", isOver(a) ? 1 : 0);
        o.addProperty("app_url", State.strOf(a, "app_url", ""));
        if (a.has("share_title")) {
            o.addProperty("enable_share", 1);
            o.addProperty("share_title", State.strOf(a, "share_title", ""));
            o.addProperty("share_content", State.strOf(a, "share_content", ""));
            o.addProperty("share_image", State.strOf(a, "share_image", ""));
            o.addProperty("share_url", "http://" + r.host + ACTIVITY_PAGE + "?aid=" + id + "&inviter=#ID#&via=#SHARE_TYPE#");
        }
        if (a.has("room_image")) o.addProperty("room_image", State.strOf(a, "room_image", ""));
        return o;
    }

    /** True once the activity's end ("ends_in_days", from the seed's load) has passed. */
    private static boolean isOver(JsonObject a) {
        return a.has("ends_in_days") && a.get("ends_in_days").getAsDouble() < 0;
    }

    /** A time in seconds, days from now; an absent key means now. */
    private static long at(JsonObject o, String key, long now) {
        return o.has(key) ? now + (long) (o.get(key).getAsDouble() * 86400) : now;
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (State.intOf(o, "id", 0) == id) return o;
        }
        return null;
    }

    private static boolean contains(JsonArray list, int v) {
        for (JsonElement e : list) if (e.getAsInt() == v) return true;
        return false;
    }

    private static Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>\n"
                + "<script>function reLoad(){}</script></head>\n<body>\n" + body + "</body></html>\n";
        return Reply.bytes(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A JavaScript string literal of s. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
