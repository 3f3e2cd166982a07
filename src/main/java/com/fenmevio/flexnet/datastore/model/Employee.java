/*
 * Realm model for an employee kept on the device, keyed by uuid and holding login, server,
 * profile, avatar and default operation values. Each public getter and setter calls the matching
 * realmGet$ or realmSet$ accessor from EmployeeRealmProxyInterface rather than touching the field.
 * On a plain instance those accessors read and write the fields below. On a managed object,
 * Realm's proxy subclass overrides them to read and write the database, and for that proxy the
 * constructor injects its object context.
 */
package com.fenmevio.flexnet.datastore.model;

import io.realm.EmployeeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Employee extends RealmObject implements EmployeeRealmProxyInterface {

    /**
     * Primary key, so Realm keeps this value unique among stored employees.
     */
    @PrimaryKey
    private String uuid;

    private String loginName;

    private String password;

    private String authenticationCode;

    private String serverName;

    private String serverVersion;

    private String displayName;

    private String lastSignIn;

    private String employeeTitle;

    /**
     * Raw image bytes kept as one binary column.
     */
    private byte[] avatar;

    private String langID;

    private String defaultOperationCode;

    private String defaultOperationRevision;

    private String capabilities;

    public Employee() {
        // Managed proxies need their Realm object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Getters and setters go through the accessors so that a managed object uses the proxy's
     * overrides; reading the field directly there would not see the stored value.
     */
    public String getUuid() {
        return realmGet$uuid();
    }

    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }

    public String getLoginName() {
        return realmGet$loginName();
    }

    public void setLoginName(String loginName) {
        realmSet$loginName(loginName);
    }

    public String getPassword() {
        return realmGet$password();
    }

    public void setPassword(String password) {
        realmSet$password(password);
    }

    public String getAuthenticationCode() {
        return realmGet$authenticationCode();
    }

    public void setAuthenticationCode(String authenticationCode) {
        realmSet$authenticationCode(authenticationCode);
    }

    public String getServerName() {
        return realmGet$serverName();
    }

    public void setServerName(String serverName) {
        realmSet$serverName(serverName);
    }

    public String getServerVersion() {
        return realmGet$serverVersion();
    }

    public void setServerVersion(String serverVersion) {
        realmSet$serverVersion(serverVersion);
    }

    public String getDisplayName() {
        return realmGet$displayName();
    }

    public void setDisplayName(String displayName) {
        realmSet$displayName(displayName);
    }

    public String getLastSignIn() {
        return realmGet$lastSignIn();
    }

    public void setLastSignIn(String lastSignIn) {
        realmSet$lastSignIn(lastSignIn);
    }

    public String getEmployeeTitle() {
        return realmGet$employeeTitle();
    }

    public void setEmployeeTitle(String employeeTitle) {
        realmSet$employeeTitle(employeeTitle);
    }

    public byte[] getAvatar() {
        return realmGet$avatar();
    }

    public void setAvatar(byte[] avatar) {
        realmSet$avatar(avatar);
    }

    public String getLangID() {
        return realmGet$langID();
    }

    public void setLangID(String langID) {
        realmSet$langID(langID);
    }

    public String getDefaultOperationCode() {
        return realmGet$defaultOperationCode();
    }

    public void setDefaultOperationCode(String defaultOperationCode) {
        realmSet$defaultOperationCode(defaultOperationCode);
    }

    public String getDefaultOperationRevision() {
        return realmGet$defaultOperationRevision();
    }

    public void setDefaultOperationRevision(String defaultOperationRevision) {
        realmSet$defaultOperationRevision(defaultOperationRevision);
    }

    public String getCapabilities() {
        return realmGet$capabilities();
    }

    public void setCapabilities(String capabilities) {
        realmSet$capabilities(capabilities);
    }

    /**
     * These accessors implement EmployeeRealmProxyInterface and touch only the Java fields; an
     * unmanaged Employee uses them as written, and Realm's proxy replaces them for managed ones.
     */
    @Override
    public String realmGet$authenticationCode() {
        return authenticationCode;
    }

    @Override
    public byte[] realmGet$avatar() {
        return avatar;
    }

    @Override
    public String realmGet$capabilities() {
        return capabilities;
    }

    @Override
    public String realmGet$defaultOperationCode() {
        return defaultOperationCode;
    }

    @Override
    public String realmGet$defaultOperationRevision() {
        return defaultOperationRevision;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public String realmGet$employeeTitle() {
        return employeeTitle;
    }

    @Override
    public String realmGet$langID() {
        return langID;
    }

    @Override
    public String realmGet$lastSignIn() {
        return lastSignIn;
    }

    @Override
    public String realmGet$loginName() {
        return loginName;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public String realmGet$serverName() {
        return serverName;
    }

    @Override
    public String realmGet$serverVersion() {
        return serverVersion;
    }

    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    /**
     * On an unmanaged object each setter just stores the reference it is given, and nothing is
     * checked until the object is copied into Realm.
     */
    @Override
    public void realmSet$authenticationCode(String authenticationCode) {
        this.authenticationCode = authenticationCode;
    }

    @Override
    public void realmSet$avatar(byte[] avatar) {
        this.avatar = avatar;
    }

    @Override
    public void realmSet$capabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void realmSet$defaultOperationCode(String defaultOperationCode) {
        this.defaultOperationCode = defaultOperationCode;
    }

    @Override
    public void realmSet$defaultOperationRevision(String defaultOperationRevision) {
        this.defaultOperationRevision = defaultOperationRevision;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$employeeTitle(String employeeTitle) {
        this.employeeTitle = employeeTitle;
    }

    @Override
    public void realmSet$langID(String langID) {
        this.langID = langID;
    }

    @Override
    public void realmSet$lastSignIn(String lastSignIn) {
        this.lastSignIn = lastSignIn;
    }

    @Override
    public void realmSet$loginName(String loginName) {
        this.loginName = loginName;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    @Override
    public void realmSet$serverName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public void realmSet$serverVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Realm rejects changing the primary key of a managed object; on an unmanaged one this simply
     * replaces the field.
     */
    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }
}
