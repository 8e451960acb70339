/*
 * Keeps the app's internal and external cache directories in check and can stop other apps'
 * background processes. getTotalCacheSize sums the two cache directories with getFolderSize and
 * passes the byte count to formatFileSize. clearAppCache empties the same two directories through
 * deleteRecursive. The external directory is used only while external storage reports
 * MEDIA_MOUNTED.
 */
package com.calbelio.app.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import app.util.Logger
import com.calbelio.b.BaseApplication
import java.io.File
import java.math.BigDecimal

/**
 * 缓存管理工具类
 * 提供清理应用缓存、计算缓存大小等功能
 */
object CacheUtil {

    /**
     * 递归删除文件，目录只清空其中内容，目录本身保留
     * @param file 要删除的文件或要清空的目录，为null时视为成功
     * @return 是否删除成功
     */
    private fun deleteRecursive(file: File?): Boolean {
        if (file != null) {
            if (!file.isDirectory) {
                // A non-directory is removed directly, and the result of delete is returned.
                return file.delete()
            }
            // A null list, for example from an unreadable directory, is reported as failure.
            val children = file.list() ?: return false
            for (child in children) {
                // Stops at the first child that fails, so later siblings stay. Subdirectories are
                // emptied but kept, because recursion never deletes a directory itself.
                if (!deleteRecursive(File(file, child))) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * 清除应用缓存
     * 清除内部和外部缓存目录
     * @param context 上下文
     */
    fun clearAppCache(context: Context) {
        // 清除内部缓存目录
        deleteRecursive(context.cacheDir)

        // 清除外部缓存目录（如果可用）
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // externalCacheDir can be null even while mounted. The boolean from deleteRecursive is
            // ignored, so a partial clear is silent.
            context.externalCacheDir?.let {
                deleteRecursive(it)
            }
        }
    }

    /**
     * 杀死后台应用
     * 遍历运行中的进程，杀死低优先级的后台应用
     */
    fun killBackgroundApps() {
        // 获取Activity管理器
        val am = BaseApplication.Companion.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            ?: return

        // 获取运行中的进程列表
        val apps = am.runningAppProcesses
        // runningAppProcesses may return null, which is treated as having nothing to kill.
        if (apps != null) {
            // 遍历所有运行中的进程
            for (app in apps) {
                // 重要性数值大于200，即不如可见进程重要的进程
                if (app.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    // 获取该进程下所有包名
                    val pkgList = app.pkgList

                    // 遍历该进程下所有包名并杀死
                    for (pkg in pkgList) {
                        // 不要杀死自己
                        if (pkg != BaseApplication.Companion.getInstance().packageName) {
                            Logger.debug("It will be killed, package name : $pkg")
                            // Each package outside this app is killed by name, and this needs the
                            // KILL_BACKGROUND_PROCESSES permission.
                            am.killBackgroundProcesses(pkg)
                        }
                    }
                }
            }
        }
    }

    /**
     * 计算文件夹大小
     * 递归遍历所有文件和子文件夹计算总大小
     * @param file 文件或文件夹
     * @return 总大小（字节）
     */
    @Throws(Exception::class)
    fun getFolderSize(file: File?): Long {
        var size: Long = 0
        try {
            // A null file, or a path that cannot be listed, throws inside the try. The catch then
            // returns whatever was summed so far, which is 0 at this point.
            val fileList = file!!.listFiles()
            // 遍历文件夹中所有文件
            for (child in fileList) {
                // Directories recurse and plain files add their length, so the total counts file
                // bytes only.
                if (child.isDirectory) {
                    // 如果是子文件夹，递归计算
                    size += getFolderSize(child)
                } else {
                    // 如果是文件，直接累加大小
                    size += child.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * 格式化文件大小为人类可读的字符串
     * @param size 文件大小（字节）
     * @return 格式化后的大小字符串（KB/MB/GB/TB）
     */
    fun formatFileSize(size: Double): String {
        // 转换为千字节
        val kiloByte = size / 1024
        // Anything under 1024 bytes shows as "0KB". For example, 500 bytes gives 0.488 KB.
        if (kiloByte < 1) {
            return "0KB"
        }

        // 转换为兆字节
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            // Going through toString makes BigDecimal round the printed decimal. For example, 1536
            // bytes gives 1.5 and is shown as "1.50KB".
            return BigDecimal(kiloByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        }

        // 转换为吉字节
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            // For example, 5,242,880 bytes gives 5.0 MB and is shown as "5.00MB".
            return BigDecimal(megaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB"
        }

        // 转换为太字节
        val teraByte = gigaByte / 1024
        if (teraByte < 1) {
            return BigDecimal(gigaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        }

        return BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }

    /**
     * 获取总缓存大小（内部+外部）
     * @param context 上下文
     * @return 格式化后的总缓存大小字符串
     */
    fun getTotalCacheSize(context: Context): String {
        var cacheSize = 0L
        try {
            // 计算内部缓存大小
            cacheSize += getFolderSize(context.cacheDir)

            // 如果有外部存储，加上外部缓存大小
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // A null externalCacheDir reaches getFolderSize, which catches the error and adds
                // 0.
                cacheSize += getFolderSize(context.externalCacheDir)
            }

            return formatFileSize(cacheSize.toDouble())
        } catch (e: Exception) {
        }
        // This is reached only if something throws outside getFolderSize. It gives "0" with no
        // unit, unlike the "0KB" from formatFileSize.
        return "0"
    }
}
