/*
 * Checks the preset-data upgrade service from the example host by calling it by class name through
 * Host.call and reading the UpgradeResult it returns. With its own dts resource, the service
 * succeeds, logs a fixed message and adds exactly one payload to IscResourceService.IMPORTED. The
 * MissingPreins subclass points dtsPath at a resource that is not there, so the run fails with a
 * log naming the service, and IMPORTED must stay empty.
 */
package kd.taxc.tsate.mservice.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import host.ExamplePreinsDataService;
import host.Host;
import host.services.IscResourceService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tsate.JobTest;

import org.junit.jupiter.api.Test;

class AbstractIscPreinsDataServiceTest extends JobTest {

    /** The example's service naming a resource that is not on the class path. */
    public static class MissingPreins extends ExamplePreinsDataService {
        @Override
        public List<String> dtsPath() {
            return Collections.singletonList("dts/absent.dts");
        }
    }

    @Test
    void upgradeImportsTheDtsResource() {
        UpgradeResult result = (UpgradeResult) Host.call(ExamplePreinsDataService.class.getName(), null);
        assertTrue(result.isSuccess());
        assertEquals("tsate example preset执行成功", result.getLog());
        // Exactly one import is expected, so a dts path with two entries or a duplicate import
        // would fail here.
        assertEquals(1, IscResourceService.IMPORTED.size());
        // The imported text is passed as the assertion message so that a prefix mismatch shows the
        // actual payload.
        assertTrue(IscResourceService.IMPORTED.get(0).startsWith("{\"number\": \"tsate_example\""), IscResourceService.IMPORTED.get(0));
    }

    @Test
    void missingResourceFails() {
        UpgradeResult result = (UpgradeResult) Host.call(MissingPreins.class.getName(), null);
        assertFalse(result.isSuccess());
        assertEquals("tsate example preset tsate 预置集成云数据 dts文件为空,服务名：tsate example preset", result.getLog());
        assertTrue(IscResourceService.IMPORTED.isEmpty());
    }
}
