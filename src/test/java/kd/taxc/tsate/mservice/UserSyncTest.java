package kd.taxc.tsate.mservice;

import static kd.taxc.tsate.mservice.CloudccDeclareTest.row;
import static kd.taxc.tsate.mservice.CloudccDeclareTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserSyncTest {

    private static final String USER = "kd.taxc.tsate.mservice.UserMessageSendPlugin";
    private static final String SH = "kd.taxc.tsate.mservice.ShMessageSendPlugin";
    private static final String TAX_NUMBER = "91110000MA01C32010";

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static DynamicObject one(String entity, String fields, String key, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter[]{new QFilter(key, "=", value)});
    }

    @Test
    void userSubmitRegistersEachUserAndRefusesOneWithoutWorkNumber() {
        run(USER, "user_submit");
        assertEquals("2", row("tsate_declare_record", 3111).getString("executestatus"));
        assertEquals("3", row("tsate_declare_record", 3112).getString("executestatus"));
        assertEquals("2", row("tsate_declare_dynuser", 3121).getString("status"));
        assertEquals("3", row("tsate_declare_dynuser", 3122).getString("status"));
        assertNotEquals("U3301", one("tsate_declare_userinfo", "id,number,userid", "number", "lisi").getString("userid"));
    }

    @Test
    void userRetrySendsTheStoredUserId() {
        run(USER, "user_retry");
        assertEquals("U3301", one("tsate_declare_userinfo", "id,number,userid", "number", "lisi").getString("userid"));
        assertEquals("2", row("tsate_declare_record", 3113).getString("executestatus"));
        assertEquals("2", row("tsate_declare_dynuser", 3121).getString("status"));
    }

    @Test
    void orgSubmitSendsNameAndTaxNumberAndKeepsTheAssignedId() {
        run(SH, "sh_submit");
        DynamicObject shInfo = one("tsate_declare_shinfo", "id,org,orgtaxnum,orgid", "orgtaxnum", TAX_NUMBER);
        assertTrue(shInfo.getString("orgid").startsWith("O"));
        assertNotEquals("O3201", shInfo.getString("orgid"));
        assertEquals("2", row("tsate_declare_record", 3141).getString("executestatus"));
        assertEquals("3", row("tsate_declare_record", 3142).getString("executestatus"));
        assertEquals(2, row("tsate_declare_dynsh", 3151).getInt("status"));
        assertEquals(3, row("tsate_declare_dynsh", 3152).getInt("status"));
    }

    @Test
    void orgRetrySendsTheStoredOrgId() {
        run(SH, "sh_retry");
        assertEquals("O3201", one("tsate_declare_shinfo", "id,org,orgtaxnum,orgid", "orgtaxnum", TAX_NUMBER).getString("orgid"));
        assertEquals("2", row("tsate_declare_record", 3141).getString("executestatus"));
    }

    @Test
    void missingFlagMarksTheRecordsAndRowsFailed() {
        run(USER, "user_noflag");
        run(SH, "sh_noflag");
        assertEquals("3", row("tsate_declare_record", 3111).getString("executestatus"));
        assertEquals("3", row("tsate_declare_dynuser", 3121).getString("status"));
        DynamicObject orgRecord = row("tsate_declare_record", 3141);
        assertEquals("3", orgRecord.getString("executestatus"));
        assertEquals("同步失败，纳税识别号：" + TAX_NUMBER, orgRecord.getString("deallog"));
        assertEquals(3, row("tsate_declare_dynsh", 3151).getInt("status"));
    }
}
