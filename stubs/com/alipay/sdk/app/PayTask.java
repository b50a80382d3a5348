/*
 * Stand-in for the Alipay SDK's PayTask, which no registry here serves. Billing services are not
 * rebuilt: it holds only what AliPayHandler calls and always answers that the order was not paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("memo", "Alipay SDK stand-in: not paid");
        return result;
    }
}
