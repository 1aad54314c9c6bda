// Stands in for the backend's clan API, FamilyApi's family.* actions, from ClanStore and State. A
// clan's score for a period is the seeded score plus 10 per member sign-in in it. Applications and
// answers leave clan lines (IM type 94) in MsgStore. Each case names the FamilyApi call it answers.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.ClanStore.Clan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.State.among;
import static standin.State.obj;
import static standin.State.put;
import static standin.State.intOf;

final class ClanRoutes implements Backend.Route {

    static final int CODE_NO_CLAN = 60001;
    static final int CODE_NOT_ALLOWED = 60002;
    static final int CODE_BAD_NAME = 60003;
    static final int CODE_IN_CLAN = 60004;
    static final int CODE_SIGNED = 60005;

    /** applyInFamily results the app tells apart. */
    static final int APPLIED = 1;
    static final int IN_OTHER_CLAN = 102;
    static final int FULL = 104;

    /** The family.* actions answered here; those OF_CLAN are about the clan fid. */
    private static final String ANY = " getUidFamily getHotFamily getNewFamily searchFamily getActivityList ";
    private static final String OF_CLAN = " getFamilyInfo getFamilyMember searchFamilyMember updateBaseInfo applyInFamily acceptInFamily setFamilyAdmin delMember sign getSignRank getRichFamilyMember getHotFamilyMember getRankPage getFamilySongList getFamilyEliteSongList getFamilyStickSongList setFamilySongStauts ";

    static void register() {
        Backend.handler(new ClanRoutes());
    }

