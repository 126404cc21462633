package kd.taxc.tsate.mservice.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import host.Host;
import host.services.IscResourceService;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractIscPreinsDataServiceTest {

    /** A preset service as the host holds them: it names a dts resource on the class path. */
    public static class TestPreins extends AbstractIscPreinsDataService {
        @Override
        public String name() {
            return "tsate test";
        }

        @Override
        public List<String> dtsPath() {
            return Collections.singletonList("dts/tsate_test.dts");
        }
    }

    public static class MissingPreins extends TestPreins {
        @Override
        public List<String> dtsPath() {
            return Collections.singletonList("dts/absent.dts");
        }
    }

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    @Test
    void upgradeImportsTheDtsResource() {
        UpgradeResult result = (UpgradeResult) Host.call(TestPreins.class.getName(), null);
        assertTrue(result.isSuccess());
        assertEquals("tsate test执行成功", result.getLog());
        assertEquals(Collections.singletonList("{\"number\": \"tsate_test\", \"name\": \"tsate test preset\"}\n"),
                IscResourceService.IMPORTED);
    }

    @Test
    void missingResourceFails() {
        UpgradeResult result = (UpgradeResult) Host.call(MissingPreins.class.getName(), null);
        assertFalse(result.isSuccess());
        assertEquals("tsate test tsate 预置集成云数据 dts文件为空,服务名：tsate test", result.getLog());
        assertTrue(IscResourceService.IMPORTED.isEmpty());
    }
}
