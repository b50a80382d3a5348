/*
 * Activity layer that, on creation, hands the shared activity to the WeChat and Alipay payment
 * handlers through reflection.
 */
package com.pririfen;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Method;

import com.pririfen.base.BaseActivity;

/** 初始化支付宝和微信支付 */
public class PayActivity extends LoginActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Parent setup runs before either handler is initialised, and WeChat is initialised before
		// Alipay.
		super.onCreate(savedInstanceState);
		initWxPay();
    	initAliPay();
	}

	/** 通过反射调用支付处理类的 initContext */
    private void initAliPay() {
        try {
            // The class is looked up by name, so if it is absent the ClassNotFoundException is
            // only logged and creation continues.
            Class<?> clazz = Class.forName("org.alipay.AliPayHandler");
            Method m = clazz.getDeclaredMethod("initContext", Activity.class);
            // The receiver is null because initContext is called as a static method.
            m.invoke(null, BaseActivity.mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWxPay() {
        try {
            Class<?> clazz = Class.forName("org.wxpay.WXPayHandler");
            Method m = clazz.getDeclaredMethod("initContext", Activity.class);
            m.invoke(null, BaseActivity.mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
