// Stands in for the avatar. service's database: the dress-up catalogue (seed "avatar_service":
// types, clothes with prices and recipes, materials), each user's owned clothes (with their expiry),
// materials, silk bag, wheel draws and flowers; what an avatar wears and its level/energy live in
// Account.avatar. It also makes the files the app downloads before the avatar screens open: the
// catalogue as config_<version>.json and the art as res_<version>.zip (one small plain PNG per item
// layer, thumb, middle picture, type icon and material), plus one PNG per item for the wheel.
// Reached by AvatarStore.of(Backend.state()).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import java.util.function.Function;

public final class AvatarStore {

    /** One user's avatar belongings. */
    public static final class User {
        /** clothes id -> {expiry (epoch s), update time (epoch s)}. */
        public final Map<Integer, long[]> owned = new LinkedHashMap<>();
        public final Map<Integer, Integer> materials = new LinkedHashMap<>();
        /** The silk bag: {id, num, get}. */
        public final List<JsonObject> bag = new ArrayList<>();
        /** When the bag can be taken (epoch s). */
        public long bagRipeAt;
        public int quickLeft;
        /** Users who stole from this bag since it was filled. */
        public final List<Integer> stolenBy = new ArrayList<>();
        /** Bag messages {uid, nick, avatar, time, msg}, newest first. */
        public final List<JsonObject> bagNews = new ArrayList<>();
        /** Bean and experience amounts taken from bags (bag/list). */
        public final List<Integer> beansTaken = new ArrayList<>();
        public final List<Integer> expTaken = new ArrayList<>();
        public int wheelFreeUsed;
        public long wheelFlushAt;
        /** Day (epoch day) and receiver of each flower sent. */
        public final List<String> flowersSent = new ArrayList<>();
    }

    public final JsonObject seed;
    public final int version;
    public final Map<Integer, JsonObject> clothes = new LinkedHashMap<>();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** Every wheel draw: {uid, index, type, num, id, name, paid, time}. */
    public final List<JsonObject> draws = new ArrayList<>();
    public final Random random = new Random();
    final String configPath;
    final String resPath;

    AvatarStore(State s) {
        seed = State.object(s.seed, "avatar_service");
        version = seed.has("version") ? seed.get("version").getAsInt() : 1;
        for (JsonElement e : State.array(seed, "clothes")) {
            JsonObject c = e.getAsJsonObject();
            clothes.put(c.get("id").getAsInt(), c);
        }
        long now = now();
        for (Map.Entry<String, JsonElement> e : State.object(seed, "users").entrySet()) {
            int uid = Integer.parseInt(e.getKey());
            Account a = s.account(uid);
            if (a == null) continue;
            JsonObject u = e.getValue().getAsJsonObject();
            a.avatar = newAvatar(u.get("gender").getAsInt(), State.strOf(u, "sign", ""));
            a.avatar.addProperty("level", u.has("level") ? u.get("level").getAsInt() : 1);
            a.avatar.addProperty("energy", u.has("energy") ? u.get("energy").getAsInt() : 0);
            a.avatar.addProperty("recevie_flower", u.has("flower") ? u.get("flower").getAsInt() : 0);
            User me = user(uid);
            for (JsonElement id : State.array(u, "owned")) give(me, id.getAsInt(), now);
            for (Map.Entry<String, JsonElement> m : State.object(u, "materials").entrySet()) {
                me.materials.put(Integer.parseInt(m.getKey()), m.getValue().getAsInt());
            }
            JsonArray worn = new JsonArray();
            for (JsonElement id : State.array(u, "worn")) worn.add(id.getAsInt());
            a.avatar.add("dress", worn);
            score(a);
            if (u.has("bag_ripe") && u.get("bag_ripe").getAsBoolean()) me.bagRipeAt = now;
        }
        configPath = s.putFile("avatar/config_" + version + ".json", "application/json",
                config().toString().getBytes(StandardCharsets.UTF_8));
        resPath = s.putFile("avatar/res_" + version + ".zip", "application/zip", resZip());
        for (JsonObject c : clothes.values()) {
            s.putFile("avatar/item/" + c.get("id").getAsInt() + ".png", "image/png", png(16, 16, color(c.get("id").getAsInt()), null));
        }
        for (JsonElement e : State.array(seed, "materials")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            s.putFile("avatar/item/" + id + ".png", "image/png", png(16, 16, color(id), null));
        }
    }

