/*
 * Tracks the app's live activities in a shared, insertion-ordered queue and uses it with the
 * system's running-task list to find the activity on top, then starts screens from there.
 * Activities join through addActivity and leave through removeActivity, and getTopActivity reads
 * the queue to pick a host for dialogs. Navigation runs through startIfNotBlocked, which may first
 * ask the server whether a target user blocks this one. It then goes through startWithLoginCheck,
 * which asks for confirmation while a room is active, and ends in startActivitySafely.
 * bringAppToFront turns a JSON payload into an Intent and then opens the named screen, raises the
 * existing task, or routes through login or the launcher intent.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.PaymentWebActivity;
import com.quavovo.hsing.activity.WalletActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Provides static methods for activity navigation
 */
public class ActivityNavigator
{
    /**
     * The queue is shared across threads, so it is concurrent. Iteration follows insertion order,
     * and getTopActivity's fallback relies on that to pick the last-added activity. Entries stay
     * referenced until removeActivity or clearActivities drops them.
     */
    private static ConcurrentLinkedQueue<Activity> sAllActivities = new ConcurrentLinkedQueue<>();

    static {
        String[] gamePackages = {"com.imangi.templerun", "com.imangi.templerun2", "jp.naver.SJLINEPANG", "com.popcap.pvz2cthdwdj",
                "xx.yuan.zz.mygame", "com.carrot.carrotfantasy"};
    }

    /**
     * Builds a newline-separated list of the tracked activities' canonical class names in
     * insertion order. When the queue is null or empty it returns a fixed marker string instead.
     */
    public static String dumpActivityNames() {
        if (sAllActivities != null && !sAllActivities.isEmpty()) {
            Iterator ite = sAllActivities.iterator();
            if (ite == null) {
                return "--ite..sAllctivities is empty--";
            }
            StringBuffer sb = new StringBuffer();
            while (ite.hasNext()) {
                Activity activity = (Activity) ite.next();
                sb.append(activity.getClass().getCanonicalName());
                sb.append("\n");
            }
            return sb.toString();
        } else {
            return "--list..sAllctivities is empty--";
        }
    }

