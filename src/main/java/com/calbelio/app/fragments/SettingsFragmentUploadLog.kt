/*
 * Zips the app's log and crash folders from external cache into a timestamped archive and posts it
 * as a multipart upload. The file work runs in the caller's coroutine, and each dialog step
 * (start, failure, ready) is switched onto the main dispatcher. If zipping fails, the archive file
 * is deleted and the function returns without sending anything. The upload result goes to
 * SettingsFragmentLogCallback, which gets the zip file, the fragment and the same DialogUtils.
 */
package com.calbelio.app.fragments

import android.util.Base64
import app.update.ApkDownloader
import app.util.FileUtils
import app.util.ZipUtils
import com.calbelio.app.App
import com.calbelio.app.utils.DialogUtils
import java.io.File
import java.util.Calendar
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun uploadLog(
    fragment: SettingsFragment
) {
    val utils = DialogUtils()
    withContext(Dispatchers.Main) {
        uploadLogStart(utils, fragment)
    }
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH counts from zero, so January's 0 becomes 1.
    val month = calendar.get(Calendar.MONTH) + 1
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    val currentTime = "${year}_${month}_${day}"
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val minute = calendar.get(Calendar.MINUTE)
    val second = calendar.get(Calendar.SECOND)
    // Fields are not zero-padded. Hour 9, minute 7 and second 3 give "_9_7_3", which is appended
    // after the year_month_day part.
    val currentTimeSpan = "_$hour" + "_$minute" + "_$second"
    val app = App.requireInstance()
    val fileCacheDir = app.externalCacheDir
    // The name only resolves to the second, so two exports started in the same second point to the
    // same file.
    val cacheFile = File(fileCacheDir, "$currentTime$currentTimeSpan.zip")

    val files = listOf(
        File(app.externalCacheDir, "log"),
        File(app.externalCacheDir, "crash")
    )

    // A false result stops the upload before any network call. The possibly partial zip is removed
    // first.
    if (!ZipUtils.zipFiles(files, cacheFile, fragment.getZipParam())) {
        FileUtils.deleteFile(cacheFile)
        withContext(Dispatchers.Main) {
            uploadLogFailed(utils, fragment)
        }
        return
    }

    withContext(Dispatchers.Main) {
        uploadLogReady(utils, fragment)
    }

    // 校验参数: 随机偏移 + 证书片段 + 秒级时间戳, Base64 编码
    val r = Random().nextInt(1646)
    val k =
        "308203373082021fa003020102020407fe0360300d06092a864886f70d01010b0500304c310b30090603550406130238363110300e060355040713074875695a686f753111300f060355040a1308506572736f6e616c310b3009060355040b13025750310b3009060355040313025750301e170d3138303832343035343732315a170d3433303831383035343732315a304c310b30090603550406130238363110300e060355040713074875695a686f753111300f060355040a1308506572736f6e616c310b3009060355040b13025750310b300906035504031302575030820122300d06092a864886f70d01010105000382010f003082010a028201010080753aa5416b090d6b906e9f63ef01e523e34ce482334ef2e8c7c8a091427d88c180eecb3c0d629e66101ddeb4b5fd3c107df813dc4e24f6f99acbc8b7d56d4479b5e97d0577103d1a28ad829acf0a4f7f63dd05d7484e04def555c6da3663cfde206ab987fc2c8eb2fec5d37540d50af5bc1a58a90ad1159f96bff6a28369e4b4f394db8b3f558306d2661322496349dd4c5598c0123edddf088d5d17d407afb64a4f51aca527dcbf93f75b10e3825a326d06186cab19197c20c9b373895bd60d46a01fe877d96ef2c58fb1a893bfee922dd9bdb072eaa499bb0c52bc8c04ed101f1aca1e167f909d21d272e059b49d614b028f8bc22c31559eee43dc3554af0203010001a321301f301d0603551d0e04160414d885de7258431099bd236e73bf91ea4c466b2d64300d06092a864886f70d01010b050003820101007429c502d1549763fb5256054253776322b4ca6f376053d7f367b082ccc59629ec9929f1782d526ab7cc22c205af5bc3a8e5e2f9f8bfca4d0dfd58753bb7b236d6c7ff5a887c03bae668d415dd2cb63afd0f7e4f966cb99d0d77336bac87d53a8623dc4bcfa7e4b3f20b62b498b2d12dd93ccb65db7d941440f6c87a7b6b532346f57eeb634483d0d0006f5ef68f9f4623b21af869d8f92e1a036650af014eff8ecaa09e3681fb776ee2f5c8116fe81a77462e9304adfbc874fc22d4cf4c8066211aafac11ca0225c227051cf6ba8dda3748bda1fbe8dc6a9046bfa89a3e22c46a748b1d6e810251b5c271c070bd52f59f071c93408b7a70df116444b80269a3"
    // r ranges from 0 to 1645, so this slice of k ends at index 1651 at the latest.
    val key = k.substring(r, r + 6)

    // The payload joins r, the key slice and the Unix time in seconds with no separator. For
    // example, r = 12 gives "12" + key + seconds. NO_WRAP keeps the Base64 text on one line.
    val b64 = Base64.encodeToString(
        "$r$key${System.currentTimeMillis() / 1000}".toByteArray(),
        Base64.NO_WRAP
    )
    // The zip is kept after the request is sent, and the same file is passed to
    // SettingsFragmentLogCallback.
    ApkDownloader.getInstance().post("http://feedback.example/logFeedback")
        .setCallback(SettingsFragmentLogCallback(cacheFile,fragment,utils))
        .addFile("file", cacheFile)
        .addParam("b", b64)
        .buildMultipartRequest()
        .send()
}
