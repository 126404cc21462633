// Stand-in for the integration cloud's resource service (isc/iscb IscResourceService): keeps what it imported.
package host.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;

public class IscResourceService {

    public static final List<String> IMPORTED = Collections.synchronizedList(new ArrayList<>());

    public static void importResource(String dts) {
        if (dts == null || dts.trim().isEmpty()) {
            throw new KDBizException("empty dts resource");
        }
        IMPORTED.add(dts);
    }
}
