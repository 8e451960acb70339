package com.calbelio.app.update

/**
 * The update server's version reply, parsed by JsonUtils: code 0 means data holds the newest
 * version published for the app key.
 */
class VersionInfo(val code: Int = -1, val data: Data? = null) {
    class Data(
        val versionCode: Int = 0,
        val versionName: String? = null,
        val updateMessage: String? = null
    )
}
