/*
 * Holds one flex part of the home screen's list, and travels in intent extras as a Serializable
 * IDisplayableEntity. The name, alias, image url, type and offline flag are fixed at construction.
 * The image, loading status and error message can be set afterwards on the same instance.
 */
package com.fenmevio.flexnet.bussinesslogic;

import com.fenmevio.flexnet.android.FlexPartLoadingStatus;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;

/**
 * A flex part (API 1.2 and later), run through UIService.aspx by its alias. An offline flex part's
 * page is loaded ahead so it can run while the server is unreachable.
 */
public class FlexPart implements IDisplayableEntity {
    /**
     * Fixed, so serialization does not depend on an id computed from the class's members.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final String imageUrl;
    private final int type;
    private byte[] image;
    private final boolean offline;
    private FlexPartLoadingStatus flexPartLoadingStatus;
    private String errorMessage;

    public FlexPart(String name, String alias, String imageUrl, int type, byte[] image, boolean offline) {
        this.name = name;
        this.alias = alias;
        this.imageUrl = imageUrl;
        this.type = type;
        this.image = image;
        this.offline = offline;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * prepareUiServiceUrl sends this value as the Alias parameter to run the flex part.
     */
    public String getAlias() {
        return alias;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public int getType() {
        return type;
    }

    @Override
    public byte[] getImage() {
        return image;
    }

    /**
     * Stores the given array itself, and getImage hands out that same reference rather than a
     * copy, so a change to either array shows in the other.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    /**
     * Null until setFlexPartLoadingStatus is called.
     */
    public FlexPartLoadingStatus getFlexPartLoadingStatus() {
        return flexPartLoadingStatus;
    }

    public void setFlexPartLoadingStatus(FlexPartLoadingStatus flexPartLoadingStatus) {
        this.flexPartLoadingStatus = flexPartLoadingStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set separately from the loading status; nothing here ties the two together.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
