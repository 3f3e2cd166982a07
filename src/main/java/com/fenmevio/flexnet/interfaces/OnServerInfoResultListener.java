package com.fenmevio.flexnet.interfaces;

import com.fenmevio.flexnet.bussinesslogic.ServerInformation;

/**
 * Receives the outcome of a server information request.
 */
public interface OnServerInfoResultListener {
    void onNoConnectionWithServer(String errorMessage);

    void onConnectionError(String errorMessage, boolean serverAvailable);

    void onGetServerInfoResult(ServerInformation serverInfo);
}
