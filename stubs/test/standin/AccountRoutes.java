// Stands in for the backend's user and relation actions on index.php: profiles and their edits,
// the profile album, follows/fans/friends/blacklist, the sign-up talent recommendation and the
// message-notification switch.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class AccountRoutes implements Backend.Route {

    /** response_status.code for a uid/token pair that names no open session. */
    static final int CODE_BAD_TOKEN = 10001;
    /** response_status.code for a request missing or mangling a field. */
    static final int CODE_BAD_PARAM = 10002;
    /** response_status.code for an unknown user. */
    static final int CODE_NO_USER = 10004;
    /** response_status.code FriendManager answers with the remove-from-blacklist dialog. */
    static final int CODE_IN_BLACKLIST = 20001;

    private static final String ACTIONS = " GetMyselfInfo GetUserInfo UpdateBaseInfo UploadHeadPhoto UploadAlbumPhoto GetAlbumPhoto"
            + " DeleteAlbumPhoto getTalentUser FocusInReg FocusExt Focus UnFocus GetFocusList GetFanList GetFriendList GetBlackList"
            + " AddBlackList DelBlackList msg.setMsgButton ";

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
        Backend.handler(new AccountRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String action = r.key();
        if (!State.among(ACTIONS, action)) return null;
        Account me = auth(r, action.equals("GetUserInfo") || action.equals("GetAlbumPhoto") ? "selfUid" : "uid");
        if (me == null) return badToken();
        State s = Backend.state();
        switch (action) {
            case "GetMyselfInfo":
                return Reply.ok(s.userJson(me, true));
            // UserInfoManager.requestUserInfo (uid, selfUid = me) and fetchUserInfos (multi=1, uid = "1,2,3").
            case "GetUserInfo": {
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

            // BaseInfoUpdater and UpdateBaseInfoTask (nick, sex, zone, countryZone, sign, birthday).
            case "UpdateBaseInfo": {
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

            // PortraitUploadTask: multipart file part "photo"; response_data is the new head-image URL.
            case "UploadHeadPhoto": {
                Req.FilePart photo = r.files.get("photo");
                if (photo == null || photo.bytes.length == 0) return badParam("No photo uploaded");
                String type = photo.contentType == null || photo.contentType.startsWith("multipart") ? "image/jpeg" : photo.contentType;
                String path = s.putFile("head/" + me.uid + "_" + System.currentTimeMillis() + ".jpg", type, photo.bytes);
                String url = Backend.staticUrl(r, path);
                synchronized (s) {
                    me.headImg = url;
                }
                return Reply.ok(url);
            }

            // AlbumPhotoUploadTask: file part "photo"; response_data {id, url}.
            case "UploadAlbumPhoto": {
                Req.FilePart photo = r.files.get("photo");
                if (photo == null || photo.bytes.length == 0) return badParam("No photo uploaded");
                int id = s.nextPhotoId();
                String path = s.putFile("album/" + me.uid + "_" + id + ".jpg", "image/jpeg", photo.bytes);
                long now = System.currentTimeMillis() / 1000;
                JsonObject p = State.obj("id", id, "uid", me.uid, "url", Backend.staticUrl(r, path), "create_at", now, "delete_at", 0, "modify", now);
                synchronized (s) {
                    me.album.add(p);
                }
                return Reply.ok(State.obj("id", id, "url", p.get("url").getAsString()));
            }

            // GetAlbumPhoto: uid's album, newest first, from start (qty photos, all when absent).
            case "GetAlbumPhoto": {
                PeopleRoutes.store(); // the seed albums come in with the people store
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

            // DeleteAlbumPhotoTask: pid = photo id; response_data true when it was mine.
            case "DeleteAlbumPhoto": {
                int pid = r.getInt("pid", 0);
                synchronized (s) {
                    return Reply.ok(me.album.removeIf(new Predicate<JsonObject>() { @Override public boolean test(JsonObject p) { return p.get("id").getAsInt() == pid; } }));
                }
            }

            // TalentRecommendManager.requestTalentUsers: my Facebook friends and the talents not followed yet.
            case "getTalentUser": {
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
                return Reply.ok(State.obj("fb_talents", fb, "talents", talents));
            }

            // FriendManager.requestFocusInReg (singerUids "1,2,3"): star_uids, a JSON array as a string.
            case "FocusInReg": {
                JsonArray done = new JsonArray();
                for (int uid : State.parseUids(r.get("singerUids"))) {
                    if (s.account(uid) != null && !s.isBlacked(me.uid, uid) && !s.isBlacked(uid, me.uid) && s.follow(me.uid, uid)) {
                        done.add(uid);
                    }
                }
                return Reply.ok(State.obj("result", true, "star_uids", done.toString()));
            }

            // FriendManager.requestFocus: {"result":true,"type":1 when the follow is mutual}.
            case "FocusExt":
            case "Focus": {
                int singer = r.getInt("singerUid", 0);
                if (s.account(singer) == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                if (singer == me.uid) return badParam("You cannot follow yourself");
                if (s.isBlacked(me.uid, singer)) return Reply.fail(CODE_IN_BLACKLIST, "This user is in your blacklist. Remove from blacklist?");
                if (s.isBlacked(singer, me.uid)) return badParam("This user does not accept your follow");
                s.follow(me.uid, singer);
                return Reply.ok(State.obj("result", true, "type", s.isFollowing(singer, me.uid) ? 1 : 0));
            }

            // FriendManager.requestUnfocus: response_data true when the follow existed.
            case "UnFocus":
                return Reply.ok(s.unfollow(me.uid, r.getInt("singerUid", 0)));

            // FriendManager lists: response_data = ["uid", ...] (strings).
            case "GetFocusList":
                return Reply.ok(State.uidStrings(s.focusList(me.uid)));
            case "GetFanList":
                return Reply.ok(State.uidStrings(s.fanList(me.uid)));
            case "GetFriendList":
                return Reply.ok(State.uidStrings(s.friendList(me.uid)));
            // Whole list, or a page when start/qty are given.
            case "GetBlackList": {
                List<Integer> all = s.blackList(me.uid);
                int start = Math.max(0, r.getInt("start", 0));
                int qty = r.getInt("qty", all.size());
                List<Integer> page = start >= all.size() ? new ArrayList<>() : all.subList(start, Math.min(all.size(), start + Math.max(0, qty)));
                return Reply.ok(State.uidStrings(page));
            }
            case "AddBlackList": {
                int peer = r.getInt("peerUid", 0);
                if (s.account(peer) == null) return Reply.fail(CODE_NO_USER, "User does not exist");
                if (peer == me.uid) return badParam("You cannot block yourself");
                s.black(me.uid, peer);
                return Reply.ok(true);
            }
            case "DelBlackList":
                return Reply.ok(s.unblack(me.uid, r.getInt("peerUid", 0)));

            // MsgNotifyManager.setMsgButton: oper 0 clears the bits of flag, others set them.
            default: {
                int flag = r.getInt("flag", 0);
                synchronized (s) {
                    if (r.getInt("oper", 0) == 0) me.msgFlags &= ~flag;
                    else me.msgFlags |= flag;
                }
                return Reply.ok(new JsonPrimitive(1));
            }
        }
    }
}
