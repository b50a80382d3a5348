/*
 * Robolectric tests of GameActivity start-up. They check which static holders receive the
 * activity, how the storage permission request reacts to earlier refusals, and how both payment
 * entry points report to the player through toasts. Each start() builds a new activity, while the
 * permission state and the denied_permissions preferences persist across starts within one test.
 */
package com.pririfen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririfen.base.BaseActivity;
import com.pririfen.base.util.AppUtil;

import java.lang.reflect.Field;

import org.alipay.AliPayHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.wxpay.WXPayHandler;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * setup() takes the activity all the way to resumed, so onCreate and its permission request
     * have already run.
     */
    static GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Reads a private static field by reflection, passing a null receiver because the field is
     * static.
     */
    static Object staticField(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startHandsTheActivityToAppUtilAndBothPayHandlers() throws Exception {
        GameActivity activity = start();
        assertSame(activity, BaseActivity.mActivity);
        assertSame(activity, staticField(AppUtil.class, "mActivity"));
        assertSame(activity, staticField(WXPayHandler.class, "mActivity"));
        assertSame(activity, staticField(AliPayHandler.class, "mActivity"));
        // A fresh test app has not granted the permission, so the first start must ask for it.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aRefusalForGoodIsRememberedUntilThePermissionIsGranted() {
        GameActivity activity = start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Refused while the system may still ask: the next start asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // BaseActivity treats a refusal as permanent only when this rationale flag is false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        activity = start();
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Refused with "don't ask again": later starts stop asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        // The refusal is now stored in denied_permissions, so onCreate skips the request and none
        // is recorded.
        assertNull(shadowOf(start()).getLastRequestedPermission());

        // Turned on in the system settings, then off again: the start that follows asks once more.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The test relies on this start to clear the stored refusal, which
        // tryResetDeniedPermissionState does for permissions that are granted.
        start();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void alipayTellsThePlayerTheOrderWasNotPaid() throws Exception {
        start();
        // The order string is arbitrary; the test checks only which toast appears.
        GameActivity.on_click_alipay("app_id=2021000000000000&biz_content={\"out_trade_no\":\"1\"}&sign=abc");
        // Polls for up to about five seconds (100 × 50 ms), idling the main looper so the toast
        // posted from the payment thread can run.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatPayRunsOnTheUiThreadAndTellsThePlayerWeChatRefused() throws Exception {
        start();
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                GameActivity.wxPay("wx201410272009395522657a690389285100");
            }
        });
        engine.start();
        engine.join();
        // No toast appears before the main looper runs, which shows that wxPay hands its work to
        // the UI thread.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The failure toast proves that sendReq returned false in this environment.
        assertEquals("微信支付请求失败，请确认已安装微信", ShadowToast.getTextOfLatestToast());
    }
}
