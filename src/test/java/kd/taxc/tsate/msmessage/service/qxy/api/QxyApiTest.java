/*
 * Sends QxyApi's declaration, payment, undo, Xh binding and web-page calls once each for one
 * enterprise id, and asserts on each reply. Replies that carry a task go through assertTask. The
 * bindXh, updateXh and unbindXh calls run in that order on one pair of numbers, so each relies on
 * the one before it.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;

/** The QxyApi calls no service uses: each reaches the qxy server and its reply is parsed. */
class QxyApiTest extends JobTest {

    private static final String QY_ID = "QXY7001";

    /**
     * Success is asserted first, so a failed call reports its message before its data is read for
     * the TASK prefix check.
     */
    private static void assertTask(TaxResult<? extends RepTaskData> result) {
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(result.getData().getTaskId().startsWith("TASK"), result.getData().getTaskId());
    }

    @Test
    void unusedCallsAreSentAndParsed() {
        Date sbqj = DateUtils.stringToDate("2024-04-01");
        Date skssqq = DateUtils.stringToDate("2024-01-01");
        Date skssqz = DateUtils.stringToDate("2024-03-31");
        assertTask(QxyApi.declare(QY_ID, sbqj, "sbData", "<Root><ynse>45.00</ynse></Root>"));
        assertTask(QxyApi.declareFi(QY_ID, sbqj, "<Root><zcze>1.00</zcze></Root>", Collections.singletonList(Collections.singletonMap("fjmc", "cb.pdf"))));
        // The amount matches the 45.00 declared above; the last argument is passed as null.
        assertTask(QxyApi.pay(QxyTaxTypeEnum.YHS, QY_ID, new BigDecimal("45.00"), skssqq, skssqz, null));
        assertTask(QxyApi.undo(QxyTaxTypeEnum.YHS, QY_ID, skssqq, skssqz));
        assertTrue(QxyApi.bindXh("13800000001", "17000000001").isSuccess());
        // updateXh swaps 13800000001 for 13800000002, so unbindXh must then use the new number.
        assertTrue(QxyApi.updateXh("13800000001", "13800000002", "17000000001").isSuccess());
        assertTrue(QxyApi.unbindXh("13800000002", "17000000001").isSuccess());
        JSONObject page = (JSONObject) QxyApi.getQxyWebUrl(QY_ID).getData();
        assertTrue(page.getJSONObject("data").getString("url").endsWith("aggOrgId=" + QY_ID), page.toJSONString());
    }
}
