// Stand-in for the host platform's permission helper; it has no permission-item upgrade method, so callers use their SQL path.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
