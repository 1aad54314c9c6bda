// Stands in for the backend's legacy account scripts under /api/*.php ({"rescode":N,...} answers):
// phone binding, registration and password reset by an Account Kit token, Facebook binding and
// friend finding by Facebook or by phone contacts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.facebook.internal.LocalIdentity;

final class PhoneRoutes implements Backend.Route {

    private PhoneRoutes() {
    }

    static void register() {
        Backend.handler(new PhoneRoutes());
    }

    /**
     * The "+cc-local" mobile of a request: "mobile" (or "bind_mobile"), or "phone_num" plus the
     * country "code" as Account Kit hands them over; null when absent or malformed.
     */
    private static String mobileOf(Req r) {
        String m = r.has("mobile") ? r.get("mobile") : r.get("bind_mobile");
        if (m == null && r.has("phone_num")) m = "+" + State.digits(r.get("code", "")) + "-" + r.get("phone_num");
        String[] parts = State.splitMobile(m);
        return parts == null ? null : "+" + parts[0] + "-" + parts[1];
    }

    /** A password field as the app sends it: SHA-1 hex (40 hex digits), lower-cased. */
    private static String passwordOf(Req r, String key) {
        String p = r.get(key);
        if (p == null || !p.trim().matches("[0-9a-fA-F]{40}")) return null;
        return p.trim().toLowerCase();
    }

    @Override
    public Reply handle(Req r) throws Exception {
        State s = Backend.state();
        switch (r.path) {
            // BindPhoneActivity2: binds a phone verified by Account Kit. 404 = another account's phone.
            case "/api/bind_mobile_by_account_kit.php": {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return Reply.rescode(401);
                String mobile = mobileOf(r);
                String hash = passwordOf(r, "bind_passwd");
                if (mobile == null || hash == null) return Reply.rescode(400);
                if (!r.has("account_kit_token")) return Reply.rescode(403);
                synchronized (s) {
                    Account owner = s.findByMobile(mobile);
                    if (owner != null && owner != me) return Reply.rescode(404);
                    String[] parts = State.splitMobile(mobile);
                    me.countryCode = Integer.parseInt(parts[0]);
                    me.phone = parts[1];
                    me.passwordHash = hash;
                }
                return Reply.rescode(200);
            }

            // RegisterActivity2 (mobile, passwd, account_kit_token, nick, ...). 404 = registered already.
            case "/api/register_user_by_account_kit.php": {
                if (!r.has("account_kit_token")) return Reply.rescode(400);
                String mobile = mobileOf(r);
                String hash = passwordOf(r, "passwd");
                if (mobile == null || hash == null) return Reply.rescode(400);
                Account a;
                synchronized (s) {
                    if (s.findByMobile(mobile) != null) return Reply.rescode(404);
                    String[] parts = State.splitMobile(mobile);
                    a = s.createAccount();
                    a.countryCode = Integer.parseInt(parts[0]);
                    a.phone = parts[1];
                    a.passwordHash = hash;
                    a.nick = r.get("nick", "");
                    a.sex = r.getInt("sex", 0) == 1 ? 1 : 0;
                    a.birthday = r.get("birthday", "");
                    if (s.zone(r.getInt("zone", 0)) != null) a.zoneId = r.getInt("zone", 0);
                    a.needGuide = true;
                }
                return Reply.rescode(200, State.obj("uid", a.uid, "mobile", a.mobile()));
            }

            // FindPasswordActivity (mobile, passwd, account_kit_token). 404 = no account has this phone.
            case "/api/update_passwd_by_account_kit.php": {
                if (!r.has("account_kit_token")) return Reply.rescode(400);
                String mobile = mobileOf(r);
                String hash = passwordOf(r, "passwd");
                if (mobile == null || hash == null) return Reply.rescode(400);
                synchronized (s) {
                    Account a = s.findByMobile(mobile);
                    if (a == null) return Reply.rescode(404);
                    a.passwordHash = hash;
                    // a new password ends the sessions opened with the old one
                    s.closeSession(a);
                }
                return Reply.rescode(200);
            }

            // FacebookFriendsHelper.requestBindFacebook: 302 = another account's, 403 = not that user's token.
            case "/api/bind_facebook.php": {
                Account me = AccountRoutes.auth(r, "uid");
                if (me == null) return Reply.rescode(401);
                String fbId = r.get("fb_id");
                if (fbId == null || fbId.isEmpty()) return Reply.rescode(400);
                String fbName = LocalIdentity.nameOf(r.get("fb_token"));
                if (fbName == null || !LocalIdentity.idFor(fbName).equals(fbId)) return Reply.rescode(403);
                synchronized (s) {
                    Account owner = s.findByFbId(fbId);
                    if (owner != null && owner != me) return Reply.rescode(302);
                    me.fbId = fbId;
                    me.fbToken = r.get("fb_token");
                    me.fbTokenExpired = false;
                    me.fbName = fbName;
                }
                return Reply.rescode(200);
            }

            // FacebookFriendsHelper.requestFbFriends: the friends of uid's (or fb_token's) Facebook identity;
            // 408 while Facebook refuses the token kept for it.
            case "/api/get_friend_by_fb.php": {
                Account me = s.findByFbToken(r.get("fb_token"));
                if (me == null) me = s.account(r.getInt("uid", 0));
                if (me == null || me.fbId == null) return Reply.rescode(404);
                if (me.fbTokenExpired) return Reply.rescode(408);
                JsonArray friends = new JsonArray();
                for (String[] f : me.fbFriends) {
                    Account a = s.findByFbId(f[0]);
                    JsonObject o = State.obj("fb_name", f[1], "rc_user", a != null);
                    if (a != null) o.addProperty("uid", a.uid);
                    friends.add(o);
                }
                return Reply.rescode(200, State.obj("uid", me.uid, "fb_name", me.fbName == null ? "" : me.fbName, "total", friends.size(), "fb_friends", friends));
            }

            // FriendFinder.findFriendsByMobile (mobiles = JSON [{mobile, uname}] from the contacts).
            case "/api/get_friend_by_mobile.php": {
                JsonArray contacts;
                try {
                    contacts = JsonParser.parseString(r.get("mobiles", "")).getAsJsonArray();
                } catch (RuntimeException e) {
                    return Reply.rescode(400);
                }
                int self = r.getInt("uid", 0);
                JsonArray out = new JsonArray();
                for (JsonElement e : contacts) {
                    JsonObject c = e.getAsJsonObject();
                    String mobile = State.strOf(c, "mobile", "");
                    Account a = s.findByMobile(mobile);
                    if (a != null && a.uid == self) continue;
                    JsonObject o = State.obj("uname", State.strOf(c, "uname", ""), "mobile", mobile, "rc_user", a != null);
                    if (a != null) o.addProperty("uid", a.uid);
                    out.add(o);
                }
                return Reply.rescode(200, State.obj("uid", self, "mobile_friends", out));
            }
            default:
                return null;
        }
    }
}
