/*
 * Turns login events from JSON into notifyLogin calls, which handle a kick-out, pass the stage and
 * status to IntPairCallback listeners and report failures to analytics. Only method 1 is acted on,
 * and one eagerly created instance holds the listener queue.
 */
package com.quavovo.hsing.event;

import JNI.pack.ProtoInterface;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SessionUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEventDispatcher {
    public static LoginEventDispatcher getInstance() {
        return instance;
    }

    private static LoginEventDispatcher instance = new LoginEventDispatcher();

    private LoginEventDispatcher(){}

    private ConcurrentLinkedQueue<IntPairCallback> listeners = new ConcurrentLinkedQueue<>();

    public void notifyLogin(int stage, int status) {
        // Stage 2 with status 1 triggers SessionUtils.kickOut before any listener sees the event.
        if (stage == 2 && status == 1) {
            AppLogger.warn("LoginEventDispatcher", "kicked !");
            SessionUtils.kickOut();
        }

        for (IntPairCallback l : listeners) {
            if (l != null)
                l.onIntPair(stage, status);
        }

        // Runs after the listeners. For example, stage 0 with status 5 reports the login_fail text
        // followed by "5 :loginType=" and the reconnect count.
        if (stage == 0) {
            String tips = ResourceManager.getInstance().getString(R.string.login_fail) + status + " :loginType=" + HSingApplication.getInstance().extra + " :count=" + ProtoInterface.getInstance().getReconnectCount();
            Analytics.reportTypedEvent("login_fail", tips);
        }
    }

    public void dispatchJson(JSONObject data) {
        try {
            // All three fields are read before the method check, so any missing one drops the
            // event with a printed stack trace, even for method 1.
            int method = data.getInt("method");
            int stage = data.getInt("sub_type");
            int status = data.getInt("reason");
            if (method == 1) {
                notifyLogin(stage, status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void addListener(IntPairCallback l) {
        if (l == null)
            return;

        listeners.remove(l);
        listeners.add(l);
    }

    public void removeListener(IntPairCallback l) {
        listeners.remove(l);
    }

}
