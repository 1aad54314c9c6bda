// Stands in for the backend's database: accounts, sessions, follows, blacklists, countries,
// files and messages, in memory, loaded from seed.json. The HTTP routes and the protocol
// stand-in (JNI.pack.ProtoServer) share one instance.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Keeps backend data in memory, built from a seed JSON document read from the class path or,
 * failing that, from the working directory. Accounts are kept by uid, and follows and blocks are
 * kept as maps from a uid to a set of uids. Most methods lock the instance. openSession sets the
 * new token under that lock, then calls the session listeners outside it. part creates each area's
 * state once per class and keeps it. The array and object helpers write an empty container into
 * the object when the key is missing or holds another type.
 */
public class State {

    public static class StoredFile {
        public final String contentType;
        public final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> blacks = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<BiConsumer<Account, String>> sessionListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();
    private int nextUid;
    private int nextPhotoId = 1;

    /** The whole seed document. */
    public final JsonObject seed;
    public final JsonArray countries;
    public final JsonArray zones;
    public final JsonObject configure;
    public final JsonObject update;
    public final JsonArray pingHosts;

    State(JsonObject seed) {
        this.seed = seed;
        countries = array(seed, "countries");
        zones = array(seed, "zones");
        configure = object(seed, "configure");
        update = object(seed, "update");
        pingHosts = array(seed, "ping_hosts");
        nextUid = seed.has("next_uid") ? seed.get("next_uid").getAsInt() : 200001;
        for (JsonElement e : array(seed, "accounts")) {
            Account a = accountFromSeed(e.getAsJsonObject());
            accounts.put(a.uid, a);
            nextUid = Math.max(nextUid, a.uid + 1);
        }
        for (JsonElement e : array(seed, "follows")) {
            JsonArray pair = e.getAsJsonArray();
            follow(pair.get(0).getAsInt(), pair.get(1).getAsInt());
        }
        for (JsonElement e : array(seed, "blacklist")) {
            JsonArray pair = e.getAsJsonArray();
            black(pair.get(0).getAsInt(), pair.get(1).getAsInt());
        }
    }

    /** The state of one area of the backend, made on first use; a reset drops it. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T part(Class<T> type, Function<State, T> make) {
        Object p = parts.get(type);
        if (p == null) {
            p = make.apply(this);
            parts.put(type, p);
        }
        return (T) p;
    }

    static State fromSeed() {
        try (InputStream in = openSeed(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(r).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot read seed.json", e);
        }
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = State.class.getResourceAsStream("seed.json");
        if (in != null) return in;
        File f = new File(System.getProperty("user.dir"), "stubs/test/standin/seed.json");
        if (f.isFile()) return Files.newInputStream(f.toPath());
        throw new IOException("seed.json is neither on the class path (standin/seed.json) nor at " + f);
    }

    private static Account accountFromSeed(JsonObject o) {
        Account a = new Account(o.get("uid").getAsInt());
        a.countryCode = intOf(o, "country_code", 886);
        if (o.has("phone")) a.phone = normalizeLocal(o.get("phone").getAsString());
        if (o.has("password")) a.passwordHash = sha1Hex(o.get("password").getAsString());
        a.nick = strOf(o, "nick", "");
        a.sex = intOf(o, "sex", 0);
        a.zoneId = intOf(o, "zone", 0);
        a.birthday = strOf(o, "birthday", "");
        a.headImg = strOf(o, "headImg", "");
        a.sign = strOf(o, "sign", "");
        a.coin = intOf(o, "coin", 0);
        a.flower = intOf(o, "flower", 0);
        a.charm = intOf(o, "charm", 0);
        a.wealth = intOf(o, "wealth", 0);
        a.singerLv = intOf(o, "singerLv", 1);
        a.richLv = intOf(o, "richLv", 1);
        a.talent = o.has("talent") && o.get("talent").getAsBoolean();
        a.needGuide = o.has("need_guide") && o.get("need_guide").getAsBoolean();
        a.fbId = strOf(o, "fb_id", null);
        a.fbName = strOf(o, "fb_name", null);
        a.fbToken = strOf(o, "fb_token", null);
        for (JsonElement f : array(o, "fb_friends")) {
            JsonObject fo = f.getAsJsonObject();
            a.fbFriends.add(new String[]{fo.get("fb_id").getAsString(), strOf(fo, "fb_name", "")});
        }
        if (o.has("avatar")) a.avatar = o.getAsJsonObject("avatar").deepCopy();
        if (o.has("location")) {
            JsonObject l = o.getAsJsonObject("location");
            a.lat = l.get("lat").getAsDouble();
            a.lng = l.get("lng").getAsDouble();
            a.locatedAt = System.currentTimeMillis() - intOf(l, "minutes_ago", 0) * 60_000L;
            a.locateSex = a.sex + 1;
        }
        return a;
    }

    public synchronized Account account(int uid) {
        return accounts.get(uid);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** "+886-912345678", "886-0912345678" or bare digits (with or without the country code). */
    public synchronized Account findByMobile(String mobile) {
        if (mobile == null) return null;
        String m = mobile.trim();
        int dash = m.indexOf('-');
        if (dash > 0) {
            String cc = digits(m.substring(0, dash));
            String local = normalizeLocal(m.substring(dash + 1));
            for (Account a : accounts.values()) {
                if (a.phone != null && a.phone.equals(local) && String.valueOf(a.countryCode).equals(cc)) return a;
            }
            return null;
        }
        String d = digits(m);
        if (d.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (a.phone == null) continue;
            if (d.equals(a.countryCode + a.phone) || normalizeLocal(d).equals(a.phone)) return a;
        }
        return null;
    }

