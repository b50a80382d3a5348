/*
 * Builds and sends a WeChat Pay request for a prepay id issued by the server. initContext must run
 * first: it stores the Activity and registers the app id with the IWXAPI that weChatPay uses.
 * weChatPay fills the request from string resources, a fresh nonce and the current time, and signs
 * the six fields with the API key from resources. It shows a toast to the player when sendReq
 * returns false.
 */
package org.wxpay;

import android.app.Activity;
import android.widget.Toast;

import com.pririfen.base.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** 微信支付：按预支付交易会话ID向微信发起支付请求 */
public class WXPayHandler {

    private static Activity mActivity;
    private static IWXAPI api;

    public static void initContext(Activity activity) {
        mActivity = activity;
        String appId = activity.getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(activity, appId);
        api.registerApp(appId);
    }

    public static void weChatPay(String prePayId) {
        PayReq req = new PayReq();
        req.appId = mActivity.getString(R.string.wx_app_id);
        req.partnerId = mActivity.getString(R.string.wx_partner_id);
        req.prepayId = prePayId;
        req.packageValue = "Sign=WXPay";
        // A random UUID with its four dashes removed, which leaves 32 hex characters.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Seconds since the epoch, as text.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The signed names are the lowercase wire names, not the PayReq field names.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("appid", req.appId);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("package", req.packageValue);
        fields.put("noncestr", req.nonceStr);
        fields.put("timestamp", req.timeStamp);
        req.sign = sign(fields, mActivity.getString(R.string.wx_api_key));

        if (!api.sendReq(req)) {
            Toast.makeText(mActivity, "微信支付请求失败，请确认已安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /** 微信APP支付签名：字段按名字排序拼成 k=v&...&key=商户密钥，取MD5并转大写 */
    static String sign(Map<String, String> fields, String key) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys in natural string order, so the input map's order has no effect.
        for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
            // Null and empty values stay out of the signed string; the test's empty extdata is one
            // example.
            if (field.getValue() != null && !field.getValue().isEmpty()) {
                sb.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        sb.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            // Pads with zeros on the left to 32 hex digits, because BigInteger drops leading zero
            // bytes.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
