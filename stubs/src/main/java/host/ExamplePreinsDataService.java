// The example host's sample of the integration-cloud preset service the host calls after an upgrade (the module holds only its abstract base).
package host;

import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.mservice.isc.AbstractIscPreinsDataService;

public class ExamplePreinsDataService extends AbstractIscPreinsDataService {

    @Override
    public String name() {
        return "tsate example preset";
    }

    @Override
    public List<String> dtsPath() {
        return Collections.singletonList("dts/tsate_example.dts");
    }
}
