/*
 * Checks a server for a newer app version, then downloads and installs it once the user confirms.
 * checkUpdate stores the context, listener and app key, then sends a GET through ApkDownloader,
 * whose replies come back to one shared callback. If the parsed version is newer than the
 * installed one, a dialog opens. Its download button reuses the same callback, so the finished
 * file goes straight to ApkInstaller. The outer listener hears about each event but never receives
 * the raw response body.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calbelio.app.up.R;
import com.calbelio.app.update.JsonUtils;
import com.calbelio.app.update.VersionInfo;

import app.util.SystemUtils;

import java.io.File;

public class UpdateChecker {
    /**
     * checkUpdate sets this, and the callback later uses it for toasts, the dialog and the
     * install, so checkUpdate must run first.
     */
    private Context context;
    private String appKey;
    private UpdateCallback listener;

    /**
     * Both the version request and the download use this, because ApkDownloader has a single
     * callback slot.
     */
    private final UpdateCallback callback = new UpdateCallback() {
        @Override
        public void onSuccess(File file) {
            if (listener != null) {
                listener.onSuccess(file);
            }
            ApkInstaller.install(context, file);
        }

        @Override
        public void onProgress(int progress) {
            if (listener != null) {
                listener.onProgress(progress);
            }
        }

        @Override
        public void onError(String msg) {
            if (listener != null) {
                // The listener gets onResponse(null) before onError, so it learns the request
                // ended in either case.
                listener.onResponse(null);
                listener.onError(msg);
            }
            Toast.makeText(context, context.getString(R.string.android_auto_update_network_fail), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponse(Object response) {
            if (listener != null) {
                listener.onResponse(null);
            }
            // Only reached with a non-null body string from the handler. A reply that cannot be
            // parsed, or one with a nonzero code, is treated as no update.
            VersionInfo versionInfo = JsonUtils.fromJson(response.toString(), VersionInfo.class);
            if (versionInfo == null || versionInfo.getCode() != 0) {
                Toast.makeText(context, context.getString(R.string.android_auto_update_toast_no_new_update), Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a strictly higher versionCode opens the dialog; an equal code counts as up to
            // date.
            if (versionInfo.getData().getVersionCode() > AppVersion.getVersionCode(context)) {
                String updateMsg = "vName:" + versionInfo.getData().getVersionName() + "\nvCode:" +
                        versionInfo.getData().getVersionCode() + "\n" + versionInfo.getData().getUpdateMessage();
                // The download URL uses the same storage switch as the version URL in checkUpdate.
                String url = SystemUtils.Companion.useCloudStorage() ? "https://storage.example/Carplay/Vendor/APP/app.apk" : "http://app.vendor.example/download/" + appKey;
                showUpdateDialog(context, updateMsg, versionInfo, url);
            } else {
                Toast.makeText(context, context.getString(R.string.android_auto_update_toast_no_new_update), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void checkUpdate(Context context, String appKey, UpdateCallback listener) {
        this.context = context;
        this.listener = listener;
        this.appKey = appKey;
        String url = SystemUtils.Companion.useCloudStorage() ? "https://storage.example/Carplay/Vendor/update.json" : "http://app.vendor.example/version/" + appKey;
        ApkDownloader.getInstance()
                .get(url)
                .setCallback(callback)
                .send();
    }

    /**
     * 是否alive
     */
    private boolean isAlive(Context context) {
        // Dialogs need a live Activity, so any other context, or an Activity that is finishing,
        // makes showUpdateDialog do nothing.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /**
     * Names the file from version name and code, so name 1.2.3 with code 12 gives
     * "apk1.2.312.apk"; false keeps the request a GET.
     */
    private void startDownload(String url, VersionInfo versionInfo, DialogInterface dialog, int which) {
        ApkDownloader.getInstance()
                .setCallback(callback)
                .configure(url, "apk" + versionInfo.getData().getVersionName() + versionInfo.getData().getVersionCode() + ".apk", false)
                .download();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void showUpdateDialog(Context context, String updateMsg, VersionInfo versionInfo, String url) {
        if (!isAlive(context)) {
            return;
        }
        // Not cancelable, so only the two buttons close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(com.calbelio.app.up.R.string.android_auto_update_dialog_title)
                .setMessage(updateMsg)
                .setPositiveButton(com.calbelio.app.up.R.string.android_auto_update_dialog_btn_download, (dialog, which) -> startDownload(url, versionInfo, dialog, which))
                .setNegativeButton(com.calbelio.app.up.R.string.android_auto_update_dialog_btn_cancel, (dialog, which) -> dismissDialog(dialog, which))
                .setCancelable(false)
                .show();
    }
}
