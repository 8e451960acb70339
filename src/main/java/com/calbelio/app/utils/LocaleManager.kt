/*
 * Decides and applies the app's display language from a saved "language" preference: 1, 2 or 3
 * pick a fixed locale, and anything else follows the captured system locale. initLocale runs the
 * steps in a set order. It captures the system locale first, then wraps the context, then pushes
 * the locale into the application resources. The two mutable fields are shared: systemLocale is
 * the fallback, and currentLocale remembers the last locale that was applied.
 */
package com.calbelio.app.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.util.DisplayMetrics
import app.util.SharedPrefs
import java.util.Locale

/**
 * 语言管理器
 * 管理应用的语言切换和国际化支持
 *
 * 支持的语言：
 * - 0: 跟随系统语言
 * - 1: 中文（简体）
 * - 2: 中文（繁体）
 * - 3: 英文
 */
@Suppress("NAME_SHADOWING")
object LocaleManager {
    // 当前显示的语言
    private var currentLocale: Locale? = null

    // 系统语言
    private var systemLocale = Locale.ENGLISH

    /**
     * 更新上下文的语言环境
     * @param context 原始上下文
     * @param locale 目标语言环境
     * @return 更新语言后的上下文
     */
    private fun updateContextLocale(context: Context, locale: Locale): Context {
        // Changes the JVM-wide default locale, which affects formatting everywhere in the process,
        // not only this context.
        Locale.setDefault(locale)
        val resources = context.resources
        // On API 17 and above, only this copy is changed and a new context is returned, so callers
        // must use the return value.
        val configuration = Configuration(resources.configuration)
        var context = context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
            context = context.createConfigurationContext(configuration)
        } else {
            configuration.locale = locale
            // Older releases have no new context, so the shared resources are changed in place and
            // the same context comes back.
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return context
    }

    /**
     * 获取保存的语言设置
     * @param context 上下文
     * @return 当前应该使用的语言环境
     */
    fun getSavedLocale(context: Context): Locale {
        // 从SharedPreferences获取语言选择，默认为0（跟随系统）
        val language = SharedPrefs.get(context, "language", "0")!!.toString()

        // 根据语言选择返回对应的Locale
        val locale: Locale
        // toInt throws NumberFormatException if the stored value is not numeric. "0" and any other
        // number fall through to systemLocale.
        when (language.toInt()) {
            1 -> locale = Locale.CHINA      // 中文简体
            2 -> locale = Locale.TAIWAN     // 中文繁体
            3 -> locale = Locale.ENGLISH    // 英文
            else -> locale = systemLocale               // 跟随系统语言
        }
        return locale
    }

    /**
     * 获取系统默认语言
     * @return 系统语言环境
     */
    fun getSystemLocale(): Locale {
        // Holds the value from the last updateSystemLocale call, and ENGLISH before any call.
        return systemLocale
    }

    /**
     * 初始化语言系统
     * 在应用启动时调用，确保语言设置正确应用
     * @param context 上下文
     */
    fun initLocale(context: Context) {
        // 更新系统语言
        updateSystemLocale(context)

        // 应用保存的语言设置
        wrapContext(context)

        // 检查并应用语言变化
        applyLocaleIfChanged(context)
    }

    /**
     * 更新系统语言
     * 获取系统当前语言设置
     * @param context 上下文
     */
    fun updateSystemLocale(context: Context) {
        // 根据Android版本获取系统语言
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // LocaleList.setDefault in applyLocaleIfChanged changes this default for the process.
            // This is why initLocale reads the system locale before applying any override.
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }

        // 保存系统语言到全局变量
        systemLocale = locale
    }

    /**
     * 检查并应用语言变化
     * 当用户切换语言后，更新应用的语言环境
     * @param context 上下文
     * @return 如果语言有变化返回true，否则返回false
     */
    fun applyLocaleIfChanged(context: Context): Boolean {
        // 获取应用上下文的资源
        val appContext = context.applicationContext
        // Works on the application context's resources, so the change is app-wide and does not
        // depend on the context passed in.
        val resources = appContext.resources
        val metrics = resources.displayMetrics
        // This is the live configuration object, changed in place, unlike the copy used in
        // updateContextLocale.
        val config = resources.configuration

        // 获取保存的语言设置
        val locale = getSavedLocale(context)

        // 检查语言是否有变化
        if (currentLocale != locale) {
            // 更新配置的语言
            config.locale = locale

            // Android N及以上版本的特殊处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 创建新的语言列表并设置为默认
                val localeList = LocaleList(locale)
                LocaleList.setDefault(localeList)
                // Sets the locale list so that resource lookup on N and above sees only the chosen
                // locale.
                config.setLocales(localeList)

                // 创建新的配置上下文
                appContext.createConfigurationContext(config)

                // 更新全局默认语言
                Locale.setDefault(locale)
            }

            // 更新资源配置
            resources.updateConfiguration(config, metrics)

            // 保存当前语言
            currentLocale = locale
            // currentLocale starts as null, so the first call always applies and returns true.
            return true
        }
        // Uses Locale equality. For example, saving 3 and calling twice applies ENGLISH once and
        // then returns false.
        return false
    }

    /**
     * 包装上下文，应用保存的语言设置
     * @param context 原始上下文
     * @return 应用语言设置后的上下文
     */
    fun wrapContext(context: Context): Context {
        // Reads the preference again on every call, so a change saved beforehand takes effect in
        // the returned context.
        val savedLocale = getSavedLocale(context)
        return updateContextLocale(context, savedLocale)
    }
}
