package io.realm;

/**
 * Stand-in of Realm's handle on an asynchronous transaction (see Realm.java). Cancelling it drops
 * the outcome callbacks that have not run yet.
 */
public class RealmAsyncTask {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
