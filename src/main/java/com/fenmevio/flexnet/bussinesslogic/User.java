/*
 * Holds the signed-in employee's profile, session identifiers and default operation, and builds
 * the query-login url from the logon info. The constructor sets every field at once, and setters
 * later change single values. The passport user name is the exception: only the constructor sets
 * it. Because the class is Serializable, an instance can be passed or stored whole, and
 * getQueryLoginUrl reads Settings for the server part of its url.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.util.Pair;

import java.io.Serializable;
import java.util.Vector;

public class User implements Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as the class changes only
     * compatibly.
     */
    private static final long serialVersionUID = -4726352271613523465L;
    private String _employeeDisplayedName;
    private String _employeeImageUrl;
    private String _employeeLastSignOnDate;
    private String _employeeTitle;
    private String _logonInfo;
    /**
     * The session guid and token are stored exactly as given, including null.
     */
    private String _sessionIdGuid;
    private String _sessionToken;
    private String _uILanguageId;
    /**
     * The default operation code and revision are kept as strings; nothing here checks that both
     * are set together.
     */
    private String _defOperationCode;
    private String _defOperationRevision;


    /**
     * Set only through the constructor, because there is no setter.
     */
    private String passportUsername;
    public String getDefOperationCode() {
        return _defOperationCode;
    }

    public void setDefOperationCode(String _defOperationCode) {
        this._defOperationCode = _defOperationCode;
    }

    public String getDefOperationRevision() {
        return _defOperationRevision;
    }

    public void setDefOperationRevision(String _defOperationRevision) {
        this._defOperationRevision = _defOperationRevision;
    }

    public String getPassportUsername() {
        return passportUsername;
    }

    /**
     * The arguments map one to one onto the fields, in the order listed. Since all of them are
     * Strings, swapped arguments still compile.
     */
    public User(String employeeDisplayedName, String employeeImageUrl, String employeeLastSignOnDate,
                String employeeTitle, String logonInfo, String sessionIdGuid, String sessionToken,
                String uiLanguageId, String defOperationCode, String defOperationRevision, String passportUserName) {
        _employeeDisplayedName = employeeDisplayedName;
        _employeeImageUrl = employeeImageUrl;
        _employeeLastSignOnDate = employeeLastSignOnDate;
        _employeeTitle = employeeTitle;
        _logonInfo = logonInfo;

        _sessionIdGuid = sessionIdGuid;
        _sessionToken = sessionToken;

        _uILanguageId = uiLanguageId;

        _defOperationCode = defOperationCode;
        _defOperationRevision = defOperationRevision;

        passportUsername = passportUserName;

    }

    public String getEmployeeDisplayedName() {
        return _employeeDisplayedName;
    }

    public void setEmployeeDisplayedName(String _employeeDisplayedName) {
        this._employeeDisplayedName = _employeeDisplayedName;
    }

    public String getEmployeeImageUrl() {
        return _employeeImageUrl;
    }

    public void setEmployeeImageUrl(String _employeeImageUrl) {
        this._employeeImageUrl = _employeeImageUrl;
    }

    public String getEmployeeLastSignOnDate() {
        return _employeeLastSignOnDate;
    }

    public void setEmployeeLastSignOnDate(String _employeeLastSignOnDate) {
        this._employeeLastSignOnDate = _employeeLastSignOnDate;
    }

    public String getEmployeeTitle() {
        return _employeeTitle;
    }

    public void setEmployeeTitle(String _employeeTitle) {
        this._employeeTitle = _employeeTitle;
    }

    public String getLogonInfo() {
        return _logonInfo;
    }

    public void setLogonInfo(String _logonInfo) {
        this._logonInfo = _logonInfo;
    }

    public String getSessionIdGuid() {
        return _sessionIdGuid;
    }

    public void setSessionIdGuid(String _sessionIdGuid) {
        this._sessionIdGuid = _sessionIdGuid;
    }

    public String getSessionToken() {
        return _sessionToken;
    }

    public void setSessionToken(String _sessionToken) {
        this._sessionToken = _sessionToken;
    }

    public String getUILanguageId() {
        return _uILanguageId;
    }

    public void setUILanguageId(String _uILanguageId) {
        this._uILanguageId = _uILanguageId;
    }

    /**
     * The result is the query-login url +
     * '?Theme=iOS&Decrypt=False&LogoutOnFinish=False&LogonInfo=' + the logon info. LogonInfo must
     * stay the last pair, with an empty value, because the raw logon info is appended after the
     * encoded parameters and becomes its value. It is appended without URL encoding, and a null
     * logon info appends the text 'null'.
     */
    public String getQueryLoginUrl() {
        StringBuilder url = new StringBuilder(Settings.getQueryLoginUrl());
        // Capacity 4 matches the four pairs added below.
        Vector<Pair<String, String>> parameters = new Vector<Pair<String, String>>(4);
        parameters.add(new Pair<String, String>(Settings.THEME_PARAM, Settings.THEME));
        parameters.add(new Pair<String, String>(Settings.DECRYPT_PARAM, "False"));
        parameters.add(new Pair<String, String>(Settings.LOGOUT_ON_FINISH_PARAM, "False"));
        parameters.add(new Pair<String, String>(Settings.LOGON_INFO_PARAM, ""));
        url.append(Utilities.createUrlParamsString(parameters) + this.getLogonInfo());

        return url.toString();
    }

}
