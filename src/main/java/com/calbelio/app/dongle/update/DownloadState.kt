/*
 * The steps a firmware update item's state passes through, shown per row.
 */
package com.calbelio.app.dongle.update

//升级项状态: 下载 -> 本地校验 -> 发送到盒子 -> 成功/失败
enum class DownloadState {
    IDLE,
    DOWNLOADING,
    LOCAL_CHECKING,
    SENDING,
    SUCCESS,
    FAILED
}
