// Stands in for the backend's user and relation actions on index.php: own profile
// (GetMyselfInfo), other users (GetUserInfo, single and multi), profile edits (UpdateBaseInfo,
// UploadHeadPhoto), the profile album (UploadAlbumPhoto, GetAlbumPhoto, DeleteAlbumPhoto), room
// status (KTV.userstatus), follows/fans/friends/blacklist, the sign-up talent recommendation
// (getTalentUser, FocusInReg) and the message-notification switches.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class AccountRoutes {

    /** response_status.code for a uid/token pair that names no open session. */
    static final int CODE_BAD_TOKEN = 10001;
    /** response_status.code for a request missing or mangling a field. */
    static final int CODE_BAD_PARAM = 10002;
    /** response_status.code for an unknown user. */
    static final int CODE_NO_USER = 10004;
    /** response_status.code FriendManager answers with the remove-from-blacklist dialog. */
    static final int CODE_IN_BLACKLIST = 20001;

    private AccountRoutes() {
    }

    /** The logged-in account named by the uid field uidKey and "token", or null. */
    static Account auth(Req r, String uidKey) {
        return Backend.state().checkToken(r.getInt(uidKey, 0), r.get("token"));
    }

    /** A request of a signed-in user (uid and token), answered under the state's lock. */
    interface SignedIn {
        Reply run(Req r, Account me, State s) throws Exception;
    }

    /** Registers an action that only a signed-in user may call; others get badToken. */
    static void signedIn(String action, SignedIn a) {
        Backend.action(action, new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                State s = Backend.state();
                synchronized (s) {
                    return a.run(r, me, s);
                }
            }
        });
    }

    static Reply badToken() {
        return Reply.fail(CODE_BAD_TOKEN, "Your login has expired, please log in again");
    }

    static Reply badParam(String what) {
        return Reply.fail(CODE_BAD_PARAM, what);
    }

    static void register() {
        Backend.action("GetMyselfInfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(Backend.state().userJson(me, true));
            }
        });

        // UserInfoManager.requestUserInfo (uid = the user looked at, selfUid = me) and
        // fetchUserInfos (multi=1, uid = "1,2,3": response_data is an array of the known ones).
        Backend.action("GetUserInfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "selfUid");
                if (me == null) return badToken();
                State s = Backend.state();
                if ("1".equals(r.get("multi"))) {
                    JsonArray list = new JsonArray();
                    for (int uid : State.parseUids(r.get("uid"))) {
                        Account a = s.account(uid);
                        if (a != null) list.add(s.userJson(a, a == me));
                    }
                    return Reply.ok(list);
                }
                Account a = s.account(r.getInt("uid", 0));
                if (a == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                return Reply.ok(s.userJson(a, a == me));
            }
        });

        // BaseInfoUpdater (GET: nick, sex, zone|countryZone, birthday) and UpdateBaseInfoTask (POST:
        // one of nick, sex, zone, countryZone, sign, birthday). response_data true on success.
        Backend.action("UpdateBaseInfo", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return updateBaseInfo(me, r);
            }
        });

        // PortraitUploadTask: multipart file part "photo"; response_data is the new head-image URL.
        Backend.action("UploadHeadPhoto", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                Req.FilePart photo = r.files.get("photo");
                if (photo == null || photo.bytes.length == 0) return badParam("No photo uploaded");
                String type = photo.contentType == null || photo.contentType.startsWith("multipart") ? "image/jpeg" : photo.contentType;
                String path = Backend.state().putFile("head/" + me.uid + "_" + System.currentTimeMillis() + ".jpg", type, photo.bytes);
                String url = Backend.staticUrl(r, path);
                synchronized (Backend.state()) {
                    me.headImg = url;
                }
                return Reply.ok(url);
            }
        });

        // AlbumPhotoUploadTask: file part "photo"; response_data {id, url}.
        Backend.action("UploadAlbumPhoto", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                Req.FilePart photo = r.files.get("photo");
                if (photo == null || photo.bytes.length == 0) return badParam("No photo uploaded");
                State s = Backend.state();
                int id = s.nextPhotoId();
                String path = s.putFile("album/" + me.uid + "_" + id + ".jpg", "image/jpeg", photo.bytes);
                long now = System.currentTimeMillis() / 1000;
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                p.addProperty("uid", me.uid);
                p.addProperty("url", Backend.staticUrl(r, path));
                p.addProperty("create_at", now);
                p.addProperty("delete_at", 0);
                p.addProperty("modify", now);
                synchronized (s) {
                    me.album.add(p);
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("url", p.get("url").getAsString());
                return Reply.ok(o);
            }
        });

        // GetAlbumPhoto: uid's album, newest first, from start (qty photos, all when absent).
        Backend.action("GetAlbumPhoto", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (auth(r, "selfUid") == null) return badToken();
                PeopleRoutes.store(); // the seed albums come in with the people store
                State s = Backend.state();
                Account owner = s.account(r.getInt("uid", 0));
                if (owner == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                JsonArray page = new JsonArray();
                synchronized (s) {
                    int start = Math.max(0, r.getInt("start", 0));
                    int qty = r.getInt("qty", owner.album.size());
                    for (int i = owner.album.size() - 1 - start; i >= 0 && page.size() < qty; i--) {
                        page.add(owner.album.get(i).deepCopy());
                    }
                }
                return Reply.ok(page);
            }
        });

        // DeleteAlbumPhotoTask: pid = photo id; response_data true when it was mine.
        Backend.action("DeleteAlbumPhoto", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                int pid = r.getInt("pid", 0);
                synchronized (Backend.state()) {
                    return Reply.ok(me.album.removeIf(new Predicate<JsonObject>() { @Override public boolean test(JsonObject p) { return p.get("id").getAsInt() == pid; } }));
                }
            }
        });

        // UserInfoManager.refreshKtvStatus: status 1 with roominfo when userid owns a room (seed
        // section "rooms", entries with "owner"), else status 0.
        Backend.action("KTV.userstatus", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (auth(r, "uid") == null) return badToken();
                int userId = r.getInt("userid", 0);
                JsonObject o = new JsonObject();
                o.addProperty("status", 0);
                for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
                    JsonObject room = e.getAsJsonObject();
                    if (State.intOf(room, "owner", 0) == userId) {
                        o.addProperty("status", 1);
                        o.add("roominfo", room.deepCopy());
                        break;
                    }
                }
                return Reply.ok(o);
            }
        });

        // TalentRecommendManager.requestTalentUsers: users to follow after sign-up. fb_talents =
        // my Facebook friends who have accounts, talents = accounts marked as talents; neither
        // holds me or anyone I already follow.
        Backend.action("getTalentUser", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                State s = Backend.state();
                JsonArray fb = new JsonArray();
                List<Integer> seen = new ArrayList<>();
                for (String[] f : me.fbFriends) {
                    Account a = s.findByFbId(f[0]);
                    if (a != null && a != me && !s.isFollowing(me.uid, a.uid) && !seen.contains(a.uid)) {
                        fb.add(s.userJson(a, false));
                        seen.add(a.uid);
                    }
                }
                JsonArray talents = new JsonArray();
                for (Account a : s.accounts()) {
                    if (a.talent && a != me && !s.isFollowing(me.uid, a.uid) && !seen.contains(a.uid)) {
                        talents.add(s.userJson(a, false));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("fb_talents", fb);
                o.add("talents", talents);
                return Reply.ok(o);
            }
        });

        // FriendManager.requestFocusInReg: follow several (singerUids "1,2,3"); star_uids is a
        // JSON array written as a string, holding the uids newly followed.
        Backend.action("FocusInReg", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                State s = Backend.state();
                JsonArray done = new JsonArray();
                for (int uid : State.parseUids(r.get("singerUids"))) {
                    if (s.account(uid) != null && !s.isBlacked(me.uid, uid) && !s.isBlacked(uid, me.uid) && s.follow(me.uid, uid)) {
                        done.add(uid);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                o.addProperty("star_uids", done.toString());
                return Reply.ok(o);
            }
        });

        // FriendManager.requestFocus: {"result":true,"type":1 when the follow is mutual}.
        Backend.Route focus = new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                State s = Backend.state();
                int singer = r.getInt("singerUid", 0);
                if (s.account(singer) == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                if (singer == me.uid) return badParam("You cannot follow yourself");
                if (s.isBlacked(me.uid, singer)) return Reply.fail(CODE_IN_BLACKLIST, "This user is in your blacklist. Remove from blacklist?");
                if (s.isBlacked(singer, me.uid)) return badParam("This user does not accept your follow");
                s.follow(me.uid, singer);
                JsonObject o = new JsonObject();
                o.addProperty("result", true);
                o.addProperty("type", s.isFollowing(singer, me.uid) ? 1 : 0);
                return Reply.ok(o);
            }
        };
        Backend.action("FocusExt", focus);
        Backend.action("Focus", focus);

        // FriendManager.requestUnfocus: response_data true when the follow existed.
        Backend.action("UnFocus", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(Backend.state().unfollow(me.uid, r.getInt("singerUid", 0)));
            }
        });

        // FriendManager lists: response_data = ["uid", ...] (strings).
        Backend.action("GetFocusList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(State.uidStrings(Backend.state().focusList(me.uid)));
            }
        });
        Backend.action("GetFanList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(State.uidStrings(Backend.state().fanList(me.uid)));
            }
        });
        Backend.action("GetFriendList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(State.uidStrings(Backend.state().friendList(me.uid)));
            }
        });
        // Whole list, or a page when start/qty are given.
        Backend.action("GetBlackList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                List<Integer> all = Backend.state().blackList(me.uid);
                int start = Math.max(0, r.getInt("start", 0));
                int qty = r.getInt("qty", all.size());
                List<Integer> page = start >= all.size() ? new ArrayList<>() : all.subList(start, Math.min(all.size(), start + Math.max(0, qty)));
                return Reply.ok(State.uidStrings(page));
            }
        });
        Backend.action("AddBlackList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                int peer = r.getInt("peerUid", 0);
                if (Backend.state().account(peer) == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                if (peer == me.uid) return badParam("You cannot block yourself");
                Backend.state().black(me.uid, peer);
                return Reply.ok(true);
            }
        });
        Backend.action("DelBlackList", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                return Reply.ok(Backend.state().unblack(me.uid, r.getInt("peerUid", 0)));
            }
        });

        // MsgNotifyManager: a bit set per user; oper 0 toggles the bits of flag, others set them
        // (the same rule the app applies locally after response_data 1).
        Backend.action("msg.getMsgButton", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                JsonObject o = new JsonObject();
                o.addProperty("flag", me.msgFlags);
                return Reply.ok(o);
            }
        });
        Backend.action("msg.setMsgButton", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                Account me = auth(r, "uid");
                if (me == null) return badToken();
                int flag = r.getInt("flag", 0);
                synchronized (Backend.state()) {
                    if (r.getInt("oper", 0) == 0) me.msgFlags ^= flag;
                    else me.msgFlags |= flag;
                }
                return Reply.ok(new JsonPrimitive(1));
            }
        });
    }

    private static Reply updateBaseInfo(Account me, Req r) {
        State s = Backend.state();
        boolean any = false;
        String nick = r.get("nick");
        if (nick != null) {
            nick = nick.trim();
            if (nick.isEmpty() || nick.length() > 30) return badParam("Nickname must be 1 to 30 characters");
            any = true;
        }
        Integer sex = null;
        if (r.get("sex") != null) {
            sex = r.getInt("sex", -1);
            if (sex != 0 && sex != 1) return badParam("Unknown gender");
            any = true;
        }
        Integer zone = null;
        if (r.get("zone") != null) {
            zone = r.getInt("zone", -1);
            if (s.zone(zone) == null) return badParam("Unknown zone");
            any = true;
        }
        Integer country = null;
        if (r.get("countryZone") != null) {
            country = r.getInt("countryZone", -1);
            if (s.countryByCode(country) == null) return badParam("Unknown country");
            any = true;
        }
        String birthday = r.get("birthday");
        if (birthday != null) {
            birthday = birthday.trim();
            if (!birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) return badParam("Birthday must be year-month-day");
            any = true;
        }
        String sign = r.get("sign");
        if (sign != null) {
            if (sign.length() > 140) return badParam("Signature is too long");
            any = true;
        }
        if (!any) return badParam("Nothing to update");
        synchronized (s) {
            if (nick != null) me.nick = nick;
            if (sex != null) me.sex = sex;
            if (zone != null) me.zoneId = zone;
            if (country != null) me.countryZone = country;
            if (birthday != null) me.birthday = birthday;
            if (sign != null) me.sign = sign;
            if (nick != null) me.needGuide = false;
        }
        return Reply.ok(true);
    }
}
