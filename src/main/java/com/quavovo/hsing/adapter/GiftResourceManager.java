/*
 * Downloads gift zips into the gift directory, unpacks them, and plays an unpacked gift's preview
 * frames on an ImageView. Callers queue zips with addDownload and then call startDownloads.
 * DownloadManager reports each file to onFinished, which unzips type 0 results in the background
 * or collects type 1 results, and checkAllDone ends the batch once every queued gift has reported,
 * queuing collected gifts again. While downloading is true, addDownload and startDownloads do
 * nothing. Unpacked folders are named after the zip without ".zip", and hasDownloaded, findGiftDir
 * and showPreview find them through isGiftDirName.
 */
package com.quavovo.hsing.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.utils.L;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.GiftResInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.zip.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 处理一些和礼物相关的下载
 *   - 存储路径
 *   - 下载的基础管理
 *   - 礼物资源的更新处理
 */
public class GiftResourceManager implements FileDownloader.DownloadListener {

    private static volatile GiftResourceManager instance;
    /**
     * pendingGifts and pendingUrls are filled and cleared together; pendingUrls only serves the
     * duplicate check in addDownload.
     */
    private List<GiftResInfo> pendingGifts = new ArrayList<GiftResInfo>();
    private List<String> pendingUrls = new ArrayList<String>();
    /**
     * Created on first use; holds gifts from type 1 results until checkAllDone queues them again.
     */
    private List<GiftResInfo> collectedGifts;
    /**
     * Set by startDownloads and cleared only by checkAllDone once every queued gift has reported.
     */
    public boolean downloading;
    private int completedCount;


    /**
     * Returns null unless the last path segment ends in ".zip". The stored file name prefixes that
     * segment with "pg_" and the resId, e.g. resId 12 and ".../a.zip" give "pg_12a.zip", and the
     * gift directory is created if missing.
     */
    private GiftResInfo createGiftResInfo(String url, int resId) {
        GiftResInfo giftResInfo = new GiftResInfo();
        String[] split = url.split("/");
        if (split[split.length - 1].endsWith(".zip")) {
            giftResInfo.setFileName("pg_" + resId + split[split.length - 1]);
            giftResInfo.setResId(resId);
            File file = new File(FileUtils.getGiftDir());

            if (!file.exists()) {
                file.mkdirs();
            }
            giftResInfo.setPath(file.getAbsolutePath());

            giftResInfo.setUrl(url);

            return giftResInfo;
        }
        return null;
    }


    public static GiftResourceManager getInstance() {
        if (instance == null) {
            synchronized (GiftResourceManager.class) {
                if (instance == null) {
                    instance = new GiftResourceManager();
                }
            }
        }
        return instance;
    }

    public void addDownload(String url, int resId) {
        // Empty URLs, URLs already queued and any call during a running batch are dropped without
        // notice.
        if (TextUtils.isEmpty(url) || pendingUrls.contains(url) || downloading) {
            return;
        }
        GiftResInfo giftResInfo = createGiftResInfo(url, resId);
        if (giftResInfo == null) {
            return;
        }
        pendingGifts.add(giftResInfo);
        pendingUrls.add(url);
    }

    public void startDownloads() {
        if (pendingGifts.size() == 0 || downloading) {
            return;
        }
        downloading = true;
        // Every queued gift is handed to DownloadManager with this manager as listener and its
        // resId as the id argument; collectGift later matches the callback id against resId.
        for (GiftResInfo info : pendingGifts) {
            DownloadManager.getInstance().downloadFile(info.getUrl(), info.getResId(), info.getFileName(), info.getPath(), this, true, false, null, false);
        }
    }

    @Override
    public void onFinished(long id, int type, long fileSize, String filePath) {
        // Counted before the type switch so every callback, of any type, moves the batch toward
        // completion; collectGift must also run before checkAllDone, which clears pendingGifts.
        completedCount++;
        switch (type) {
            case 0:
                // Unpacking runs on the thread pool and is not waited for, so checkAllDone can end
                // the batch before the files are unpacked.
                unzip(filePath);
                break;
            case 1:
                collectGift((int) id);
                break;
        }
        checkAllDone();
    }

    @Override
    public void onProgress(long id, long currentProgress, long totalProgress, String filePath) {
    }

    private void collectGift(int id) {
        if (collectedGifts == null) {
            collectedGifts = new ArrayList<GiftResInfo>();
        }
        // Takes the first pending gift whose resId equals id; if none matches, nothing is
        // collected.
        for (GiftResInfo giftInfo : pendingGifts) {
            if (giftInfo.getResId() == id) {
                collectedGifts.add(giftInfo);
                break;
            }
        }
    }

