// Stands in for the backend's clan (family) API, FamilyApi's family.* actions, answered from
// ClanStore (clans, members and roles, applications, sign-ins by day, works on top or best) and
// State (accounts, works, contributions): the user's clan, the hot clans of the week or month and
// the newest ones (scores: the seeded score plus 10 per member sign-in in that period), search,
// info, members, create, edit, apply/accept/refuse, admins, removal and quitting, sign-in once a
// day, the sign, contribution (gifts given, seed "contributions") and popularity (listens of
// the members' works) lists, the clan's news (its members' public works, newest first) and the
// clan tab's banners (the activities marked "clan"). An application leaves a clan line (IM type
// 94) for the leader in MsgStore, an answer one for the applicant.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

final class ClanRoutes {

    static final int CODE_NO_CLAN = 60001;
    static final int CODE_NOT_ALLOWED = 60002;
    static final int CODE_BAD_NAME = 60003;
    static final int CODE_IN_CLAN = 60004;
    static final int CODE_SIGNED = 60005;

    /** applyInFamily results the app tells apart. */
    static final int APPLIED = 1;
    static final int IN_OTHER_CLAN = 102;
    static final int FULL = 104;

    private ClanRoutes() {
    }

    interface ClanAction {
        Reply run(Req r, Account me, State s, ClanStore st);
    }

