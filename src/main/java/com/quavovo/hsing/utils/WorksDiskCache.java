/*
 * Manages a size-capped DiskLruCache over the song cache directory, exposed as a lazily created
 * singleton. initDiskCache opens the cache with a cap derived from free space. Every method that
 * touches diskLruCache does so while holding the lock object, except getCachePath, which reads the
 * field once. clearCache empties the directory on a worker thread, deletes and reopens the cache,
 * then posts an EventBus message whose flag reports the outcome. trimDiskCache keeps the newest
 * .hsing files that fit the cap, deletes the rest, registers the survivors with the cache, then
 * reopens it.
 */
package com.quavovo.hsing.utils;

import android.util.Log;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.request.ThreadPoolManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class WorksDiskCache {

    private static volatile WorksDiskCache instance = null;
    private static final File cacheDir = new File(ApiConfig.CACHE_DIR);
    private static final File rootDir = new File(ApiConfig.SONG_DIR);
    /**
     * trimDiskCache creates this path with createNewFile, so it exists as a plain file, not a
     * directory.
     */
    private static final File diskLruCacheDir = new File(rootDir, "disk_lru_cache");
    private final Object lock = new Object();
    private boolean cleared;
    private DiskLruCache diskLruCache;
    /**
     * Set only by initDiskCache and stays 0 until then; trimDiskCache uses it as its byte budget.
     */
    private long maxCacheSize;


    private WorksDiskCache() {
        initDiskCache();
    }
    public static WorksDiskCache getInstance() {
        if (instance == null) {
            synchronized (WorksDiskCache.class) {
                if (instance == null) {
                    instance = new WorksDiskCache();
                }
            }
        }
        return instance;
    }

    private static long getUsableSpace(File path) {
            return path.getUsableSpace();
    }
    public void initDiskCache() {
        synchronized (lock) {
            // An already open cache is left as is, so repeated calls do not reopen it.
            if ((diskLruCache == null) || diskLruCache.isClosed()) {
                if(cacheDir != null) {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // Example: with 300 MB free the cap is 150 MB; with 2 GB free it is
                    // 524,288,000 bytes, which still fits in an int.
                    long availableSpace = getUsableSpace(cacheDir);
                    // Cap at 500 MB, otherwise use half of the free space.
                    if (getUsableSpace(cacheDir) > 500 * 1024 * 1024) {
                        maxCacheSize = 500 * 1024 * 1024;
                    } else {
                        maxCacheSize = availableSpace / 2;
                    }
                    // With 0 or 1 byte free, the halved cap is 0, no cache is opened and
                    // diskLruCache stays null.
                    if(maxCacheSize > 0) {
                        try {
                            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, maxCacheSize);
                            Log.d("WorksCache", "Disk cache initialized");
                        } catch (IOException e) {
                            Log.e("WorksCache", "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Wakes any thread waiting on lock, whether or not the open succeeded.
            lock.notifyAll();
        }
    }

    public void flushCache() {
        synchronized (lock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.flush();
                    Log.d("WorksCache", "Disk cache flushed");
                } catch (IOException e) {
                    Log.e("WorksCache", "flush - " + e);
                }
            }
        }
    }
    public void closeDiskCache() {
        synchronized (lock) {
            if (diskLruCache != null) {
                try {
                    if(!diskLruCache.isClosed()) {
                        diskLruCache.close();
                        // Nulling the field after close lets the next initDiskCache call open a
                        // fresh instance.
                        diskLruCache = null;
                        Log.d("WorksCache", "Disk cache closed");
                    }
                } catch (IOException e) {
                    Log.e("WorksCache", "close - " + e);
                }
            }
        }
    }
    public String getCachePath() {
        // Returns the size as text such as "12.50M", or null when no cache exists; the field is
        // copied to a local so a concurrent close cannot null it between the check and the use.
        DiskLruCache cache = diskLruCache;
        if (cache != null) {
            return formatSize(cache.size());
        } else {
            return null;
        }
    }
    public void clearCache() {
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                // This local comes from FileUtils.getCacheDir(), not the ApiConfig.CACHE_DIR field
                // the DiskLruCache was opened on.
                File cacheDir = new File(FileUtils.getCacheDir());
                FileUtils.clearDirectory(cacheDir);
                synchronized (lock) {
                    cleared = true;
                    EventBus.EventMessage message = new EventBus.EventMessage(208);
                    message.flag = false;
                    // flag becomes true if either the cache delete or the fallback delete of the
                    // song directory succeeds; if no open cache exists, it stays false.
                    if (diskLruCache != null && !diskLruCache.isClosed()) {
                        try {
                            diskLruCache.delete();
                            AppLogger.debug("WorksCache", "Disk cache cleared");
                            message.flag = true;
                        } catch (Exception e) {
                            AppLogger.error("WorksCache", "clearCache - " + e.getMessage());
                            File f = new File(FileUtils.getSongDirectory());
                            try {
                                FileUtils.deleteFile(f);
                                message.flag = true;
                            } catch (Exception e2) {
                                AppLogger.error("WorksCache", "clearCache - " + e2.getMessage());
                            }
                        }
                        // The field is nulled so the null check in initDiskCache reopens a cache;
                        // the nested synchronized on the same lock does not block because Java
                        // monitors are reentrant.
                        diskLruCache = null;
                        initDiskCache();
                    }
                    EventBus.getInstance().post(message);
                }

            }
        });
    }

    public static String formatSize(long size) {
        String mBytes = "M";
        DecimalFormatSymbols userSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("0.00",userSymbols);
        // Bytes are divided by 1,048,576 and shown with two decimals and a US decimal point; for
        // example, 5,242,880 bytes gives "5.00M".
        return "" + decimalFormat.format(size/(1024.00*1024.00))+ mBytes;
    }
    public boolean addFileToCache(File target) {
        boolean written = false;
        if (target != null && target.exists()) {
            String key = null;
            String name = target.getName();
            if (name.contains(".temp")) {
                // Every ".temp" is removed from the name, so "abc.temp" gives the key "abc".
                key = name.replace(".temp", "");
            }
            synchronized (lock) {
                if (diskLruCache != null) {
                    try {
                        DiskLruCache.Snapshot snapShot = diskLruCache.get(key);
                        // An entry is created only when the key is absent; the editor is committed
                        // with nothing written through it, and flushCache re-enters the lock
                        // already held.
                        if (snapShot == null) {
                            DiskLruCache.Editor editor = diskLruCache.edit(key);
                            if (editor != null) {
                                editor.commit();
                                written = true;
                            }

                            flushCache();
                        } else {
                            // An existing entry is left unchanged: its stream is only opened and
                            // closed, and false is returned.
                            snapShot.getInputStream(0).close();
                        }
                    } catch (IOException e) {
                        Log.e("WorksCache", "addBitmapToCache - " + e);
                    } catch (Exception e) {
                        Log.e("WorksCache", "addBitmapToCache - " + e);
                    }
                }
            }
        }
        return written;
    }

    /**
     * Runs the trim on a short-task pool thread instead of the caller's.
     */
    public void trimDiskCacheAsync() {
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                trimDiskCache();
            }
        });
    }

    // The marker file makes this trim run only once.
    private void trimDiskCache() {
        if(!cacheDir.exists()) {
            return;
        }
        if (diskLruCacheDir.exists()) {
            return;
        }
        try {
            diskLruCacheDir.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Only names ending in ".hsing" are considered.
        File[] fs = cacheDir.listFiles(new CacheFileFilter());
        if (fs.length == 0) {
            return;
        }
        ArrayList<File> files = new ArrayList<>();
        for (File f : fs) {
            files.add(f);
        }
        // Newest files come first, so the loop below keeps the most recent ones.
        Collections.sort(files, new DescendingModifiedComparator());
        long dirSize = 0;
        ArrayList<File> lrus = new ArrayList<>();
        for (File f : files) {
            // Files are added until the running total reaches maxCacheSize, so the file that
            // crosses the cap is kept: with a 100 MB cap and files of 60, 50 and 30 MB, the first
            // two (110 MB) stay and the 30 MB file is deleted.
            if (dirSize >= maxCacheSize) {
                break;
            }
            dirSize += f.length();
            lrus.add(f);
        }
        files.removeAll(lrus);
        for (File f : files) {
            if (f.exists()) {
                f.delete();
            }
        }
        // Survivors are passed to addFiles oldest first.
        Collections.sort(lrus, new AscendingModifiedComparator());
        synchronized (lock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.addFiles(lrus);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reopening also recomputes maxCacheSize from the free space left after the deletions.
        closeDiskCache();
        initDiskCache();
    }

    private static class CacheFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (name.endsWith(".hsing")) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Newer files sort first; equal timestamps compare as 0, and Collections.sort is stable, so
     * those files keep their listed order.
     */
    private static class DescendingModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() == f2.lastModified()) {
                return 0;
            }
            return (f1.lastModified() < f2.lastModified()) ? 1 : -1;
        }
    }
    /**
     * The reverse ordering: older files sort first.
     */
    private static class AscendingModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() == f2.lastModified()) {
                return 0;
            }
            return (f1.lastModified() < f2.lastModified()) ? -1 : 1;
        }
    }

}