    public void unzipInBackground(final String filePath) {
        ThreadPoolManager.getInstance().executeShort(new Runnable() {

            @Override
            public void run() {
                try {
                    // The target folder is the path with ".zip" removed, e.g. ".../pg_12a.zip"
                    // unpacks into ".../pg_12a". That folder name is what hasDownloaded and
                    // findGiftDir look for.
                    ZipUtil.unzip(filePath, filePath.replace(".zip", ""));
                    // Reached only after ZipUtil.unzip returns without throwing, so a failed
                    // unpack leaves the zip in place.
                    File zipFile = new File(filePath);
                    if (zipFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        zipFile.delete();
                    }
                    File tempFile = new File(filePath + ".temp");
                    if (tempFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        tempFile.delete();
                    }

                } catch (Exception e) {
                    L.e(getClass().getName(), "-----解压失败----");
                    // The failure toast is posted to the main looper because this code runs on a
                    // pool thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.resource_download_failed);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean hasDownloaded(int id, String url) {
        File file = new File(FileUtils.getGiftDir());
        // listFiles returns null when the directory is missing or unreadable, which counts as not
        // downloaded.
        File[] files = file.listFiles();
        if (files != null && files.length != 0) {
            for (File finder : files) {
                // Only the folder unpacked from this gift's own zip counts, so id 1 does not match
                // the folder of id 12, and the zip and ".temp" files never match.
                if (isGiftDirName(finder.getName(), id, url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The folder name is the zip's name from createGiftResInfo without ".zip", e.g. resId 12 with
     * ".../a.zip" gives "pg_12a".
     */
    private static boolean isGiftDirName(String name, int id, String url) {
        // Only the text after the last '/' is used; with no '/', lastIndexOf gives -1 and the
        // whole URL is taken. replace removes every ".zip" in the name, not just the ending.
        return name.equals(("pg_" + id + url.substring(url.lastIndexOf('/') + 1)).replace(".zip", ""));
    }

    private void unzip(String filePath) {
        unzipInBackground(filePath);

    }

    public void checkAllDone() {
        // Checked after every callback; the batch ends only when the count equals the number of
        // queued gifts.
        if (completedCount == pendingGifts.size()) {
            completedCount = 0;
            // downloading and pendingUrls are cleared before the re-queue below, otherwise
            // addDownload would reject every collected gift. Re-queued gifts wait until
            // startDownloads is called again.
            downloading = false;
            pendingGifts.clear();
            pendingUrls.clear();
            if (collectedGifts != null && collectedGifts.size() > 0) {
                // 将收集到的礼物重新加入待下载队列
                for (GiftResInfo info : collectedGifts) {
                    addDownload(info.getUrl(), info.getResId());
                }
                collectedGifts.clear();
            }
        }
    }

    /*
    播放礼物预览
     */
    public void showPreview(final FriendsSongMenuGiftItem gift, ImageView giftImage) {
        // Each check returns quietly: no preview URL, no unpacked folder or an empty preview
        // subfolder means nothing is played.
        if (TextUtils.isEmpty(gift.preview_url)) {
            return;
        }
        if (!GiftResourceManager.getInstance().hasDownloaded(gift.mId, gift.preview_url)) {
            return;
        }
        File giftDir = GiftResourceManager.getInstance().findGiftDir(gift.mId, gift.preview_url);
        if (giftDir == null) {
            return;
        }
        File previewDir = new File(giftDir.getAbsolutePath() + "/preview");
        File[] files = previewDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // 按照顺序排序~~
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Names compare as strings, so frames play in lexical order: "10.png" sorts before
                // "2.png" unless names are zero-padded.
                return f1.getName().compareTo(f2.getName());
            }
        });
        ImagePlayer.getInstance().play(giftImage, files);
    }

    /**
     * Uses the same folder name as hasDownloaded and returns the first match.
     */
    public File findGiftDir(int giftId, String url) {
        File baseDir = new File(FileUtils.getGiftDir());
        File[] files = baseDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        for (File finder : files) {
            if (isGiftDirName(finder.getName(), giftId, url)) {
                return finder;
            }
        }
        return null;
    }

    public void stopPreviewFor(ImageView view) {
        // Stops only if view is the one currently playing, so a view that no longer shows a
        // preview cannot stop another view's.
        ImagePlayer.getInstance().stopFor(view);
    }

    public void stopPreview() {
        ImagePlayer.getInstance().stop();
    }


    /**
     *  动态图的播放视图控制
     */
    private static class ImagePlayer {
        private static ImagePlayer instance;
        /**
         * Only one view plays at a time; targetView and playing are read by the handler and the
         * playback loop and changed by play and stop.
         */
        private ImageView targetView;
        private PlaybackThread playbackThread;
        private Handler handler;
        private boolean playing;

        public static ImagePlayer getInstance() {
            if (instance == null) {
                synchronized (ImagePlayer.class) {
                    if (null == instance) {
                        instance = new ImagePlayer();
                    }
                }
            }
            return instance;
        }

        public void play(final ImageView view, final File[] fs) {
            // A null view or the view already playing is ignored, so repeated calls do not restart
            // playback; after stop clears targetView the same view can play again.
            if (view == null || view == targetView) {
                return;
            }
            // The old loop is flagged to end and its queued frames are dropped before the new
            // handler and loop replace them.
            if (playbackThread != null) {
                playbackThread.cancelled = true;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            targetView = view;
            playing = true;
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (!playing) {
                        return false;
                    }
                    Bitmap b = BitmapUtils.decodeFileSafely(((File) msg.obj).getAbsolutePath(), null);
                    targetView.setImageBitmap(b);
                    return true;
                }
            });

            playbackThread = new PlaybackThread() {
                @Override
                public void run() {
                    // Posts frame i every 40 ms and wraps to 0 after the last one, e.g. 25 frames
                    // loop once per second. fs must not be empty, which showPreview checks.
                    int i = 0;
                    while (playing && !cancelled) {
                        Message.obtain(handler, 0, fs[i]).sendToTarget();
                        try {
                            sleep(40);// 播放帧率
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            cancelled = true;
                        }
                        i++;
                        if (i == fs.length) {
                            i = 0;
                        }
                    }
                }

            };
            // Handed to the thread pool to run; the subclass carries the cancelled flag that the
            // next play sets on this loop.
            ThreadPoolManager.getInstance().executeShort(playbackThread);
        }

        public void stopFor(ImageView view) {
            if (view == targetView) {
               stop();
            }
        }
        public void stop() {
            // stop does not touch the loop directly; clearing playing ends it after its current
            // sleep and makes the handler drop any frame still queued.
            targetView = null;
            playing = false;
        }

        private class PlaybackThread extends Thread {

            public boolean cancelled = false;
        }
    }
}
