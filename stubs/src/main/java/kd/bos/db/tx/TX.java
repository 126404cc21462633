// Stand-in for the host platform's transaction scope over the in-memory entity store.
package kd.bos.db.tx;

import host.Store;

public class TX {

    /** Opens a transaction, or joins the one this thread already has. */
    public static TXHandle required() {
        Store.begin();
        return new TXHandle();
    }
}
