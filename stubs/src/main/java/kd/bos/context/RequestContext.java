// Stand-in for the host platform's request context: the current user, set by the host.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;

    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }
}
