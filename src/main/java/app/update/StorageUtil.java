/*
 * Reports whether external storage is mounted and how many bytes are free on it; the downloader
 * checks this before creating a file.
 */
package app.update;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    /**
     * 是否挂载了外部存储
     *
     * @return true 挂载，false 未挂载
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取外部存储可用空间
     *
     * @return 可用空间大小，不可用时为-1，单位 byte
     */
    public static long getAvailableSize() {
        long availableBlocks;
        long blockSize;
        if (isExternalStorageMounted()) {
            File file = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file.getPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            // Both factors are longs, so the product does not overflow; 1,000 free blocks of 4,096
            // bytes give 4,096,000.
            return availableBlocks * blockSize;
        }
        return -1;
    }

}
