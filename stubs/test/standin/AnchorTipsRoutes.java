// Stands in for the backend's live-notice settings on index.php: the anchors a user follows, each
// with whether their going live is notified (KTV.GetAnchorTipsSwitch), and the switch for one of
// them (KTV.SwitchAnchorTips). Every followed user is notified until switched off; the switches
// live in Store (Backend.state().part).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

final class AnchorTipsRoutes implements Backend.Route {

    /** "uid:anchor" of each live notice switched off. */
    static final class Store {
        final Set<String> tipsOff = new HashSet<>();

        Store(State s) {
        }
    }

    private AnchorTipsRoutes() {
    }

    static Store store() {
        return Backend.state().part(Store.class, new Function<State, Store>() { @Override public Store apply(State state) { return new Store(state); } });
    }

    static void register() {
        Backend.handler(new AnchorTipsRoutes());
    }

    @Override
    public Reply handle(Req r) throws Exception {
        String action = r.key();
        if (!action.equals("KTV.GetAnchorTipsSwitch") && !action.equals("KTV.SwitchAnchorTips")) return null;
        Account me = AccountRoutes.auth(r, "uid");
        if (me == null) return AccountRoutes.badToken();
        State s = Backend.state();
        synchronized (s) {
            if (action.equals("KTV.GetAnchorTipsSwitch")) {
                // KtvAnchorManager.getAnchorTipsSwitch: [{user fields..., tips_status}] of the users followed.
                JsonArray list = new JsonArray();
                for (int uid : s.focusList(me.uid)) {
                    Account a = s.account(uid);
                    if (a == null) continue;
                    JsonObject o = s.userJson(a, false);
                    o.addProperty("tips_status", store().tipsOff.contains(me.uid + ":" + uid) ? 0 : 1);
                    list.add(o);
                }
                return Reply.ok(list);
            }
            // KtvAnchorManager.switchAnchorTips (anchor, switch 1 on / 0 off): only for a user followed.
            int anchor = r.getInt("anchor", 0);
            if (!s.focusList(me.uid).contains(anchor)) return AccountRoutes.badParam("You do not follow this user");
            if (r.getInt("switch", 1) == 1) store().tipsOff.remove(me.uid + ":" + anchor);
            else store().tipsOff.add(me.uid + ":" + anchor);
            return Reply.ok(true);
        }
    }
}
