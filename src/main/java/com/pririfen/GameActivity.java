/*
 * Game activity that builds on the payment setup in its parents and exposes static entry points
 * which forward payment data to the Alipay and WeChat handlers.
 */
package com.pririfen;

import android.os.Bundle;

import org.alipay.AliPayHandler;
import org.wxpay.WXPayHandler;

public class GameActivity extends PayActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 尝试重置被永久拒绝的权限
        tryResetDeniedPermissionState();
    }

	//进行支付
	public static void on_click_alipay(final String payInfo)
	{
		AliPayHandler.aliToPay(payInfo);
    }

	public static void wxPay(final String prePayId) {
        // WeChat payment is posted to the UI thread, while the Alipay call above runs on whatever
        // thread calls it.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                WXPayHandler.weChatPay(prePayId);
            }
        });
    }
}
