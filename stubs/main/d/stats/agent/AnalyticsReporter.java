/*
 * Stand-in for the Umeng-style analytics SDK (imported as d.stats.agent.AnalyticsReporter; the
 * same SDK was also named stat.event.agent.AnalyticsReporter and d.j.a.a_2/b_2 in the code). No
 * analytics service is reachable from this build: nothing is recorded or uploaded.
 */
package d.stats.agent;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AnalyticsReporter {

    private AnalyticsReporter() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void onAppStart(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
    }

    public static void onKillProcess(Context context) {
    }
}