    /** index.php?action=family.X of a signed-in user, under the state's lock. */
    @Override
    public Reply handle(Req r) {
        String action = r.key();
        action = action.startsWith("family.") ? action.substring(7) : "";
        if (!among(ANY, action) && !among(OF_CLAN, action)) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            return answer(action, r, me, s, ClanStore.of(s));
        }
    }

    private static Reply answer(String action, Req r, Account me, State s, ClanStore st) {
        Clan c = st.clans.get(r.getInt("fid", 0));
        if (c == null && among(OF_CLAN, action)) return Reply.fail(CODE_NO_CLAN, "No such clan");
        switch (action) {
            case "getUidFamily": {
                // loadUidFamily: the user's clan; fid 0 when in none.
                Clan mine = st.clanOf(me.uid);
                return Reply.ok(mine != null ? clanJson(s, st, mine) : obj("fid", 0));
            }
            case "getHotFamily": {
                // loadHotFamily (type week|month).
                boolean month = "month".equals(r.get("type"));
                return Reply.ok(page(s, st, r, sorted(st, month ? 1 : 0), month));
            }
            case "getNewFamily": {
                // loadNewFamily.
                return Reply.ok(page(s, st, r, sorted(st, 2), false));
            }
            case "searchFamily": {
                // searchFamily (str: an id or part of a name).
                String str = r.get("str", "").trim().toLowerCase();
                List<Clan> list = new ArrayList<>();
                if (!str.isEmpty()) {
                    for (Clan x : st.clans.values()) {
                        if (String.valueOf(x.fid).equals(str) || x.name.toLowerCase().contains(str)) list.add(x);
                    }
                }
                return Reply.ok(page(s, st, r, list, false));
            }
            case "getActivityList": {
                // loadActivityList: the running activities marked "clan".
                JsonArray list = new JsonArray();
                for (JsonElement e : State.array(s.seed, "activities")) {
                    JsonObject a = e.getAsJsonObject();
                    boolean over = a.has("ends_in_days") && a.get("ends_in_days").getAsDouble() < 0;
                    if (!a.has("clan") || !a.get("clan").getAsBoolean() || over) continue;
                    list.add(obj("id", intOf(a, "id", 0), "name", State.strOf(a, "name", ""), "image", State.strOf(a, "image", ""),
                            "link", "http://" + r.host + RecommendRoutes.ACTIVITY_PAGE + "?aid=" + intOf(a, "id", 0), "end", 0));
                }
                return Reply.ok(list);
            }
            case "getFamilyInfo": {
                // loadFamilyInfo: the clan and the caller's place in it.
                JsonObject sign = obj("isSigned", c.signedToday(me.uid) ? 1 : 0, "days", c.monthDays(me.uid), "rank", signRank(c, me.uid));
                return Reply.ok(obj("familyInfo", clanJson(s, st, c), "uinfo", obj("uid", me.uid, "type", c.role(me.uid), "nickname", me.nick,
                        "user_status", c.members.containsKey(me.uid) ? 2 : c.applicants.contains(me.uid) ? 1 : 0, "signInfo", sign)));
            }
            case "getFamilyMember":
                // loadFamilyMembers / searchFamilyMembers.
                return members(r, s, c, null);
            case "searchFamilyMember":
                return members(r, s, c, r.get("str", "").trim().toLowerCase());
            case "updateBaseInfo":
                // updateFamilyInfo: one field.
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may edit the clan");
                if (r.params.containsKey("familyname")) {
                    String name = r.get("familyname").trim();
                    if (name.isEmpty()) return Reply.fail(CODE_BAD_NAME, "The clan name is empty");
                    Clan other = st.byName(name);
                    if (other != null && other != c) return Reply.fail(CODE_BAD_NAME, "That clan name is taken");
                    c.name = name;
                }
                if (r.params.containsKey("description")) c.description = r.get("description");
                if (r.params.containsKey("notice")) c.notice = r.get("notice");
                return Reply.ok(clanJson(s, st, c));
            case "applyInFamily": {
                // applyInFamily; isConfirm 1 applies from another clan.
                if (c.members.containsKey(me.uid)) return Reply.fail(CODE_IN_CLAN, "You are in this clan already");
                Clan mine = st.clanOf(me.uid);
                if (mine != null && mine.owner == me.uid) return Reply.fail(CODE_NOT_ALLOWED, "A leader cannot join another clan");
                if (mine != null && r.getInt("isConfirm", 0) != 1) return result(IN_OTHER_CLAN, "", "");
                if (c.members.size() >= ClanStore.MAX_MEMBERS) return result(FULL, "Clan member full", "The clan is full");
                if (c.applicants.add(me.uid)) notice(s, c, c.owner, me.uid, 1, me.nick + " applies to join " + c.name);
                return result(APPLIED, "", "");
            }
            case "acceptInFamily": {
                // acceptInFamily (operType "1" accept, "0" refuse).
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may answer");
                int target = r.getInt("targetUid", 0);
                if (c.members.containsKey(target)) return result(0, "accepted", "Already a member");
                if (!c.applicants.remove(target)) return result(0, "expired", "The application is no longer open");
                if (!"1".equals(r.get("operType"))) {
                    notice(s, c, target, me.uid, 6, c.name + " refused your application");
                    return result(1, "rejected", "");
                }
                if (c.members.size() >= ClanStore.MAX_MEMBERS) return result(0, "full", "The clan is full");
                st.join(c, target);
                notice(s, c, target, me.uid, 7, "Welcome to " + c.name);
                return result(1, "accepted", "");
            }
            case "setFamilyAdmin": {
                // setFamilyAdmin (operType 1 grant, 0 revoke).
                if (c.role(me.uid) != ClanStore.LEADER) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader may set admins");
                int target = r.getInt("targetUid", 0);
                boolean grant = r.getInt("operType", 0) == 1;
                int affected = 0;
                if (c.members.containsKey(target) && target != c.owner) {
                    if (grant && c.admins.size() >= ClanStore.MAX_ADMINS) return Reply.fail(CODE_NOT_ALLOWED, "No more admins allowed");
                    affected = (grant ? c.admins.add(target) : c.admins.remove(target)) ? 1 : 0;
                }
                return Reply.ok(obj("targetUid", target, "affected", affected));
            }
            case "delMember": {
                // delMember: quitting or removing a member of a lower role.
                int target = r.getInt("targetUid", 0);
                if (target == c.owner) return Reply.fail(CODE_NOT_ALLOWED, "The leader cannot leave the clan");
                if (target != me.uid && c.role(me.uid) <= c.role(target)) return Reply.fail(CODE_NOT_ALLOWED, "You may not remove this member");
                int affected = c.members.containsKey(target) ? 1 : 0;
                st.leave(c, target);
                return Reply.ok(obj("targetUid", target, "affected", affected));
            }
            case "sign": {
                // signFamily: once a day.
                if (!c.members.containsKey(me.uid)) return Reply.fail(CODE_NOT_ALLOWED, "Only members may sign in");
                if (!st.sign(c, me.uid)) return Reply.fail(CODE_SIGNED, "Already signed in today");
                return Reply.ok(obj("result", 1, "rank", signRank(c, me.uid), "days", c.monthDays(me.uid)));
            }
            case "getSignRank": {
                // loadSignRank: members by days signed this month.
                List<Integer> ranked = c.signRank();
                JsonArray list = new JsonArray();
                int from = Math.max(0, r.getInt("from", 0));
                int len = Math.max(0, r.getInt("len", 20));
                for (int i = from; i < ranked.size() && list.size() < len; i++) list.add(signItem(s, c, ranked.get(i)));
                JsonObject o = c.members.containsKey(me.uid) ? obj("userRankInfo", signItem(s, c, me.uid)) : new JsonObject();
                return Reply.ok(put(o, "list", list));
            }
            case "getRichFamilyMember":
                // loadRichFamilyMembers / loadHotFamilyMembers (type week|month).
                return valueRank(r, me, s, c, true);
            case "getHotFamilyMember":
                return valueRank(r, me, s, c, false);
            case "getRankPage": {
                // loadRankPage: the first three of each list.
                JsonArray sign = new JsonArray();
                for (int uid : c.signRank()) if (sign.size() < 3) sign.add(signItem(s, c, uid));
                return Reply.ok(obj("sign", sign, "rich", top(s, values(s, c, true), 0, 3), "hot", top(s, values(s, c, false), 0, 3)));
            }
            case "getFamilySongList":
                // loadFamilySongs: the members' works (all, best, on top) after the work id given.
                return songs(r, me, s, c, 0);
            case "getFamilyEliteSongList":
                return songs(r, me, s, c, 1);
            case "getFamilyStickSongList":
                return songs(r, me, s, c, 2);
            case "setFamilySongStauts": {
                // setFamilySongStatus (operType 0 off top, 1 on top, 3 best, 4 not best).
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may do this");
                int sid = r.getInt("sid", 0);
                JsonObject w = FeedRoutes.find(s, sid);
                if (w == null || !c.members.containsKey(intOf(w, "uid", 0))) return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
                boolean changed;
                switch (r.getInt("operType", -1)) {
                    case 0: changed = c.stick.remove(sid); break;
                    case 1: changed = c.stick.add(sid); break;
                    case 3: changed = c.elite.add(sid); break;
                    case 4: changed = c.elite.remove(sid); break;
                    default: return AccountRoutes.badParam("operType");
                }
                return Reply.ok(obj("affected", changed ? 1 : 0, "sid", sid));
            }
            default:
                return null;
        }
    }

    static int score(Clan c, boolean month) {
        return (month ? c.monthBase : c.weekBase) + 10 * c.signsWithin(month ? 30 : 7);
    }

    static int signRank(Clan c, int uid) {
        int i = c.signRank().indexOf(uid);
        return i < 0 ? -1 : i + 1;
    }

    /** applyInFamily and acceptInFamily: {result, msg, toastMsg}. */
    private static Reply result(int result, String msg, String toast) {
        return Reply.ok(obj("result", result, "msg", msg, "toastMsg", toast));
    }

    /** A clan line for uid about the user from (sub type 1 an application, 6 refused, 7 accepted). */
    private static void notice(State s, Clan c, int to, int from, int subType, String body) {
        MsgStore store = MsgStore.of(s);
        JsonObject info = store.userInfo(from);
        info.addProperty("subType", subType);
        info.add("clan", obj("fid", c.fid, "name", c.name));
        store.post(to, MsgStore.TYPE_CLAN, from, body, info);
    }

    /** The clans by the week's (by 0) or the month's (1) score, highest first, or the newest first (2). */
    private static List<Clan> sorted(ClanStore st, final int by) {
        List<Clan> list = new ArrayList<>(st.clans.values());
        list.sort(new Comparator<Clan>() {
            @Override
            public int compare(Clan a, Clan b) {
                return by == 2 ? Long.compare(b.created, a.created) : Integer.compare(score(b, by == 1), score(a, by == 1));
            }
        });
        return list;
    }

    private static JsonArray page(State s, ClanStore st, Req r, List<Clan> list, boolean month) {
        int from = Math.max(0, r.getInt("from", 0));
        int len = Math.max(0, r.getInt("len", 20));
        JsonArray out = new JsonArray();
        for (int i = from; i < list.size() && out.size() < len; i++) {
            out.add(put(clanJson(s, st, list.get(i)), "rank_score", score(list.get(i), month)));
        }
        return out;
    }

    /** The members' public works, newest first. */
    private static List<JsonObject> works(State s, Clan c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : State.array(s.seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (!c.members.containsKey(intOf(w, "uid", 0))) continue;
            if (intOf(w, "deleted", 0) == 1 || intOf(w, "privacy", 0) == 1) continue;
            if (s.account(intOf(w, "uid", 0)) == null) continue;
            out.add(w);
        }
        out.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byAge = Integer.compare(intOf(a, "minutes_ago", 0), intOf(b, "minutes_ago", 0));
                return byAge != 0 ? byAge : Integer.compare(intOf(b, "id", 0), intOf(a, "id", 0));
            }
        });
        return out;
    }

    /** A clan as Clan.parseFromJson reads it. */
    static JsonObject clanJson(State s, ClanStore st, Clan c) {
        List<JsonObject> works = works(s, c);
        int lastSid = 0;
        for (JsonObject w : works) lastSid = Math.max(lastSid, intOf(w, "id", 0));
        int score = score(c, true);
        JsonObject level = obj("score", score, "level", 1 + score / 1000, "low_score", score / 1000 * 1000, "high_score", (score / 1000 + 1) * 1000,
                "max_member_num", ClanStore.MAX_MEMBERS, "max_vice_admin_num", ClanStore.MAX_ADMINS);
        return obj("fid", c.fid, "familyname", c.name, "avatar", "", "description", c.description, "notice", c.notice, "status", 0,
                "song_num", works.size(), "member_num", c.members.size(), "admin_num", c.admins.size() + 1, "top_set_num", c.stick.size(),
                "create_time", c.created, "rank_score", score(c, false), "last_sid", lastSid, "levelInfo", level,
                "familyRank", obj("rank", sorted(st, 0).indexOf(c) + 1, "rank_score", score(c, false)));
    }

    private static Reply members(Req r, State s, Clan c, String str) {
        List<Integer> order = new ArrayList<>();
        for (int role = ClanStore.LEADER; role >= ClanStore.MEMBER; role--) {
            for (int uid : c.members.keySet()) if (c.role(uid) == role) order.add(uid);
        }
        int from = Math.max(0, r.getInt("from", 0));
        int len = Math.max(0, r.getInt("len", 10));
        JsonArray out = new JsonArray();
        int skipped = 0;
        for (int uid : order) {
            Account a = s.account(uid);
            if (a == null) continue;
            if (str != null && (str.isEmpty() || !(a.nick.toLowerCase().contains(str) || String.valueOf(uid).equals(str)))) continue;
            if (skipped++ < from) continue;
            if (out.size() >= len) break;
            out.add(obj("fid", c.fid, "uid", uid, "type", c.role(uid), "status", 0, "add_time", c.members.get(uid), "nick", a.nick,
                    "headImg", a.headImg, "singerLv", a.singerLv));
        }
        return Reply.ok(out);
    }

    private static JsonObject signItem(State s, Clan c, int uid) {
        return put(s.userJson(s.account(uid), false), "days", c.monthDays(uid), "rank", signRank(c, uid), "isSigned", c.signedToday(uid) ? 1 : 0);
    }

    /** uid -> contribution (gifts given) or popularity (listens of their works). */
    private static Map<Integer, Integer> values(State s, Clan c, boolean rich) {
        Map<Integer, Integer> v = new LinkedHashMap<>();
        for (int uid : c.members.keySet()) v.put(uid, 0);
        if (rich) {
            for (JsonElement e : State.array(s.seed, "contributions")) {
                JsonObject g = e.getAsJsonObject();
                int uid = intOf(g, "from", 0);
                if (v.containsKey(uid)) v.put(uid, v.get(uid) + intOf(g, "value", 0));
            }
        } else {
            for (JsonObject w : works(s, c)) {
                int uid = intOf(w, "uid", 0);
                if (v.containsKey(uid)) v.put(uid, v.get(uid) + intOf(w, "listenCount", 0));
            }
        }
        return v;
    }

    /** Members with a value above 0, highest first. */
    private static JsonArray top(State s, final Map<Integer, Integer> v, int from, int len) {
        List<Integer> order = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : v.entrySet()) if (e.getValue() > 0) order.add(e.getKey());
        order.sort(new Comparator<Integer>() { @Override public int compare(Integer a, Integer b) { return Integer.compare(v.get(b), v.get(a)); } });
        JsonArray out = new JsonArray();
        for (int i = from; i < order.size() && out.size() < len; i++) {
            out.add(put(s.userJson(s.account(order.get(i)), false), "value", v.get(order.get(i)), "rank", i + 1));
        }
        return out;
    }

    private static Reply valueRank(Req r, Account me, State s, Clan c, boolean rich) {
        Map<Integer, Integer> v = values(s, c, rich);
        JsonObject o = new JsonObject();
        if (c.members.containsKey(me.uid)) {
            JsonObject mine = put(s.userJson(me, false), "value", v.get(me.uid), "rank", -1);
            for (JsonElement e : top(s, v, 0, Integer.MAX_VALUE)) if (intOf(e.getAsJsonObject(), "uid", 0) == me.uid) mine = e.getAsJsonObject();
            o.add("userRankInfo", mine);
        }
        o.add("list", top(s, v, Math.max(0, r.getInt("from", 0)), Math.max(0, r.getInt("len", 20))));
        return Reply.ok(o);
    }

    private static Reply songs(Req r, Account me, State s, Clan c, int which) {
        List<JsonObject> works = new ArrayList<>();
        for (JsonObject w : works(s, c)) {
            int id = intOf(w, "id", 0);
            if (which == 0 || (which == 1 && c.elite.contains(id)) || (which == 2 && c.stick.contains(id))) works.add(w);
        }
        int after = r.getInt("id", 0);
        int from = 0;
        if (after != 0) {
            from = works.size();
            for (int i = 0; i < works.size(); i++) if (intOf(works.get(i), "id", 0) == after) from = i + 1;
        }
        int qty = Math.max(0, r.getInt("qty", 10));
        long now = System.currentTimeMillis() / 1000;
        JsonArray songs = new JsonArray();
        JsonArray users = new JsonArray();
        List<Integer> singers = new ArrayList<>();
        for (int i = from; i < works.size() && songs.size() < qty; i++) {
            JsonObject w = works.get(i);
            songs.add(put(FeedRoutes.work(r, w, now), "family_stick_flag", c.stick.contains(intOf(w, "id", 0)) ? 1 : 0,
                    "family_elite_flag", c.elite.contains(intOf(w, "id", 0)) ? 1 : 0));
            Account singer = s.account(intOf(w, "uid", 0));
            if (!singers.contains(singer.uid)) {
                singers.add(singer.uid);
                users.add(s.userJson(singer, singer == me));
            }
        }
        return Reply.ok(obj("user", users, "song", songs));
    }
}
