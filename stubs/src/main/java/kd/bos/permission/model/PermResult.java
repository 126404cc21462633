// Stand-in for the host platform's permission operation result.
package kd.bos.permission.model;

public class PermResult {

    private boolean ok;

    public boolean isOk() {
        return ok;
    }
}
