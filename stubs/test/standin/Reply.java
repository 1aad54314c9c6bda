// Stands in for the backend's response writers: the JSON envelopes the app's parsers read, and files.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Success: no "code" and an empty "error". */
    public static Reply ok(JsonElement data) {
        JsonObject status = new JsonObject();
        status.addProperty("error", "");
        JsonObject o = new JsonObject();
        o.add("response_status", status);
        o.add("response_data", data == null ? JsonNull.INSTANCE : data);
        return json(200, o);
    }

    public static Reply ok(boolean data) {
        return ok(new JsonPrimitive(data));
    }

    public static Reply ok(String data) {
        return ok(new JsonPrimitive(data));
    }

    /** Failure: the code and the error text (HTTP 200). */
    public static Reply fail(int code, String error) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("error", error);
        JsonObject o = new JsonObject();
        o.add("response_status", status);
        return json(200, o);
    }

    /** Legacy /api/*.php answer: {"rescode":code, ...extra}. */
    public static Reply rescode(int code, JsonObject extra) {
        JsonObject o = new JsonObject();
        o.addProperty("rescode", code);
        if (extra != null) {
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) o.add(e.getKey(), e.getValue());
        }
        return json(200, o);
    }

    public static Reply rescode(int code) {
        return rescode(code, null);
    }

    public static Reply notFound(String what) {
        JsonObject status = new JsonObject();
        status.addProperty("code", 404);
        status.addProperty("error", "no stand-in for " + what);
        JsonObject o = new JsonObject();
        o.add("response_status", status);
        return json(404, o);
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }
}
