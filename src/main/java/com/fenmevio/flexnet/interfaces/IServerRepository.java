package com.fenmevio.flexnet.interfaces;

import android.os.AsyncTask;

/**
 * Asks a portal server for its information.
 */
public interface IServerRepository extends IBaseRepository {
    /**
     * Starts the requests for the server's information; the result goes to the repository's
     * OnServerInfoResultListener.
     */
    AsyncTask<?, ?, ?>[] getServerInfo(String server);
}
