package com.fenmevio.flexnet.interfaces;

import java.io.Serializable;

/**
 * An item of the home screen's list (an operation or a flex part). Serializable, so it travels in
 * intent extras to the operation screen.
 */
public interface IDisplayableEntity extends Serializable {
    String getName();

    String getImageUrl();

    byte[] getImage();

    boolean isOffline();
}
