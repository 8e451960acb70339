/*
 * Receives ApkDownloader results on the main thread. Every method is an empty default, so a
 * subclass overrides only the events it needs.
 */
package app.update;

import java.io.File;

public abstract class UpdateCallback {
    /**
     * 成功
     *
     * @param file 下载文件
     */
    public void onSuccess(File file) {
    }

    /**
     * 进度
     *
     * @param progress 进度 0-100
     */
    public void onProgress(int progress) {
    }

    /**
     * 失败
     *
     * @param msg 错误信息
     */
    public void onError(String msg) {
    }

    /**
     * 接口请求返回数据
     *
     * @param response response内容
     */
    public void onResponse(Object response) {
    }
}
