/*
 * Declares realmGet$ and realmSet$ accessor pairs for seven menu item fields: four Strings, a byte
 * array image and two boolean flags.
 */
package io.realm;

public interface MenuItemRealmProxyInterface {
    public String realmGet$alias();
    public void realmSet$alias(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public byte[] realmGet$image();
    public void realmSet$image(byte[] value);
    public String realmGet$employeeUuid();
    public void realmSet$employeeUuid(String value);
    /**
     * The two offline flags are primitive booleans, so their accessors cannot carry null.
     */
    public boolean realmGet$isOffline();
    public void realmSet$isOffline(boolean value);
    public boolean realmGet$isOfflineContentLoaded();
    public void realmSet$isOfflineContentLoaded(boolean value);
    public String realmGet$offlineErrorMessage();
    public void realmSet$offlineErrorMessage(String value);
}