    public synchronized Account findByFbId(String fbId) {
        if (fbId == null) return null;
        for (Account a : accounts.values()) if (fbId.equals(a.fbId)) return a;
        return null;
    }

    public synchronized Account findByFbToken(String fbToken) {
        if (fbToken == null || fbToken.isEmpty()) return null;
        for (Account a : accounts.values()) if (fbToken.equals(a.fbToken)) return a;
        return null;
    }

    public synchronized int nextPhotoId() {
        return nextPhotoId++;
    }

    public synchronized Account createAccount() {
        Account a = new Account(nextUid++);
        accounts.put(a.uid, a);
        return a;
    }

    public synchronized Account checkToken(int uid, String token) {
        Account a = accounts.get(uid);
        if (a == null || a.token == null || token == null || !a.token.equals(token)) return null;
        return a;
    }

    /** A fresh token ends any older session; listeners (the protocol stand-in) hear (account, device). */
    public String openSession(Account a, String device) {
        String token;
        synchronized (this) {
            token = randomHex(16);
            a.token = token;
        }
        for (BiConsumer<Account, String> l : sessionListeners) l.accept(a, device);
        return token;
    }

    public synchronized void closeSession(Account a) {
        a.token = null;
    }

    public void addSessionListener(BiConsumer<Account, String> l) {
        sessionListeners.add(l);
    }

    public void removeSessionListener(BiConsumer<Account, String> l) {
        sessionListeners.remove(l);
    }

    public synchronized boolean follow(int a, int b) {
        return a != b && add(follows, a, b);
    }

    private static boolean add(Map<Integer, Set<Integer>> m, int a, int b) {
        if (!m.containsKey(a)) m.put(a, new LinkedHashSet<Integer>());
        return m.get(a).add(b);
    }

    public synchronized boolean unfollow(int a, int b) {
        Set<Integer> s = follows.get(a);
        return s != null && s.remove(b);
    }

    public synchronized boolean isFollowing(int a, int b) {
        Set<Integer> s = follows.get(a);
        return s != null && s.contains(b);
    }

    public synchronized List<Integer> focusList(int uid) {
        Set<Integer> s = follows.get(uid);
        return s == null ? new ArrayList<>() : new ArrayList<>(s);
    }

