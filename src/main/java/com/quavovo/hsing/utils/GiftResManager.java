/*
 * Downloads, unpacks and finds gift resource packs kept under FileUtils.getGiftResPath().
 * queueDownload adds zip URLs to a batch held in gifts and urls, and startDownloads hands the
 * whole batch to DownloadManager with this object as listener. Each onFinished callback bumps
 * count and either unzips the download on a worker thread or marks it to be queued again. When
 * count reaches the batch size, checkAllDone resets the batch and re-queues the marked items,
 * which wait for the next startDownloads. Bundled packs are copied from assets by
 * copyGiftResources, and lookups scan the directory for "<id>resource" folders and their .atlas
 * files.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GiftResInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.views.CustomToast;
import com.quavovo.hsing.zip.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GiftResManager implements FileDownloader.DownloadListener {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built object.
     */
    private static volatile GiftResManager instance;

    /**
     * URLs of the current batch, kept beside gifts so queueDownload can reject a repeated URL.
     */
    private List<String> urls;

    /**
     * Entries of the current batch; its size is the number of onFinished calls checkAllDone waits
     * for.
     */
    private List<GiftResInfo> gifts;

    /**
     * Entries whose download reported status 1. They are queued again once the batch ends. Stays
     * null until markReady first runs.
     */
    private List<GiftResInfo> readyGifts;

    /**
     * Number of onFinished calls in the current batch, of any status.
     */
    private int count;

    /**
     * True from startDownloads until checkAllDone closes the batch. While true, queueDownload and
     * startDownloads return without doing anything.
     */
    public boolean downloading = false;

    /**
     * Set by copyAssets when any part of the current copy fails.
     */
    private boolean copyFailed;

    public GiftResManager() {
        gifts = new ArrayList<>();
        urls = new ArrayList<>();
    }

    public static GiftResManager getInstance() {
        if (instance == null) {
            synchronized (GiftResManager.class) {
                if (instance == null) {
                    instance = new GiftResManager();
                }
            }
        }

        return instance;

    }
    @Override
    public void onProgress(long id, long progress, long max, String url) {
    }

    @Override
    public void onFinished(long id, int status, long size, String url) {
        // Every status is counted, so a status other than 0 or 1 still lets the batch finish.
        count++;
        // 0: downloaded, unzip it; 1: failed, queue it again after this batch
        switch (status) {
            case 0:
                extractLater(url);
                break;
            case 1:
                markReady((int) id);
                break;
        }
        checkAllDone();
    }

    /**
     * Builds an entry only when the last path segment ends in ".zip". For example ".../a/pack.zip"
     * with resId 12 gives the file name "12resource.zip" in the gift directory, which is created
     * if missing. Any other URL gives null.
     */
    private GiftResInfo buildGiftInfo(String fullUrl, int resId) {
        GiftResInfo info = new GiftResInfo();
        String[] result = fullUrl.split("/");
        String last = result[result.length - 1];
        if (last.endsWith(".zip")) {
            String zipName = resId + "resource.zip";
            info.setFileName(zipName);
            info.setResId(resId);
            File file = new File(FileUtils.getGiftResPath());
            if (!file.exists()) {
                file.mkdirs();
            }
            info.setPath(file.getAbsolutePath());
            info.setUrl(fullUrl);
        } else {
            info = null;
        }
        return info;
    }

    /**
     * Duplicates are found by URL, not by resId. A URL that buildGiftInfo rejects is dropped
     * without any notice.
     */
    public void queueDownload(String fullUrl, int resId) {
        if (TextUtils.isEmpty(fullUrl) || urls.contains(fullUrl) || downloading) {
            return;
        }

        GiftResInfo info = buildGiftInfo(fullUrl, resId);

        if (info != null) {
            gifts.add(info);
            urls.add(fullUrl);
        }
    }

    /**
     * The long download id is cast to int and compared with resId. Only the first matching entry
     * is marked.
     */
    private void markReady(int resGiftId) {
        if (readyGifts == null) {
            readyGifts = new ArrayList<>();
        }
        for (GiftResInfo info : gifts) {
            if (info.getResId() == resGiftId) {
                readyGifts.add(info);
                break;
            }
        }
    }

    /**
     * Also reached with an empty batch and count 0, which just resets the state again.
     */
    public void checkAllDone() {
        if (count == gifts.size()) {
            count = 0;
            // downloading is cleared and gifts and urls are emptied before the re-queue. Otherwise
            // queueDownload would reject each item as busy or as a duplicate.
            downloading = false;
            gifts.clear();
            urls.clear();
            if(readyGifts!=null&&readyGifts.size()>0)
            {
                for(GiftResInfo info1:readyGifts)
                {
                    queueDownload(info1.getUrl(),info1.getResId());
                }
                readyGifts.clear();
            }
        }
    }

    public void startDownloads() {
        if (gifts.size() == 0 || downloading) {
            return;
        }
        // Set before the loop so a second call made while downloads are starting does nothing.
        downloading = true;
        for (GiftResInfo info : gifts) {
            DownloadManager.getInstance().downloadFile(info.getUrl(), info.getResId(), info.getFileName(), info.getPath(), this, true, false, null, false);
        }
    }

    /**
     * Delegates straight to extractZip.
     */
    private void extractLater(String file) {
        extractZip(file);
    }

    /**
     * Needs both the extracted folder (hasResource) and an .atlas file under it. The path is the
     * atlas's folder, and the name is the atlas name without ".atlas", so "12resource/gift.atlas"
     * gives "gift".
     */
    public GiftResInfo getLocalGiftInfo(int resId) {
        if (!hasResource(resId)) {
            return null;
        }
        GiftResInfo info = new GiftResInfo();
        info.setResId(resId);
        File file = findResourceFile(resId);
        if (file == null) {
            return null;
        }
        info.setPath(file.getParent());
        String name = file.getName();
        info.setFileName(name.replace(".atlas", ""));
        return info;
    }

    public void extractZip(final String path) {
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removing ".zip" turns ".../12resource.zip" into the folder ".../12resource",
                    // the name that hasResource looks for.
                    ZipUtil.unzip(path, path.replace(".zip", ""));
                    // The archive and its ".temp" sibling are deleted only after unzip returns. On
                    // an exception the archive stays, but hasResource ignores names that contain a
                    // dot.
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    File tempFile = new File(path + ".temp");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception e) {
                    AppLogger.error(getClass().getName(), "-----解压失败----");
                    // The toast is posted to the main looper because this block runs on a pool
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.show(HSingApplication.getInstance(), R.string.resource_download_failed);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Treats any asset path whose listing is non-empty as a folder and recurses into it. Otherwise
     * it copies the path as a file in 1 KB chunks. An empty asset folder therefore fails to open
     * as a file. Errors are not thrown; they set copyFailed for the caller to check.
     */
    private void copyAssets(Context context, String assetDir, String dir) {
        try {
            String[] files = context.getAssets().list(assetDir);
            InputStream in = null;
            FileOutputStream fs = null;
            if (files.length > 0) {//if it's a folder
                File f1 = new File(dir);
                // Creates the target folder before any child file is written into it.
                f1.mkdirs();
                for (String file : files)
                    copyAssets(context, assetDir + "/" + file, dir + "/" + file);
            } else {
                try {
                    in = context.getAssets().open(assetDir);
                    fs = new FileOutputStream(new File(dir));

                    int tempReadLength = -1;
                    byte[] buf = new byte[1024];
                    while ((tempReadLength = in.read(buf)) != -1) {
                        fs.write(buf, 0, tempReadLength);
                    }
                } catch (Exception e1) {
                    copyFailed = true;
                    e1.printStackTrace();
                } finally {
                    // Each stream is closed if it was opened.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fs != null) {
                            fs.flush();
                            fs.close();
                        }
                    } catch (IOException e) {
                        copyFailed = true;
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e2) {
            copyFailed = true;
            e2.printStackTrace();
        }
    }

    /**
     * Each top-level entry under "giftRes" is named "<id>&<folder>". For example "5&foo" gives
     * resId 5 and a copy into getGiftResPath() + "foo/". Packs for which hasResource already
     * returns true are skipped.
     */
    public void copyGiftResources(Context context) {
        try {
            String[] files = context.getAssets().list("giftRes");
            if (files == null || files.length == 0) {
                return;
            }
            for (String file : files) {
                // A name without "&" yields one part, so para[1] throws. The outer catch then
                // stops the remaining entries, as a non-numeric id does in parseInt.
                String[] para = file.split("&");
                if (para == null || para.length == 0) {
                    continue;
                }
                GiftResInfo info = new GiftResInfo();
                info.setResId(Integer.parseInt(para[0]));
                info.setPath(FileUtils.getGiftResPath());
                info.setFileName(para[1]);
                if (!hasResource(info.getResId())) {
                    // The folder name is appended straight to getGiftResPath(), so that path must
                    // end with a separator.
                    // A copy that failed partway is removed, so hasResource does not count it.
                    copyFailed = false;
                    copyAssets(context, "giftRes/" + file, info.getPath() + info.getFileName() + "/");
                    if (copyFailed) {
                        FileUtils.deleteFile(info.getPath() + info.getFileName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File findResourceFile(int resId) {
        String path = FileUtils.getGiftResPath();
        List<File> atlas = new ArrayList<>();
        // Collects every .atlas file in the gift directory and in all of its subfolders.
        collectFiles(path, "*.atlas", atlas);
        for (File f : atlas) {
            // Matches the first atlas whose full path contains e.g. "/12resource" ("/2resource"
            // does not match it). Returns null when none matches.
            if (f.getAbsolutePath().contains("/" + resId + "resource")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Recursive and depth-first. A missing search path shows a failure toast and leaves output
     * unchanged, so the caller then finds nothing.
     */
    public static void collectFiles(String searchPath, String wildcard, List output) {
        File directory = new File(searchPath);
        if (!directory.exists() || !directory.isDirectory()) {
            CustomToast.show(HSingApplication.getInstance(), R.string.resource_download_failed);
            return;
        }
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                collectFiles(file.getAbsolutePath(), wildcard, output);
            } else if (file.isFile()) {
                if (matchWildcard(wildcard, file.getName())) {
                    output.add(file.getAbsoluteFile());
                }
            }
        }
    }

    /**
     * Supports '*' (any run of characters) and '?' (one character); every other character must
     * match exactly. For "*.atlas" against "gift.atlas", the star tries each suffix in turn, and
     * the suffix ".atlas" at index 4 matches the rest.
     */
    private static boolean matchWildcard(String pattern, String str) {
        int patternLength = pattern.length();
        int strLength = str.length();
        int strIndex = 0;
        char ch;
        for (int patternIndex = 0; patternIndex < patternLength; patternIndex++) {
            ch = pattern.charAt(patternIndex);
            if (ch == '*') {
                while (strIndex < strLength) {
                    // Tries the rest of the pattern on each remaining suffix. If none fits,
                    // strIndex ends at strLength and the loop goes on, so a trailing '*' can still
                    // match an empty tail.
                    if (matchWildcard(pattern.substring(patternIndex + 1),
                            str.substring(strIndex))) {
                        return true;
                    }
                    strIndex++;
                }
            } else if (ch == '?') {
                strIndex++;
                if (strIndex > strLength) { // 如果strIndex超出了
                    // strLength则返回false
                    return false;
                }
            } else {
                if ((strIndex >= strLength) || (ch != str.charAt(strIndex))) {
                    return false;
                }
                strIndex++;
            }
        }
        // The whole string must be used up, so "*.atlas" does not match "a.atlas.bak".
        return (strIndex == strLength);
    }

    /**
     * Only looks at the top level of the gift directory. A missing or empty directory gives false.
     */
    public boolean hasResource(int resId) {
        String resPath = FileUtils.getGiftResPath();
        File file = new File(resPath);
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        for (File f : files) {
            // Only an entry without a dot counts. That is the extracted folder ("12resource"), not
            // the archive ("12resource.zip"). Resource 1 does not match "12resource".
            if (f.getName().startsWith(resId + "resource")) {
                if (f.getName().contains(".")) {//a file, not the extracted folder
                    continue;
                } else {//is the folder we want
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the pack is absent and starts fetching it, so the caller has to ask again
     * later. While a batch is running, queueDownload drops the request.
     */
    public GiftResInfo getOrFetchGift(int resId, String url) {
        GiftResInfo info = getLocalGiftInfo(resId);
        if (info == null) {//not exist so download it
            queueDownload(url, resId);
            startDownloads();
        }
        return info;
    }

}
