// Stands in for the backend endpoints the app calls while starting: server configuration
// (getConfigure), the update check (update_info), country and zone lists, the ping host list and
// the log/report sinks.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class StartRoutes implements Backend.Route {

    static void register() {
        Backend.handler(new StartRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        State s = Backend.state();
        JsonObject o = new JsonObject();
        switch (r.key()) {
            // Analytics.fetchConfigure / ResourceManager.checkValuesUpdate: response_data is the
            // configuration object (report settings, tabs, upload types, lang_pkg...).
            case "getConfigure":
                o = s.configure.deepCopy();
                // The request-log sink (report.interfaceReport) is this same index.php.
                if (!o.has("reportUrl")) o.addProperty("reportUrl", "http://" + r.host + r.path);
                AvatarRoutes.configure(r, o);
                return Reply.ok(o);
            // AppUpdater.requestUpdateInfo: GET R.string.update_url; a plain JSON document, the
            // message base64-encoded as the app decodes it.
            case "/update_info.json":
                o = s.update.deepCopy();
                if (o.has("updateMessage")) {
                    o.addProperty("updateMessage", Base64.getEncoder().encodeToString(o.get("updateMessage").getAsString().getBytes(StandardCharsets.UTF_8)));
                }
                return Reply.json(200, o);
            // CountryManager: {"rescode":200,"countryList":[{"country","code","fs_code"}]}.
            case "/api/GetCountry.php": {
                JsonArray list = new JsonArray();
                for (JsonElement e : s.countries) {
                    JsonObject c = e.getAsJsonObject();
                    JsonObject country = new JsonObject();
                    country.addProperty("country", c.get("name").getAsString());
                    country.addProperty("code", c.get("mobile_code").getAsInt());
                    country.addProperty("fs_code", State.strOf(c, "fs_code", ""));
                    list.add(country);
                }
                o.add("countryList", list);
                return Reply.rescode(200, o);
            }
            // ZoneManager / SelectZoneActivity: response_data = [{"id","name","subzone":[{"id","name"}]}].
            case "GetZoneList":
                return Reply.ok(s.zones.deepCopy());
            // AboutEncoreActivity: http://<domain>/pinghosts.json -> {"hosts":[...]}; the seed names
            // the sub-domains ("act." ...), completed with the domain the request came to.
            case "/pinghosts.json": {
                JsonArray hosts = new JsonArray();
                for (JsonElement e : s.pingHosts) hosts.add(e.getAsString() + r.host);
                o.add("hosts", hosts);
                return Reply.json(200, o);
            }
            // Analytics.reportLog -> postForm(reportUrl = http://r.<domain>/api/v1/report/single), a
            // JSON body {appname, uid, logname, data, ...}.
            case "/api/v1/report/single":
                s.addReport(r.params.isEmpty() ? new String(r.body, StandardCharsets.UTF_8) : r.params.toString());
                o.addProperty("code", 0);
                return Reply.json(200, o);
            // Analytics.flushHttpLog: action report.interfaceReport with the collected request log.
            case "report.interfaceReport":
                s.addReport("interfaceReport " + r.get("logdata", ""));
                return Reply.ok(true);
        }
        return null;
    }
}
