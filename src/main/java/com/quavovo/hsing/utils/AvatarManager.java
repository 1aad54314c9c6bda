/*
 * Keeps avatar assets current and serves them from memory. requestUpdate checks three remote
 * packages in order: the JSON config, the resource archive and the patch archive. Each check
 * compares the version parsed from its URL with the one stored in AppPrefs and starts at most one
 * download. A single shared download listener then handles each result by task id: it stores the
 * version, unzips archives or parses the config, chains the next check and reports to registered
 * listeners. The three updating flags block new checks while any download runs, and images, decode
 * options and user info sit in lazily created static caches.
 */
package com.quavovo.hsing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.Material;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.zip.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class AvatarManager {

    /**
     * Update callback: success is false for a failed download, finished is true once no res, JSON
     * or patch download is running, pregress is a percentage, and who is the download task id cast
     * to int.
     */
    public static interface AvatarListener {
        public void onUpdateState(boolean success, boolean finished, int pregress, int who);
    }

    /**
     * Holds the parsed config, which stays null until parseConfigFile succeeds; every find method
     * reads it.
     */
    private static AvatarConfig config;
    private static ArrayList<AvatarListener> listeners = new ArrayList<AvatarListener>();

    /**
     * Each flag is set when its download starts and cleared in onFinished; while any of them is
     * true, requestUpdate starts no new check.
     */
    private static boolean resUpdating;
    private static boolean jsonUpdating;
    private static boolean patchUpdating;

    /**
     * When set, requestUpdate returns false unless force is passed.
     */
    private static boolean blockUpdates;

    /**
     * Dress maps keyed by user id, each inner map keyed by clothes id; users keep their insertion
     * order.
     */
    private static LinkedHashMap<Integer, HashMap<Integer, MyOwnDress>> myDresses = new LinkedHashMap<Integer, HashMap<Integer, MyOwnDress>>();

    private static LruCache<Integer, AvatarUserInfo> userInfoCache;

    private static LruCache<String, Bitmap> bitmapCache;
    private static HashMap<String, BitmapFactory.Options> optionsCache;
    private static FileDownloader.DownloadListener downloadListener;

    /**
     * Replaces any existing caches. The bitmap budget is a quarter of the maximum heap in bytes,
     * because sizeOf returns byte counts, while the user info cache is limited to six entries by
     * count.
     */
    public static void initCaches() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        userInfoCache = new LruCache<Integer, AvatarUserInfo>(6);
        bitmapCache = new LruCache<String, Bitmap>(maxMemory / 4) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts the bytes the bitmap's pixel rows take; for example, 100 rows of 400
                // bytes count as 40000.
                return value.getHeight() * value.getRowBytes();
            }
        };
        optionsCache = new HashMap<String, BitmapFactory.Options>();
    }

    public static boolean requestUpdate(boolean force, AvatarListener l) {
        // A blocked request returns before its listener is registered.
        if (!force && blockUpdates)
            return false;
        // Listeners stay registered across updates until removeListener; adding the same one twice
        // is ignored.
        if (l != null && !listeners.contains(l))
            listeners.add(l);
        boolean updating = true;
        // If a download is already running, no check is made and true is returned.
        if (!resUpdating && !jsonUpdating && !patchUpdating) {
            // JSON comes first because a finished JSON download chains the res check itself, and a
            // finished res download chains the patch check.
            if (checkJsonUpdate())
                return true;
            if (checkResUpdate())
                return true;
            if (checkPatchUpdate())
                return true;
            if (!resUpdating && !jsonUpdating && !patchUpdating)
                updating = false;
        }
        return updating;
    }

    public static void removeListener(AvatarListener l) {
        if (listeners != null)
            listeners.remove(l);
    }

    private static void onCacheMiss() {
    }

    private static boolean checkJsonUpdate() {
        String url = Analytics.getConfig().getAvatarJsonUrl();
        String version = parseVersion(url);
        boolean ret = false;
        File file = new File(FileUtils.getRootDir(), "config.json");
        // Since && binds tighter than ||, an update is needed when config.json is missing, or when
        // a version is known and differs from the stored one.
        if (!file.exists() || version != null
                && !version.equals(AppPrefs.getInstance().getString("key_avatar_url_json", null)))
            ret = true;
        if (!ret) {
            file = new File(FileUtils.getRootDir(), "config.json");
            // When the file is current, parsing it loads config; a file that fails to parse is
            // deleted and fetched again.
            if (!parseConfigFile(file)) {
                file.delete();
                ret = true;
            }
        }
        // A download starts only when both the URL and its version are known.
        if (ret && url != null && version != null) {
            AppLogger.info("TEST", "avatar needUpdateJson");
            createDownloadListener();
            // Cancelling the same task id first keeps only one JSON download in flight.
            DownloadManager.getInstance().cancelDownload(1709012026L);
            DownloadManager.getInstance().downloadFile(url, 1709012026L, "json_" + version,
                    FileUtils.getRootDir() + "/json", downloadListener, false, false, "avatar_json", true);
            jsonUpdating = true;
        }
        return ret;
    }

    private static boolean checkPatchUpdate() {
        String url = Analytics.getConfig().getAvatarPatchUrl();
        String version = parseVersion(url);
        boolean ret = false;
        // A missing stored patch version counts as different, so any parsed version is then
        // downloaded.
        if (version != null
                && !version.equals(AppPrefs.getInstance().getString("key_avatar_url_patch", null)))
            ret = true;
        if (ret && url != null && version != null
                && !version.equals(AppPrefs.getInstance().getString("key_avatar_url_patch", null))) {
            AppLogger.info("TEST", "avatar needUpdatePatch");
            createDownloadListener();
            DownloadManager.getInstance().cancelDownload(1709121546L);
            DownloadManager.getInstance().downloadFile(url, 1709121546L, "patch_" + version,
                    FileUtils.getRootDir() + "/patch", downloadListener, false, false, "avatar_patch", true);
            patchUpdating = true;
        }
        return ret;
    }

    private static boolean checkResUpdate() {
        String url = Analytics.getConfig().getAvatarResUrl();
        String version = parseVersion(url);
        boolean ret = false;
        File file = new File(FileUtils.getRootDir(), "avatar");
        // Without the avatar folder, both stored versions are cleared, so the res archive and then
        // the patch are fetched again.
        if (!file.exists() || !file.isDirectory()) {
            AppPrefs.getInstance().putString2("key_avatar_url_res", null);
            AppPrefs.getInstance().putString2("key_avatar_url_patch", null);
            ret = true;
        } else if (version != null) {
            String lastVersion = AppPrefs.getInstance().getString("key_avatar_url_res", null);
            String lastPatchVersion = AppPrefs.getInstance().getString("key_avatar_url_patch", null);
            // A new res version that equals the stored patch version is recorded as the res
            // version without a download; for example, URL version "8", stored res "7" and stored
            // patch "8" leave the stored res at "8" and download nothing.
            if (!version.equals(lastVersion)) {
                if (!version.equals(lastPatchVersion))
                    ret = true;
                else
                    AppPrefs.getInstance().putString2("key_avatar_url_res", version);
            }
        }
        if (ret && url != null && version != null) {
            AppLogger.info("TEST", "avatar needUpdateRes");
            createDownloadListener();
            DownloadManager.getInstance().cancelDownload(1708311807L);
            DownloadManager.getInstance().downloadFile(url, 1708311807L, "res_" + version,
                    FileUtils.getRootDir() + "/res", downloadListener, false, false, "avatar_res", true);
            resUpdating = true;
        }
        return ret;
    }

    /**
     * Created once and shared by all three downloads, which onFinished tells apart by task id.
     */
    private static void createDownloadListener() {
        if (downloadListener != null)
            return;
        downloadListener = new FileDownloader.DownloadListener() {

            @Override
            public void onProgress(long taskid, long curSize, long totalSize, String path) {
                int percent = 0;
                if (totalSize != 0) {
                    // The multiply is done in long before dividing; 512 of 2048 bytes gives 25.
                    percent = (int) (curSize * 100L / totalSize);
                }
                if (AvatarManager.listeners != null) {
                    Iterator<AvatarListener> it = AvatarManager.listeners.iterator();
                    while (it.hasNext()) {
                        AvatarListener listener = it.next();
                        listener.onUpdateState(true, false, percent, (int) taskid);
                    }
                }
            }

            @Override
            public void onFinished(long taskid, int reason, long amount, String path) {
                boolean isSuccesful = false;
                // A reason of 0 is the only success.
                if (reason == 0)
                    isSuccesful = true;

                if (taskid == 1708311807L) {
                    if (isSuccesful) {
                        // The version is re-read from the current config URL at completion, not
                        // taken from the URL the download began with.
                        final String version = parseVersion(Analytics.getConfig().getAvatarResUrl());
                        AppPrefs.getInstance().putString2("key_avatar_url_res", version);
                        // Unzipping runs later on a pool thread, so the version is stored before
                        // the files are in place; unzipAvatar clears it again if unzipping fails.
                        unzipAvatar(path);
                        // This may set patchUpdating, which keeps isFinished below false.
                        checkPatchUpdate();
                    }
                    resUpdating = false;
                } else if (taskid == 1709012026L) {
                    if (isSuccesful) {
                        final String version = parseVersion(Analytics.getConfig().getAvatarJsonUrl());
                        AppPrefs.getInstance().putString2("key_avatar_url_json", version);
                        File file = new File(path);
                        // Only a config that parses replaces config.json. The res check follows,
                        // and the patch check runs only when res is already current.
                        if (parseConfigFile(file)) {
                            FileUtils.copyFile(path, FileUtils.getRootDir() + "/config.json");
                            file.delete();
                            if (!checkResUpdate())
                                checkPatchUpdate();
                            jsonUpdating = false;
                        } else {
                            file.delete();
                            // A JSON file that fails to parse is fetched again after 30 seconds;
                            // jsonUpdating stays true, so no new check starts and listeners see
                            // finished as false.
                            scheduleJsonDownload(version);
                            jsonUpdating = true;
                        }
                    } else
                        jsonUpdating = false;
                } else if (taskid == 1709121546L) {
                    if (isSuccesful) {
                        final String version = parseVersion(Analytics.getConfig().getAvatarPatchUrl());
                        AppPrefs.getInstance().putString2("key_avatar_url_patch", version);
                        unzipAvatar(path);
                    }
                    patchUpdating = false;
                }

                // Any failed download, whatever its task, is counted.
                if (!isSuccesful)
                    Analytics.countSwitchBackup(true);

                final boolean isFinished = !resUpdating && !jsonUpdating && !patchUpdating;

                if (AvatarManager.listeners != null) {
                    Iterator<AvatarListener> it = AvatarManager.listeners.iterator();
                    while (it.hasNext()) {
                        AvatarListener listener = it.next();
                        listener.onUpdateState(isSuccesful, isFinished, 100, (int) taskid);
                    }
                }
            }
        };
    }

    private static void scheduleJsonDownload(final String currentVersion) {
        Runnable rb = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 30 seconds on the pool thread; an interruption is only logged and the
                    // download then starts early.
                    Thread.sleep(1000L * 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String versionName = currentVersion;
                // The URL is read when the wait ends, but the file name keeps the version passed
                // in.
                String url = Analytics.getConfig().getAvatarJsonUrl();
                DownloadManager.getInstance().cancelDownload(1709012026L);
                DownloadManager.getInstance().downloadFile(url, 1709012026L, "json_" + versionName,
                        FileUtils.getRootDir() + "/json", downloadListener, false, false, "avatar_json", true);
            }
        };
        ThreadPoolManager.getInstance().executeShort(rb);
    }

    /**
     * Copies the download to avatar.z, deletes the original, and unzips into the root dir. An unzip
     * error clears the stored res and patch versions so both are fetched again.
     */
    private static void unzipAvatar(final String path) {
        Runnable rb = new Runnable() {
            @Override
            public void run() {
                // The class lock stops a res unzip and a patch unzip from using avatar.z at the
                // same time.
                synchronized (AvatarManager.class) {
                    FileUtils.copyFile(path, FileUtils.getRootDir() + "/avatar.z");
                    // The download is deleted before unzipping, so a failed unzip needs a fresh
                    // download; the cleared versions force that download.
                    new File(path).delete();
                    try {
                        ZipUtil.unzip(FileUtils.getRootDir() + "/avatar.z", FileUtils.getRootDir());
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppPrefs.getInstance().putString2("key_avatar_url_res", null);
                        AppPrefs.getInstance().putString2("key_avatar_url_patch", null);
                    }
                }
            }
        };
        ThreadPoolManager.getInstance().executeShort(rb);
    }

    private static String parseVersion(String url) {
        String ss = null;
        try {
            // For a URL ending in /res_5.zip, the last segment res_5.zip splits on "_" into [res,
            // 5.zip], and the second part cut at its first dot gives "5". A null URL or one with
            // no underscore returns null; with no dot, the whole second part is returned.
            int queryIndex = url.lastIndexOf("/");
            url = url.substring(queryIndex + 1);
            String[] urls = url.split("_");
            ss = urls[1];
            int dotIndex = ss.indexOf(".");
            ss = ss.substring(0, dotIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }

    private static boolean parseConfigFile(File file) {
        if (!file.exists()) {
            onCacheMiss();
            return false;
        }
        String jsonString = FileUtils.readFile(file, false);
        try {
            config = AvatarConfig.parseFromJson(jsonString);
            // The "new" flag changes only when the config timestamp is later than the stored one.
            // It is then set to the inverse of my_store_new_first, which defaults to true and so
            // gives false.
            boolean my_store_new_first = AppPreferences.getInstance().getBoolean(
                    "key_avatar_my_store_new_first", true);
            if (AppPreferences.getInstance().getLong("key_avatar_my_store_new_time", 0) < config
                    .timestamp) {
                AppPreferences.getInstance().putLong("key_avatar_my_store_new_time",
                        (long) config.timestamp);
                AppPreferences.getInstance().putBoolean("key_avatar_my_store_new",
                        my_store_new_first ? false : true);
            }
            // A missing file, unreadable JSON or any exception while parsing all return false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.info("TEST", "sAvatarConfig error --->" + jsonString);
        }
        return false;
    }

    public static AvatarConfig getConfig() {
        return config;
    }

    public static Bitmap loadAvatarBitmap(int resId, int wantedWidth, int wantedHeight,
                                          BitmapFactory.Options outOpts) {
        // The cache key is the decimal form of resId, so 42 is cached under "42".
        return loadBitmapFile(String.valueOf(resId), resId, wantedWidth, wantedHeight, outOpts);
    }

    public static Bitmap loadItemAvatar(int type, int id, int wantedWidth, int wantedHeight,
                                        BitmapFactory.Options outOpts) {
        // Type 3 and id 7 give avatar/items/3_7.png, decoded from the file because resId is 0.
        File file = new File(FileUtils.getRootDir() + "/avatar/items", type + "_" + id + ".png");
        if (!file.exists()) {
            onCacheMiss();
            return null;
        }
        return decodeBitmap(file.getPath(), 0, wantedWidth, wantedHeight, outOpts);
    }

    public static Bitmap loadThumbAvatar(final int gender) {
        File file = new File(FileUtils.getRootDir() + "/avatar/thumb", gender + ".png");
        if (!file.exists()) {
            onCacheMiss();
            return null;
        }
        return loadBitmapFile(file.getPath(), 0);
    }

    public static Bitmap loadTypeAvatar(String prefix, final int type) {
        File file = new File(FileUtils.getRootDir() + "/avatar/type", prefix + "_" + type + ".png");
        if (!file.exists()) {
            onCacheMiss();
            return null;
        }
        return loadBitmapFile(file.getPath(), 0);
    }

    public static Bitmap loadMaterialAvatar(final int id) {
        File file = new File(FileUtils.getRootDir() + "/avatar/material", id + ".png");
        if (!file.exists()) {
            onCacheMiss();
            return null;
        }
        return loadBitmapFile(file.getPath(), 0);
    }

    public static Bitmap loadMiddleAvatar(final int gender) {
        File file = new File(FileUtils.getRootDir() + "/avatar/middle", gender + ".png");
        if (!file.exists()) {
            onCacheMiss();
            return null;
        }
        return loadBitmapFile(file.getPath(), 0);
    }

    private static Bitmap loadBitmapFile(String path, int resId) {
        // Passing zero for the wanted sizes and no outOpts decodes without a target size.
        return loadBitmapFile(path, resId, 0, 0, null);
    }

    private static Bitmap loadBitmapFile(String path, int resId, int wantedWidth, int wantedHeight,
                                         BitmapFactory.Options outOpts) {
        return decodeBitmap(path, resId, wantedWidth, wantedHeight, outOpts);
    }

    public static AvatarConfig.Config findConfig(int gender, int id) {
        ArrayList<AvatarConfig.Config> list;
        // Expects config to be loaded. Gender 0 selects the woman list and any other value the man
        // list.
        if (gender == 0)
            list = config.getWomanConfig();
        else
            list = config.getManConfig();
        if (list == null) {
            return null;
        }
        for (AvatarConfig.Config c : list) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    public static Clothes findClothes(int gender, int id) {
        if (config == null) {
            return null;
        }
        ArrayList<AvatarConfig.Config> list;
        if (gender == 0)
            list = config.getWomanConfig();
        else
            list = config.getManConfig();
        // Returns the first clothes with a matching id, searching configs in list order.
        for (int i = 0; i < list.size(); i++) {
            ArrayList<Clothes> clothees = list.get(i).getItems();
            for (int j = 0; j < clothees.size(); j++) {
                Clothes clothes = clothees.get(j);
                if (id == clothes.id) {
                    return clothes;
                }
            }
        }
        return null;
    }

    public static Material findMaterial(int id) {
        for (Material m : config.getMaterials()) {
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }

    private static Bitmap decodeBitmap(String path, int resId, int wantedWidth, int wantedHeight,
                                       BitmapFactory.Options outOpts) {
        // The caches are created on first use.
        if (bitmapCache == null || optionsCache == null) {
            initCaches();
        }
        Bitmap bitmap = bitmapCache.get(path);
        BitmapFactory.Options opts = optionsCache.get(path);
        // Sample options are computed once per key on the first call, so later calls with other
        // wanted sizes reuse the first call's sampling.
        if (opts == null) {
            opts = new BitmapFactory.Options();
            BitmapUtils.getSampleOptions(HSingApplication.getInstance().getResources(), resId, path,
                    wantedWidth, wantedHeight, opts);
            optionsCache.put(path, opts);
        }
        // A recycled bitmap is decoded again and replaces its cache entry.
        if (bitmap == null || bitmap.isRecycled()) {
            // With resId 0 the bitmap is decoded from the file path; otherwise it is decoded from
            // app resources and the path serves only as the key.
            bitmap = resId == 0 ? BitmapUtils.decodeFileSafely(path, opts)
                    : BitmapUtils.decodeSampledBitmap(HSingApplication.getInstance().getResources(), resId,
                    null, opts);
            // A failed decode is not cached, so the next call tries again.
            if (bitmap != null)
                bitmapCache.put(path, bitmap);
        }

        // Only the width and height are copied to the caller's options.
        if (outOpts != null && opts != null) {
            outOpts.outWidth = opts.outWidth;
            outOpts.outHeight = opts.outHeight;
        }
        return bitmap;
    }

    public static HashMap<Integer, MyOwnDress> getMyDresses() {
        // Returns null until a map has been set for the current uid.
        return getMyDressesOf(HSingApplication.getInstance().getUid());
    }

    public static AvatarUserInfo getUserInfo(int userId) {
        if (userId == 0)
            return null;
        if (userInfoCache == null)
            initCaches();
        AvatarUserInfo userInfo = userInfoCache.get(userId);
        if (userInfo == null)
            return null;
        // The current user's entry is returned only if it has a wallet, with no age limit.
        if (userId == HSingApplication.getInstance().getUid())
            return userInfo.getWallet() != null ? userInfo : null;
        long timestamp = System.currentTimeMillis();
        // Other users' entries expire 10 minutes (600000 ms) after modify, and a modify time in
        // the future is rejected. For example, modify 1000000 and now 1700001 differ by 700001, so
        // null is returned.
        if (timestamp < userInfo.modify || timestamp - userInfo.modify > 10 * 60 * 1000L)
            return null;
        return userInfo;
    }

    public static AvatarUserInfo cacheUserInfo(AvatarUserInfo userInfo) {
        if (userInfoCache == null)
            initCaches();
        // Returns the previous entry for that uid, or null.
        return userInfoCache.put(userInfo.getUid(), userInfo);
    }

    public static void setMyDresses(HashMap<Integer, MyOwnDress> dresses) {
        setMyDressesOf(HSingApplication.getInstance().getUid(), dresses);
    }

    public static HashMap<Integer, MyOwnDress> getMyDressesOf(int user_id) {
        return myDresses.get(user_id);
    }

    public static void setMyDressesOf(int user_id, HashMap<Integer, MyOwnDress> infos) {
        myDresses.put(user_id, infos);
    }

    public static void setBlockUpdates(boolean flag) {
        blockUpdates = flag;
    }

    public static void addDress(Clothes cl) {
        // Expects a dress map for the current uid. An owned item is marked new and extended by
        // validDays in seconds; for example, 3 days add 259200.
        MyOwnDress myDress = getMyDresses().get(cl.id);
        if (myDress != null) {
            myDress.mIsNew = true;
            myDress.mLeftTime += (long) (cl.validDays * 24 * 60 * 60);
        } else {
            myDress = new MyOwnDress();
            myDress.mType = cl.type;
            myDress.mAvatarItemId = cl.id;
            myDress.mIsNew = true;
            // A new item gets one second less than full, so 3 days give 259199.
            myDress.mLeftTime = cl.validDays * 24 * 60 * 60 - 1;
            getMyDresses().put(cl.id, myDress);
        }
    }

}
