/*
 * Singleton that drives the native protocol library's login session: it starts login, turns
 * callback lines into app events, retries failed logins with back-off and keeps the link alive.
 * Lines given to callbackProto are queued on a dedicated looper thread. handleCallback parses
 * callback_type and hands each line to an event dispatcher, except login results (type 1), which
 * go to the main-thread handler; that handler cancels any pending relogin, runs handleLoginResult
 * and notifies LoginEventDispatcher. A KeepLiveThread calls keepLiveTick and then sleeps 10 ms,
 * and the tick counter decides when the native keeplive runs. startKeepLive must run before
 * callbacks can be delivered, because callbackHandler stays null until the callback thread has
 * started.
 */
package JNI.pack;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.AccountDbHelper;
import com.quavovo.hsing.database.DatabaseManager;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.IMEventDispatcher;
import com.quavovo.hsing.event.KMicEventDispatcher;
import com.quavovo.hsing.event.LocateQueryEventDispatcher;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.event.RequestResultHandler;
import com.quavovo.hsing.event.RoomEventDispatcher;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.model.GTAccount;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.CollectSongManager;
import com.quavovo.hsing.utils.DeviceInfo2;
import com.quavovo.hsing.utils.GRoomJoinManager;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.HttpUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtoInterface {

    /**
     * login sets kLogining, onLoginSucceed sets kLogined, and logout sets kNoLogin. The state also
     * sets how often keepLiveTick reaches native code.
     */
    private enum LoginState {
        kNoLogin, kLogining, kLogined
    }

    /**
     * Non-static inner thread that reads the outer keepLiveRunning flag. An interrupt ends the
     * loop; any other Throwable from a tick is logged and the loop goes on.
     */
    class KeepLiveThread extends Thread {
        @Override
        public void run() {
            while (keepLiveRunning) {
                try {
                    keepLiveTick();
                    // At 10 ms per loop, kLogined reaches native code every 10 loops (about 100 ms
                    // plus tick time) and kNoLogin every 20 (about 200 ms).
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    AppLogger.info("ProtoInterface", "KeepLiveThread InterruptedException。。。");
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    AppLogger.info("ProtoInterface", "KeepLiveThread throwable。。。");
                    e.printStackTrace();
                }
            }
        }
    }

    static {
        // Loaded once at class initialisation, before any native method here can be called.
        System.loadLibrary("proto-jni");
    }

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ProtoInterface instance;
    private LoginState loginState = LoginState.kNoLogin;
    private String account;

    /**
     * Counts consecutive login failures. Only a new-session success resets it to 0. It drives
     * getReloginDelay and getReconnectCount.
     */
    private int reconnectAttempts = 0;
    /**
     * Ticks since keepLiveTick last reached native code. It is reset to 0 each time the threshold
     * is hit.
     */
    private long keepLiveTicks = 0;
    private KeepLiveThread keepLiveThread = null;
    /**
     * Polled by KeepLiveThread and cleared by stopKeepLive. When it is false, a threshold tick
     * calls releaseKeepLive instead of keeplive.
     */
    private boolean keepLiveRunning = false;

    private IMEventDispatcher config;
    /**
     * Main-looper handler created in the constructor. Only message what=1, a login result, is
     * acted on.
     */
    private static Handler handler;

    /**
     * Bound to the callback thread's looper. It is null until that thread has run Looper.prepare
     * and again after stopKeepLive, and callbackProto drops lines that arrive while it is null.
     */
    private Handler callbackHandler;
    private Thread callbackThread;
    private int loginType;
    private long lastReloginTime = 0;
    /**
     * Kept separate from loginState. relogin proceeds only while this is true. It is cleared on
     * logout, on a kick (sub_type 2, reason 1), and on a rejected failure after a logged-in
     * session.
     */
    private boolean loggedIn = false;
    /**
     * Guarded by the ProtoInterface class lock. Each new schedule first cancels the old timer, so
     * at most one relogin task is pending.
     */
    private Timer reloginTimer = null;

    private ProtoInterface() {
        config = IMEventDispatcher.getInstance();

        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Login results are handled here on the main thread. Cancelling first stops a
                    // pending relogin from firing once a result has arrived.
                    case 1: {
                        cancelReloginTimer();
                        handleLoginResult((JSONObject) msg.obj);
                        LoginEventDispatcher.getInstance().dispatchJson((JSONObject) msg.obj);
                        break;
                    }

                    default:
                        break;
                }
            }

        };
    }

    /**
     * cancel plus purge drops the pending task. Nulling the field lets restartReloginTimer build a
     * new Timer, because a cancelled java.util.Timer cannot schedule again.
     */
    private void cancelReloginTimer() {
        synchronized (ProtoInterface.class) {
            if (reloginTimer != null) {
                reloginTimer.cancel();
                reloginTimer.purge();
                reloginTimer = null;
            }
        }
    }

    /**
     * Callers hold the class lock, as relogin does, so the new Timer is in place before schedule
     * is called on it.
     */
    private void restartReloginTimer() {
        cancelReloginTimer();

        reloginTimer = new Timer();
    }

    public static ProtoInterface getInstance() {
        if (instance == null) {
            synchronized (ProtoInterface.class) {
                if (instance == null) {
                    instance = new ProtoInterface();
                }
            }
        }
        return instance;
    }

    /**
     * Back-off by failure count: 0 gives no wait, 1 gives 2 s, 2 gives 10 s, 3 gives 30 s, and 4
     * or more gives 60 s. For example, the third straight failure raises reconnectAttempts to 3 in
     * onLoginFailed, so the next attempt waits 30 s.
     */
    private long getReloginDelay() {
        switch (reconnectAttempts) {
            case 0:
                return 0;
            case 1:
                return 2 * 1000L;
            case 2:
                return 10 * 1000L;
            case 3:
                return 30 * 1000L;
        }
        return 60 * 1000L;
    }

    /**
     * 底层回调过来的数据
     */
    void callbackProto(String line) {
        // Only hands the line over. Parsing and listeners run on the callback thread, so the
        // caller is not held up. The message what of 0 is not read by that handler.
        if (callbackHandler != null) {
            Message msg = Message.obtain(callbackHandler, 0, line);
            msg.sendToTarget();
        }

    }

    /**
     * Setting counter to 0 stops the delayed device-token registration from onLoginSucceed if it
     * has not run yet. The DatabaseManager is then told the user changed.
     */
    public void logout() {
        AppLogger.info("ProtoInterface", "call logoutRC_jni");
        cancelReloginTimer();
        loggedIn = false;
        loginState = LoginState.kNoLogin;
        HSingApplication.getInstance().counter = 0;
        LoginJNI.logout();
        DatabaseManager.getInstance(HSingApplication.getInstance()).onUserChanged();
    }

    public void relogin() {
        // Runs only while loggedIn and HSingApplication.isDebug are both true, an active network
        // is enabled and a saved account exists. If any of these fails, it returns and no retry is
        // scheduled.
        if (loggedIn && HSingApplication.isDebug) {
            PairKey activeNetwork = NetworkMonitor.queryActiveNetwork();
            if (activeNetwork != null && activeNetwork.enabled) {
                lastReloginTime = System.currentTimeMillis();

                AppLogger.info("ProtoInterface", "try to relogin " + reconnectAttempts);
                final GTAccount gtAccount = AccountDbHelper.getInstance(HSingApplication.getInstance()).getLatestAccount();
                if (gtAccount != null) {
                    AppLogger.info("ProtoInterface", "login account " + gtAccount.toString());
                    loggedIn = true;
                    synchronized (ProtoInterface.class) {
                        restartReloginTimer();
                        // The task runs on the Timer's own thread after getReloginDelay, not on
                        // the main thread.
                        reloginTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppLogger.info("ProtoInterface", "to last time " + (System.currentTimeMillis() - lastReloginTime));
                                String host = ApiConfig.gatewayHost;
                                String name = gtAccount.number;
                                String pass = gtAccount.password;

                                // 如果已经登陆过
                                UserInfo user = UserInfoManager.getInstance().getCurrentUser();
                                String token = HSingApplication.getInstance().getToken();
                                // The current uid and app token replace the stored number and
                                // password for the type 4 (token) login only when the uid is
                                // positive and the token is non-null. An empty token still passes
                                // this check.
                                if (user != null && user.uid > 0 && token != null) {
                                    AppLogger.info("TEST","relogin  "+user.uid);
                                    name = String.valueOf(user.uid);
                                    pass = token;
                                }
                                SessionUtils.login(null, null, 4, name, pass);
                            }
                        }, getReloginDelay());
                    }
                }
            }
        }
    }

    public void scheduleRelogin() {
        // The delay is between 0 and 29 ms, and relogin then runs on the main handler.
        int randomValue = new Random().nextInt(0x1e);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                relogin();
            }
        }, randomValue);
    }

    public void reportLogin(){
        String reportData = LoginJNI.getReportData();
        // Skips the report when the native report data is null or empty.
        if (!TextUtils.isEmpty(reportData)) {
            String loginType0 = "phonenum";
            // loginType 1 and 2 both map to "phonenum", 3 to "facebook" and 4 to "token". Any
            // other value keeps the "phonenum" default.
            switch (loginType) {
                case 1:
                    loginType0 = "phonenum";
                    break;
                case 2:
                    loginType0 = "phonenum";
                    break;
                case 3:
                    loginType0 = "facebook";
                    break;
                case 4:
                    loginType0 = "token";
                    break;
            }

            try {
                JSONObject root = new JSONObject();
                root.put("uid", HSingApplication.getInstance().getUid());
                root.put("account", account);
                root.put("logintype", loginType0);
                root.put("content", reportData);
                // The event name is the report_app_name string resource plus "_login".
                Analytics.reportLog(HSingApplication.getInstance().getResources().getString(R.string.report_app_name)+"_login", root.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean startKeepLive() {
        // Returns true on every call, because the first block leaves keepLiveThread null and a new
        // thread is then started.
        boolean res = false;

        if (keepLiveThread != null) {
            keepLiveRunning = false;
            keepLiveThread = null;
        }

        if (keepLiveThread == null) {
            AppLogger.info("ProtoInterface", "start keep live");
            keepLiveRunning = true;
            keepLiveThread = new KeepLiveThread();
            keepLiveThread.start();
            res = true;
        }

        // The callback thread is started only when none is alive, so repeated calls keep a single
        // callback looper.
        if (callbackThread == null || !callbackThread.isAlive()) {
            callbackThread = new Thread("callback") {
                @SuppressLint("HandlerLeak")
                @Override
                public void run() {
                    super.run();
                    Looper.prepare();
                    // stopKeepLive nulls callbackHandler, so after a stop the new thread builds a
                    // handler on its own looper. The field is set only some time after start()
                    // returns.
                    if (callbackHandler == null) {
                        callbackHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                handleCallback((String) msg.obj);
                            }
                        };
                    }

                    // Blocks here, handling callback lines, until stopKeepLive quits this looper.
                    Looper.loop();
                }
            };

            callbackThread.start();
        }

        return res;
    }

    public void stopKeepLive() {
        if (keepLiveThread != null) {
            AppLogger.info("ProtoInterface", "stop mKeepLiveThread ......");
            keepLiveRunning = false;
            // The interrupt ends the loop even while the thread is sleeping.
            keepLiveThread.interrupt();
            keepLiveThread = null;
        }

        releaseKeepLive();

        if (callbackHandler != null) {
            // Looper.quit discards queued lines that were not handled yet. Nulling the handler
            // makes callbackProto drop any later lines.
            callbackHandler.getLooper().quit();
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }
    }

    public IMEventDispatcher getConfig() {
        if (config == null) {
            config = IMEventDispatcher.getInstance();
        }
        return config;
    }

    /**
     * The same IM dispatcher as getConfig.
     */
    public IMEventDispatcher getMessenger() {
        return getConfig();
    }

    public IMEventDispatcher getMessageClient() {
        return getConfig();
    }

    public int getReconnectCount() {
        // Capped at 10; for example, 14 failures report 10.
        return reconnectAttempts < 10 ? reconnectAttempts : 10;
    }

    public boolean isLogined() {
        return loginState == LoginState.kLogined;
    }

    public static boolean canAllowLogin(int reason) {
        // A failed login may still count as a logged-in session only when isDebug is set, a uid
        // and token are stored, and the reason is not 401 or 404. For example, reason 500 with uid
        // 42 and a token returns true, while reason 401 returns false.
        if (!HSingApplication.isDebug) {
            AppLogger.info("TEST","not allow Login on AccountLoginActivity ");
            return false;
        }

        int uid = HSingApplication.getInstance().getUid();
        String token = HSingApplication.getInstance().getToken();

        if (uid == 0 || token == null) {
            AppLogger.info("TEST","not allow Login uid or token is empty ");
            return false;
        }

        if (reason == 401 || reason == 404) {
            AppLogger.info("TEST","not allow Login account or password is not correct ");
            // 账号密码不对
            return false;
        }

        AppLogger.info("TEST","allow Login reason "+reason);
        return true;
    }

    public native boolean getGroupInfo(int uid);

    /**
     * 登陆
     * */
    public void login(int loginType, String loginId, String account, String password) {
        // Holds the class lock, so credentials, state and the native call are set without
        // interleaving with relogin timer changes. The keep-alive and callback threads are started
        // first so the result can be delivered. Native code gets a 10000 ms timeout and "1" or "0"
        // for whether notifications are enabled.
        synchronized (ProtoInterface.class) {
            this.loginType = loginType;
            this.account = account;

            SessionUtils.saveCredentials(loginType, account, password);
            AppLogger.info("ProtoInterface", "call login");

            if (keepLiveThread == null || !keepLiveThread.isAlive()) {
                startKeepLive();
            }

            String source = HttpUtils.getUserAgent();

            loginState = LoginState.kLogining;
            HSingApplication.getInstance().counter = 0;
            // For one configured app name, SessionUtils.checkDns may replace loginId with another
            // host. An empty result keeps the original id.
            if(ApiConfig.appName.equals("wekara")){
                String dnsHost =SessionUtils.checkDns(loginId,loginType);
                if(!TextUtils.isEmpty(dnsHost)){
                    loginId = dnsHost;
                }
            }

            LoginJNI.login(loginType, loginId, account, password, source, 10 * 1000,
                    NotificationManagerCompat.from(HSingApplication.getInstance()).areNotificationsEnabled() ? "1" : "0",
                    DeviceInfo2.getDeviceId(HSingApplication.getInstance()));
        }
    }

    private native void setNetEnable(boolean b);

    public void onNetEnable(int b, int p) {
        // Only logs b; nothing else is done.
        AppLogger.info("ProtoInterface", "setNetEnable "+b);
    }

    private native void releaseKeepLive();

    public void keepLiveTick() {
        // While kLogined, native code is reached every 10th tick; while kNoLogin, every 20th;
        // while kLogining, every tick. For example, in kLogined ticks 1 to 9 return early and tick
        // 10 resets the counter and calls keeplive.
        keepLiveTicks++;

        switch (loginState) {
            case kLogined:
                if (keepLiveTicks < 10) {
                    return;
                }
                break;
            case kNoLogin:
                if (keepLiveTicks < 20) {
                    return;
                }
                break;
            default:
                break;
        }
        keepLiveTicks = 0;

        if (keepLiveRunning) {
            keeplive();
        } else {
            releaseKeepLive();
        }

    }

    private native void muteVoice(boolean b);

    private native void keeplive();

    //---------------- callback -------------------------

    private void handleCallback(String line) {
        // Runs on the callback thread. Type 1 goes to the main-thread handler, and the other known
        // types go to their dispatchers on this thread. Type 4 does nothing, 122 logs a native log
        // line, and unknown types are logged. A line that is not JSON or lacks callback_type is
        // dropped after its exception is printed.
        AppLogger.info("callbackProto", line);
        try {
            JSONObject json = new JSONObject(line);
            int codeType = json.getInt("callback_type");
            switch (codeType) {
                case 1: {
                    // Carries the parsed JSONObject with what set to 1, which matches the
                    // handler's case.
                    Message msg = Message.obtain(handler, codeType, json);
                    msg.sendToTarget();
                }
                break;

                case 3: {
                    getConfig().dispatchEvent(json);
                }
                break;

                case 4: {

                }
                break;

                case 7: {
                    LocateQueryEventDispatcher.getInstance().dispatchJson(json);
                }
                break;

                case 8: {
                    RequestResultHandler.getInstance().onResult(json);
                }
                break;

                case 122:
                    AppLogger.info("ProtoJNI_Callback", json.getString("log"));
                    break;

                case 17: {
                    RoomEventDispatcher2.getInstance().dispatchJson(json);
                }
                break;

                case 18: {
                    KMicEventDispatcher.getInstance().dispatchEvent(json);
                }
                break;

                case 19: {
                    RoomEventDispatcher.getInstance().dispatchJson(json);
                }
                break;
                default: {
                    AppLogger.info("ProtoJNI_Callback ", "callback type undefined " + codeType);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleLoginResult(JSONObject jsonObj) {

        try {
            // sub_type 1 leads to onLoginSucceed(true) and 0 to onLoginFailed(reason). sub_type 2
            // with reason 1 only clears loggedIn. Both keys are required, and a missing one skips
            // all of this.
            int what = jsonObj.getInt("sub_type");
            int reason = jsonObj.getInt("reason");

            if (what == 2) {
                if (reason == 1) {
                    AppLogger.warn("ProtoInterface", "process kicked !");
                    loggedIn = false;
                }
            }

            if (what == 1) {
                onLoginSucceed(true);
            } else if (what == 0) {
                onLoginFailed(reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登陆成功
     */
    private void onLoginSucceed(boolean isNewSession) {
        // isNewSession is false only when onLoginFailed accepts a failure through canAllowLogin.
        // That case skips resetting the failure count, saving login info, reporting and token
        // registration, but still runs the refreshes below.
        AppLogger.info("ProtoInterface", "login succeed.");
        loggedIn = true;
        HSingApplication.getInstance().setLinkConnected(true);

        loginState = LoginState.kLogined;
        HSingApplication.getInstance().isFirstRun = true;

        if (isNewSession) {
            // Marks this session. The token task 20 s later runs only if counter is still 1. A
            // logout or login call in between resets it to 0, and the task is then skipped unless
            // a new success sets it back to 1.
            HSingApplication.getInstance().counter = 1;
            reconnectAttempts = 0;
            UserInfoManager.getInstance().saveLoginInfo();

            reportLogin();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ProtoInterface.class) {
                        if (HSingApplication.getInstance().counter == 1) {
                            // Passing null makes LoginJNI fetch the token from Firebase.
                            LoginJNI.setDeviceTokenWrapper(null);
                        }
                    }
                }
            }, 20000);
        }

        AppPreferences.getInstance().clearRedDotState();
        UserInfoManager.getInstance().refreshMyself(null);
        AvatarApi.getInstance().getUserInfo(HSingApplication.getInstance().getUid());
        GRoomJoinManager.getInstance().requestUserInfo();
        Analytics.initHttpLog();
        DatabaseManager.getInstance(HSingApplication.getInstance()).getLoginedDatabase(); // 初始化database
        FriendManager.getInstance().loadLists();
        FriendManager.getInstance().refreshList(1);
        FriendManager.getInstance().refreshList(3);
        CollectSongManager.getInstance().requestCollectList(0);

        // 更新下老本地歌曲的归属用户
        if (!AppPrefs.getInstance().isAddBelongUid()) {
            for (Song song : SongDao.getInstance(HSingApplication.getInstance()).getAllSongs()) {
                song.setBelongUid(HSingApplication.getInstance().getUid());
                SongDao.getInstance(HSingApplication.getInstance()).updateSong(song);
            }
            AppPrefs.getInstance().setAddBelongUid(true);
        }
    }

    /**
     * 登陆失败
     */
    public void onLoginFailed(int reason) {
        // Each failure raises reconnectAttempts, which lengthens the next relogin delay, and
        // reports the attempt. If canAllowLogin accepts the reason, the session is treated as
        // logged in. Otherwise a session that had reached kLogined is kicked out and loggedIn is
        // cleared. relogin is called in both cases but returns at once when loggedIn is false.
        AppLogger.info("ProtoInterface", "login failed. ");

        reconnectAttempts++;
        HSingApplication.getInstance().setLinkConnected(false);

        reportLogin();

        if (canAllowLogin(reason)) {
            onLoginSucceed(false);
            loggedIn = true;
        } else {
            if (loginState == LoginState.kLogined) {
                SessionUtils.kickOut();
                loggedIn = false;
            }
        }

        relogin();
    }
}
