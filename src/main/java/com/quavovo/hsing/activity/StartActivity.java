/*
 * Launch screen that waits for storage permission, then sets up storage folders and services and
 * sends the user on to the next screen. onCreate shows the splash image and registers for bus
 * codes 5001 and 150 and for login callbacks. It then either asks for write-storage permission or
 * requests the country list. initApp runs once permission is held, called from onResume or
 * onRequestPermissionsResult, and ends in routeOnLaunch, which opens the guide, the login screen
 * or an automatic login. A login result arrives through onIntPair, is reposted on the event bus as
 * code 5001, and handleLoginResult then opens the main or login screen.
 */
package com.quavovo.hsing.activity;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.AccountDbHelper;
import com.quavovo.hsing.database.DatabaseManager;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.IntPairCallback;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.model.GTAccount;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppUpdater;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.LogoutHelper;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.Locale;

public class StartActivity extends Activity implements EventBus.EventSubscriber, IntPairCallback {

    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Created inside initApp, so it is null until initApp runs; both delayed navigations in
     * routeOnLaunch and autoLogin post through it.
     */
    private Handler handler;
    /**
     * Set at the start of initApp; onResume reads it so a resume after setup does not repeat the
     * work.
     */
    private boolean initialized;
    /**
     * True from the moment onCreate finds write permission missing until a grant is seen; while
     * true, onResume runs initApp only if it finds the permission granted.
     */
    private boolean permissionPending;

    /**
     * Both dialogs are built on first use, reused on later calls, and dismissed and cleared in
     * onDestroy.
     */
    private com.quavovo.hsing.views.ConfirmDialog requestDialog;
    private com.quavovo.hsing.views.ConfirmDialog deniedDialog;

    /**
     * Builds the app's storage folders, resets tracked activities and session, starts services,
     * then routes; reached only after write-storage permission is granted or was never needed.
     */
    private void initApp() {
        initialized = true;
        FileUtils.initStorage();
        FileUtils.mkdirs(ApiConfig.tempDir);
        FileUtils.mkdirs(ApiConfig.cacheDir);
        FileUtils.mkdirs(ApiConfig.rootPath);
        FileUtils.mkdirs(FileUtils.getDataDir());
        FileUtils.mkdirs(FileUtils.getAppDir() + "/res");
        FileUtils.mkdirs(FileUtils.getAppDir() + "/json");
        FileUtils.mkdirs(FileUtils.getAppDir() + "/patch");
        AppLogger.debug(TAG, "剛啟動RC時--All Activities names\n" + ActivityNavigator.dumpActivityNames());
        ActivityNavigator.clearActivities();
        LogoutHelper.logout();
        ProtoInterface.getInstance().startKeepLive();
        DatabaseManager.getInstance(getApplicationContext()).checkPublicDatabase();
        // Must exist before routeOnLaunch below, whose delayed navigation posts through it.
        handler = new Handler();
        ResourceManager.getInstance().checkValuesUpdate();
        // Runs before routing, so the restart and version events are reported before any screen
        // change.
        checkVersionChange();
        routeOnLaunch();
    }

