/*
 * Calls TsateSfzhdxxHelper.dataConversion directly, without any job fixture, to check how approved
 * tax-type rows from the ZWY supplier become system fields. Input rows are string maps keyed by
 * the supplier's name columns plus two validity dates, listed under "data". The result map holds
 * the converted rows under "sfzhdxx", in input order. An empty "data" list makes the helper throw
 * KDBizException with the no-data message instead of returning an empty result.
 */
package kd.taxc.tsate.msmessage.helper.sfzhdxx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

import org.junit.jupiter.api.Test;

class TsateSfzhdxxHelperTest {

    /**
     * Builds one supplier row; the validity range is fixed, so only the four name fields differ
     * between rows.
     */
    private static Map<String, String> row(String zsxm, String zspm, String nsqx, String zsfs) {
        Map<String, String> row = new HashMap<>();
        row.put("zsxmmc", zsxm);
        row.put("zspmmc", zspm);
        row.put("nsqxmc", nsqx);
        row.put("zsfsmc", zsfs);
        row.put("yxqq", "2024-01-01");
        row.put("yxqz", "2024-12-31");
        return row;
    }

    @Test
    @SuppressWarnings("unchecked")
    void zwyApprovalsBecomeSystemFields() {
        Map<String, Object> approved = new HashMap<>();
        approved.put("data", Arrays.asList(row("地方教育附加", "增值税地方教育附加", "月", "自行申报"), row("印花税", "购销合同", "次", "代扣代缴")));
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setBusinessId("9011");
        vo.setNsrsbh("91370200MA3QD09001");

        // The vo supplies the business id and tax number; the rows come only from the "data" list
        // of approved.
        Map<String, Object> root = TsateSfzhdxxHelper.dataConversion(vo, approved, SupplierEnum.ZWY);

        List<Map<String, Object>> rows = (List<Map<String, Object>>) root.get("sfzhdxx");
        Map<String, Object> first = rows.get(0);
        // The expected item name differs from the input, which shows names are mapped rather than
        // copied; the sub-item name passes through unchanged.
        assertEquals("地方教育费附加", first.get("zsxm"));
        assertEquals("增值税地方教育附加", first.get("zspm"));
        // Period and levy-method names become codes ("month", "zxsb"), and yxqz keeps its input
        // value.
        assertEquals("month", first.get("nsqx"));
        assertEquals("zxsb", first.get("levytype"));
        assertEquals("2024-12-31", first.get("yxqz"));
        // The second row keeps its item name and its period becomes "single", confirming the
        // output keeps input order.
        assertEquals("印花税", rows.get(1).get("zsxm"));
        assertEquals("single", rows.get(1).get("nsqx"));
    }

    @Test
    void noApprovalsIsReportedAsNoData() {
        Map<String, Object> approved = new HashMap<>();
        approved.put("data", Collections.emptyList());
        KDBizException e = assertThrows(KDBizException.class,
                () -> TsateSfzhdxxHelper.dataConversion(new SBMessageBaseVo(), approved, SupplierEnum.ZWY));
        assertEquals("转换后无数据", e.getMessage());
    }
}
