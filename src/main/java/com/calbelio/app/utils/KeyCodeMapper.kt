/*
 * Turns key identifier strings from several in-car and media sources into one set of internal
 * codes from 1 to 9, with -1 for anything unknown. The match is on the exact string, so case and
 * spelling must agree. Most entries come in two forms, an "AK" prefix and a "MEDIA_BUTTON" action
 * suffix with the same number, and both give the same code. Each call also writes the raw key to
 * the debug log.
 */
package com.calbelio.app.utils

import app.util.Logger

/**
 * 按键码映射工具类
 * 将各种车机系统的原生按键码统一映射为内部按键码
 */
object KeyCodeMapper {
    /**
     * 映射原始按键码到内部按键码
     * @param key 原始按键字符串（可能是数字字符串或特定标识符）
     * @return 对应的内部按键码，未知按键返回-1
     */
    fun mapKeyCode(key: String): Int {
        // 记录调试信息
        Logger.debug("GDE $key")

        // Several inputs share one result. For example, "AK79", "AK85" and "EcarxKey4" all give 8.
        // Each vendor pair maps its own numbers, such as "com.nwd.action.ACTION_KEY_VALUE5" giving
        // 3 and its VALUE6 giving 2. A new source must be added as its own branch.
        return when (key) {
            "AK88", "android.intent.action.MEDIA_BUTTON88" ->
                2

            "AK87", "android.intent.action.MEDIA_BUTTON87" ->
                3

            "AK79", "AK85", "android.intent.action.MEDIA_BUTTON85","android.intent.action.MEDIA_BUTTON79" ->
                8

            "AK127", "android.intent.action.MEDIA_BUTTON127" ->
                6

            "AK126", "android.intent.action.MEDIA_BUTTON126" ->
                7

            "AK5", "android.intent.action.MEDIA_BUTTON5" ->
                4

            "AK6", "android.intent.action.MEDIA_BUTTON6" ->
                5

            "AK108", "android.intent.action.MEDIA_BUTTON108" ->
                1

            "android.intent.action.MEDIA_BUTTON226" ->
                2
            "android.intent.action.MEDIA_BUTTON225" ->
                3

            "com.nwd.action.ACTION_KEY_VALUE5" ->
                3
            "com.nwd.action.ACTION_KEY_VALUE6" ->
                2

            "IKeyClick.KEY_CLICK5" ->
                3
            "IKeyClick.KEY_CLICK6" ->
                2

            "EcarxKey8" ->
                2
            "EcarxKey7" ->
                3

            "EcarxKey4" ->
                8
            "EcarxKey5" ->
                8
            "EcarxKey9" ->
                9

                "com.hyphp.key126","com.hyphp.key127" ->
                8

            else ->
                -1  // 未知按键
        }
    }

    /**
     * 获取未映射的按键名称（用于调试）
     * @param keyCode 按键码（未使用）
     * @return 固定返回"-1"
     */
    fun getNoneKeyName(keyCode : Int): String {
        // This always returns "-1" whatever keyCode is, which is the string form of the unknown-key
        // code.
        return "-1"
    }
}
