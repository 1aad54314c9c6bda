// Stands in for the backend's radio (voice live) lists: Radio.LiveTag, the tags a host picks when
// starting a live (the seed's "radio_tags": id, name).
package standin;

public final class RadioRoutes {

    private RadioRoutes() {
    }

    static void register() {
        Backend.action("Radio.LiveTag", new Backend.Route() {
            @Override
            public Reply handle(Req r) throws Exception {
                if (AccountRoutes.auth(r, "uid") == null) return AccountRoutes.badToken();
                return Reply.ok(State.array(Backend.state().seed, "radio_tags"));
            }
        });
    }
}
