package com.calbelio.app.dongle.update

//升级列表实体
data class ListItem (
    val updateItem: UpdateItem,
    var progress : Int = 0,
    var state : DownloadState = DownloadState.IDLE
)
