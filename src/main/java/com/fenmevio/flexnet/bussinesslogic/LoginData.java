/*
 * Carries the input of one sign-in. The constructor is private, so the three static factories are
 * the only way to make one. Each factory fills only the fields of its own LogonMethod and leaves
 * the rest null. For example, getCodeLoginData sets the method to AUTHENTICATION_CODE and fills
 * loginCode, while loginName, password, ticket and service stay null.
 */
package com.fenmevio.flexnet.bussinesslogic;

/**
 * What a sign-in sends: a name and password, a login code, or a passport ticket and service.
 */
public class LoginData {
    /**
     * The only final field. Callers read it to know which of the other fields hold values.
     */
    private final LogonMethod method;
    private String loginName;
    private String password;
    private String loginCode;
    private String ticket;
    private String service;

    private LoginData(LogonMethod method) {
        this.method = method;
    }

    /**
     * Neither value is checked here, so null or empty input passes through unchanged.
     */
    public static LoginData getStandardLoginData(String loginName, String password) {
        LoginData data = new LoginData(LogonMethod.STANDARD);
        data.loginName = loginName;
        data.password = password;
        return data;
    }

    public static LoginData getCodeLoginData(String loginCode) {
        LoginData data = new LoginData(LogonMethod.AUTHENTICATION_CODE);
        data.loginCode = loginCode;
        return data;
    }

    public static LoginData getPassportLoginData(String ticket, String service) {
        LoginData data = new LoginData(LogonMethod.PASSPORT);
        data.ticket = ticket;
        data.service = service;
        return data;
    }

    public LogonMethod getMethod() {
        return method;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public String getTicket() {
        return ticket;
    }

    public String getService() {
        return service;
    }
}
