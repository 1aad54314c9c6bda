/*
 * Stand-in for the Umeng-style analytics SDK (imported as d.stats.agent.AnalyticsReporter; the
 * same SDK was also named stat.event.agent.AnalyticsReporter and d.j.a.a_2/b_2 in the code). No
 * analytics service is reachable from this build: it keeps the app session and page times and,
 * when its log is on, writes sessions, pages and events to the device log; nothing is uploaded.
 */
package d.stats.agent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsReporter {

    private static final String TAG = "AnalyticsReporter";

    private static boolean debugMode;
    private static boolean logEnabled;
    private static long sessionStart;
    private static String currentPage;
    private static long pageStart;

    private AnalyticsReporter() {
    }

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void onAppStart(Context context) {
        sessionStart = System.currentTimeMillis();
        log("app start " + context.getPackageName());
    }

    public static synchronized void onResume(Activity activity) {
        currentPage = activity.getClass().getName();
        pageStart = System.currentTimeMillis();
        log("page start " + currentPage);
    }

    public static synchronized void onPause(Activity activity) {
        String page = activity.getClass().getName();
        if (page.equals(currentPage)) {
            log("page end " + page + " after " + (System.currentTimeMillis() - pageStart) + " ms");
            currentPage = null;
        }
    }

    public static synchronized void onEvent(Context context, String eventId, Map<String, String> params) {
        log("event " + eventId + " " + params);
    }

    /** Ends the session before the process is killed. */
    public static synchronized void onKillProcess(Context context) {
        if (sessionStart != 0) {
            log("session end after " + (System.currentTimeMillis() - sessionStart) + " ms");
            sessionStart = 0;
        }
    }

    private static void log(String line) {
        if (logEnabled || debugMode) {
            Log.d(TAG, line);
        }
    }
}
