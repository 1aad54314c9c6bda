/*
 * Collects app analytics and server-driven settings in static state shared by the whole process. A
 * static ReportConfig starts from defaults and cached tab layouts, and fetchConfigure swaps in a
 * new one that ReportConfig.fromJson builds from the server response. Click events are buffered
 * and sent as one click_report log, either when enough have built up or when a main-thread Handler
 * timer fires. writeHttpLog appends HTTP call results to a per-user file, and flushHttpLog uploads
 * that file on the same count-or-timer scheme. initHttpLog must run first, because both HTTP-log
 * methods return early while the log file is unset.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cwj.hsing.R;
import com.facebook.appevents.AppEventsLogger;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.AccountDbHelper;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.TabKtv;
import com.quavovo.hsing.model.TabMain;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import d.stats.agent.AnalyticsReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Pending click events as JSON objects separated by "||"; it is only touched inside static
     * synchronized methods and is emptied by flushClickBuffer.
     */
    private static StringBuilder clickBuffer = new StringBuilder();

    /**
     * The active settings read throughout this class; parseConfig replaces the whole object, so
     * readers see either the startup defaults below or one complete server-built config.
     */
    private static ReportConfig config = new ReportConfig();

    /**
     * Number of events in clickBuffer since the last flush, compared against
     * config.clickReportCount.
     */
    private static int clickCount;


    static {
        // These startup defaults apply until fetchConfigure succeeds: 24 * 60 * 60 * 1000 =
        // 86,400,000 ms gives a one-day HTTP-log upload interval.
        config.reportFeqMs = 24 * 60 * 60 * 1000;

        config.downloadSpeed = 50;
        config.downloadAgentTime = 24 * 60 * 60 * 1000;

        // Reads the tab layouts that fromJson last saved, falling back to the bundled resource
        // strings, so tabs can be built before the server answers.
        String layout = AppPrefs.getInstance()
                .getString("key_config_layout", ReportConfig.defaultLayout);

        AppPrefs.getInstance()
                .getString("key_ktv_config_layout", ReportConfig.defaultKtvLayout);

        String ktvLayout = AppPrefs.getInstance()
                .getString("key_ktv_config_layout", ReportConfig.defaultKtvLayout);

        JSONArray array = null;

        JSONObject object = null;

        // Both parses share one try, so if the main layout fails to parse, the KTV parse is
        // skipped and object stays null.
        try {
            array = new JSONArray(layout);

            object = new JSONObject(ktvLayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            config.mainTabs = ReportConfig.parseMainTabs(array);
        }

        // The live-room tab is added before the optional clan tab, so it always comes first.
        config.ktvTabs.clear();

        addKtvTab(config);

        // The clan tab only appears when the cached family settings have familyTab equal to 1.
        if (object != null) {
            ReportConfig.parseFamily(config, object);

            ReportConfig.addClanTab(config);
        }

        config.mvCloudUpload = 1;

        config.songCloudUpload = 0;

        config.radioQa = 0;

        config.radioVideoQa = 0;

        // Click reporting starts enabled and flushes every five minutes (300,000 ms) or every 30
        // buffered events, whichever comes first.
        config.clickReportEnabled = true;

        config.clickReportFeqMs = 5 * 60 * 1000;

        config.clickReportCount = 30;
        // A main-thread handler drives both timers: what 1 uploads the HTTP log and what 2 flushes
        // click events. Each re-arms itself with its current interval, and an interval of 0 ends
        // that cycle.
        reportHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        flushHttpLog();

                        if (config.reportFeqMs != 0) {
                            reportHandler.sendEmptyMessageDelayed(1, config.reportFeqMs);
                        }
                        break;
                    case 2:
                        flushClickBuffer();

                        if (config.clickReportEnabled && config.clickReportFeqMs != 0) {
                            reportHandler.sendEmptyMessageDelayed(2, config.clickReportFeqMs);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Posts getConfigure for the current user and app version. The callback passes the
     * response_data object, or null on any failure, to parseConfig and then posts event 5002
     * whether or not the config changed.
     */
    public static void fetchConfigure() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "getConfigure");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("platform", "android");
        params.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
        params.put("newUI", 1);
        ApiClient.request(ApiConfig.indexUrl,
                "getConfigure", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
                    @Override
                    public void onResult(int httpResult, String data, int requestId, Object callbackArg) {
                        String configStr = null;
                        if (httpResult == 200) {
                            try {
                                JSONObject object = new JSONObject(data);
                                // response_data is only used when ResponseParser.hasNoCode accepts
                                // the response envelope.
                                if (ResponseParser.hasNoCode(object)) {
                                    configStr = object.optJSONObject("response_data").toString();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        parseConfig(configStr);

                        EventBus.getInstance().post(new EventBus.EventMessage(5002));
                    }
                }, 0, null);
    }

    /**
     * Builds a fresh ReportConfig and swaps it in; any exception while parsing is caught, and the
     * current config stays in place.
     */
    private static void parseConfig(String configStr) {
        try {
            JSONObject object = new JSONObject(configStr);
            ReportConfig config = ReportConfig.fromJson(object);
            // Because fromJson starts from a new object, settings missing from the response become
            // 0, false or null rather than the startup defaults. For example, a response without
            // click_report turns click reporting off.
            Analytics.config = config;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the K-live tab to the given config's ktvTabs; both the static block and fromJson
     * call this before the clan tab is considered.
     */
    private static void addKtvTab(ReportConfig config) {
        TabKtv public_room = new TabKtv();
        public_room.mSegGroupId = R.id.ktv_kroom;
        public_room.mTitle = ResourceManager.getInstance().getString(R.string.k_live);
        config.ktvTabs.add(public_room);
    }

    public static ReportConfig getConfig() {
        return config;
    }

    /**
     * One snapshot of server settings plus the derived main and KTV tab lists. Instances come from
     * the field initializer in Analytics and from fromJson.
     */
    public static class ReportConfig {
        public int ktvRateMin;
        public int videoKtvRateMin;
        public int ktvRate;
        public int videoKtvRate;
        public int downloadSpeed;
        public int downloadAgentTime;
        public boolean showTicket;
        public boolean familyTab;
        public boolean hotFamilyWeekly;
        public boolean hotFamilyMonthly;
        public boolean newFamily;

        /**
         * Parses each element into a TabMain and skips any element that throws JSONException, so
         * the list can be shorter than the array or empty.
         */
        private static ArrayList<TabMain> parseMainTabs(JSONArray array) {
            ArrayList<TabMain> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    TabMain info = TabMain.parseFromJson(array.getJSONObject(i));
                    list.add(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return list;
        }

        /**
         * Each family flag is true only when its value is exactly 1, and missing keys read as 0,
         * so they come out false. The method returns true whenever configObj is non-null.
         */
        private static boolean parseFamily(ReportConfig config, JSONObject configObj) {
            boolean ret = false;
            if (configObj != null) {
                int familyTab = configObj.optInt("familyTab");
                int weekly = configObj.optInt("hotFamilyWeekly");
                int monthly = configObj.optInt("hotFamilyMonthly");
                int newFamily = configObj.optInt("newFamily");
                config.familyTab = (familyTab == 1);
                config.hotFamilyWeekly = (weekly == 1);
                config.hotFamilyMonthly = (monthly == 1);
                config.newFamily = (newFamily == 1);
                ret = true;
            }

            return ret;
        }

        /**
         * Adds the clan tab only when familyTab is set, so parseFamily must run first.
         */
        private static void addClanTab(ReportConfig config) {
            if (config.familyTab) {
                TabKtv public_room = new TabKtv();
                public_room.mSegGroupId = R.id.ktv_clan;
                public_room.mTitle = ResourceManager.getInstance().getString(R.string.clan);
                config.ktvTabs.add(public_room);
            }
        }

        /**
         * The server sends frequencies in seconds and they become milliseconds here; for example,
         * reportFeq 600 gives reportFeqMs 600,000.
         */
        public static ReportConfig fromJson(JSONObject object) {
            ReportConfig config = new ReportConfig();
            config.reportUrl = object.optString("reportUrl");
            config.reportFeqMs = object.optInt("reportFeq") * 1000;
            config.reportCount = object.optInt("reportCnt");
            config.payType = object.optInt("pay_type");
            config.ktvRate = object.optInt("KtvRate");
            config.ktvRateMin = object.optInt("KtvRate_min");
            config.videoKtvRate = object.optInt("videoKtvRate");
            config.videoKtvRateMin = object.optInt("videoKtvRate_min");
            object.optString("lang_pkg");
            // funclist names the HTTP calls that writeHttpLog keeps; when it is absent the list
            // stays empty and every call is logged.
            JSONArray funcList = object.optJSONArray("funclist");
            config.funcList = new ArrayList<>();
            if (funcList != null) {
                for (int i = 0, l = funcList.length(); i < l; i++) {
                    try {
                        String func = funcList.getString(i);
                        config.funcList.add(func);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            config.downloadSpeed = object.optInt("downloadSpeed");
            config.downloadAgentTime = object.optInt("downloadAgentTime");
            config.showTicket = object.optInt("show_ticket") == 1;
            JSONArray layout = object.optJSONArray("layout");
            // The layout is cached for the next start and used only if at least one tab parses;
            // otherwise mainTabs stays an empty list.
            if (layout != null) {
                ArrayList<TabMain> mainTabs = parseMainTabs(layout);
                if (mainTabs.size() > 0) {
                    AppPrefs.getInstance().putString2("key_config_layout",
                            layout.toString());

                    config.mainTabs = mainTabs;
                }
            }

            addKtvTab(config);

            // Family settings are cached under key_ktv_config_layout, the same key the static
            // block reads at startup.
            JSONObject configObj = object.optJSONObject("family");
            if (configObj != null) {
                boolean familyParsed = parseFamily(config, configObj);

                addClanTab(config);

                if (familyParsed) {
                    AppPrefs.getInstance().putString2("key_ktv_config_layout",
                            configObj.toString());
                }
            }

            config.mvCloudUpload = object.optInt("mv_upload_type");

            config.songCloudUpload = object.optInt("song_upload_type");

            // has() comes before getJSONObject because the getter throws when the key is missing.
            // A value that is not an object still throws, is caught, and leaves these fields null.
            if (object.has("avatar_resource")) {
                try {
                    JSONObject avatarResourceObj = object.getJSONObject("avatar_resource");
                    if (avatarResourceObj != null) {
                        config.avatarImage = avatarResourceObj.optString("imgResource");
                        config.avatarConfig = avatarResourceObj.optString("config");
                        config.avatarPatch = avatarResourceObj.optString("patch");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (object.has("avatar_resource_backup")) {
                try {
                    JSONObject avatarResourceObj = object.getJSONObject("avatar_resource_backup");
                    if (avatarResourceObj != null) {
                        config.backupAvatarImage = avatarResourceObj.optString("imgResource");
                        config.backupAvatarConfig = avatarResourceObj.optString("config");
                        config.backupAvatarPatch = avatarResourceObj.optString("patch");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (object.has("radio_report")) {
                try {
                    JSONObject radio_report = object.getJSONObject("radio_report");
                    if (radio_report != null) {
                        config.radioVideoQa = radio_report.optInt("radio_v_qa");
                        config.radioQa = radio_report.optInt("radio_qa");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // For example, flag 1, reportFeq 300 and reportCnt 30 give enabled, 300,000 ms and 30
            // events. A missing block leaves click reporting off with both limits at 0.
            JSONObject click_report = object.optJSONObject("click_report");
            if (click_report != null) {
                config.clickReportEnabled = click_report.optInt("flag") == 1;
                config.clickReportFeqMs = click_report.optInt("reportFeq") * 1000;
                config.clickReportCount = click_report.optInt("reportCnt");
            }

            return config;
        }

        public int radioVideoQa;
        public int radioQa;
        private String avatarImage;
        private String avatarConfig;
        private String avatarPatch;
        private String backupAvatarImage;
        private String backupAvatarConfig;
        private String backupAvatarPatch;
        public int mvCloudUpload;
        public int songCloudUpload;
        /**
         * This is null only in the startup config; writeHttpLog treats null or empty as no filter.
         */
        private ArrayList<String> funcList;
        private String reportUrl;
        /**
         * Interval in ms for the HTTP-log timer; initHttpLog and the handler only arm the timer
         * when it is non-zero.
         */
        private int reportFeqMs;
        /**
         * Number of log lines that makes writeHttpLog upload at once; with 0, every line triggers
         * an upload.
         */
        private int reportCount;
        public int payType = 0;
        public boolean clickReportEnabled;
        public int clickReportFeqMs;
        public int clickReportCount;

        public static final String defaultLayout = ResourceManager.getInstance().getString(R.string.default_config_layout);
        public static final String defaultKtvLayout = ResourceManager.getInstance().getString(R.string.default_config_layout_ktv);

        public ArrayList<TabMain> mainTabs = new ArrayList<>();
        public ArrayList<TabKtv> ktvTabs = new ArrayList<>();

        /**
         * These three getters return the backup avatar URLs while isBackup() holds, and the
         * primary ones otherwise.
         */
        public String getAvatarJsonUrl() {
            if (Analytics.isBackup()) {
                return backupAvatarConfig;
            }

            return avatarConfig;
        }

        public String getAvatarPatchUrl() {
            if (Analytics.isBackup()) {
                return backupAvatarPatch;
            }

            return avatarPatch;
        }

        public String getAvatarResUrl() {
            if (Analytics.isBackup()) {
                return backupAvatarImage;
            }

            return avatarImage;
        }
    }

    /**
     * Backup mode is on whenever a non-zero backupTime is stored; countSwitchBackup is what sets
     * and clears it.
     */
    public static boolean isBackup() {
        long backupTime = AppPrefs.getInstance().getLong("backupTime", 0L);
        AppLogger.info("TEST", "isBackup " + (backupTime != 0));
        return backupTime != 0;
    }

    /**
     * Adds one occurrence of event id to the click buffer, whereas reportEventNow sends it at
     * once.
     */
    public static void reportEvent(int id) {
        recordCustomEvent(id, 1, false);
    }

    public static void reportEventNow(int id) {
        recordCustomEvent(id, 1, true);
    }

    /**
     * social is a string resource id; its text becomes the label sent under the platform tag.
     */
    public static void reportShare(int social) {
        String tag = ResourceManager.getInstance().getString(R.string.platform);
        String label = ResourceManager.getInstance().getString(social);
        reportWithParam("share", tag, label);
    }

    /**
     * With onlyLogin set, the event goes out only when isNotLoggedIn finds no stored account;
     * without it, the event always goes out.
     */
    public static void reportTypedEventChecked(String key, String type, boolean onlyLogin) {
        if (onlyLogin) {
            if (!isNotLoggedIn()) {
                return;
            }
        }

        reportTypedEvent(key, type);
    }

    public static void reportTypedEvent(String key, String type) {
        reportWithParam(key, "type", type);
    }

    public static void reportEvent(String key, String type) {
        reportTypedEvent(key, type);
    }

    public static void logEvent(String key, String type) {
        reportTypedEvent(key, type);
    }

    public static void logEvent(String key, String paramKey, String value) {
        reportWithParam(key, paramKey, value);
    }

    public static void reportCountEvent(int id, long num) {
        recordCustomEvent(id, num, false);
    }

    public static void reportImEvent(String op) {
        reportTypedEvent("im", op);
    }

    /**
     * Synchronized on the class so that appends, counts and flushes from different threads do not
     * interleave.
     */
    public static synchronized void recordCustomEvent(int id, long num, boolean immediately) {
        Log.i("TEST", "reportCustomEvent " + id + (num > 1 ? (" : " + num) : ""));

        // When reporting is disabled, the event is dropped and any pending click flush is
        // cancelled.
        if (!config.clickReportEnabled) {
            reportHandler.removeMessages(2);
            return;
        }

        // Arms the flush timer on the first event after the timer lapsed, so buffered events go
        // out even if the count is never reached.
        if (!reportHandler.hasMessages(2) && config.clickReportFeqMs != 0) {
            reportHandler.sendEmptyMessageDelayed(2, config.clickReportFeqMs);
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("num", num);
            obj.put("_t", System.currentTimeMillis());

            // An immediate event is sent alone, wrapped as {"item":[obj]}, which is the same shape
            // flushClickBuffer builds.
            if (immediately) {
                JSONObject parent = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(obj);
                parent.put("item", array);
                reportLog("click_report", parent.toString());
            } else {
                // Buffered events are joined with "||" and sent together by flushClickBuffer()
                if (clickBuffer.length() > 0) {
                    clickBuffer.append("||");
                }

                String text = obj.toString();

                clickBuffer.append(text);
                clickCount++;

                // For example, with clickReportCount 30 the 30th buffered event triggers a flush.
                // With 0, every event flushes at once, because the count is at least 1 after the
                // increment.
                if (clickCount >= config.clickReportCount) {
                    flushClickBuffer();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps data in an envelope describing the app, user, device and network, and posts it as one
     * form body to ApiConfig.reportUrl. A JSONException stops filling the envelope, but the
     * partial object is still posted.
     */
    public static void sendLogReport(String logname, String data) {
        JSONObject obj = new JSONObject();

        try {
            //应用名称
            String appname = ResourceManager.getInstance().getString(R.string.report_app_name);
            obj.put("appname", appname);
            ///操作系统
            obj.put("platform", "android");
            obj.put("uid", String.valueOf(HSingApplication.getInstance().getUid()));
            ////当前日期时间
            String ctime = TimeFormatter.formatDateTime(System.currentTimeMillis());
            obj.put("ctime", ctime);
            ///操作系统版本号
            obj.put("oversion", Build.VERSION.RELEASE);
            ////应用版本号
            String pversion = AppUtils.getVersionName(HSingApplication.getInstance());
            obj.put("pversion", pversion);
            ////设备id
            String deviceId = DeviceInfo2.getDeviceId(HSingApplication.getInstance());
            obj.put("deviceid", deviceId);
            obj.put("logname", logname);
            ///登录方式
            obj.put("logintype", String.valueOf(HSingApplication.getInstance().extra));
            obj.put("account", HSingApplication.getInstance().userKey);
            ///设备guid
            obj.put("guid", DeviceInfo2.getUuid());
            ///网络类型
            String net = "";
            // net stays empty when there is no active network; row 2 is reported as mobile and any
            // other value as wifi.
            PairKey ni = NetworkMonitor.queryActiveNetwork();
            if (ni != null) {
                if (ni.row == 2) {
                    net = "mobile";
                } else {
                    net = "wifi";
                }
            }
            obj.put("net", net);
            ////设备信息
            obj.put("info", "system:Android " + Build.VERSION.RELEASE + ",brand:"
                    + Build.BRAND + ",model:" + Build.MODEL);
            obj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postForm(ApiConfig.reportUrl, obj.toString(), null, null,
                0, null);
    }

    private static boolean isNotLoggedIn() {
        return AccountDbHelper.getInstance(HSingApplication.getInstance()).getLatestAccount() == null;
    }

    /**
     * Sends the event to the stats agent with a single key/value parameter.
     */
    public static void reportWithParam(String key, String paramKey, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(paramKey, value);
        AnalyticsReporter.onEvent(HSingApplication.getInstance(), key, params);
    }

    /**
     * The flag chooses the parameter name, headset or noHeadset, and value is sent under that
     * name.
     */
    public static void reportHeadsetEvent(String key, String value, boolean headset) {
        new HashMap<>();
        if (headset) {
            reportWithParam(key, "headset", value);
        } else {
            reportWithParam(key, "noHeadset", value);
        }
    }

    public static void reportClickActivity(int activityId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("aid", activityId);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "activity.clickActivity");
        ApiClient.request(ApiConfig.indexUrl, "activity.clickActivity", ApiClient.HttpMethod.POST,
                params, null, 0, null);
    }

    public static void reportActivityClick(int activityId) {
        reportClickActivity(activityId);
    }

    public static void reportLog(String logname, String data) {
        sendLogReport(logname, data);
    }

    /**
     * The url argument becomes the type query value on the fixed stat endpoint; data is posted as
     * the body with the given headers.
     */
    public static void reportRoomStat(String url, String data, HashMap<String, String> headers) {
        String urlFinal = "http://room.example/index.php?a=rapp&m=stat&type=" + url;

        ApiClient.postForm(urlFinal, data, headers, null,
                0, null);
    }

    /**
     * An empty or null seq is ignored. receivedOrClicked 1 selects the received URL, and any other
     * value selects the clicked URL.
     */
    public static void reportPushLog(int uid, String seq, int receivedOrClicked) {
        if (TextUtils.isEmpty(seq)) {
            return;
        }

        String url = receivedOrClicked == 1 ? ApiConfig.revReportUrl : ApiConfig.clickReportUrl;

        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("seq", seq);

        ApiClient.request(url, "pushlog", ApiClient.HttpMethod.GET,
                params, null, 0, null);
    }

    public static JSONArray layoutArray;
    /**
     * Assigned in the static block, so it exists before any method here runs.
     */
    private static Handler reportHandler;

    /**
     * The per-user log file, null until initHttpLog runs; the write and flush paths both return
     * early while it is null.
     */
    private static File httpLogFile;
    /**
     * Lines written since the last upload; the count is persisted so it survives restarts.
     */
    private static int httpLogCount;

    /**
     * Points the log at httplog_<uid> for the current user, restores the saved line count, and
     * restarts the upload timer with the current interval.
     */
    public static void initHttpLog() {
        String uid = String.valueOf(HSingApplication.getInstance().getUid());
        String fileName = "httplog_" + uid;
        httpLogFile = new File(FileUtils.getLogDir(), fileName);
        httpLogCount = AppPreferences.getInstance().getInt("httplogcount", 0);
        reportHandler.removeMessages(1);
        if (config.reportFeqMs != 0) {
            reportHandler.sendEmptyMessageDelayed(1, config.reportFeqMs);
        }
    }

    public static void writeHttpLog(String name, int httpCode, int returnCode,
                                    String message, long code, long requestTime) {

        // A non-empty funclist acts as a whitelist of call names; when it is null or empty, every
        // call is logged.
        if (config.funcList != null
                && !config.funcList.isEmpty()
                && !config.funcList.contains(name)) {
            return;
        }

        if (httpLogFile == null) {
            return;
        }

        JSONObject object = new JSONObject();

        try {
            object.put("n", name);
            object.put("ct", code);
            object.put("ret", httpCode);
            object.put("cret", returnCode);
            object.put("msg", message);
            object.put("rt", requestTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CRLF ends each record, so the file holds one JSON object per line.
        final String logLine = object.toString() + "\r\n";

        // File I/O runs on a pool thread. Locking on Analytics.class uses the same lock as the
        // static synchronized methods, so a write cannot interleave with flushHttpLog.
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                synchronized (Analytics.class) {
                    // Without a report URL nothing could be uploaded, so the line is dropped and
                    // the timer is cancelled.
                    if (TextUtils.isEmpty(config.reportUrl)) {
                        reportHandler.removeMessages(1);
                        return;
                    }

                    FileUtils.writeFile(httpLogFile, logLine, true);
                    httpLogCount++;

                    // Reaching reportCount uploads at once and restarts the timer; for example,
                    // with reportCnt 50 the 50th line triggers the upload.
                    if (config != null && httpLogCount >= config.reportCount) {
                        reportHandler.removeMessages(1);
                        flushHttpLog();
                        reportHandler.sendEmptyMessageDelayed(1, config.reportFeqMs);
                    }

                    // Saved after every write so initHttpLog can restore the count; after an
                    // upload, the saved value is the reset count.
                    AppPreferences.getInstance().putInt("httplogcount", httpLogCount);
                }
            }
        });
    }

    /**
     * Resets the count, reads the whole file and truncates it before sending, so lines written
     * later go into the next batch. An empty file sends nothing.
     */
    public static synchronized void flushHttpLog() {
        if (httpLogFile == null) {
            return;
        }

        httpLogCount = 0;

        String acs = FileUtils.readFile(httpLogFile, false);

        FileUtils.writeFile(httpLogFile, "", false);

        if (TextUtils.isEmpty(acs)) {
            return;
        }

        JSONObject requestObject = new JSONObject();

        try {
            requestObject.put("uid", HSingApplication.getInstance().getUid());
            requestObject.put("dif", DeviceInfo2.getDeviceInfo().toString());
            requestObject.put("acs", acs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("logdata", requestObject.toString());
        requestMap.put("token", HSingApplication.getInstance().getToken());
        requestMap.put("action", "report.interfaceReport");

        ApiClient.request(config.reportUrl, "report.interfaceReport",
                ApiClient.HttpMethod.POST, requestMap, null, 0, null);
    }

    /**
     * Cancels and re-arms the timer first, so a flush triggered by the count also pushes back the
     * next timed flush.
     */
    private static synchronized void flushClickBuffer() {

        reportHandler.removeMessages(2);

        if (config.clickReportFeqMs != 0) {
            reportHandler.sendEmptyMessageDelayed(2, config.clickReportFeqMs);
        }

        if (clickBuffer.length() > 0) {
            String str = clickBuffer.toString();
            // Splits the buffer back into events and drops blank or unparsable pieces; for
            // example, two buffered events become {"item":[{...},{...}]}.
            String[] arr = str.split("\\|\\|");

            if (arr != null) {
                JSONObject obj = new JSONObject();

                JSONArray array = new JSONArray();

                for (String s : arr) {
                    if (!TextUtils.isEmpty(s.trim())) {
                        try {
                            JSONObject o = new JSONObject(s);
                            array.put(o);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    obj.put("item", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reportLog("click_report", obj.toString());
            }

            // The buffer and count are only reset when something was buffered; an empty buffer
            // just re-arms the timer.
            clickBuffer.delete(0, clickBuffer.length());

            clickCount = 0;
        }
    }

    /**
     * Counts calls in prefs under switchCount. Every third call resets the count to 0 and flips
     * backup mode as below; other calls only store the new count.
     */
    public static synchronized void countSwitchBackup(boolean add) {
        int num =  AppPrefs.getInstance().getInt("switchCount", 0) + 1;

        AppLogger.info("TEST", "switchBackup switchCount " + num);

        if (num >= 3) {
            AppPrefs.getInstance().putInt2("switchCount", 0);

            // Toggles backup mode: set the time when it was off, clear it when it was on
            long time = 0L;
            if (AppPrefs.getInstance().getLong("backupTime", 0L) == 0L) {
                time = System.currentTimeMillis();
            }

            AppPrefs.getInstance().putLong2("backupTime", time);

            AppLogger.info("TEST", "switchBackup set backupTime "
                    + TimeFormatter.formatRelativeShortAlt(HSingApplication.getInstance(), time));
        } else {
            AppPrefs.getInstance().putInt2("switchCount", num);
        }
    }

    /**
     * Logs a named event through Facebook's AppEventsLogger for the given context.
     */
    public static void logFacebookEvent(Context context, String eventName) {
        AppEventsLogger.newLogger(context).logEvent(eventName);
    }
}
