/*
 * Checks RetData parsing of complete, incomplete and failed server replies, and that
 * RetJsonHandler routes a reply that is an empty array to doFail.
 */
package com.torvarex.genredohouse.network;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetDataTest {

    @Test
    public void readsRowsOfACompleteReplyAndDropsThemWhenAKeyIsMissing() throws Exception {
        String rows = "\"result\":[{\"user_id\":\"7\",\"nick_name\":\"Ann\"}]";
        // A reply with err_no "0", t_p, t_l and a result array is a success with one row.
        RetData ok = new RetData(new JSONObject("{\"func_no\":\"11002\",\"err_no\":\"0\",\"err_info\":\"\",\"t_p\":1,\"t_l\":1," + rows + "}"));
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getData().size());
        assertEquals("Ann", ok.getData().get(0).getString("nick_name"));

        // Without t_p the rows are dropped: getData is empty even though a result array is
        // present.
        RetData noPages = new RetData(new JSONObject("{\"func_no\":\"11002\",\"err_no\":\"0\",\"err_info\":\"\",\"t_l\":1," + rows + "}"));
        assertEquals(0, noPages.getData().size());

        // A non-zero err_no is a failure, and getErrInfo returns the reply's err_info.
        RetData failed = new RetData(new JSONObject("{\"func_no\":\"11002\",\"err_no\":\"-1\",\"err_info\":\"密码错误\",\"t_p\":0,\"t_l\":0,\"result\":[]}"));
        assertFalse(failed.isSuccess());
        assertEquals("密码错误", failed.getErrInfo());
    }

    @Test
    public void anEmptyArrayReplyIsAFailureNotNullData() {
        final String[] got = new String[1];
        new RetJsonHandler() {
            @Override public void doDataBack(RetData data) { got[0] = "data " + data; }
            @Override public void doFail(int flag, String msg) { got[0] = "fail " + flag; }
        }.onSuccess(200, null, new JSONArray());
        assertEquals("fail 200", got[0]);
    }
}
