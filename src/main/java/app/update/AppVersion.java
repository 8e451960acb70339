/*
 * Reads the installed package's versionCode through PackageManager; a package that cannot be found
 * gives zero instead of throwing.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {
    /**
     * 当前安装的版本号, 读取失败时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