    /**
     * Scans at most six running tasks and takes the first whose top activity's class name contains
     * the fixed substring tested below. It then returns the tracked activity with that canonical
     * name, skipping null and finishing entries. If none matches, the last activity in the queue
     * is used even if it is finishing, and the result is walked up to its outermost parent.
     * Returns null when no task matches or nothing is tracked.
     */
    public static Activity getTopActivity() {
        Activity maxActivity = null;
        Context context = HSingApplication.getInstance();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runnings = manager.getRunningTasks(6);
        if (runnings != null && runnings.size() > 0) {
            Iterator iter = runnings.iterator();
            String topActivityName = null;
            // only a top activity of this app counts
            while (iter.hasNext()) {
                ActivityManager.RunningTaskInfo running = (ActivityManager.RunningTaskInfo) iter.next();
                ComponentName topActivity = running.topActivity;
                if (topActivity == null) {
                    continue;
                }
                String className = topActivity.getClassName();
                // The first match wins, so with two matching tasks only the one listed earlier by
                // the system is used.
                if (className.contains("quavovo")) {
                    topActivityName = className;
                    break;
                }
            }
            if (topActivityName == null) {
                Log.i("TEST", "presenter topActivity topActivityName is null");
                return null;
            }
            if (sAllActivities != null && sAllActivities.size() > 0) {
                Iterator<Activity> ite = sAllActivities.iterator();
                boolean found = false;
                while (ite.hasNext()) {
                    Activity activity = ite.next();
                    if (activity == null) {
                        continue;
                    }
                    if (activity.isFinishing()) {
                        continue;
                    }
                    Log.i("TEST", "presenter sAllActivities " + activity.getClass().getCanonicalName());
                    if (topActivityName.equals(activity.getClass().getCanonicalName())) {
                        maxActivity = activity;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // fall back to the most recently added activity
                    ite = sAllActivities.iterator();
                    while (ite.hasNext()) {
                        Activity activity = ite.next();
                        maxActivity = activity;
                    }
                }
                // Climbs getParent until the activity has no parent, so an embedded child is
                // replaced by the activity that hosts it.
                while (maxActivity != null && maxActivity.getParent() != null) {
                    maxActivity = maxActivity.getParent();
                }
                if (maxActivity != null) {
                    return maxActivity;
                }
            } else {
                Log.i("TEST", "presenter topActivity sAllActivities is empty");
            }
        }
        return null;
    }
    
    /**
     * Appends to the tail of the queue. Adding the same activity twice leaves two entries, and
     * removeActivity drops only one of them.
     */
    public static void addActivity(Activity activity, String filename) {
        sAllActivities.add(activity);
    }
    
    /**
     * NEW_TASK lets a non-activity context, such as the application passed by startWithLoginCheck
     * and bringAppToFront, start an activity. A missing target or a denied start is caught and
     * only printed, so callers get no signal that it failed.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the class without running its static initializers. Returns false if the class is
     * missing or is not an Activity subclass. Otherwise it points the intent at that class,
     * modifying it in place, starts it and returns true.
     */
    public static boolean startActivityByName(Context context, String cls, Intent intent) {
        Class<?> cc = null;
        try {
            cc = Class.forName(cls, false, ActivityNavigator.class.getClassLoader());
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        if (cc == null || !Activity.class.isAssignableFrom(cc)) {
            return false;
        }
        
        intent.setClass(context, cc);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * With no current room the intent starts at once. Otherwise the room's confirm dialog is shown
     * on the top activity, and the intent starts from the listener for any selected index. If no
     * top activity is found, the intent is not started at all.
     */
    private static void startWithLoginCheck(final Intent intent) {

        if (KRoomHandler.getInstance().getRoom() == null) {
            startActivitySafely(HSingApplication.getInstance(), intent);
        }
        else {
            Activity act = getTopActivity();
            if (act != null) {
                KRoomHandler.getInstance().showRoomConfirm(act, new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialogHandle, int index) {
                        startActivitySafely(HSingApplication.getInstance(), intent);
                    }
                });
            }
        }
    }

    /**
     * Removes one matching entry. Call it when an activity goes away so that getTopActivity's
     * fallback cannot return it.
     */
    public static void removeActivity(Activity activity) {
        sAllActivities.remove(activity);
    }
    
    public static void clearActivities() {
        if (sAllActivities != null) {
            sAllActivities.clear();
        }
    }
    
    /**
     * @brief Opens the detail settings screen for the application specified by given package name
     */
    public static void openAppSettings(Context context, String packageName) {
        // On API level 9 and above, the intent targets the system details screen for the package
        // through a URI with the package scheme. Below that, the intent carries no action.
        Intent intent = new Intent();
        
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        }
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public static void startIntent(Intent intent) {
        // A target uid of 0 skips the server block check and goes straight to the room
        // confirmation step.
        startIfNotBlocked(intent, 0);
    }

    public static void openWallet(Context context) {
        // Code 0 means no request code, so the page opens with a plain startActivity.
        openWalletPage(context, 0);
    }

    /**
     * Chooses the page from the configured payType: 2 and 1 open PaymentWebActivity with different
     * URLs, 0 opens WalletActivity, and any other value opens nothing. A positive code starts the
     * page for a result, which requires context to be an Activity, because the cast happens only
     * on that path.
     */
    public static void openWalletPage(Context context, int code) {
        switch (Analytics.getConfig().payType) {
            case 2: // payment web page
                Intent intent = new Intent(context, PaymentWebActivity.class);
                intent.putExtra("actionbar_title",
                        ResourceManager.getInstance().getString(R.string.wallet));
                intent.putExtra("base_webview_url", ApiConfig.paymentUrl);
                intent.putExtra("isJump2FirstPage", true);
                intent.putExtra("isNoShowBottomTool", true);
                if(code > 0){
                    ((Activity)context).startActivityForResult(intent,code);
                }else {
                    context.startActivity(intent);
                }
                break;
            case 1:
                Intent intent2 = new Intent(context, PaymentWebActivity.class);
                intent2.putExtra("actionbar_title",
                        ResourceManager.getInstance().getString(R.string.wallet));
                // The session token and fixed pay_type and version parameters are appended
                // directly after the configured base. The base must therefore already end with '?'
                // or '&', since 'token=' is added with no separator.
                intent2.putExtra("base_webview_url", ApiConfig.mycardUrl + "token=" + HSingApplication.getInstance().getToken() + "&pay_type=1&version=2");
                intent2.putExtra("isJump2FirstPage", true);
                intent2.putExtra("isNoShowBottomTool", true);
                if(code > 0){
                    ((Activity)context).startActivityForResult(intent2,code);
                }else {
                    context.startActivity(intent2);
                }
                break;
            case 0: // native wallet
                Intent intent3 = new Intent(context, WalletActivity.class);
                if(code > 0){
                    ((Activity)context).startActivityForResult(intent3,code);
                }else {
                    context.startActivity(intent3);
                }
                break;
        }
    }

    /**
     * With a non-zero targetUid, shows a loading dialog on the top activity (if there is one) and
     * sends a GET black.check request. The answer arrives asynchronously in the callback, which
     * dismisses the dialog first. A zero uid goes straight to startWithLoginCheck.
     */
    public static void startIfNotBlocked(final Intent intent, int targetUid) {

        if (targetUid != 0) {
            Activity topActivity = getTopActivity();
            if (topActivity != null) {
                LoadingDialog2.show(topActivity);
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("action", "black.check");
            params.put("uid", HSingApplication.getInstance().getUid());
            params.put("token", HSingApplication.getInstance().getToken());
            params.put("targetUid", targetUid);
            ApiClient.requestAsync(ApiConfig.indexUrl, "black.check",
                    ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {
                        @Override
                        public void onResult(int result, String body,int responseCode,Object detail) {
                            LoadingDialog2.dismiss();
                            // Any result other than 200 ends here with the dialog dismissed and
                            // nothing started.
                            if (result == 200) {
                                try {
                                    JSONObject rsp = new JSONObject(body);
                                    // A response without an error code carries a boolean: true
                                    // shows the cant_chorus toast and stops, and false continues
                                    // to the room check. A response with a code shows its error
                                    // text if that text is non-empty.
                                    if (ResponseParser.hasNoCode(rsp)) {
                                        boolean blocked = ResponseParser.getResponseBoolean(rsp);
                                        if (blocked) {
                                            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cant_chorus);
                                        }
                                        else {
                                            startWithLoginCheck(intent);
                                        }
                                    }
                                    else {
                                        String error = ResponseParser.getResponseError(rsp);
                                        if (!TextUtils.isEmpty(error)) {
                                            ToastUtils.showText(HSingApplication.getInstance(), error);
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    // Malformed JSON is only printed, and nothing is started.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 0, null, null, 0, true);
        }
        else {
            startWithLoginCheck(intent);
        }
    }

    /**
     * Expects an extra shaped like {"controller": activity class name, "property": {key: string
     * value}}. It finds the app's task, builds the Intent from the extra, then routes by login
     * state.
     */
    public static void bringAppToFront(String extra) {
        Log.i("TEST", "bringAppToFront " + (extra != null ? extra : ""));
        Context context = HSingApplication.getInstance();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningTaskInfo> iter = tasks.iterator();
        ActivityManager.RunningTaskInfo topTask = null;
        // Takes the first task whose base activity string contains the app's package name or the
        // fixed prefix, skipping tasks based on a notify activity. Tasks are checked in the order
        // the system returns them.
        while (iter.hasNext()) {
            ActivityManager.RunningTaskInfo task = iter.next();
            if (task.baseActivity.toString().indexOf(".activity.notify.") >= 0) {
                continue;
            }
            if (task.baseActivity.toString().indexOf(context.getPackageName()) >= 0
                    || task.baseActivity.toString().indexOf("com.quavovo.hsing") >= 0) {
                topTask = task;
                break;
            }
        }
        String controllerName = null;
        Intent i = null;
        try {
            // A null extra parses as an empty object. Its missing controller key then throws
            // JSONException, which leaves controllerName and i both null.
            JSONObject json = new JSONObject(extra != null ? extra : "{}");
            controllerName = json.getString("controller");
            if (controllerName != null) {
                i = new Intent();
                // A missing property object also throws here. In that case the Intent exists
                // without extras while controllerName is already set.
                JSONObject property = json.getJSONObject("property");
                if (property != null) {
                    for (Iterator keys = property.keys(); keys.hasNext();) {
                        String key = (String) keys.next();
                        String value = property.getString(key);
                        try {
                            // Each value is read as a string and stored as an int extra when it
                            // parses. For example, "uid": "42" becomes int 42, while "name": "abc"
                            // falls into the catch below.
                            int ival = Integer.valueOf(value);
                            i.putExtra(key, ival);
                        }
                        catch (NumberFormatException e) {
                            // keys of the form "<model class>:<extra name>" carry a serialized model
                            if (key.indexOf(".model.") > 0) {
                                try {
                                    // The class named before the colon must be Serializable and
                                    // declare a static parseFromJson(JSONObject), and its result
                                    // is stored under the name after the colon. A class that fails
                                    // these checks drops the key. A value that is not valid JSON
                                    // throws JSONException, which reaches the outer catch and
                                    // skips the remaining keys.
                                    Class cls = Class.forName(key.split(":")[0], false,
                                            ActivityNavigator.class.getClassLoader());
                                    if (Serializable.class.isAssignableFrom(cls)) {
                                        Method parseMethod = cls.getMethod("parseFromJson",
                                                new Class[] {JSONObject.class});
                                        if (Modifier.isStatic(parseMethod.getModifiers())) {
                                            i.putExtra(key.split(":")[1],
                                                    (Serializable) parseMethod.invoke(cls, new JSONObject(value)));
                                        }
                                    }
                                }
                                catch (ClassNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                                catch (NoSuchMethodException e2) {
                                    e2.printStackTrace();
                                }
                                catch (InvocationTargetException e3) {
                                    e3.printStackTrace();
                                }
                                catch (IllegalAccessException e4) {
                                    e4.printStackTrace();
                                }
                            }
                            else {
                                i.putExtra(key, value);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // A logged-in user with a live task gets the named screen. The task is moved to the front
        // instead when no controller is given or the controller cannot be started by name. Without
        // login, the name and intent are stored on the application singleton before the login
        // screen starts.
        boolean login = ProtoInterface.getInstance().isLogined();
        if (topTask != null) {
            if (login) {
                if (controllerName == null || !startActivityByName(context, controllerName, i)) {
                    manager.moveTaskToFront(topTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
            else {
                HSingApplication.getInstance().setName(controllerName);
                HSingApplication.getInstance().setLaunchIntent(i);
                startActivitySafely(context, new Intent(context, AccountLoginActivity.class));
            }
        }
        else {
            HSingApplication.getInstance().setName(controllerName);
            HSingApplication.getInstance().setLaunchIntent(i);
            // No task was found, so the name and intent are stored and the package's own launch
            // intent starts the app.
            startActivitySafely(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }
    }
    
}
