/*
 * Starts an Alipay payment on a background thread and tells the player the outcome with a toast on
 * the UI thread. initContext must run before aliToPay, because both threads use the stored
 * Activity.
 */
package org.alipay;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/** 支付宝支付：在新线程中调起支付宝，并在UI线程告诉玩家结果 */
public class AliPayHandler {

    private static Activity mActivity;

    public static void initContext(Activity activity) {
        mActivity = activity;
    }

    /** payInfo 为服务器签好名的订单串 */
    public static void aliToPay(final String payInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 会阻塞，不能在UI线程调用
                Map<String, String> result = new PayTask(mActivity).payV2(payInfo, true);
                // Only resultStatus 9000 counts as paid; any other status, or a missing one, shows
                // the failure toast.
                final boolean paid = "9000".equals(result.get("resultStatus"));
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, paid ? "支付成功" : "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