    public synchronized List<Integer> fanList(int uid) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) {
            if (e.getValue().contains(uid)) out.add(e.getKey());
        }
        return out;
    }

    public synchronized List<Integer> friendList(int uid) {
        List<Integer> out = new ArrayList<>();
        for (int f : focusList(uid)) if (isFollowing(f, uid)) out.add(f);
        return out;
    }

    public synchronized boolean black(int a, int b) {
        if (a == b) return false;
        unfollow(a, b);
        unfollow(b, a);
        return add(blacks, a, b);
    }

    public synchronized boolean unblack(int a, int b) {
        Set<Integer> s = blacks.get(a);
        return s != null && s.remove(b);
    }

    public synchronized boolean isBlacked(int a, int b) {
        Set<Integer> s = blacks.get(a);
        return s != null && s.contains(b);
    }

    public synchronized List<Integer> blackList(int uid) {
        Set<Integer> s = blacks.get(uid);
        return s == null ? new ArrayList<>() : new ArrayList<>(s);
    }

    public JsonObject country(int mobileCode) {
        for (JsonElement e : countries) {
            JsonObject c = e.getAsJsonObject();
            if (intOf(c, "mobile_code", -1) == mobileCode) return c;
        }
        return null;
    }

    public JsonObject countryByCode(int code) {
        for (JsonElement e : countries) {
            JsonObject c = e.getAsJsonObject();
            if (intOf(c, "code", intOf(c, "mobile_code", -1)) == code) return c;
        }
        return null;
    }

    public JsonObject zone(int id) {
        for (JsonElement e : zones) {
            for (JsonElement s : array(e.getAsJsonObject(), "subzone")) {
                if (s.getAsJsonObject().get("id").getAsInt() == id) return s.getAsJsonObject();
            }
        }
        return null;
    }

    public static String[] splitMobile(String mobile) {
        if (mobile == null) return null;
        int dash = mobile.indexOf('-');
        if (dash <= 0) return null;
        String cc = digits(mobile.substring(0, dash));
        String local = normalizeLocal(mobile.substring(dash + 1));
        if (cc.isEmpty() || local.isEmpty()) return null;
        return new String[]{cc, local};
    }

    public synchronized String putFile(String name, String contentType, byte[] bytes) {
        String path = "/files/" + name;
        files.put(path, new StoredFile(contentType, bytes));
        return path;
    }

    public synchronized StoredFile file(String path) {
        return files.get(path);
    }

    public synchronized void addReport(String line) {
        reports.add(line);
    }

    public synchronized void addMessage(JsonObject message) {
        messages.add(message);
    }

    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    /** The user object UserInfo.parseFromJson reads; self adds what only the owner sees. */
    public synchronized JsonObject userJson(Account a, boolean self) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", a.uid);
        o.addProperty("nick", a.nick);
        o.addProperty("sex", a.sex);
        o.addProperty("sign", a.sign);
        o.addProperty("birthday", a.birthday);
        o.addProperty("headImg", a.headImg);
        JsonObject country = country(a.countryCode);
        o.addProperty("country", country == null ? String.valueOf(a.countryCode) : strOf(country, "name", ""));
        JsonObject home = a.countryZone == 0 ? null : countryByCode(a.countryZone);
        if (home != null) o.addProperty("countryZone", strOf(home, "name", ""));
        o.addProperty("countryZoneCode", a.countryZone == 0 ? a.countryCode : a.countryZone);
        JsonObject zone = zone(a.zoneId);
        if (zone != null) o.addProperty("zone", zone.get("name").getAsString());
        o.addProperty("fansNum", fanList(a.uid).size());
        o.addProperty("focusNum", focusList(a.uid).size());
        o.addProperty("musicAmount", worksOf(a.uid));
        o.addProperty("flower", a.flower);
        o.addProperty("charmValue", a.charm);
        o.addProperty("wealthValue", a.wealth);
        o.addProperty("singerLv", a.singerLv);
        o.addProperty("richLv", a.richLv);
        o.addProperty("isVip", 0);
        o.addProperty("vipLevel", 0);
        o.add("medals", new JsonArray());
        if (self) {
            if (a.phone != null) o.addProperty("mobile", a.mobile());
            if (a.fbName != null) o.addProperty("fb_name", a.fbName);
            o.addProperty("coin", WalletRoutes.beans(this, a.uid));
            o.addProperty("myFlower", a.flower);
            JsonObject wallet = new JsonObject();
            wallet.addProperty("balance", a.coin);
            wallet.addProperty("msg", "");
            o.add("wallet", wallet);
        }
        return o;
    }

    public synchronized int worksOf(int uid) {
        int n = 0;
        for (JsonElement e : array(seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (w.has("uid") && w.get("uid").getAsInt() == uid) n++;
        }
        return n;
    }

    public static String sha1Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
        return sb.toString();
    }

    /** "0912 345 678" -> "912345678". */
    static String normalizeLocal(String s) {
        String d = digits(s);
        int i = 0;
        while (i < d.length() - 1 && d.charAt(i) == '0') i++;
        return d.substring(i);
    }

    public static JsonArray array(JsonObject o, String key) {
        if (o != null && o.has(key) && o.get(key).isJsonArray()) return o.getAsJsonArray(key);
        JsonArray a = new JsonArray();
        if (o != null) o.add(key, a);
        return a;
    }

    public static JsonObject object(JsonObject o, String key) {
        if (o != null && o.has(key) && o.get(key).isJsonObject()) return o.getAsJsonObject(key);
        JsonObject x = new JsonObject();
        if (o != null) o.add(key, x);
        return x;
    }

    /** A JSON object of key, value pairs (JSON, numbers, booleans or strings). */
    static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    /** Whether name is one of the space-separated names. */
    static boolean among(String names, String name) {
        return name != null && name.indexOf(' ') < 0 && names.contains(" " + name + " ");
    }

    /** Adds key, value pairs to o, as obj reads them. */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                    ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive((String) v));
        }
        return o;
    }

    static int intOf(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    static String strOf(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    static JsonArray uidStrings(List<Integer> uids) {
        JsonArray a = new JsonArray();
        for (int u : uids) a.add(String.valueOf(u));
        return a;
    }

    static List<Integer> parseUids(String csv) {
        List<Integer> out = new ArrayList<>();
        if (csv == null) return out;
        for (String s : csv.replace("[", "").replace("]", "").split(",")) {
            try {
                out.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return Collections.unmodifiableList(out);
    }
}
