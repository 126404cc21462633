// Stand-in for the host platform's remote-service dispatch: calls the stand-in service classes of host.services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

import host.services.DeferPayApplyService;
import host.services.IscResourceService;
import host.services.MicroServiceApiDispatcher;
import host.services.TaxBureauDeclareService;
import host.services.TaxtypeCardService;

public class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("isc/iscb/IscResourceService", IscResourceService.class);
        SERVICES.put("taxc/tdm/MicroServiceApiDispatcher", MicroServiceApiDispatcher.class);
        SERVICES.put("taxc/bdtaxr/DeferPayApplyService", DeferPayApplyService.class);
        SERVICES.put("taxc/bdtaxr/TaxBureauDeclareService", TaxBureauDeclareService.class);
        SERVICES.put("taxc/tctb/TaxtypeCardService", TaxtypeCardService.class);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service;
        Class<?> type = SERVICES.get(name);
        // Only the five service names registered above resolve in this stub, and any other throws
        // KDBizException, while the platform routes the call to the named service of any deployed
        // application.
        if (type == null) {
            throw new KDBizException("service not found: " + name);
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException("cannot call " + name + "." + method + ": " + e);
                }
            }
        }
        throw new KDBizException("service method not found: " + name + "." + method);
    }
}
