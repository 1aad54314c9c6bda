// Stands in for the avatar. REST service (/v1/user/...): the dress-up avatar of a user, created
// once with a gender and a sign, read by uid (AvatarUserInfo fields), with its sign and its
// show/hide flag editable.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AvatarRoutes {

    private AvatarRoutes() {
    }

    static void register() {
        // AvatarApi.getUserInfo: response_data = the avatar, or null when uid has none yet
        // (AvatarActivity then sends its owner to AvatarChooseSexActivity).
        Backend.v1Avatar("user/uinfo", r -> {
            if (AccountRoutes.auth(r, "selfUid") == null) return AccountRoutes.badToken();
            Account a = Backend.state().account(r.getInt("uid", 0));
            if (a == null) return Reply.fail(AccountRoutes.CODE_NO_USER, "User does not exist");
            synchronized (Backend.state()) {
                if (a.avatar == null) return Reply.ok((JsonObject) null);
                JsonObject o = a.avatar.deepCopy();
                o.addProperty("uid", a.uid);
                JsonObject wallet = o.has("wallet") ? o.getAsJsonObject("wallet") : new JsonObject();
                wallet.addProperty("balance", a.coin);
                o.add("wallet", wallet);
                return Reply.ok(o);
            }
        });

        // AvatarApi.createUser (gender 0 female / 1 male, sign): response_data true.
        Backend.v1Avatar("user/create", r -> {
            Account me = AccountRoutes.auth(r, "selfUid");
            if (me == null) return AccountRoutes.badToken();
            int gender = r.getInt("gender", -1);
            if (gender != 0 && gender != 1) return AccountRoutes.badParam("Unknown gender");
            synchronized (Backend.state()) {
                if (me.avatar != null) return AccountRoutes.badParam("Avatar already created");
                JsonObject o = new JsonObject();
                o.addProperty("gender", gender);
                o.addProperty("sign", r.get("sign", ""));
                o.addProperty("title", "");
                o.addProperty("flag", 1);
                o.addProperty("level", 1);
                o.addProperty("exp", 0);
                o.addProperty("expNext", 100);
                o.addProperty("energy", 100);
                o.addProperty("fashion", 0);
                o.addProperty("rare", 0);
                o.addProperty("recevie_flower", 0);
                o.addProperty("background", 0);
                o.addProperty("dress_new", 0);
                o.addProperty("store_new", 0);
                o.addProperty("progress", 0);
                o.addProperty("bag_ready", false);
                o.addProperty("create_time", System.currentTimeMillis() / 1000);
                JsonObject wallet = new JsonObject();
                wallet.addProperty("consume", 0);
                wallet.addProperty("bean", 0);
                o.add("wallet", wallet);
                o.add("dress", new JsonArray());
                me.avatar = o;
            }
            return Reply.ok(true);
        });

        // AvatarApi.setSign: response_data true.
        Backend.v1Avatar("user/setsign", r -> {
            Account me = AccountRoutes.auth(r, "selfUid");
            if (me == null) return AccountRoutes.badToken();
            synchronized (Backend.state()) {
                if (me.avatar == null) return AccountRoutes.badParam("No avatar yet");
                me.avatar.addProperty("sign", r.get("sign", ""));
            }
            return Reply.ok(true);
        });

        // AvatarApi.setFlag: 1 shows the avatar on the profile, 0 hides it.
        Backend.v1Avatar("user/setflag", r -> {
            Account me = AccountRoutes.auth(r, "selfUid");
            if (me == null) return AccountRoutes.badToken();
            int flag = r.getInt("flag", -1);
            if (flag != 0 && flag != 1) return AccountRoutes.badParam("Unknown flag");
            synchronized (Backend.state()) {
                if (me.avatar == null) return AccountRoutes.badParam("No avatar yet");
                me.avatar.addProperty("flag", flag);
            }
            return Reply.ok(true);
        });
    }
}
