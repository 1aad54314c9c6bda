// Stands in for the backend's settings side: the feedback sink (index.php action Feedback from the
// feedback screen, SongFeedback from the recording screen) and the plain web pages the app opens in
// its web view (privacy, service, help, VIP, tasks, earnings, room creation). The pages are the
// HTML files in files/html/ next to this file, filled in for the user the request names (uid and
// token in the query, as the app puts them in the URL) and for the host it came to.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class SettingRoutes implements Backend.Route {

    /** What users sent: each feedback {uid, type, content, version} and each song problem {uid, sid, type}. */
    public static final class Store {
        public final List<JsonObject> feedback = new ArrayList<>();
        public final List<JsonObject> songProblems = new ArrayList<>();

        Store(State s) {
        }
    }

    /** Served path -> page file under files/html/. */
    static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/privacy.html", "privacy.html");
        PAGES.put("/service.html", "service.html");
        PAGES.put("/html/support/index.html", "support.html");
        PAGES.put("/html/member_new/index.html", "member.html");
        PAGES.put("/html/member_new/joinvip.html", "joinvip.html");
        PAGES.put("/html/task/index.html", "task.html");
        PAGES.put("/html/earnings/index.html", "earnings.html");
        PAGES.put("/html/createKtv_new/index.html", "createktv.html");
    }

    public static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    static void register() {
        Backend.handler(new SettingRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String a = r.key();
        if (PAGES.containsKey(a)) return page(r, PAGES.get(a));
        if (!a.equals("Feedback") && !a.equals("SongFeedback")) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        JsonObject f = new JsonObject();
        f.addProperty("uid", me.uid);
        if (a.equals("Feedback")) {
            // FeedbackApi.submit: type 1..6, content, version -> response_data true.
            int type = r.getInt("type", 0);
            String content = r.get("content", "").trim();
            if (type < 1 || type > 6) return AccountRoutes.badParam("Unknown feedback type");
            if (content.isEmpty()) return AccountRoutes.badParam("Empty feedback");
            f.addProperty("type", type);
            f.addProperty("content", content);
            f.addProperty("version", r.get("version", ""));
        } else {
            // FeedbackApi.submitFeedback: a problem (1..5) with song sid; the app reads no answer.
            f.addProperty("sid", r.getInt("sid", 0));
            f.addProperty("type", r.getInt("type", 0));
        }
        synchronized (store()) {
            (a.equals("Feedback") ? store().feedback : store().songProblems).add(f);
        }
        return Reply.ok(true);
    }

    private static Reply page(Req r, String file) throws IOException {
        String html = new String(read(file), StandardCharsets.UTF_8);
        State s = Backend.state();
        Account me = AccountRoutes.auth(r, "uid");
        html = html.replace("{{host}}", "http://" + r.host);
        html = html.replace("{{uid}}", me == null ? "0" : String.valueOf(me.uid));
        html = html.replace("{{token}}", me == null ? "" : me.token);
        html = html.replace("{{nick}}", me == null ? "Guest" : me.nick);
        html = html.replace("{{coin}}", me == null ? "0" : String.valueOf(me.coin));
        html = html.replace("{{charm}}", me == null ? "0" : String.valueOf(me.charm));
        html = html.replace("{{flower}}", me == null ? "0" : String.valueOf(me.flower));
        html = html.replace("{{vip}}", "not a VIP");
        // A singer the user follows, their public works and a clan, for the task links.
        List<Integer> focus = me == null ? new ArrayList<>() : s.focusList(me.uid);
        int someone = focus.isEmpty() ? 0 : focus.get(0);
        StringBuilder works = new StringBuilder();
        for (JsonElement w : State.array(s.seed, "works")) {
            JsonObject o = w.getAsJsonObject();
            if (o.get("uid").getAsInt() != someone || State.intOf(o, "privacy", 0) == 1) continue;
            if (works.length() > 0) works.append(',');
            works.append(o.get("id").getAsInt());
        }
        html = html.replace("{{someone}}", String.valueOf(someone));
        html = html.replace("{{works}}", works.toString());
        int clan = 0;
        for (JsonElement c : State.array(s.seed, "clans")) {
            clan = c.getAsJsonObject().get("fid").getAsInt();
            break;
        }
        html = html.replace("{{clan}}", String.valueOf(clan));
        return Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The page file: on the test class path, or in the source tree when resources are not copied. */
    static byte[] read(String file) throws IOException {
        try (java.io.InputStream in = SettingRoutes.class.getResourceAsStream("files/html/" + file)) {
            if (in != null) return in.readAllBytes();
        }
        File f = new File(System.getProperty("user.dir"), "stubs/test/standin/files/html/" + file);
        return Files.readAllBytes(f.toPath());
    }
}
