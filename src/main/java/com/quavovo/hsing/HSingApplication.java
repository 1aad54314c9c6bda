package com.quavovo.hsing;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.h;
import com.appsflyer.i;
import com.cwj.hsing.R;
import com.facebook.appevents.AppEventsLogger;
import com.tencent.bugly.crashreport.CrashReport;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.NearbyFriend;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.songfriends.SongFriendsLoader;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.GiftResManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.PreferenceStore;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SignInManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import d.h.a.b.c_2;
import d.h.a.b.e_2;
import d.h.a.b.j.d_2;
import d.h.a.b.j.g_2;
import d.stats.agent.AnalyticsReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lasque.tusdk.core.TuSdk;

/**
 * Application singleton. It tracks foreground state by counting started activities, binds
 * HSingService and MediaService, and initialises SDKs in the main process only.
 */
public class HSingApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, h {
    private static HSingApplication instance;
    private String token;
    public String userKey;
    private int uid;
    private String name;
    private Intent launchIntent;
    private MediaService mediaService;
    private boolean mediaConnected = false;


    public String tokenKey;
    public int extra;

    public double latitude;
    public double longitude;
    public static boolean ready;
    public static  int activeCount=0;
    public static long lastUpdateTime;
    private HSingService hSingService;
    private boolean serviceConnected = false;
    public static boolean isFirstRun = true;
    public static boolean isDebug = true;

    /**
     * getFlags returns this array itself, so changes made by callers are shared across the
     * process.
     */
    private static boolean[] flags = new boolean[6];
    public static boolean[] getFlags() {
        return flags;
    }

