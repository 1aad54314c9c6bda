package com.quavovo.hsing.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储空间工具类
 * 用于检查设备存储空间是否充足
 */
public class StorageUtils {
    /**
     * 获取可用存储空间（字节）
     * @return 可用空间，如果无法访问外部存储返回 -1
     */
    private static long getAvailableBytes() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return -1;
        }

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The StatFs figures are read after the mount check. Example: 1000 free blocks of 4096
        // bytes give 4096000.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return availableBlocks * blockSize;
        }
        else {
            return -1;
        }
    }
    /**
     * 检查存储空间是否充足
     * @param requiredBytes 需要的字节数
     * @return 如果空间充足返回 true，否则返回 false
     */
    public static boolean hasEnoughSpace(long requiredBytes) {
        // When storage is not mounted, only requirements of -1 or less pass.
        return getAvailableBytes() >= requiredBytes;
    }
}
