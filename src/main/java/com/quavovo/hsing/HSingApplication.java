/*
 * Process-wide application object that keeps a static instance, caches the user's token and uid
 * from preferences, and starts and binds two background services. Its onCreate runs setup only in
 * the main process: crash reporting, analytics, shared image-loader options, the event bus, gift
 * resource copying and SDK initialization. It registers itself for activity lifecycle callbacks,
 * counting started activities to know when the app enters or leaves the foreground and posting
 * event bus messages on those transitions. Every resumed activity asks for the services to be
 * started, which is a no-op once connected or while in the background. Services are torn down
 * through stopHSingService and unbindHSingService, which callers use together.
 */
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

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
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
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SignInManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import d.stats.agent.AnalyticsReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lasque.tusdk.core.TuSdk;

public class HSingApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, AppsFlyerConversionListener {
    /**
     * Set in the constructor, so getInstance is non-null before onCreate and for any process of
     * the app.
     */
    private static HSingApplication instance;
    /**
     * Cached value; getToken reloads it from AppPrefs whenever it is null or empty.
     */
    private String token;
    /**
     * Preferences key for the token and uid lookups; it must be set before getToken or getUid fall
     * back to AppPrefs.
     */
    public String userKey;
    /**
     * 0 means not loaded yet; getUid then reads it from AppPrefs.
     */
    private int uid;
    private String name;
    private Intent launchIntent;
    private MediaService mediaService;
    /**
     * True only between a successful onServiceConnected and disconnect or unbind;
     * unbindMediaService uses it to avoid unbinding twice.
     */
    private boolean mediaConnected = false;


    public String tokenKey;
    public int extra;

    public double latitude;
    public double longitude;
    public static boolean ready;
    public static  int activeCount=0;
    public static long lastActiveTime;
    private HSingService hSingService;
    /**
     * Blocks startHSingService from starting again while connected and guards unbindService in
     * unbindHSingService.
     */
    private boolean serviceConnected = false;
    public static boolean isFirstRun = true;
    public static boolean isDebug = true;

    /**
     * The getter returns the array itself, so callers share and change the same six values.
     */
    private static boolean[] flags = new boolean[6];
    public static boolean[] getFlags() {
        return flags;
    }

    /**
     * A binder of another type fails the cast, leaving the service null and the flag false.
     */
    private ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                mediaService = ((MediaService.MyBinder) iBinder).getService();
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
    /**
     * Same pattern as the media connection; the connected flag is set only after a successful
     * cast.
     */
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
    /**
     * Driven by startedActivities in onActivityStarted and onActivityStopped; startHSingService
     * refuses to run while it is false.
     */
    private boolean appForeground = false;

    public ArrayList<NearbyFriend> nearbyFriends=new ArrayList<>();


    /**
     * Android creates the Application before other components, so assigning here makes the static
     * instance available from the start.
     */
    public HSingApplication(){
        super();
        instance=this;
    }
    /**
     * Activities between onStart and onStop; 0 means the app is in the background.
     */
    private int startedActivities = 0;
    /**
     * Holds every created activity until it is destroyed.
     */
    private ArrayList<Activity> activities=new ArrayList<Activity>();



    public static HSingApplication getInstance(){
        return  instance;
    }


