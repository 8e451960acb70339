/*
 * Opens the system package installer for a downloaded APK and exposes the file according to the
 * platform level. From Android 7.0 it passes a content URI from the app's FileProvider with a
 * temporary read grant; before that it passes a plain file URI after making the file readable.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/*
 * 安装apk，兼容7.0及以上设备
 */
public class ApkInstaller {

    public static void install(Context context, File file) {
        context.startActivity(createInstallIntent(context, file));
    }

    private static Intent createInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.calbelio.app.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = toFileUri(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private static Uri toFileUri(File file) {
        try {  //修改文件权限
            Runtime.getRuntime().exec("chmod 755 " + file).waitFor();
        } catch (Exception e) {
            // ignore
        }

        return Uri.fromFile(file);
    }
}
