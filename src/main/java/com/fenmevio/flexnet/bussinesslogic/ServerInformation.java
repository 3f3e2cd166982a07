package com.fenmevio.flexnet.bussinesslogic;

import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;

/**
 * What a server tells about itself: its API version and whether passport sign-in is on.
 */
public class ServerInformation {
    private final String apiVersion;
    private final boolean passportEnabled;

    public ServerInformation(String apiVersion, boolean passportEnabled) {
        this.apiVersion = apiVersion;
        this.passportEnabled = passportEnabled;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public boolean isPassportEnabled() {
        return passportEnabled;
    }

    /**
     * The information stored with the employees of an unreachable server, or null when no employee
     * of that server is stored. Passport sign-in needs the server, so it is off.
     */
    public static ServerInformation getServerInformationOffline(String serverName, FlexNetRepository repository) {
        if (!repository.serverExist(serverName)) {
            return null;
        }
        return new ServerInformation(repository.getServerApiVersion(serverName), false);
    }
}