    /** An action with a signed-in user, run under the state's lock. */
    private static void on(String action, ClanAction a) {
        Backend.action(action, new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return AccountRoutes.badToken();
                State s = Backend.state();
                synchronized (s) {
                    return a.run(r, me, s, ClanStore.of(s));
                }
            }
        });
    }

    static void register() {
        // FamilyApi.loadUidFamily: the user's clan; fid 0 when in none.
        on("family.getUidFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clanOf(me.uid);
                if (c != null) return Reply.ok(clanJson(s, st, c));
                JsonObject none = new JsonObject();
                none.addProperty("fid", 0);
                return Reply.ok(none);
            }
        });

        // FamilyApi.loadHotFamily (type week|month): clans by that period's score, highest first.
        on("family.getHotFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                boolean month = "month".equals(r.get("type"));
                List<ClanStore.Clan> list = new ArrayList<>(st.clans.values());
                list.sort(Comparator.comparingInt(new ToIntFunction<ClanStore.Clan>() { @Override public int applyAsInt(ClanStore.Clan c) { return score(c, month); } }).reversed());
                return Reply.ok(page(s, st, r, list, month));
            }
        });

        // FamilyApi.loadNewFamily: the newest clans first.
        on("family.getNewFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                List<ClanStore.Clan> list = new ArrayList<>(st.clans.values());
                list.sort(Comparator.comparingLong(new ToLongFunction<ClanStore.Clan>() { @Override public long applyAsLong(ClanStore.Clan c) { return c.created; } }).reversed());
                return Reply.ok(page(s, st, r, list, false));
            }
        });

        // FamilyApi.searchFamily (str): the clan with that id, or the clans whose name holds str.
        on("family.searchFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                String str = r.get("str", "").trim().toLowerCase();
                List<ClanStore.Clan> list = new ArrayList<>();
                if (!str.isEmpty()) {
                    for (ClanStore.Clan c : st.clans.values()) {
                        if (String.valueOf(c.fid).equals(str) || c.name.toLowerCase().contains(str)) list.add(c);
                    }
                }
                return Reply.ok(page(s, st, r, list, false));
            }
        });

        // FamilyApi.loadFamilyInfo: {familyInfo, uinfo: the caller's role, status and sign-in}.
        on("family.getFamilyInfo", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                JsonObject u = new JsonObject();
                u.addProperty("uid", me.uid);
                u.addProperty("type", c.role(me.uid));
                u.addProperty("nickname", me.nick);
                u.addProperty("user_status", c.members.containsKey(me.uid) ? 2 : c.applicants.contains(me.uid) ? 1 : 0);
                JsonObject sign = new JsonObject();
                sign.addProperty("isSigned", c.signedToday(me.uid) ? 1 : 0);
                sign.addProperty("days", c.monthDays(me.uid));
                sign.addProperty("rank", signRank(c, me.uid));
                u.add("signInfo", sign);
                JsonObject o = new JsonObject();
                o.add("familyInfo", clanJson(s, st, c));
                o.add("uinfo", u);
                return Reply.ok(o);
            }
        });

        // FamilyApi.loadFamilyMembers / searchFamilyMembers: leader, admins, then members.
        on("family.getFamilyMember", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return members(r, s, st, null); } });
        on("family.searchFamilyMember", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return members(r, s, st, r.get("str", "").trim().toLowerCase()); } });

        // FamilyApi.updateFamilyInfo: one field, by the leader or an admin.
        on("family.updateBaseInfo", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may edit the clan");
                if (r.params.containsKey("familyname")) {
                    String name = r.get("familyname").trim();
                    if (name.isEmpty()) return Reply.fail(CODE_BAD_NAME, "The clan name is empty");
                    ClanStore.Clan other = st.byName(name);
                    if (other != null && other != c) return Reply.fail(CODE_BAD_NAME, "That clan name is taken");
                    c.name = name;
                }
                if (r.params.containsKey("description")) c.description = r.get("description");
                if (r.params.containsKey("notice")) c.notice = r.get("notice");
                return Reply.ok(clanJson(s, st, c));
            }
        });

        // FamilyApi.applyInFamily: {result, msg, toastMsg}. 102: in another clan (isConfirm moves
        // on acceptance), 104: full, else the application waits for the leader or an admin.
        on("family.applyInFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (c.members.containsKey(me.uid)) return Reply.fail(CODE_IN_CLAN, "You are in this clan already");
                ClanStore.Clan mine = st.clanOf(me.uid);
                if (mine != null && mine.owner == me.uid) return Reply.fail(CODE_NOT_ALLOWED, "A leader cannot join another clan");
                if (mine != null && r.getInt("isConfirm", 0) != 1) return Reply.ok(result(IN_OTHER_CLAN, "", ""));
                if (c.members.size() >= ClanStore.MAX_MEMBERS) return Reply.ok(result(FULL, "Clan member full", "The clan is full"));
                if (c.applicants.add(me.uid)) notice(s, c, c.owner, me.uid, 1, me.nick + " applies to join " + c.name);
                return Reply.ok(result(APPLIED, "", ""));
            }
        });

        // FamilyApi.acceptInFamily (operType "1" accept, "0" refuse) by the leader or an admin.
        on("family.acceptInFamily", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may answer");
                int target = r.getInt("targetUid", 0);
                if (c.members.containsKey(target)) return Reply.ok(result(0, "accepted", "Already a member"));
                if (!c.applicants.remove(target)) return Reply.ok(result(0, "expired", "The application is no longer open"));
                if (!"1".equals(r.get("operType"))) {
                    notice(s, c, target, me.uid, 6, c.name + " refused your application");
                    return Reply.ok(result(1, "rejected", ""));
                }
                if (c.members.size() >= ClanStore.MAX_MEMBERS) return Reply.ok(result(0, "full", "The clan is full"));
                st.join(c, target);
                notice(s, c, target, me.uid, 7, "Welcome to " + c.name);
                return Reply.ok(result(1, "accepted", ""));
            }
        });

        // FamilyApi.setFamilyAdmin (operType 1 grant, 0 revoke) by the leader: {targetUid, affected}.
        on("family.setFamilyAdmin", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (c.role(me.uid) != ClanStore.LEADER) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader may set admins");
                int target = r.getInt("targetUid", 0);
                boolean grant = r.getInt("operType", 0) == 1;
                int affected = 0;
                if (c.members.containsKey(target) && target != c.owner) {
                    if (grant && c.admins.size() >= ClanStore.MAX_ADMINS) return Reply.fail(CODE_NOT_ALLOWED, "No more admins allowed");
                    affected = (grant ? c.admins.add(target) : c.admins.remove(target)) ? 1 : 0;
                }
                return Reply.ok(affected(target, affected));
            }
        });

        // FamilyApi.delMember: quitting (oneself, not the leader) or removing a member (the leader
        // anyone, an admin plain members): {targetUid, affected}.
        on("family.delMember", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                int target = r.getInt("targetUid", 0);
                int mine = c.role(me.uid);
                if (target == c.owner) return Reply.fail(CODE_NOT_ALLOWED, "The leader cannot leave the clan");
                if (target != me.uid && mine <= c.role(target)) return Reply.fail(CODE_NOT_ALLOWED, "You may not remove this member");
                int affected = c.members.containsKey(target) ? 1 : 0;
                st.leave(c, target);
                return Reply.ok(affected(target, affected));
            }
        });

        // FamilyApi.signFamily: once a day per member: {result, rank, days}.
        on("family.sign", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (!c.members.containsKey(me.uid)) return Reply.fail(CODE_NOT_ALLOWED, "Only members may sign in");
                if (!st.sign(c, me.uid)) return Reply.fail(CODE_SIGNED, "Already signed in today");
                JsonObject o = new JsonObject();
                o.addProperty("result", 1);
                o.addProperty("rank", signRank(c, me.uid));
                o.addProperty("days", c.monthDays(me.uid));
                return Reply.ok(o);
            }
        });

        // FamilyApi.loadSignRank: {userRankInfo: the caller, list: members by days signed this month}.
        on("family.getSignRank", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                List<Integer> ranked = c.signRank();
                JsonArray list = new JsonArray();
                int from = Math.max(0, r.getInt("from", 0));
                int len = Math.max(0, r.getInt("len", 20));
                for (int i = from; i < ranked.size() && list.size() < len; i++) list.add(signItem(s, c, ranked.get(i)));
                JsonObject o = new JsonObject();
                if (c.members.containsKey(me.uid)) o.add("userRankInfo", signItem(s, c, me.uid));
                o.add("list", list);
                return Reply.ok(o);
            }
        });

        // FamilyApi.loadRichFamilyMembers / loadHotFamilyMembers (type week|month).
        on("family.getRichFamilyMember", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return valueRank(r, me, s, st, true); } });
        on("family.getHotFamilyMember", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return valueRank(r, me, s, st, false); } });

        // FamilyApi.loadRankPage: the first three of the sign, contribution and popularity lists.
        on("family.getRankPage", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                JsonArray sign = new JsonArray();
                for (int uid : c.signRank()) if (sign.size() < 3) sign.add(signItem(s, c, uid));
                JsonObject o = new JsonObject();
                o.add("sign", sign);
                o.add("rich", top(s, c, values(s, c, true), 0, 3));
                o.add("hot", top(s, c, values(s, c, false), 0, 3));
                return Reply.ok(o);
            }
        });

        // FamilyApi.loadFamilySongs: the members' public works newest first (all, best, on top),
        // paged after the work id given: {"user":[singers], "song":[works]}.
        on("family.getFamilySongList", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return songs(r, me, s, st, 0); } });
        on("family.getFamilyEliteSongList", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return songs(r, me, s, st, 1); } });
        on("family.getFamilyStickSongList", new ClanAction() { @Override public Reply run(Req r, Account me, State s, ClanStore st) { return songs(r, me, s, st, 2); } });

        // FamilyApi.setFamilySongStatus (operType 0 off top, 1 on top, 3 best, 4 not best), by
        // the leader or an admin: {affected, sid}.
        on("family.setFamilySongStauts", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
                ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
                if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
                if (c.role(me.uid) < ClanStore.ADMIN) return Reply.fail(CODE_NOT_ALLOWED, "Only the leader and admins may do this");
                int sid = r.getInt("sid", 0);
                JsonObject w = FeedRoutes.find(s, sid);
                if (w == null || !c.members.containsKey(State.intOf(w, "uid", 0))) return Reply.fail(FeedRoutes.CODE_NO_WORK, "This work has been deleted");
                boolean changed;
                switch (r.getInt("operType", -1)) {
                    case 0: changed = c.stick.remove(sid); break;
                    case 1: changed = c.stick.add(sid); break;
                    case 3: changed = c.elite.add(sid); break;
                    case 4: changed = c.elite.remove(sid); break;
                    default: return AccountRoutes.badParam("operType");
                }
                JsonObject o = new JsonObject();
                o.addProperty("affected", changed ? 1 : 0);
                o.addProperty("sid", sid);
                return Reply.ok(o);
            }
        });

        // FamilyApi.loadActivityList: banners of the clan tab, the running activities marked "clan".
        on("family.getActivityList", new ClanAction() {
            @Override
            public Reply run(Req r, Account me, State s, ClanStore st) {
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

    // ---------------------------------------------------------------- helpers

    static int score(ClanStore.Clan c, boolean month) {
        return (month ? c.monthBase : c.weekBase) + 10 * c.signsWithin(month ? 30 : 7);
    }

    static int signRank(ClanStore.Clan c, int uid) {
        int i = c.signRank().indexOf(uid);
        return i < 0 ? -1 : i + 1;
    }

    private static JsonObject result(int result, String msg, String toast) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        o.addProperty("toastMsg", toast);
        return o;
    }

    private static JsonObject affected(int target, int affected) {
        JsonObject o = new JsonObject();
        o.addProperty("targetUid", target);
        o.addProperty("affected", affected);
        return o;
    }

    /**
     * A clan line (IM type 94) for uid through MsgStore, about the user from (ClanMsgItem sub types:
     * 1 an application, 6 refused, 7 accepted).
     */
    private static void notice(State s, ClanStore.Clan c, int to, int from, int subType, String body) {
        MsgStore store = MsgStore.of(s);
        JsonObject info = store.userInfo(from);
        JsonObject clan = new JsonObject();
        clan.addProperty("fid", c.fid);
        clan.addProperty("name", c.name);
        info.addProperty("subType", subType);
        info.add("clan", clan);
        store.post(to, MsgStore.TYPE_CLAN, from, body, info);
    }

    private static JsonArray page(State s, ClanStore st, Req r, List<ClanStore.Clan> list, boolean month) {
        int from = Math.max(0, r.getInt("from", 0));
        int len = Math.max(0, r.getInt("len", 20));
        JsonArray out = new JsonArray();
        for (int i = from; i < list.size() && out.size() < len; i++) {
            JsonObject o = clanJson(s, st, list.get(i));
            o.addProperty("rank_score", score(list.get(i), month));
            out.add(o);
        }
        return out;
    }

    /** The members' public works, newest first. */
    private static List<JsonObject> works(State s, ClanStore.Clan c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : State.array(s.seed, "works")) {
            JsonObject w = e.getAsJsonObject();
            if (!c.members.containsKey(State.intOf(w, "uid", 0))) continue;
            if (State.intOf(w, "deleted", 0) == 1 || State.intOf(w, "privacy", 0) == 1) continue;
            if (s.account(State.intOf(w, "uid", 0)) == null) continue;
            out.add(w);
        }
        out.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byAge = Integer.compare(State.intOf(a, "minutes_ago", 0), State.intOf(b, "minutes_ago", 0));
                return byAge != 0 ? byAge : Integer.compare(State.intOf(b, "id", 0), State.intOf(a, "id", 0));
            }
        });
        return out;
    }

    /** A clan as Clan.parseFromJson reads it; counts come from its members and their works. */
    static JsonObject clanJson(State s, ClanStore st, ClanStore.Clan c) {
        List<JsonObject> works = works(s, c);
        int lastSid = 0;
        for (JsonObject w : works) lastSid = Math.max(lastSid, State.intOf(w, "id", 0));
        int score = score(c, true);
        JsonObject o = new JsonObject();
        o.addProperty("fid", c.fid);
        o.addProperty("familyname", c.name);
        o.addProperty("avatar", "");
        o.addProperty("description", c.description);
        o.addProperty("notice", c.notice);
        o.addProperty("status", 0);
        o.addProperty("song_num", works.size());
        o.addProperty("member_num", c.members.size());
        o.addProperty("admin_num", c.admins.size() + 1);
        o.addProperty("top_set_num", c.stick.size());
        o.addProperty("create_time", c.created);
        o.addProperty("rank_score", score(c, false));
        o.addProperty("last_sid", lastSid);
        JsonObject level = new JsonObject();
        level.addProperty("score", score);
        level.addProperty("level", 1 + score / 1000);
        level.addProperty("low_score", score / 1000 * 1000);
        level.addProperty("high_score", (score / 1000 + 1) * 1000);
        level.addProperty("max_member_num", ClanStore.MAX_MEMBERS);
        level.addProperty("max_vice_admin_num", ClanStore.MAX_ADMINS);
        o.add("levelInfo", level);
        List<ClanStore.Clan> all = new ArrayList<>(st.clans.values());
        all.sort(Comparator.comparingInt(new ToIntFunction<ClanStore.Clan>() { @Override public int applyAsInt(ClanStore.Clan x) { return score(x, false); } }).reversed());
        JsonObject rank = new JsonObject();
        rank.addProperty("rank", all.indexOf(c) + 1);
        rank.addProperty("rank_score", score(c, false));
        o.add("familyRank", rank);
        return o;
    }

    private static Reply members(Req r, State s, ClanStore st, String str) {
        ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
        if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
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
            JsonObject o = new JsonObject();
            o.addProperty("fid", c.fid);
            o.addProperty("uid", uid);
            o.addProperty("type", c.role(uid));
            o.addProperty("status", 0);
            o.addProperty("add_time", c.members.get(uid));
            o.addProperty("nick", a.nick);
            o.addProperty("headImg", a.headImg);
            o.addProperty("singerLv", a.singerLv);
            out.add(o);
        }
        return Reply.ok(out);
    }

    private static JsonObject signItem(State s, ClanStore.Clan c, int uid) {
        JsonObject o = s.userJson(s.account(uid), false);
        o.addProperty("days", c.monthDays(uid));
        o.addProperty("rank", signRank(c, uid));
        o.addProperty("isSigned", c.signedToday(uid) ? 1 : 0);
        return o;
    }

    /** uid -> contribution (gifts given) or popularity (listens of their works), members only. */
    private static Map<Integer, Integer> values(State s, ClanStore.Clan c, boolean rich) {
        Map<Integer, Integer> v = new java.util.LinkedHashMap<>();
        for (int uid : c.members.keySet()) v.put(uid, 0);
        if (rich) {
            for (JsonElement e : State.array(s.seed, "contributions")) {
                JsonObject g = e.getAsJsonObject();
                v.computeIfPresent(State.intOf(g, "from", 0), new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer k, Integer n) { return n + State.intOf(g, "value", 0); } });
            }
        } else {
            for (JsonObject w : works(s, c)) v.computeIfPresent(State.intOf(w, "uid", 0), new BiFunction<Integer, Integer, Integer>() { @Override public Integer apply(Integer k, Integer n) { return n + State.intOf(w, "listenCount", 0); } });
        }
        return v;
    }

    /** Members with a value above 0, highest first, as {user..., value, rank}. */
    private static JsonArray top(State s, ClanStore.Clan c, Map<Integer, Integer> v, int from, int len) {
        List<Integer> order = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : v.entrySet()) if (e.getValue() > 0) order.add(e.getKey());
        order.sort(new Comparator<Integer>() { @Override public int compare(Integer a, Integer b) { return Integer.compare(v.get(b), v.get(a)); } });
        JsonArray out = new JsonArray();
        for (int i = from; i < order.size() && out.size() < len; i++) {
            JsonObject o = s.userJson(s.account(order.get(i)), false);
            o.addProperty("value", v.get(order.get(i)));
            o.addProperty("rank", i + 1);
            out.add(o);
        }
        return out;
    }

    private static Reply valueRank(Req r, Account me, State s, ClanStore st, boolean rich) {
        ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
        if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
        Map<Integer, Integer> v = values(s, c, rich);
        JsonArray all = top(s, c, v, 0, Integer.MAX_VALUE);
        JsonObject o = new JsonObject();
        if (c.members.containsKey(me.uid)) {
            JsonObject mine = s.userJson(me, false);
            mine.addProperty("value", v.get(me.uid));
            mine.addProperty("rank", -1);
            for (JsonElement e : all) if (State.intOf(e.getAsJsonObject(), "uid", 0) == me.uid) mine = e.getAsJsonObject();
            o.add("userRankInfo", mine);
        }
        o.add("list", top(s, c, v, Math.max(0, r.getInt("from", 0)), Math.max(0, r.getInt("len", 20))));
        return Reply.ok(o);
    }

    private static Reply songs(Req r, Account me, State s, ClanStore st, int which) {
        ClanStore.Clan c = st.clans.get(r.getInt("fid", 0));
        if (c == null) return Reply.fail(CODE_NO_CLAN, "No such clan");
        List<JsonObject> works = new ArrayList<>();
        for (JsonObject w : works(s, c)) {
            int id = State.intOf(w, "id", 0);
            if (which == 0 || (which == 1 && c.elite.contains(id)) || (which == 2 && c.stick.contains(id))) works.add(w);
        }
        int after = r.getInt("id", 0);
        int from = 0;
        if (after != 0) {
            from = works.size();
            for (int i = 0; i < works.size(); i++) if (State.intOf(works.get(i), "id", 0) == after) from = i + 1;
        }
        int qty = Math.max(0, r.getInt("qty", 10));
        long now = System.currentTimeMillis() / 1000;
        JsonArray songs = new JsonArray();
        JsonArray users = new JsonArray();
        List<Integer> singers = new ArrayList<>();
        for (int i = from; i < works.size() && songs.size() < qty; i++) {
            JsonObject w = works.get(i);
            JsonObject o = FeedRoutes.work(r, w, now);
            o.addProperty("family_stick_flag", c.stick.contains(State.intOf(w, "id", 0)) ? 1 : 0);
            o.addProperty("family_elite_flag", c.elite.contains(State.intOf(w, "id", 0)) ? 1 : 0);
            songs.add(o);
            Account singer = s.account(State.intOf(w, "uid", 0));
            if (!singers.contains(singer.uid)) {
                singers.add(singer.uid);
                users.add(s.userJson(singer, singer == me));
            }
        }
        JsonObject o = new JsonObject();
        o.add("user", users);
        o.add("song", songs);
        return Reply.ok(o);
    }
}
