/*
 * Base Activity that stores the newest created instance in a static field, initialises AppUtil
 * with it, and asks for external storage write permission. onCreate asks only if the permission is
 * neither granted nor recorded as refused for good. onRequestPermissionsResult records such
 * refusals in the denied_permissions preferences. tryResetDeniedPermissionState drops the records
 * of permissions that are granted again, so a later onCreate can ask once more.
 */
package com.pririfen.base;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pririfen.base.util.AppUtil;

/** 所有游戏Activity的基类：保存当前Activity，申请下载APK到SD卡所需的存储权限 */
public class BaseActivity extends Activity {

    /**
     * Set by each onCreate, so it holds the most recently created instance of any subclass.
     */
    public static Activity mActivity;

    private static final String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** 记录被永久拒绝（不再询问）的权限 */
    private static final String DENIED_PERMISSIONS = "denied_permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        AppUtil.init(this);

        // Asks only when the permission is missing and not marked as refused for good; the answer
        // arrives in onRequestPermissionsResult.
        if (checkSelfPermission(STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED
                && !deniedPermissions().getBoolean(STORAGE_PERMISSION, false)) {
            requestPermissions(new String[]{STORAGE_PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SharedPreferences.Editor editor = deniedPermissions().edit();
        // Reads permissions and grantResults as parallel arrays by index; this method only adds
        // true entries and never removes any.
        for (int i = 0; i < permissions.length; i++) {
            // 拒绝且系统不会再询问时记住，以后启动不再申请
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(permissions[i])) {
                editor.putBoolean(permissions[i], true);
            }
        }
        editor.apply();
    }

    /** 玩家在系统设置中重新打开了被永久拒绝的权限时，忘掉拒绝记录 */
    public void tryResetDeniedPermissionState() {
        SharedPreferences denied = deniedPermissions();
        SharedPreferences.Editor editor = denied.edit();
        // Only onRequestPermissionsResult writes to this file, so each key is a permission name.
        for (String permission : denied.getAll().keySet()) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                editor.remove(permission);
            }
        }
        editor.apply();
    }

    /**
     * Private preferences keyed by permission name; a missing key reads as false, meaning not
     * refused.
     */
    private SharedPreferences deniedPermissions() {
        return getSharedPreferences(DENIED_PERMISSIONS, MODE_PRIVATE);
    }
}
