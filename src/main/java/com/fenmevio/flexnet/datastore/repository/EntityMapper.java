package com.fenmevio.flexnet.datastore.repository;

import com.fenmevio.flexnet.android.FlexPartLoadingStatus;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.model.MenuItem;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps between database entities and business logic entities
 */
class EntityMapper {

    /**
     * Maps from Employee (NOT NULL) Realm object to User object.
     */
    static User mapUserFromRealm(Employee realmUser) {
        // Employee holds no data for the null arguments, so the User comes back without them.
        return new User (realmUser.getDisplayName(), null, realmUser.getLastSignIn(), realmUser.getEmployeeTitle(),
                null, null, null,
                realmUser.getLangID(), realmUser.getDefaultOperationCode(), realmUser.getDefaultOperationRevision(), null);
    }

    /**
     * Maps a list of MenuItems to a list of FlexParts
     * @param menuItemList - list
     * @return List of FlexParts
     */
    static List<FlexPart> mapFlexPartsFromMenuItem(RealmResults<MenuItem> menuItemList) {
        List<FlexPart> result = new ArrayList<>();
        // An empty result set gives an empty list, never null.
        for (MenuItem menuItem : menuItemList) {
            result.add(mapFlexPartFromMenuItem(menuItem));
        }
        return result;
    }

    /**
     * Maps a single MenuItem to a FlexPart, including its offline loading status.
     * @param menuItem
     * @return FlexPart
     */
    private static FlexPart mapFlexPartFromMenuItem(MenuItem menuItem) {
        FlexPart flexPart = new FlexPart(menuItem.getName(), menuItem.getAlias(), "",
                0, menuItem.getImage(), menuItem.isOffline());
        // Loading status is only set for offline parts. Online parts keep whatever status the
        // FlexPart constructor gives them.
        if (flexPart.isOffline()) {
            // Only a true/false flag is stored, so an offline part that was still loading when
            // saved reads back as FAILED_TO_LOAD.
            flexPart.setFlexPartLoadingStatus(menuItem.isOfflineContentLoaded() ? FlexPartLoadingStatus.IS_FINISHED_LOADING: FlexPartLoadingStatus.FAILED_TO_LOAD);
        }
        // The error message is copied for online parts too.
        flexPart.setErrorMessage(menuItem.getOfflineErrorMessage());
        return flexPart;
    }

    /**
     * Maps a list of FlexPart business logic object to a list of MenuItem database entity
     * @param flexParts - list
     * @param employeeUuid
     * @return List of MenuItems
     */
    static List<MenuItem> mapMenuItemListFromFlexPartList(List<FlexPart> flexParts, String employeeUuid) {
        List<MenuItem> result = new ArrayList<>();
        for (FlexPart flexPart : flexParts) {
            MenuItem menuItem = mapMenuItemFromFlexPart(flexPart);
            // The employee Uuid is set here because mapMenuItemFromFlexPart leaves it unset.
            menuItem.setEmployeeUuid(employeeUuid);
            result.add(menuItem);
        }
        return result;
    }

    /**
     * Maps from a FlexPart object to a MenuItem object.
     */
    static MenuItem mapMenuItemFromFlexPart(FlexPart flexPart) {
        MenuItem menuItem = new MenuItem();
        menuItem.setAlias(flexPart.getAlias());
        menuItem.setImage(flexPart.getImage());
        menuItem.setName(flexPart.getName());
        menuItem.setOffline(flexPart.isOffline());
        // Any status other than IS_FINISHED_LOADING is stored as false, including a status that
        // was never set.
        menuItem.setOfflineContentLoaded(flexPart.getFlexPartLoadingStatus() == FlexPartLoadingStatus.IS_FINISHED_LOADING);
        menuItem.setOfflineErrorMessage(flexPart.getErrorMessage());
        return menuItem;
    }
}
