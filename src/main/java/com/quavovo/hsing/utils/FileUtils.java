package com.quavovo.hsing.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Folders of the app on external storage and plain file helpers. Everything lives under
 * storage/&lt;root_dir&gt;: song/ (downloaded accompaniments and lyrics, ApiConfig.rootPath),
 * cache/ (played works, list caches), temp/ (recordings), data/ (lists, lyric marks), image/,
 * download/, values/ (string overrides), gift/, car/, log/ and db/. Folder getters create the folder
 * when it is missing. Getters whose callers append a name directly end with a separator.
 */
public class FileUtils {

    private static String rootDirName;

    private static String getRootDirName() {
        if (rootDirName == null) {
            rootDirName = HSingApplication.getInstance().getResources().getString(R.string.root_dir);
        }
        return rootDirName;
    }

    private static String ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static void initStorage() {
        mkdirs(getAppDir());
        getRootPath();
        getCacheDir();
        getTempDir();
        getDataDir();
        getImageDir();
        getDownloadDir();
        getValuesDir();
        getGiftResPath();
        getResDir();
        getLogDir();
        getDatabaseDir();
    }

    public static boolean mkdirs(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    /** The external storage root, without a trailing separator. */
    public static String getStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** storage/&lt;root_dir&gt;, without a trailing separator. */
    public static String getAppDir() {
        return getStorageDir() + "/" + getRootDirName();
    }

    public static String getBasePath() {
        return ensureDir(getAppDir());
    }

    /** Same folder as getAppDir: avatar config, json, patch and res live under it. */
    public static String getRootDir() {
        return ensureDir(getAppDir());
    }

    /** Downloaded songs and lyrics, with a trailing separator. */
    public static String getRootPath() {
        return ensureDir(getAppDir() + "/song/");
    }

    public static String getSongDirectory() {
        return getRootPath();
    }

    /** Cached works and lists, with a trailing separator. */
    public static String getCacheDir() {
        return ensureDir(getAppDir() + "/cache/");
    }

    public static String getCacheDirPath() {
        return getCacheDir();
    }

    public static String getCacheDirectory() {
        return getCacheDir();
    }

    /** Played works are cached as &lt;id&gt;.mv in the cache folder. */
    public static String getMvDir() {
        return getCacheDir();
    }

    /** Watermarked copies of cached works (the writer reads the cached &lt;id&gt;.mv), with a trailing separator. */
    public static String getVideoDir() {
        return ensureDir(getAppDir() + "/video/");
    }

    /** Recordings not yet published, with a trailing separator. */
    public static String getTempDir() {
        return ensureDir(getAppDir() + "/temp/");
    }

    public static String getDataDir() {
        return ensureDir(getAppDir() + "/data");
    }

    /** Lyric mark files sit with the other data files. */
    public static String getLyricDir() {
        return getDataDir();
    }

    public static String getLyricMarkDir() {
        return getDataDir();
    }

    /** Camera shots, crops and portraits. */
    public static String getImageDir() {
        return ensureDir(getAppDir() + "/image");
    }

    public static String getPhotoDir() {
        return getImageDir();
    }

    public static String getPortraitDir() {
        return getImageDir();
    }

    public static String getDownloadDir() {
        return ensureDir(getAppDir() + "/download");
    }

    /** Server string overrides (values-xx folders), with a trailing separator. */
    public static String getValuesDir() {
        return ensureDir(getAppDir() + "/values/");
    }

    /** Gift animation folders, with a trailing separator. */
    public static String getGiftResPath() {
        return ensureDir(getAppDir() + "/gift/");
    }

    public static String getGiftDir() {
        return getGiftResPath();
    }

    /** Car resources by id, with a trailing separator. */
    public static String getResDir() {
        return ensureDir(getAppDir() + "/car/");
    }

    public static String getLogDir() {
        return ensureDir(getAppDir() + "/log");
    }

    public static String getDatabaseDir() {
        return ensureDir(getAppDir() + "/db");
    }

    /**
     * Reads the whole file as UTF-8 text. A missing or unreadable file gives "". With
     * normalizeLines, line ends are read line by line and joined with '\n'.
     */
    public static String readFile(File file, boolean normalizeLines) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            if (normalizeLines) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                boolean first = true;
                while ((line = reader.readLine()) != null) {
                    if (!first) {
                        sb.append('\n');
                    }
                    sb.append(line);
                    first = false;
                }
            } else {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                char[] buf = new char[4096];
                int n;
                while ((n = reader.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return sb.toString();
    }

    public static String readText(File file, boolean normalizeLines) {
        return readFile(file, normalizeLines);
    }

    public static String readFileContent(File file, boolean normalizeLines) {
        return readFile(file, normalizeLines);
    }

    /**
     * Writes the text as UTF-8, appending when append is set. The parent folder is created when
     * missing. Returns false on failure.
     */
    public static boolean writeFile(File file, String content, boolean append) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            if (content != null) {
                writer.write(content);
            }
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    public static boolean writeText(File file, String content, boolean append) {
        return writeFile(file, content, append);
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.exists() || !src.isFile()) {
            return false;
        }
        File dst = new File(dstPath);
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Renames src to dst, replacing dst; falls back to copy and delete across file systems.
     */
    public static boolean moveFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (dst.exists()) {
            dst.delete();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        if (copyFile(srcPath, dstPath)) {
            src.delete();
            return true;
        }
        return false;
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return deleteDir(file);
        }
        return file.delete();
    }

    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        clearDirectory(dir);
        return dir.delete();
    }

    public static void clearDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDir(f);
            } else {
                f.delete();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
