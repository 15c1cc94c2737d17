/*
 * Thin wrappers over android.util.Log that send messages at error, warning, debug or info level
 * under one fixed tag, so all app output filters together.
 */
package com.bririnex.quicksat.utils;

import android.util.Log;

public class DebugLog {
    private static final String LOGTAG = "SatAlignTool";

    public static final void LOGE(final String text) {
        Log.e(LOGTAG, text);
    }

    public static final void LOGW(final String text) {
        Log.w(LOGTAG, text);
    }

    public static final void LOGD(final String text) {
        Log.d(LOGTAG, text);
    }

    public static final void LOGI(final String text) {
        Log.i(LOGTAG, text);
    }
}
