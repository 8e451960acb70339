package com.calbelio.apm;

/**
 * 包名为com.calbelio.apm的模块R尾类
 */
public final class R {
    private R() {
    }
}