    private ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // On ClassCastException, mediaConnected stays false and mediaService stays null.
            try {
                mediaService = ((MediaService.MediaBinder) iBinder).getService();
                mediaConnected = true;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaConnected = false;
            mediaService = null;
        }
    };
    private ServiceConnection hSingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                hSingService = ((HSingService.HSingBinder) iBinder).getService();
                serviceConnected = true;
                AppLogger.info("RcApplication", "Service connected");
            } catch (ClassCastException e) {
                AppLogger.info("RcApplication", "Service ClassCastException "+e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            hSingService = null;
            AppLogger.info("RcApplication", "Service disconnected");
        }
    };
    public int counter = 0;
    private boolean linkConnected = false;
    private boolean appForeground = false;

    public ArrayList<NearbyFriend> nearbyFriends=new ArrayList<>();


    public HSingApplication(){
        super();
        // instance is set in the constructor, so getInstance works before onCreate, including for
        // static initialisers such as ResourceHelper.appContext.
        instance=this;
    }
    private int startedActivities = 0;
    private ArrayList<Activity> activities=new ArrayList<Activity>();



    public static HSingApplication getInstance(){
        return  instance;
    }


    private void initUtils() {
        // Gift resources load on the thread pool so onCreate does not wait for them.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GiftResManager.getInstance().init(HSingApplication.getInstance());
            }
        });

    }



    public static void clearCache(){
        // memoryCache is null until onCreate runs in the main process, so this call does nothing
        // before then.
        if(memoryCache!=null)
            memoryCache.clear();
    }

    public static HashMap<String, String> memoryCache;

    public long startTime;


    private void disableHiddenApiWarning() {
        // Sets a field of ActivityThread through reflection. If the class, method or field is
        // absent, the exception is printed and startup continues.
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            final Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        AppLogger.startTimer("1");
        super.onCreate();

        String currentProcessName = AppUtils.getCurrentProcessName();
        // Every process of the app creates its own Application. Only the process named after the
        // package initialises anything, so in other processes memoryCache stays null and no
        // lifecycle callbacks are registered.
        if (!getPackageName().equals(currentProcessName)) {
            // 非默认进程， 不初始化
            return;
        }

        disableHiddenApiWarning();

        ProtoInterface.getInstance();
        AnalyticsReporter.setDebugMode(false);

        // bugly 初始化
        CrashReport.initCrashReport(getApplicationContext(), ApiConfig.buglyId, false);

        // 注册 facebook
        AppEventsLogger.activateApp(this);

        // Calls getInstance(), which the constructor has already set.
        initImageOptions(getApplicationContext());
        EventBus.getInstance().startDispatching();
        registerActivityLifecycleCallbacks(this);
        AppLogger.logElapsedTime("1");
        memoryCache = new HashMap<>();

        // Zalo SDK 初始化
        ZaloSDKApplication.wrap(this);

        initUtils();

        TuSdk.enableDebugLog(true);
        TuSdk.init(getApplicationContext(), getResString(R.string.tusdk_id));

        // The i.f() tracking setup runs only for these three appName values. Otherwise this object
        // is never registered as the h callback.
        if (ApiConfig.appName.equals("gosing") || ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("singnow")) {
            String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            i.f().a(false);
            i.f().a(android_id);
            i.f().a(getResString(R.string.apps_flyer_key), this, getApplicationContext());
            i.f().a(this);
        }



    }

    private void bindMediaService(){
        Intent serviceIntent = new Intent(this, MediaService.class);
        startService(serviceIntent);
        bindService(serviceIntent, mediaConnection, this.BIND_AUTO_CREATE);
    }
    private void startHSingService() {
        // Returns if already bound. Starting a service from the background throws
        // IllegalStateException on newer Android versions, so the start is attempted only while an
        // activity is started.
        if(serviceConnected) return;

        if(!isAppForeground()){
            AppLogger.info("RcApplication", "open service background return ");
            return;
        }
        AppLogger.info("RcApplication", "***********************open service******************* isAppForeground "+isAppForeground());

        Intent serviceIntent = new Intent(this, HSingService.class);
        try {
            startService(serviceIntent);
        } catch (IllegalStateException e){
            e.printStackTrace();
            return;
        }

        // MediaService is started and bound only after HSingService starts without throwing.
        bindService(serviceIntent, hSingConnection, this.BIND_AUTO_CREATE);
        bindMediaService();
    }


    public Intent getLaunchIntent() {
        return launchIntent;
    }
    public void setLaunchIntent(Intent intent){
        launchIntent=intent;
    }

    public MediaService getMediaService() {
        return mediaService;
    }
    /**
     * May return null. Binding is asynchronous, so hSingService is filled in later by
     * onServiceConnected, not by the startHSingService call here.
     */
    public HSingService getHSingService() {
        AppLogger.info("TEST", "getService mService is null " + (hSingService == null) + " mServiceConnected " + serviceConnected);
        if(hSingService == null) {
            startHSingService();
        }
        return hSingService;
    }

    public void stopHSingService(){
        Intent serviceIntent = new Intent(this, HSingService.class);
        try {
            stopService(serviceIntent);
        }catch (Exception e){
            AppLogger.warn("RcApplication", "stopService EXCEPTION !   " + e.toString());
            e.printStackTrace();
        }
        stopMediaService();
    }

    private void stopMediaService() {
        Intent serviceIntent = new Intent(this, MediaService.class);
        try {
            stopService(serviceIntent);
        }catch (Exception e){
            AppLogger.warn("RcApplication", "stopMediaService EXCEPTION !   " + e.toString());
            e.printStackTrace();
        }
    }

    public void unbindHSingService(){
        // Only a connection reported as connected is unbound. Any exception from unbindService is
        // logged and ignored.
        if(serviceConnected){
            try {
                unbindService(hSingConnection);
            }catch(Exception e){
                AppLogger.warn("RcApplication", "unbindService EXCEPTION !   " + e.toString());
                e.printStackTrace();
            }
        }
        unbindMediaService();
    }

    private void unbindMediaService(){
        if(mediaConnected){
            try{
                unbindService(mediaConnection);
            }catch(Exception e){
                AppLogger.warn("RcApplication", "unbindMediaService EXCEPTION !   " + e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
        AppLogger.info("RcApplication", "----------" + activity + "------onCreate---------");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        AppLogger.info("RcApplication", "----------" + activity + "------onDestroy---------");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLogger.info("RcApplication", "----------" + activity + "------onPause---------");
        AnalyticsReporter.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLogger.info("RcApplication", "curractivity----------" + activity + "------onResume---------");
        AnalyticsReporter.onResume(activity);

        // Called on every resume; startHSingService returns early while already connected.
        startHSingService();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLogger.info("RcApplication", "----------" + activity + "------onSaveInstanceState---------");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // startedActivities counts activities started and not yet stopped. The 0 to 1 change marks
        // the app as foreground, and only then does this one-time work run.
        if (startedActivities == 0 ) {
            appForeground = true;
            AppLogger.info("RcApplication", "----------" + activity + "------onStart-------------------app is foreground------------");
            Analytics.fetchConfigure();
            // Sign-in and friend loading happen only when the first activity to start is
            // MainActivity.
            if (activity instanceof MainActivity) {
                SignInManager.getInstance().requestSignInStatus(false);

                if (ProtoInterface.getInstance().isLogined()) {
                    SongFriendsLoader.getInstance(getApplicationContext()).loadLatest();
                }
            }
            AnalyticsReporter.onAppStart(this);

            if (!KRoomHandler.sRoomReturnAllowed) {
                // The event is posted only while KRoomHandler.sRoomReturnAllowed is false, and the
                // same holds for the event posted when the app goes to the background.
                EventBus.getInstance().post(new EventBus.EventMessage(6605));
            }
        } else {
            AppLogger.info("RcApplication", "----------" + activity + "------onStart---------");
        }
        startedActivities++;

    }
    @Override
    public void onActivityStopped(Activity activity) {
        // The 1 to 0 change marks the app as background.
        startedActivities--;
        if (startedActivities == 0 ) {
            appForeground = false;
            AppLogger.info("RcApplication", "----------" + activity + "------onStop-------------------app is background------------");

            if (!KRoomHandler.sRoomReturnAllowed) {
                EventBus.getInstance().post(new EventBus.EventMessage(6604));
            }
        } else {
            AppLogger.info("RcApplication", "----------" + activity + "------onStop---------");
        }
    }

    public boolean isAppForeground() {
        return appForeground;
    }

    public void setToken(String token){
        this.token=token;
    }

    public String getToken(){
        // Lazily loaded from preferences keyed by userKey. An empty result is not cached, so the
        // load is tried again on every call.
        if(TextUtils.isEmpty(token)){
            token = PreferenceStore.getInstance().getToken(userKey);
            if(TextUtils.isEmpty(token))
                AppLogger.warn("RcApplication", "token in application is null, check application");
        }
        return token;
    }

    public int getUid(){
        // 0 means not loaded; a stored 0 is looked up again on every call.
        if(uid==0){
            uid= PreferenceStore.getInstance().getUserId(userKey);
            if(uid==0)
                AppLogger.warn("RcApplication", "uid in application is 0, check application");

        }
        return this.uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
        // The id is also sent to the crash reporter and to the i.f() tracker.
        CrashReport.setUserId(String.valueOf(uid));
        // appsflyer 的用户 id
        String userId = "" + uid;
        i.f().b(userId);
    }

    public void setLinkConnected(boolean connected){
        AppLogger.info("RcApplication", "set linkconnected "+connected);
        this.linkConnected = connected;
    }

    public boolean isLinkConnected(){
        return linkConnected;
    }
    public void setName(String name){
        this.name=name;
    }
    public String getName(){
        return name;
    }

    public static void initImageOptions(Context context) {
        int memClass = ((ActivityManager) HSingApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Memory cache is 5 MB, or 10 MB when the memory class is at least 64. For example, a
        // memory class of 128 gives 10 * 1024 * 1024 = 10485760 bytes.
        int memoryCacheSize = 5;
        if (memClass >= 64) {
            memoryCacheSize = 10;
        }
        // Create global configuration and initialize ImageLoader with this
        // configuration
        optionsDefault = new c_2.a_2()
                .c(R.drawable.login_ic_hp_nor)
                .a(R.drawable.login_ic_hp_nor)
                .b(R.drawable.login_ic_hp_nor)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        optionsAlt = new c_2.a_2()
                .c(R.drawable.login_ic_hp_nor02)
                .a(R.drawable.login_ic_hp_nor02)
                .b(R.drawable.login_ic_hp_nor02)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        optionsPeopleRect = new c_2.a_2()
                .c(R.drawable.default_people_rect)
                .a(R.drawable.default_people_rect)
                .b(R.drawable.default_people_rect)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();
        optionsSongDisk = new c_2.a_2()
                .c(R.drawable.ic_song_disk)
                .a(R.drawable.ic_song_disk)
                .b(R.drawable.ic_song_disk)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();
        optionsClanAvatar = new c_2.a_2()
                .c(R.drawable.clan_default_avatar)
                .a(R.drawable.clan_default_avatar)
                .b(R.drawable.clan_default_avatar)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();
        optionsListBg = new c_2.a_2()
                .c(R.drawable.hsing_list_bg)
                .a(R.drawable.hsing_list_bg)
                .b(R.drawable.hsing_list_bg)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        optionsRoomBg = new c_2.a_2()
                .c(R.drawable.room_bg)
                .a(R.drawable.room_bg)
                .b(R.drawable.room_bg)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        optionsGift = new c_2.a_2()
                .c(R.drawable.ic_default_gift)
                .a(R.drawable.ic_default_gift)
                .b(R.drawable.ic_default_gift)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();
        optionsMedal = new c_2.a_2()
                .c(R.drawable.ic_default_medal)
                .a(R.drawable.ic_default_medal)
                .b(R.drawable.ic_default_medal)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        // Sets no drawables, uses EXACTLY_STRETCHED, and passes false to the second boolean call,
        // unlike the other sets.
        optionsStretched = new c_2.a_2().a(d_2.EXACTLY_STRETCHED)
                .a(true).b(false).a(Bitmap.Config.RGB_565).a();

        optionsListBgAlt = new c_2.a_2()
                .c(R.drawable.hsing_list_bg)
                .a(R.drawable.hsing_list_bg)
                .b(R.drawable.hsing_list_bg)
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565).a();

        c_2 defaultDisplayOptions = new c_2.a_2()
                .a(d_2.EXACTLY).a(true).b(true)
                .a(Bitmap.Config.RGB_565).a();

        e_2 config = new e_2.a_2(
                context)
                .e(3)
                .a(new d.h.a.a.a.c.c_2())
                .b(1024 * 1024 * memoryCacheSize)
                .a(104857600) // 100 Mb
                .a(g_2.FIFO)
                .a(defaultDisplayOptions).a();
        d.h.a.b.d_2.h().a(config);

    }
        public static c_2 optionsDefault;
        public static c_2 optionsRoomBg;
        public static c_2 optionsAlt;
        public static c_2 optionsPeopleRect ;
        public static c_2 optionsSongDisk ;
        public static c_2 optionsClanAvatar ;
        public static c_2 optionsListBg ;
        public static c_2 optionsGift ;
        public static  c_2 optionsMedal ;
        public static c_2 optionsStretched ;
        public static c_2 optionsListBgAlt ;

    public static int pendingCount = 0;

    public static String getResString(int id){
        // Resolved through ResourceManager rather than getResources directly.
        return ResourceManager.getInstance().getString(id);
    }

    public static int getResColor(int id){
        return getInstance().getResources().getColor(id);
    }
    // Af implementation
    @Override
    public void a(String s) {

    }

    @Override
    public void a(Map<String, String> map) {

    }

    @Override
    public void b(String s) {

    }

    @Override
    public void b(Map<String, String> map) {

    }
}