    /** The avatar service's state within a backend state. */
    public static AvatarStore of(State s) {
        return s.part(AvatarStore.class, new Function<State, AvatarStore>() { @Override public AvatarStore apply(State state) { return new AvatarStore(state); } });
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A fresh avatar record as user/uinfo answers it (wallet and uid are added there). */
    JsonObject newAvatar(int gender, String sign) {
        JsonObject start = State.object(seed, "start");
        JsonObject o = new JsonObject();
        o.addProperty("gender", gender);
        o.addProperty("sign", sign);
        o.addProperty("title", "");
        o.addProperty("flag", 1);
        o.addProperty("level", start.has("level") ? start.get("level").getAsInt() : 1);
        o.addProperty("exp", 0);
        o.addProperty("expNext", 100);
        o.addProperty("energy", start.has("energy") ? start.get("energy").getAsInt() : 0);
        o.addProperty("fashion", 0);
        o.addProperty("rare", 0);
        o.addProperty("recevie_flower", 0);
        o.addProperty("background", 0);
        o.addProperty("dress_new", 0);
        o.addProperty("store_new", 0);
        o.addProperty("progress", 0);
        o.addProperty("create_time", now());
        JsonObject wallet = new JsonObject();
        wallet.addProperty("consume", 0);
        o.add("wallet", wallet);
        o.add("dress", new JsonArray());
        return o;
    }

    public User user(int uid) {
        return users.computeIfAbsent(uid, new Function<Integer, User>() { @Override public User apply(Integer k) { return new User(); } });
    }

    /** Adds a piece of clothes (or extends it by its valid days) to a user's closet. */
    void give(User u, int id, long now) {
        JsonObject c = clothes.get(id);
        long days = c == null || !c.has("valid_days") ? 30 : c.get("valid_days").getAsInt();
        long[] o = u.owned.get(id);
        if (o == null || o[0] < now) u.owned.put(id, new long[]{now + days * 86400, now});
        else {
            o[0] += days * 86400;
            o[1] = now;
        }
    }

    /** Fashion and rare values of an avatar: the sums over the clothes it wears. */
    void score(Account a) {
        int fashion = 0, rare = 0;
        for (JsonElement e : State.array(a.avatar, "dress")) {
            JsonObject c = clothes.get(e.getAsInt());
            if (c == null) continue;
            fashion += c.has("fashion_value") ? c.get("fashion_value").getAsInt() : 0;
            rare += c.has("rare_value") ? c.get("rare_value").getAsInt() : 0;
        }
        a.avatar.addProperty("fashion", fashion);
        a.avatar.addProperty("rare", rare);
    }

    int layerOf(int type) {
        for (JsonElement e : State.array(seed, "types")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsInt() == type) return t.get("layer").getAsInt();
        }
        return type;
    }

    /** The app's AvatarConfig document: womanConfig/manConfig (one entry per type), materials. */
    JsonObject config() {
        JsonObject o = new JsonObject();
        String[] keys = {"womanConfig", "manConfig"};
        for (int g = 0; g < 2; g++) {
            JsonArray list = new JsonArray();
            for (JsonElement e : State.array(seed, "types")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject type = new JsonObject();
                type.addProperty("id", t.get("id").getAsInt());
                type.addProperty("type_name", t.get("name").getAsString());
                type.addProperty("gender", g);
                JsonArray items = new JsonArray();
                // the bars of a piece's fashion and rare values run up to the highest of its type
                int maxFashion = 0, maxRare = 0;
                for (JsonObject c : clothes.values()) {
                    if (c.get("gender").getAsInt() != g || c.get("type").getAsInt() != t.get("id").getAsInt()) continue;
                    maxFashion = Math.max(maxFashion, c.has("fashion_value") ? c.get("fashion_value").getAsInt() : 0);
                    maxRare = Math.max(maxRare, c.has("rare_value") ? c.get("rare_value").getAsInt() : 0);
                    JsonObject item = c.deepCopy();
                    item.addProperty("use_level", c.has("level") ? c.get("level").getAsInt() : 1);
                    item.remove("level");
                    item.addProperty("level", 1);
                    JsonArray layer = new JsonArray();
                    layer.add(layerOf(c.get("type").getAsInt()));
                    item.add("layer", layer);
                    item.add("exclude_layer", new JsonArray());
                    item.addProperty("can_give", 1);
                    item.addProperty("is_vip", 2);
                    item.addProperty("status", 1);
                    items.add(item);
                }
                type.add("items", items);
                type.addProperty("max_fashion_value", maxFashion);
                type.addProperty("max_rare_value", maxRare);
                list.add(type);
            }
            o.add(keys[g], list);
        }
        o.add("materials", State.array(seed, "materials").deepCopy());
        o.add("background", new JsonArray());
        o.addProperty("newest_item_timestamp", 0);
        return o;
    }

    /** avatar/items/<id>_<layer>.png, thumb/<id>.png, middle/<id>.png, type/<kind>_<type>.png, material/<id>.png. */
    byte[] resZip() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("avatar/"));
                zip.closeEntry();
                for (JsonObject c : clothes.values()) {
                    int id = c.get("id").getAsInt();
                    int type = c.get("type").getAsInt();
                    // A band across the body where the piece sits (top, bottom or feet).
                    int layer = layerOf(type);
                    int[] band = layer >= 30 ? new int[]{30, 60} : layer >= 20 ? new int[]{60, 90} : new int[]{90, 100};
                    put(zip, "avatar/items/" + id + "_" + layer + ".png", png(50, 100, color(id), band));
                    put(zip, "avatar/thumb/" + id + ".png", png(24, 24, color(id), null));
                    put(zip, "avatar/middle/" + id + ".png", png(48, 48, color(id), null));
                }
                for (JsonElement e : State.array(seed, "types")) {
                    int type = e.getAsJsonObject().get("id").getAsInt();
                    for (String kind : new String[]{"click", "blur", "big"}) {
                        put(zip, "avatar/type/" + kind + "_" + type + ".png", png(16, 16, color(type * 7), null));
                    }
                }
                for (JsonElement e : State.array(seed, "materials")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    put(zip, "avatar/material/" + id + ".png", png(16, 16, color(id), null));
                }
                for (int id : new int[]{10000, 10001}) put(zip, "avatar/material/" + id + ".png", png(16, 16, color(id), null));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static Color color(int id) {
        return Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.9f);
    }

    /** A plain PNG: solid, or transparent with a solid band between two percentages of its height. */
    static byte[] png(int w, int h, Color c, int[] band) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        if (band == null) g.fillRect(0, 0, w, h);
        else g.fillRect(w / 5, h * band[0] / 100, w * 3 / 5, h * (band[1] - band[0]) / 100);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
