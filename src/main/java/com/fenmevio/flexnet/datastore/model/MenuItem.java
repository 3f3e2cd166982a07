/*
 * Realm model for one menu entry of an employee, with its name, alias, offline flags, offline
 * error text and image bytes. As in Employee, each public accessor goes through the realmGet$ and
 * realmSet$ methods of MenuItemRealmProxyInterface, which a managed proxy overrides to reach the
 * database, and the constructor injects the proxy context. No primary key is declared, so Realm
 * allows several rows with equal values.
 */
package com.fenmevio.flexnet.datastore.model;

import io.realm.MenuItemRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class MenuItem extends RealmObject implements MenuItemRealmProxyInterface {

    private String name;

    private String alias;

    /**
     * Both booleans start as false on a new unmanaged item.
     */
    private boolean isOffline;

    private boolean isOfflineContentLoaded;

    private String offlineErrorMessage;

    private byte[] image;

    /**
     * Ties the item to an employee only by a uuid string, not a Realm link, so deleting that
     * employee leaves the item in place.
     */
    private String employeeUuid;

    public MenuItem() {
        // Managed proxies need their Realm object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getAlias() {
        return realmGet$alias();
    }

    public void setAlias(String alias) {
        realmSet$alias(alias);
    }

    public boolean isOffline() {
        return realmGet$isOffline();
    }

    /**
     * The Java setter drops the is prefix but still writes the isOffline field through its
     * accessor.
     */
    public void setOffline(boolean offline) {
        realmSet$isOffline(offline);
    }

    public boolean isOfflineContentLoaded() {
        return realmGet$isOfflineContentLoaded();
    }

    public void setOfflineContentLoaded(boolean offlineContentLoaded) {
        realmSet$isOfflineContentLoaded(offlineContentLoaded);
    }

    public String getOfflineErrorMessage() {
        return realmGet$offlineErrorMessage();
    }

    public void setOfflineErrorMessage(String offlineErrorMessage) {
        realmSet$offlineErrorMessage(offlineErrorMessage);
    }

    public byte[] getImage() {
        return realmGet$image();
    }

    public void setImage(byte[] image) {
        realmSet$image(image);
    }

    public String getEmployeeUuid() {
        return realmGet$employeeUuid();
    }

    public void setEmployeeUuid(String employeeUuid) {
        realmSet$employeeUuid(employeeUuid);
    }

    @Override
    public String realmGet$alias() {
        return alias;
    }

    @Override
    public String realmGet$employeeUuid() {
        return employeeUuid;
    }

    @Override
    public byte[] realmGet$image() {
        return image;
    }

    @Override
    public boolean realmGet$isOffline() {
        return isOffline;
    }

    @Override
    public boolean realmGet$isOfflineContentLoaded() {
        return isOfflineContentLoaded;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$offlineErrorMessage() {
        return offlineErrorMessage;
    }

    @Override
    public void realmSet$alias(String alias) {
        this.alias = alias;
    }

    @Override
    public void realmSet$employeeUuid(String employeeUuid) {
        this.employeeUuid = employeeUuid;
    }

    @Override
    public void realmSet$image(byte[] image) {
        this.image = image;
    }

    /**
     * The is prefix stays in the accessor names because they follow the field names that the proxy
     * interface expects.
     */
    @Override
    public void realmSet$isOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    @Override
    public void realmSet$isOfflineContentLoaded(boolean isOfflineContentLoaded) {
        this.isOfflineContentLoaded = isOfflineContentLoaded;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$offlineErrorMessage(String offlineErrorMessage) {
        this.offlineErrorMessage = offlineErrorMessage;
    }
}
