/*
 * Declares a realmGet$ and realmSet$ accessor pair for each of fourteen employee fields, with each
 * getter's return type matching its setter's parameter type. Every field is a String except
 * avatar, which is a byte array.
 */
package io.realm;

public interface EmployeeRealmProxyInterface {
    public String realmGet$employeeTitle();
    public void realmSet$employeeTitle(String value);
    public String realmGet$capabilities();
    public void realmSet$capabilities(String value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$langID();
    public void realmSet$langID(String value);
    /**
     * The default operation is described by two separate String fields, a code and a revision,
     * each with its own accessor pair.
     */
    public String realmGet$defaultOperationCode();
    public void realmSet$defaultOperationCode(String value);
    public String realmGet$defaultOperationRevision();
    public void realmSet$defaultOperationRevision(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$loginName();
    public void realmSet$loginName(String value);
    public String realmGet$password();
    public void realmSet$password(String value);
    public String realmGet$authenticationCode();
    public void realmSet$authenticationCode(String value);
    public String realmGet$serverVersion();
    public void realmSet$serverVersion(String value);
    public byte[] realmGet$avatar();
    public void realmSet$avatar(byte[] value);
    /**
     * lastSignIn is a String, so this interface sets no date type or format for it.
     */
    public String realmGet$lastSignIn();
    public void realmSet$lastSignIn(String value);
    public String realmGet$serverName();
    public void realmSet$serverName(String value);
}