    /**
     * Copies gift resources on the long-task pool so onCreate does not wait for the copy.
     */
    private void initUtils() {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                GiftResManager.getInstance().copyGiftResources(HSingApplication.getInstance());
            }
        });

    }



    /**
     * memoryCache exists only after onCreate in the main process, hence the null check.
     */
    public static void clearCache(){
        if(memoryCache!=null)
            memoryCache.clear();
    }

    public static HashMap<String, String> memoryCache;

    public long startTime;


    /**
     * Uses reflection to set the mHiddenApiWarningShown field on the current ActivityThread; any
     * reflection failure is printed and startup continues.
     */
    private void disableHiddenApiWarning() {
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
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Timer "1" is closed by logElapsedTime("1") below, measuring the core setup.
        AppLogger.startTimer("1");
        super.onCreate();

        // Application.onCreate runs in every process of the app; other processes return here and
        // skip all SDK and service setup.
        String currentProcessName = AppUtils.getCurrentProcessName();
        if (!getPackageName().equals(currentProcessName)) {
            // 非默认进程， 不初始化
            return;
        }

        disableHiddenApiWarning();

        // Called for its side effect of creating the singleton early; the result is discarded.
        ProtoInterface.getInstance();
        AnalyticsReporter.setDebugMode(false);

        // bugly 初始化
        CrashReport.initCrashReport(getApplicationContext(), ApiConfig.buglyId, false);

        // 注册 facebook
        AppEventsLogger.activateApp(this);

        // Must run before anything displays images through ImageLoader or reads the static option
        // sets.
        initImageOptions(getApplicationContext());
        EventBus.getInstance().startDispatching();
        // From here on, the onActivity* callbacks below receive every activity's lifecycle.
        registerActivityLifecycleCallbacks(this);
        AppLogger.logElapsedTime("1");
        memoryCache = new HashMap<>();

        // Zalo SDK 初始化
        ZaloSDKApplication.wrap(this);

        initUtils();

        TuSdk.enableDebugLog(true);
        // The SDK key is read through ResourceManager via getResString.
        TuSdk.init(getApplicationContext(), getResString(R.string.tusdk_id));

        // The AppsFlyerLib tracking setup runs only for these three appName values. Otherwise this object
        // is never registered as the AppsFlyerConversionListener callback.
        if (ApiConfig.appName.equals("gosing") || ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("singnow")) {
            String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppsFlyerLib.getInstance().setDebugLog(false);
            AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            AppsFlyerLib.getInstance().init(getResString(R.string.apps_flyer_key), this, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this);
        }



    }

    /**
     * Starting before binding keeps the service running after unbind, until stopMediaService stops
     * it.
     */
    private void bindMediaService(){
        Intent serviceIntent = new Intent(this, MediaService.class);
        startService(serviceIntent);
        bindService(serviceIntent, mediaConnection, this.BIND_AUTO_CREATE);
    }
    /**
     * Returns early when already connected or in the background; nothing is bound if starting the
     * service fails.
     */
    private void startHSingService() {
        if(serviceConnected) return;

        if(!isAppForeground()){
            AppLogger.info("RcApplication", "open service background return ");
            return;
        }
        AppLogger.info("RcApplication", "***********************open service******************* isAppForeground "+isAppForeground());

        Intent serviceIntent = new Intent(this, HSingService.class);
        try {
            // Starting a service while the app is in the background can throw
            // IllegalStateException on recent Android versions; that case returns without binding.
            startService(serviceIntent);
        } catch (IllegalStateException e){
            e.printStackTrace();
            return;
        }

        bindService(serviceIntent, hSingConnection, this.BIND_AUTO_CREATE);
        // The media service is started and bound only after the main service start succeeded.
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
     * Binding completes later in onServiceConnected, so a call that triggers the start still
     * returns null.
     */
    public HSingService getHSingService() {
        AppLogger.info("TEST", "getService mService is null " + (hSingService == null) + " mServiceConnected " + serviceConnected);
        if(hSingService == null) {
            startHSingService();
        }
        return hSingService;
    }

    /**
     * Stops both services; a started service that is still bound keeps running until unbound, so
     * this pairs with unbindHSingService.
     */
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

    /**
     * The flags and references are cleared even if unbindService throws, so a later start can bind
     * again.
     */
    public void unbindHSingService(){
        if(serviceConnected){
            try {
                unbindService(hSingConnection);
            }catch(Exception e){
                AppLogger.warn("RcApplication", "unbindService EXCEPTION !   " + e.toString());
                e.printStackTrace();
            }
            serviceConnected = false;
            hSingService = null;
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
            mediaConnected = false;
            mediaService = null;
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

    /**
     * Each resume retries the service start; startHSingService returns at once when already
     * connected.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        AppLogger.info("RcApplication", "curractivity----------" + activity + "------onResume---------");
        AnalyticsReporter.onResume(activity);

        startHSingService();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLogger.info("RcApplication", "----------" + activity + "------onSaveInstanceState---------");
    }

    /**
     * Runs app-entry work only on the 0 to 1 transition: marks foreground, fetches analytics
     * config, and for MainActivity refreshes sign-in status and, if logged in, loads the latest
     * song friends.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities == 0 ) {
            appForeground = true;
            AppLogger.info("RcApplication", "----------" + activity + "------onStart-------------------app is foreground------------");
            Analytics.fetchConfigure();
            if (activity instanceof MainActivity) {
                SignInManager.getInstance().requestSignInStatus(false);

                if (ProtoInterface.getInstance().isLogined()) {
                    SongFriendsLoader.getInstance(getApplicationContext()).loadLatest();
                }
            }
            AnalyticsReporter.onAppStart(this);

            // Message 6605 is posted only when KRoomHandler.sRoomReturnAllowed is false.
            if (!KRoomHandler.sRoomReturnAllowed) {
                EventBus.getInstance().post(new EventBus.EventMessage(6605));
            }
        } else {
            AppLogger.info("RcApplication", "----------" + activity + "------onStart---------");
        }
        // Incremented after the check, so the check sees the count before this activity started.
        startedActivities++;

    }
    @Override
    public void onActivityStopped(Activity activity) {
        // When switching activities the new one starts before the old one stops, so the count
        // stays above 0; e.g. A starts (1), B starts (2), A stops (1), B stops (0) marks
        // background.
        startedActivities--;
        if (startedActivities == 0 ) {
            appForeground = false;
            AppLogger.info("RcApplication", "----------" + activity + "------onStop-------------------app is background------------");

            if (!KRoomHandler.sRoomReturnAllowed) {
                // Mirrors the foreground case: message 6604 on reaching background, under the same
                // flag.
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

    /**
     * An empty or null token is reloaded from preferences with userKey; a still-empty result is
     * only logged and returned as is.
     */
    public String getToken(){
        if(TextUtils.isEmpty(token)){
            token = AppPrefs.getInstance().getToken(userKey);
            if(TextUtils.isEmpty(token))
                AppLogger.warn("RcApplication", "token in application is null, check application");
        }
        return token;
    }

    public int getUid(){
        // Same lazy reload as getToken, with 0 as the missing value.
        if(uid==0){
            uid= AppPrefs.getInstance().getUserId(userKey);
            if(uid==0)
                AppLogger.warn("RcApplication", "uid in application is 0, check application");

        }
        return this.uid;
    }

    /**
     * Passing 0 makes the next getUid reload the id from preferences.
     */
    public void setUid(int uid) {
        this.uid = uid;
        // The id is also sent to the crash reporter and to the AppsFlyerLib tracker.
        CrashReport.setUserId(String.valueOf(uid));
        // appsflyer 的用户 id
        String userId = "" + uid;
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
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

    /**
     * Builds every shared option set and initializes ImageLoader; reads the memory class through
     * the static instance, not the given context.
     */
    public static void initImageOptions(Context context) {
        int memClass = ((ActivityManager) HSingApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        int memoryCacheSize = 5;
        // Memory class is in megabytes: at 64 or more the cache gets 10 MB, below that 5 MB, e.g.
        // memClass 48 gives 5 * 1024 * 1024 = 5242880 bytes.
        if (memClass >= 64) {
            memoryCacheSize = 10;
        }
        // Create global configuration and initialize ImageLoader with this
        // configuration
        optionsDefault = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.login_ic_hp_nor)
                .showImageForEmptyUri(R.drawable.login_ic_hp_nor)
                .showImageOnFail(R.drawable.login_ic_hp_nor)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        optionsAlt = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.login_ic_hp_nor02)
                .showImageForEmptyUri(R.drawable.login_ic_hp_nor02)
                .showImageOnFail(R.drawable.login_ic_hp_nor02)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        optionsPeopleRect = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_people_rect)
                .showImageForEmptyUri(R.drawable.default_people_rect)
                .showImageOnFail(R.drawable.default_people_rect)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        optionsSongDisk = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_song_disk)
                .showImageForEmptyUri(R.drawable.ic_song_disk)
                .showImageOnFail(R.drawable.ic_song_disk)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        optionsClanAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.clan_default_avatar)
                .showImageForEmptyUri(R.drawable.clan_default_avatar)
                .showImageOnFail(R.drawable.clan_default_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        optionsListBg = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.hsing_list_bg)
                .showImageForEmptyUri(R.drawable.hsing_list_bg)
                .showImageOnFail(R.drawable.hsing_list_bg)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        optionsRoomBg = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.room_bg)
                .showImageForEmptyUri(R.drawable.room_bg)
                .showImageOnFail(R.drawable.room_bg)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        optionsGift = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_gift)
                .showImageForEmptyUri(R.drawable.ic_default_gift)
                .showImageOnFail(R.drawable.ic_default_gift)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        optionsMedal = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_medal)
                .showImageForEmptyUri(R.drawable.ic_default_medal)
                .showImageOnFail(R.drawable.ic_default_medal)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // No placeholders and no disk cache; EXACTLY_STRETCHED also scales images up to fill the
        // target.
        optionsStretched = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();

        optionsListBgAlt = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.hsing_list_bg)
                .showImageForEmptyUri(R.drawable.hsing_list_bg)
                .showImageOnFail(R.drawable.hsing_list_bg)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Disk files are named by MD5 of the URI, and tasks are processed in FIFO order at thread
        // priority 3.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(3)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCacheSize(1024 * 1024 * memoryCacheSize)
                .diskCacheSize(104857600) // 100 Mb
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(defaultDisplayOptions).build();
        ImageLoader.getInstance().init(config);
        // Stored only after ImageLoader is initialized, for callers that need the plain defaults.
        HSingApplication.defaultDisplayOptions = defaultDisplayOptions;

    }
        /**
         * All these sets stay null until initImageOptions runs, which onCreate does only in the
         * main process.
         */
        public static DisplayImageOptions optionsDefault;
        public static DisplayImageOptions optionsRoomBg;
        public static DisplayImageOptions optionsAlt;
        public static DisplayImageOptions optionsPeopleRect ;
        public static DisplayImageOptions optionsSongDisk ;
        public static DisplayImageOptions optionsClanAvatar ;
        public static DisplayImageOptions optionsListBg ;
        public static DisplayImageOptions optionsGift ;
        public static  DisplayImageOptions optionsMedal ;
        public static DisplayImageOptions optionsStretched ;
        public static DisplayImageOptions optionsListBgAlt ;
        // No placeholders, as set in the image loader configuration.
        public static DisplayImageOptions defaultDisplayOptions ;

    public static int pendingCount = 0;

    /**
     * Strings come through ResourceManager rather than the Context resources; the three methods
     * below are aliases for this one.
     */
    public static String getResString(int id){
        return ResourceManager.getInstance().getString(id);
    }

    /**
     * Unlike strings, colors are read straight from the application's resources.
     */
    public static int getResColor(int id){
        return getInstance().getResources().getColor(id);
    }

    public static String getStringById(int id){
        return getResString(id);
    }

    public static String getStringRes(int id){
        return getResString(id);
    }

    public static String getAppString(int id){
        return getResString(id);
    }
    // Af implementation
    @Override
    public void onAttributionFailure(String s) {

    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {

    }

    @Override
    public void onInstallConversionFailure(String s) {

    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> map) {

    }
}
