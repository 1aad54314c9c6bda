// Stands in for the backend endpoints the app calls while starting: server configuration
// (getConfigure), the update check (update_info), country and zone lists, the ping host list, the
// first-login guide numbers and the log/report sinks.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class StartRoutes {

    private StartRoutes() {
    }

    static void register() {
        // Analytics.fetchConfigure / ResourceManager.checkValuesUpdate: response_data is the
        // configuration object (report settings, tabs, upload types, lang_pkg...).
        Backend.action("getConfigure", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                JsonObject config = Backend.state().configure.deepCopy();
                // The request-log sink (report.interfaceReport) is this same index.php.
                if (!config.has("reportUrl")) config.addProperty("reportUrl", "http://" + r.host + r.path);
                AvatarRoutes.configure(r, config);
                return Reply.ok(config);
            }
        });

        // AppUpdater.requestUpdateInfo: GET R.string.update_url; a plain JSON document, the
        // message base64-encoded as the app decodes it.
        Backend.path("/update_info.json", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                JsonObject u = Backend.state().update.deepCopy();
                if (u.has("updateMessage")) {
                    u.addProperty("updateMessage", Base64.getEncoder().encodeToString(
                            u.get("updateMessage").getAsString().getBytes(StandardCharsets.UTF_8)));
                }
                return Reply.json(200, u);
            }
        });

        // CountryManager (non-gosing): {"rescode":200,"countryList":[{"country","code","fs_code"}]}.
        Backend.path("/api/GetCountry.php", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                JsonArray list = new JsonArray();
                for (JsonElement e : Backend.state().countries) {
                    JsonObject c = e.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("country", c.get("name").getAsString());
                    o.addProperty("code", c.get("mobile_code").getAsInt());
                    o.addProperty("fs_code", State.strOf(c, "fs_code", ""));
                    list.add(o);
                }
                JsonObject extra = new JsonObject();
                extra.add("countryList", list);
                return Reply.rescode(200, extra);
            }
        });

        // CountryManager (gosing): response_data = [{"name","mobile_code","fs_code","code","url"}].
        Backend.action("countryZone.getZonelist", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                JsonArray list = new JsonArray();
                for (JsonElement e : Backend.state().countries) {
                    JsonObject c = e.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("name", c.get("name").getAsString());
                    o.addProperty("mobile_code", c.get("mobile_code").getAsInt());
                    o.addProperty("fs_code", State.strOf(c, "fs_code", ""));
                    o.addProperty("code", State.intOf(c, "code", c.get("mobile_code").getAsInt()));
                    o.addProperty("url", State.strOf(c, "url", ""));
                    list.add(o);
                }
                return Reply.ok(list);
            }
        });

        // ZoneManager / SelectZoneActivity: response_data = [{"id","name","subzone":[{"id","name"}]}].
        Backend.action("GetZoneList", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { return Reply.ok(Backend.state().zones.deepCopy()); } });

        // AboutEncoreActivity: http://<domain>/pinghosts.json -> {"hosts":[...]}; the seed names
        // the sub-domains ("act." ...), completed with the domain the request came to.
        Backend.path("/pinghosts.json", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                JsonArray hosts = new JsonArray();
                for (JsonElement e : Backend.state().pingHosts) hosts.add(e.getAsString() + r.host);
                JsonObject o = new JsonObject();
                o.add("hosts", hosts);
                return Reply.json(200, o);
            }
        });

        // GuideManager.requestGuideInfo: how many users, rooms and songs the guide can show.
        Backend.action("guide.getinfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                State s = Backend.state();
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                JsonObject o = new JsonObject();
                o.addProperty("ret", 1);
                o.addProperty("uidNums", s.accounts().size());
                o.addProperty("guideRoom", State.array(s.seed, "rooms").size());
                o.addProperty("guideSong", State.array(s.seed, "songs").size());
                return Reply.ok(o);
            }
        });

        // Analytics.reportLog -> postForm(reportUrl = http://r.<domain>/api/v1/report/single), a
        // JSON body {appname, uid, logname, data, ...}.
        Backend.path("/api/v1/report/single", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Backend.state().addReport(r.params.isEmpty() ? new String(r.body, StandardCharsets.UTF_8) : r.params.toString());
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                return Reply.json(200, o);
            }
        });

        // Analytics.flushHttpLog: action report.interfaceReport with the collected request log.
        Backend.action("report.interfaceReport", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Backend.state().addReport("interfaceReport " + r.get("logdata", ""));
                return Reply.ok(true);
            }
        });
    }
}
