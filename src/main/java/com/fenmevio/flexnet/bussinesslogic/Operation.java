/*
 * Holds one operation of the home screen's list, with every field fixed at construction. Unlike
 * FlexPart, it has no setter for its image. It travels in intent extras as an IDisplayableEntity.
 */
package com.fenmevio.flexnet.bussinesslogic;

import com.fenmevio.flexnet.interfaces.IDisplayableEntity;

/**
 * An operation of an older server (API below 1.2), run through ExecuteOperation.aspx.
 */
public class Operation implements IDisplayableEntity {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String imageUrl;
    private final String name;
    private final String revision;
    private final byte[] image;

    public Operation(String code, String imageUrl, String name, String revision, byte[] image) {
        this.code = code;
        this.imageUrl = imageUrl;
        this.name = name;
        this.revision = revision;
        this.image = image;
    }

    /**
     * prepareOperationUrl sends this value as the operation code parameter.
     */
    public String getCode() {
        return code;
    }

    /**
     * May be null, in which case prepareOperationUrl sends the parameter with an empty value.
     */
    public String getRevision() {
        return revision;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the stored array itself, so a change by the caller shows in this operation.
     */
    @Override
    public byte[] getImage() {
        return image;
    }

    /**
     * Operations always need the server.
     */
    @Override
    public boolean isOffline() {
        return false;
    }
}
