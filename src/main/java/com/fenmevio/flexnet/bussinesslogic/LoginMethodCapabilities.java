package com.fenmevio.flexnet.bussinesslogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Which logon methods a server offers.
 */
public class LoginMethodCapabilities {
    /**
     * Name and password and the login code always; passport when the server has it on, from API
     * 1.3, the first with the POST methods that its sign-in uses. The order is LogonMethod's.
     */
    public static List<LogonMethod> getAvailableLogonMethods(ApiVersion apiVersion, boolean passportEnabled) {
        List<LogonMethod> methods = new ArrayList<LogonMethod>();
        methods.add(LogonMethod.STANDARD);
        methods.add(LogonMethod.AUTHENTICATION_CODE);
        boolean postApi = apiVersion.getMajorNumber() > 1
                || apiVersion.getMajorNumber() == 1 && apiVersion.getMinorNumber() >= 3;
        if (passportEnabled && postApi) {
            methods.add(LogonMethod.PASSPORT);
        }
        return methods;
    }
}
