// Stand-in for the host platform's transaction handle: a rollback mark undoes the store changes when the outermost handle closes.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        Store.end();
    }
}
