/*
 * Typed reads from the game engine's PlayerPrefs preferences file, found through AppUtil's
 * activity and host package name. Each call rereads the whole file and returns the default when
 * the key is missing or holds a value of another type.
 */
package com.pririfen.base.util;

import android.content.Context;

/** 读取游戏引擎保存的 PlayerPrefs（宿主包名 + ".v2.playerprefs" 的 SharedPreferences） */
public class PlayerPrefs {

    public static String getStringForKey(String key, String defaultValue) {
        Object value = get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** 游戏保存的 int 按 long 读出 */
    public static long getLongForKey(String key, long defaultValue) {
        Object value = get(key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : defaultValue;
    }

    private static Object get(String key) {
        return AppUtil.mActivity.getSharedPreferences(AppUtil.getHostPackageName() + ".v2.playerprefs",
                Context.MODE_PRIVATE).getAll().get(key);
    }
}