    /**
     * A stored version of 0 counts as a first launch: after 2000 ms the guide opens and this
     * screen finishes. Any other value goes straight to autoLogin with no delay.
     */
    private void routeOnLaunch() {
        int currentVersion = AppPrefs.getInstance().getVersion();
        if (currentVersion == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(StartActivity.this, GuideActivity.class);
                    ActivityNavigator.startActivitySafely(StartActivity.this, intent);
                    StartActivity.this.finish();
                }
            }, 2000L);
        } else {
            autoLogin();
        }
    }

    /**
     * With no stored account or an empty password, the login screen opens after 2000 ms. Otherwise
     * SessionUtils.login is called and this method opens no screen itself; leaving the splash then
     * depends on handleLoginResult.
     */
    private void autoLogin() {
        GTAccount tmp = AccountDbHelper.getInstance(getApplicationContext()).getLatestAccount();
        // TextUtils.isEmpty is true for both a null and an empty password, so either one sends the
        // user to manual login.
        if (tmp == null || TextUtils.isEmpty(tmp.password)) {
            if (tmp == null) {
                AppLogger.info(TAG, "account=" + tmp);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(StartActivity.this, AccountLoginActivity.class);
                    ActivityNavigator.startActivitySafely(StartActivity.this, intent);
                    StartActivity.this.finish();
                }
            }, 2000L);
        } else {
            int loginType = tmp.loginType;
            // A stored login type of 0 is sent as 1; for example, stored 0 logs in with type 1,
            // while stored 2 is passed through unchanged.
            if (loginType == 0) {
                loginType = 1;
            }
            AppLogger.info(TAG, "prepare login " + tmp.toString());
            SessionUtils.login(null, null, loginType, tmp.number, tmp.password);
        }
    }

    /**
     * Reports the restart event on every call. It compares the saved "vName" with the installed
     * version name and, on a first run (nothing saved) or any change, reports event 100000 once
     * and saves the new name. For example, saved "2.0" and installed "2.1" reports the event and
     * stores "2.1", so the next launch does not report it.
     */
    private void checkVersionChange() {
        reportRestart();
        String savedVer = AppPrefs.getInstance().getString("vName", null);
        String currentVer = AppUtils.getVersionName(HSingApplication.getInstance());
        if (savedVer == null || !savedVer.equals(currentVer)) {
            Analytics.reportEventNow(100000);
            AppPrefs.getInstance().putString2("vName", currentVer);
        }
    }

    /**
     * Auto-dismiss is off, so the dialog stays up after the settings button is pressed. When the
     * user comes back with the permission granted, onResume dismisses it. The only way to leave it
     * otherwise is the quit button, which finishes this screen.
     */
    private void showStorageDeniedDialog() {
        if (deniedDialog == null) {
            String appName = ResourceManager.getInstance().getString(R.string.app_name);
            deniedDialog = new com.quavovo.hsing.views.ConfirmDialog(StartActivity.this);
            deniedDialog.setCancelable(false);
            deniedDialog.setCanceledOnTouchOutside(false);
            deniedDialog.setAutoDismiss(false);
            deniedDialog.setTitle(ResourceManager.getInstance().getString(R.string.storage_permission_not_allow));
            // The format string takes the app name twice, so both placeholders receive the same
            // value.
            deniedDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.storage_permission_not_allow_content), appName, appName));
            deniedDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.allow_permission), new com.quavovo.hsing.dialog.ItemSelectListener() {
                @Override
                public void onItemSelected(com.quavovo.hsing.views.DialogHandle m, int i) {
                    ActivityNavigator.openAppSettings(getApplicationContext(), getPackageName());
                }
            });
            deniedDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.quit_app), new com.quavovo.hsing.dialog.ItemSelectListener() {
                @Override
                public void onItemSelected(com.quavovo.hsing.views.DialogHandle m, int i) {
                    StartActivity.this.finish();
                }
            });
        }
        deniedDialog.show();
    }

    /**
     * The positive button asks for write-storage permission with request code 1, the code
     * onRequestPermissionsResult checks for. The dialog has no negative button and cannot be
     * cancelled.
     */
    private void showStorageRequestDialog() {
        if (requestDialog == null) {
            String appName = ResourceManager.getInstance().getString(R.string.app_name);
            requestDialog = new com.quavovo.hsing.views.ConfirmDialog(StartActivity.this);
            requestDialog.setCancelable(false);
            requestDialog.setCanceledOnTouchOutside(false);
            requestDialog.setTitle(ResourceManager.getInstance().getString(R.string.storage_permission_request));
            requestDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.storage_permission_request_content), appName));
            requestDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.storage_permission_allow), new com.quavovo.hsing.dialog.ItemSelectListener() {
                @Override
                public void onItemSelected(com.quavovo.hsing.views.DialogHandle m, int i) {
                    ActivityCompat.requestPermissions(StartActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            requestDialog.hideNegativeButton();
        }
        requestDialog.show();
    }

    /**
     * Called from checkVersionChange on each initApp and from onRestart.
     */
    protected void reportRestart() {
        Analytics.reportEventNow(100001);
    }

    /**
     * Called from onStop only when the application says it is no longer in the foreground.
     */
    protected void reportStop() {
        Analytics.reportEventNow(100002);
    }

    /**
     * Left empty so the back key does nothing while the launch screen decides where to go.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent reaching an instance that is not the task root means the app's
        // task already exists. This new copy finishes at once instead of running startup a second
        // time.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        // When the configured app name matches, the default locale is forced to Arabic. On API 17
        // and above, the layout direction is also taken from that locale, which makes it
        // right-to-left.
        if (ApiConfig.appName.equals("gosing")) {
            Resources resources = getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            Locale locale = new Locale("ar");
            Locale.setDefault(locale);
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }
            resources.updateConfiguration(configuration, null);
        }
        // The preferences must be initialised before the two writes below, which reset both ad
        // timestamps to 0 on every launch.
        AppPrefs.getInstance().initPrefs();
        AppPrefs.getInstance().putLong2("key_timestamp_in_radio_ads", 0L);
        AppPrefs.getInstance().putLong2("key_timestamp_in_kroom_ads", 0L);
        setContentView(R.layout.start);
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.welcome, null);
        ((ImageView) findViewById(R.id.bg)).setImageBitmap(bitmap);
        HSingApplication.pendingCount++;
        AppUpdater.getInstance().checkUpdate(null, false);
        // Code 150 is registered but onEvent takes no action for it; code 5001 carries login
        // results reposted by onIntPair.
        EventBus.getInstance().register(this, new int[]{5001, 150});
        LoginEventDispatcher.getInstance().addListener(this);
        d.stats.agent.AnalyticsReporter.setLogEnabled(true);
        // On API 23 and above without write permission, the pending flag stops onResume from
        // running initApp and the request dialog appears. In every other case the country list is
        // requested here, and onResume runs initApp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            showStorageRequestDialog();
        } else {
            CountryManager.getInstance().requestCountryList(0);
        }
    }

    /**
     * Both listener registrations are undone, and any dialog is dismissed before its reference is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginEventDispatcher.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        if (requestDialog != null) {
            requestDialog.dismiss();
            requestDialog = null;
        }
        if (deniedDialog != null) {
            deniedDialog.dismiss();
            deniedDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made by the storage dialog. An empty result array, as from an
        // interrupted request, counts as a denial and shows the denied dialog.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionPending = false;
                initApp();
            } else {
                showStorageDeniedDialog();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        reportRestart();
    }

    /**
     * Three cases: with no permission wait, it runs initApp if that has not run yet. While
     * waiting, if the permission is now granted, for example after returning from app settings, it
     * closes both dialogs and runs initApp. Otherwise it does nothing, and the open dialog stays.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionPending) {
            if (!initialized) {
                initApp();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (requestDialog != null) {
                requestDialog.dismiss();
            }
            if (deniedDialog != null) {
                deniedDialog.dismiss();
            }
            permissionPending = false;
            initApp();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!HSingApplication.getInstance().isAppForeground()) {
            reportStop();
        }
    }

    /**
     * The data and extra fields are unboxed as the Integers that onIntPair stored. Sub type 1
     * always opens the main screen. Any other sub type opens it only when canAllowLogin accepts
     * the reason; for example, sub type 2 with a rejected reason opens the login screen instead.
     */
    private void handleLoginResult(EventBus.EventMessage event) {
        int subType = (Integer) event.data;
        int reason = (Integer) event.extra;
        if (subType != 1 && !ProtoInterface.canAllowLogin(reason)) {
            ActivityNavigator.startActivitySafely(StartActivity.this,
                    new Intent(StartActivity.this, AccountLoginActivity.class));
            StartActivity.this.finish();
            return;
        }
        Intent intent = new Intent(StartActivity.this, MainActivity.class);
        intent.putExtra("extra_is_show_ad", true);
        ActivityNavigator.startActivitySafely(StartActivity.this, intent);
        StartActivity.this.finish();
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Once finishing, later events are ignored, so a second login result cannot open a second
        // screen.
        if (isFinishing()) {
            return;
        }
        switch (event.code) {
            case 150:
                break;
            case 5001:
                handleLoginResult(event);
                break;
        }
    }

    @Override
    public void onIntPair(int subType, int reason) {
        // Reposting the callback as event 5001 routes it through onEvent, where the isFinishing
        // check applies before any navigation.
        HSingApplication.getInstance().startTime = System.currentTimeMillis();
        AppLogger.info(TAG, "onLoginEvent:sub_type=" + subType + ",reason=" + reason);
        EventBus.EventMessage event = new EventBus.EventMessage(5001);
        event.data = subType;
        event.extra = reason;
        EventBus.getInstance().post(event);
    }
}
