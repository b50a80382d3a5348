/*
 * Checks WXPayHandler.sign against a fixed digest for fixed fields and a fixed key, including one
 * empty field that must be left out.
 */
package org.wxpay;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WXPayHandlerTest {

    /** Expected: MD5 of "appid=...&noncestr=...&package=...&partnerid=...&prepayid=...&timestamp=...&key=...", upper case. */
    @Test
    public void signSortsTheNonEmptyFieldsAndAppendsTheKey() {
        // A HashMap keeps no set key order, so the result also depends on sign sorting the keys.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("timestamp", "1412000000");
        fields.put("prepayid", "WX1217752501201407033233368018");
        fields.put("package", "Sign=WXPay");
        fields.put("partnerid", "1900000109");
        fields.put("appid", "wxd930ea5d5a258f4f");
        fields.put("noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS");
        // Empty, so it must not appear in the signed string.
        fields.put("extdata", "");
        assertEquals("839926B9D3F85F49E26B271C4DD2C44E",
                WXPayHandler.sign(fields, "192006250b4c09247ec02edce69f6a2d"));
    }
}
