package com.calbelio.app.dongle.update

//升级文件 配置实体
data class UpdateItem(
    val name: String,
    val md5: String,
    val md5Checksum: String,
    var fid: String
) {
}
