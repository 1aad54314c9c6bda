/*
 * Checks a server for update information, decides whether to prompt the user, and drives the
 * dialogs and APK download that follow. checkUpdate registers the singleton on the EventBus for
 * codes 4001 to 4003, builds the dialogs for the given activity, and fetches the update JSON on a
 * pool thread. requestUpdateInfo parses the JSON and posts 4001; onEvent hands the result to
 * applyUpdateInfo, falling back to the last saved JSON when the fetch or parse fails.
 * applyUpdateInfo copies the parsed fields into instance state and either shows the update dialog
 * or sets needRecheck so that a later checkAgain can try again. Download progress arrives as 4002
 * and completion as 4003, after which the APK is installed and the app exits, or the fail dialog
 * is offered.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.ProgressDialog2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater implements EventBus.EventSubscriber
{
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AppUpdater instance;
    /**
     * Application context rather than an activity, which is why openWebsite must add
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private ProgressDialog2 progressDialog;
    private ConfirmDialog updateDialog;
    private ConfirmDialog failDialog;
    private int resultCode;
    private String downloadUrl;
    private String websiteUrl;
    private String updateMessage;
    /**
     * Replaced by updateVersionCode when checkNewest is set; this is the value compared with the
     * installed version and stored as the ignored version.
     */
    private int remoteVersionCode;    // version code of apk on server.
    /**
     * Last percent delivered by a 4002 event; showProgress always displays this value, so a
     * retried download shows the previous figure until new progress arrives.
     */
    private int downloadPercent = 0;
    /**
     * True only when the latest 4001 carried freshly fetched info; the saved-info fallback leaves
     * it false, so checkAgain then takes the needRecheck path and the quit button stores no
     * ignored version.
     */
    private boolean hasUpdateInfo = false;
    /**
     * Last info passed to applyUpdateInfo; checkAgain replays it against a new activity.
     */
    private UpdateInfo updateInfo;
    /**
     * When false, a non-forced update is shown even if its version was ignored; checkUpdate resets
     * it to true, so a false value set before checkUpdate is lost.
     */
    private boolean allowSkip = true;
    /**
     * Set when applyUpdateInfo shows no dialog or the saved info cannot be parsed; checkAgain then
     * runs a fresh checkUpdate.
     */
    private boolean needRecheck = false;
    private boolean checkNewest = false;

    /**
     * Gates every show method; cleared when no activity is available for the dialogs.
     */
    private boolean enabled = true;
    /**
     * Copied from UpdateInfo.forcible; makes both negative buttons exit the app instead of just
     * closing.
     */
    private boolean forceUpdate = false;

    private AppUpdater()
    {
        context = HSingApplication.getInstance();
    }

    /**
     * Parsed form of the server JSON; fields whose keys are absent keep these defaults, so a
     * missing forcibleVersion leaves forcible false.
     */
    public static class UpdateInfo
    {
        public int versionCode = 0;
        public String url;
        public String website;
        public String updateMessage = null;
        public boolean forcible;
        public int updateVersionCode = 0;
    }

    /**
     * Mutable holder so the anonymous download listener can update its throttle state through a
     * final local reference.
     */
    private static class DownloadProgress
    {
        public long timestamp;
        public int lastPercent;
    }

    /**
     * Downloads downloadUrl into the download directory as hsing.apk and turns listener callbacks
     * into 4002 progress and 4003 completion events.
     */
    private void startDownload()
    {
        // Both messages are created once and reused by every callback; 4003 starts as a failure
        // and is marked successful only once the file is confirmed.
        final EventBus.EventMessage msg4002 = new EventBus.EventMessage(4002);
        final EventBus.EventMessage msg4003 = new EventBus.EventMessage(4003);
        msg4003.success = false;

        final DownloadProgress progress = new DownloadProgress();

        File dir = new File(FileUtils.getDownloadDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        progress.timestamp = System.currentTimeMillis();
        progress.lastPercent = 0;

        final String fileName = "hsing.apk";
        final File dir2 = dir;
        // The token is passed in here and checked in both callbacks, so events for other downloads
        // sharing the listener path are ignored.
        DownloadManager.getInstance().downloadFile(downloadUrl, 1811291059L, fileName, dir.getPath(), new FileDownloader.DownloadListener() {

            @Override
            public void onProgress(long token, long sizeReceived, long sizeTotal, String savePath)
            {
                if (token == 1811291059L) {
                    // Computed in float: 512 of 2048 bytes gives 0.25 times 100, so 25. A zero
                    // total yields NaN or infinity, which cast to 0 or Integer.MAX_VALUE and are
                    // then rejected by the range and increase checks.
                    int percent = (int)(sizeReceived * 1.0f / sizeTotal * 100);
                    long now = System.currentTimeMillis();

                    // Posts at most once per 200 ms and only when the percent rises, so a rise
                    // arriving within 200 ms of the last post is not reported.
                    if (percent >= 0 && percent <= 100 &&
                            now - progress.timestamp >= 200 && percent > progress.lastPercent)
                    {
                        progress.timestamp = now;
                        progress.lastPercent = percent;

                        msg4002.data = percent;
                        EventBus.getInstance().post(msg4002);
                    }
                }
            }

            @Override
            public void onFinished(long token, int code, long downloadSize, String savePath)
            {
                // Code 0 means success; a successful download whose file is then missing still
                // posts 4003 with success false and netInvalid unset.
                boolean success = (code == 0);
                if (token == 1811291059L) {

                    if (success) {
                        File downloadedApk = new File(dir2, fileName);
                        if (downloadedApk.exists()) {
                            msg4003.success = true;
                            msg4003.data = downloadedApk;
                        }
                        EventBus.getInstance().post(msg4003);
                    } else {
                        msg4003.netInvalid = true;
                        EventBus.getInstance().post(msg4003);
                    }
                }
            }
        }, false, false, null, false);
    }

    /**
     * Rebuilds all three dialogs for the given activity, replacing any built for an earlier one;
     * with a null activity the old dialogs stay but enabled blocks showing them.
     */
    private void showUpdateDialogs(Activity activity)
    {
        if (activity != null) {
            buildUpdateDialog(activity);
            buildProgressDialog(activity);
            buildFailDialog(activity);
            enabled = true;
        } else {
            enabled = false;
        }
    }

    public static AppUpdater getInstance()
    {
        if (instance == null) {
            synchronized (AppUpdater.class) {
                if (instance == null) {
                    instance = new AppUpdater();
                }
            }
        }

        return instance;
    }

    /**
     * Does nothing when no website URL was parsed; otherwise opens the URL in whatever app handles
     * ACTION_VIEW.
     */
    private void openWebsite()
    {
        if (!TextUtils.isEmpty(websiteUrl)) {
            final Uri uri = Uri.parse(websiteUrl);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Dismisses any previous fail dialog first so only one built for the current activity remains.
     */
    private void buildFailDialog(Activity activity)
    {
        if (failDialog != null) {
            failDialog.dismiss();
            failDialog = null;
        }

        failDialog = new ConfirmDialog(activity);
        failDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
        failDialog.setMessage(ResourceManager.getInstance().getString(R.string.update_failed));

        //确定、取消按钮的显示、设置
        final String cancelText = ResourceManager.getInstance().getString(R.string.next_update);
        // Closes the dialog; under a forced update the app exits instead of continuing without the
        // update.
        failDialog.setNegativeButton(cancelText, new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle dlgHandler, int buttonId)
            {
                dlgHandler.dismiss();

                resultCode = -1;

                if (forceUpdate) {
                    SessionUtils.exitApp();
                }
            }
        });

        final String okText = ResourceManager.getInstance().getString(R.string.try_again);
        // Retry shows the progress dialog before starting a new download on a pool thread.
        failDialog.setPositiveButton(okText, new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle dlgHandler, int buttonId)
            {
                dlgHandler.dismiss();

                resultCode = -1;

                showProgress();
                startDownloadAsync();
            }
        });


        // Not cancelable by back press or outside touch, so the user must pick one of the two
        // buttons.
        failDialog.setCancelable(false);
        failDialog.setCanceledOnTouchOutside(false);
    }

    private void showUpdateDialog()
    {
        if (enabled) {
            updateDialog.setMessage(updateMessage);
            updateDialog.show();
            updateDialog.getMessageView().setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    private void showFailDialog()
    {
        if (enabled) {
            failDialog.show();
        }
    }

    /**
     * Runs on a pool thread and posts exactly one 4001 per response: success with an UpdateInfo,
     * parseError, or netInvalid for any non-200 status.
     */
    private void requestUpdateInfo()
    {
        final EventBus.EventMessage msg4001 = new EventBus.EventMessage(4001);
        msg4001.success = false;

        ApiClient.request(NetworkMonitor.updateUrl, "update_info",
                ApiClient.HttpMethod.GET, null, new ApiClient.Callback() {

                    @Override
                    public void onResult(int httpStatusCode, String data,
                                         int errorCode, Object attached) {

                        if (httpStatusCode == 200) {
                            String info = new String(data);
                            AppLogger.info("UpdateUtil", "update info : " + info);

                            try {
                                JSONObject jsonUpdateInfo = new JSONObject(info);
                                UpdateInfo updateInfo = parseUpdateInfo(jsonUpdateInfo);
                                // Saved only after parsing succeeds, so the fallback in onEvent
                                // always holds the last JSON that parsed.
                                AppPrefs.getInstance().setSavedUpdateInfo(info);

                                msg4001.success = true;
                                msg4001.data = updateInfo;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                msg4001.parseError = true;
                            }
                        } else {
                            msg4001.netInvalid = true;
                        }

                        EventBus.getInstance().post(msg4001);
                    }
                }, 0, null);
    }

    /**
     * Drops the dialog references without dismissing them; a later check must call checkUpdate or
     * checkAgain with an activity to rebuild them.
     */
    public void unregister()
    {
        EventBus.getInstance().unregister(this);

        updateDialog = null;
        progressDialog = null;
        failDialog = null;
    }

    /**
     * The old dialog is dismissed only while its activity is still alive, since dismissing after
     * the activity has finished is skipped.
     */
    private void buildUpdateDialog(Activity activity)
    {
        if (updateDialog != null) {
            if (updateDialog.getActivity() != null && !updateDialog.getActivity().isFinishing()) {
                updateDialog.dismiss();
            }
            updateDialog = null;
        }

        updateDialog = new ConfirmDialog(activity);
        //确定、取消按钮的显示、设置
        final String okText = ResourceManager.getInstance().getString(R.string.update_at_once);
        // Update now opens the website URL rather than starting the download.
        updateDialog.setPositiveButton(okText, new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle dlgHandler, int buttonId)
            {
                dlgHandler.dismiss();

                resultCode = -1;

                openWebsite();
            }
        });

        final String cancelText = ResourceManager.getInstance().getString(R.string.update_quit);
        // Quit exits the app for a forced update; otherwise it may record this version as ignored.
        updateDialog.setNegativeButton(cancelText, new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle dlgHandler, int buttonId)
            {
                dlgHandler.dismiss();

                resultCode = -1;

                if (forceUpdate) {
                    SessionUtils.exitApp();
                } else {
                    // applyUpdateInfo then stays silent for non-forced updates while
                    // remoteVersionCode is at most this stored value and allowSkip is true.
                    if (hasUpdateInfo) {
                        // 若所带版本更新信息不需要强制更新的，点击quit后，在服务器有新信息到来前，该版本不再上报更新请求
                        AppPrefs.getInstance().setIgnoreUpdateVersion(remoteVersionCode);
                    }
                }
            }
        });

        updateDialog.setTitle(ResourceManager.getInstance().getString(R.string.update_app));

        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Every key is optional. A specialVersions entry matching the installed version returns early
     * with forcible true, its own URL and the website, leaving updateVersionCode at 0. Otherwise
     * url, website, forcibleVersion and updateVersionCode are read in turn.
     */
    private static UpdateInfo parseUpdateInfo(JSONObject jsonUpdateInfo) throws JSONException
    {
        UpdateInfo updateInfo = new UpdateInfo();

        if (jsonUpdateInfo.has("versionCode")) {
            updateInfo.versionCode = jsonUpdateInfo.getInt("versionCode");
        }
        if (jsonUpdateInfo.has("versionName")) {
            jsonUpdateInfo.getString("versionName");
        }
        if (jsonUpdateInfo.has("updateMessage")) {
            String base64Message = jsonUpdateInfo.getString("updateMessage");
            // The message is sent as Base64 and decoded into text with the platform default
            // charset.
            updateInfo.updateMessage = new String(Base64.decode(base64Message, Base64.DEFAULT));
        }

        // 判断是否有更新指定版本号。
        final int currentVersion = AppUtils.getVersionCode(HSingApplication.getInstance());

        if (jsonUpdateInfo.has("specialVersions")) {
            String specialVersion = findSpecialVersionUrl(currentVersion,
                    jsonUpdateInfo.getString("specialVersions"));
            // An empty string, from a matching entry without a URL, is treated like no match and
            // falls through to normal parsing.
            if (!TextUtils.isEmpty(specialVersion)) {
                updateInfo.url = specialVersion;
                updateInfo.forcible = true;    // 指定版本强制更新
                if (jsonUpdateInfo.has("website")) {
                    updateInfo.website = jsonUpdateInfo.getString("website");
                }
                return updateInfo;
            }
        }

        if (jsonUpdateInfo.has("url")) {
            updateInfo.url = jsonUpdateInfo.getString("url");
        }
        if (jsonUpdateInfo.has("website")) {
            updateInfo.website = jsonUpdateInfo.getString("website");
        }

        if (jsonUpdateInfo.has("forcibleVersion")) {
            int forcibleVersion = jsonUpdateInfo.getInt("forcibleVersion");

            // Forced only for older installs: installed 41 with forcibleVersion 42 is forced,
            // installed 42 is not.
            if (currentVersion < forcibleVersion) {
                updateInfo.forcible = true;
            } else {
                updateInfo.forcible = false;
            }
        }

        if (jsonUpdateInfo.has("updateVersionCode")) {
            updateInfo.updateVersionCode = jsonUpdateInfo.getInt("updateVersionCode");
        }

        return updateInfo;
    }

    /**
     * Replaces any previous progress dialog; it cannot be cancelled, so it stays until the 4003
     * handler dismisses it.
     */
    private void buildProgressDialog(Activity activity)
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog2(activity, R.style.myProgressDialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Entry point for a full check: resets per-check flags, then fetches in the background so the
     * caller's thread never waits on the network.
     */
    public void checkUpdate(Activity activity, boolean checkNewest)
    {
        AppLogger.info("UpdateUtil", "asyncCheck checkNewest:" + checkNewest);

        EventBus.getInstance().register(this, new int[] {
            4001,
            4002,
            4003,
        });

        showUpdateDialogs(activity);

        hasUpdateInfo = false;
        allowSkip = true;
        needRecheck = false;
        // Stored for applyUpdateInfo, which reads it when the 4001 result arrives.
        this.checkNewest = checkNewest;

        ThreadPoolManager.getInstance().executeLong(new Runnable() {

            @Override
            public void run()
            {
                requestUpdateInfo();
            }
        });
    }

    /**
     * Returns the URL of the first entry whose version equals currentVersion, for example "u" from
     * [{"version":57,"url":"u"}] when current is 57. Returns "" if that entry has no url, and null
     * for version 0, empty input, no match or malformed JSON.
     */
    private static String findSpecialVersionUrl(int currentVersion, String specialVersions)
    {
        if (currentVersion == 0) {
            return null;
        }

        if (TextUtils.isEmpty(specialVersions)) {
            return null;
        }

        try {
            JSONArray array = new JSONArray(specialVersions);
            final int len = array.length();

            // Entries without a version key are skipped; a malformed entry ends the whole search
            // with null.
            for (int i = 0; i < len; i++) {
                JSONObject updateInfo = array.getJSONObject(i);

                if (updateInfo.has("version")) {
                    int version = updateInfo.getInt("version");

                    if (version == currentVersion) {
                        if (updateInfo.has("url")) {
                            return updateInfo.getString("url");
                        } else {
                            return "";
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets max to 100 on every call, so the bar matches the 0 to 100 percent values from 4002.
     */
    private void showProgress()
    {
        if (enabled) {
            progressDialog.show();
            progressDialog.getProgressBar().setMax(100);
            progressDialog.getProgressBar().setProgress(downloadPercent);
            progressDialog.setMessage(ResourceManager.getInstance().getString(R.string.loading_tips) + " " + downloadPercent + "%");
        }
    }

    /**
     * Dispatches the three codes registered in checkUpdate; other codes are ignored.
     */
    @Override
    public void onEvent(EventBus.EventMessage msg)
    {
        switch (msg.code) {
            case 4001:
                if (msg.success) {
                    AppLogger.info("UpdateUtil", "UPDATE_CHECKED success");

                    hasUpdateInfo = true;

                    UpdateInfo updateInfo = (UpdateInfo)msg.data;
                    applyUpdateInfo(updateInfo);
                } else {
                    hasUpdateInfo = false;

                    try {
                        // Falls back to the last saved JSON; hasUpdateInfo stays false, so
                        // checkAgain will fetch again rather than replay this.
                        String saved = AppPrefs.getInstance().getSavedUpdateInfo();
                        JSONObject object = new JSONObject(saved);
                        UpdateInfo updateInfo = parseUpdateInfo(object);
                        applyUpdateInfo(updateInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // 更新解析失败，服务器信息解析失败。
                        needRecheck = true;
                    }
                }
                break;
            case 4002:
                // Unboxes the Integer percent stored by the download listener.
                downloadPercent = (Integer)msg.data;
                showProgress();
                break;

            case 4003:
                // The progress dialog is closed for both outcomes before installing or offering a
                // retry.
                progressDialog.dismiss();

                if (msg.success) {
                    File apk = (File)msg.data;
                    // Starts installation of the downloaded file, then exits the app.
                    AppUtils.installApk(context, apk.getAbsolutePath());
                    SessionUtils.exitApp();
                } else {
                    showFailDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the download off the calling thread, which here is a dialog button handler.
     */
    private void startDownloadAsync()
    {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {

            @Override
            public void run()
            {
                startDownload();
            }
        });
    }

    /**
     * Decides whether to prompt. Non-forced with installed 40 and remote 42: an ignored version of
     * 41 shows the dialog, an ignored version of 42 sets needRecheck unless allowSkip is false,
     * and a remote of 40 sets needRecheck.
     */
    private void applyUpdateInfo(UpdateInfo updateInfo)
    {
        this.updateInfo = updateInfo;
        updateMessage = updateInfo.updateMessage;
        downloadUrl = updateInfo.url;
        websiteUrl = updateInfo.website;
        forceUpdate = updateInfo.forcible;

        remoteVersionCode = updateInfo.versionCode;
        // 如果是更新到最新版，提示更新弹窗中的版本号取服务器中的updateVersionCode字段；
        // 如果是非强制更新，并且点击了“退出”按钮，下次进来不会提示更新弹窗
        if (checkNewest) {
            remoteVersionCode = updateInfo.updateVersionCode;
        }

        // A forced update shows the dialog regardless of the version comparison and the ignored
        // version.
        if (updateInfo.forcible) {
            showUpdateDialog();
        } else {
            int ignoreVersion = AppPrefs.getInstance().getIgnoreUpdateVersion();
            final int currentVersionCode = AppUtils.getVersionCode(HSingApplication.getInstance());

            if (remoteVersionCode > currentVersionCode) {
                if (allowSkip) {
                    if (remoteVersionCode > ignoreVersion) {
                        showUpdateDialog();
                    } else {
                        needRecheck = true;
                    }
                } else {
                    showUpdateDialog();
                }
            } else {
                needRecheck = true;
            }
        }
    }

    public void setAllowSkip(boolean skip)
    {
        allowSkip = skip;
    }

    /**
     * With fresh info, rebuilds the dialogs for the new activity and reapplies it without a
     * network call; otherwise fetches again only if needRecheck was set, and does nothing
     * otherwise. The refetch always uses checkNewest false.
     */
    public void checkAgain(Activity activity)
    {
        if (hasUpdateInfo && updateInfo != null) {
            AppLogger.info("UpdateUtil", "shouldCheckAgain parse info");

            showUpdateDialogs(activity);
            applyUpdateInfo(updateInfo);
        } else if (needRecheck) {
            AppLogger.info("UpdateUtil", "shouldCheckAgain check");

            checkUpdate(activity, false);
        }
    }
}
