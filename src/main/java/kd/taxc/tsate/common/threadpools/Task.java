package kd.taxc.tsate.common.threadpools;

import java.util.Map;

/**
 * A unit of work run by ThreadPoolsService.
 */
public abstract class Task<T> {

    public abstract T executor(Map<String, Object> params);
}
