/*
 * Converts between pixels and density-independent units using the display density of the
 * application. It also uses fixed toolbar and border sizes, chosen by device type and orientation
 * through Utilities, to detect touches on the right edge and to compute the offset below the
 * toolbar.
 */
package com.fenmevio.flexnet.bussinesslogic;

import com.fenmevio.flexnet.FlexNetApplication;

/**
 * TODO This class should abstract devices specific API details and expose business related components only
 */

public class DisplayTools {
    public static final int TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT = 56;
    public static final int TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE = 48;
    public static final int TOOLBAR_DIP_HEIGHT_TABLET = 64;
    public static final int BORDER_DIP_WIDTH_SMARTPHONE = 14;
    public static final int BORDER_DIP_WIDTH_TABLET = 10;
    public static final int HEADER_TEXT_DIP_BASE_PADDING = 16;

    /**
     * Divides pixels by density: 84 px at density 3 gives 28. The parameter is treated as pixels.
     */
    public static float convertToUniversal(float sp) {
        float scale = FlexNetApplication.getInstance().getDisplayMetrics().density;
        return sp / scale;
    }

    /**
     * Multiplies by density: 56 at density 2 gives 112 px.
     */
    public static float convertToDensityBased(float px){
        float scale = FlexNetApplication.getInstance().getDisplayMetrics().density;
        return px * scale;
    }


    /**
     * True when the touch is within the border width of the right edge and below the toolbar and
     * status bar. For example, on a portrait smartphone with density 2 and a width of 1080 px,
     * x=1060 leaves 20 px, which is 10 units and under 14; y must then exceed 56 units plus the
     * status bar height.
     */
    public static boolean isRightEdge(float x, float y) {
        float xFromLeft = (float) FlexNetApplication.getInstance().getDisplayMetrics().widthPixels - x;

        int borderDipWidth;
        int toolbarHeightDip;
        if(Utilities.isSmartphoneScreen()) {
            borderDipWidth = BORDER_DIP_WIDTH_SMARTPHONE;
            toolbarHeightDip = Utilities.isLandscape() ? TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE : TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT;
        }
        else {
            borderDipWidth = BORDER_DIP_WIDTH_TABLET;
            toolbarHeightDip = TOOLBAR_DIP_HEIGHT_TABLET;
        }

        return convertToUniversal(xFromLeft) < borderDipWidth && convertToUniversal(y) > toolbarHeightDip + getStatusBarHeight(true);
    }

    /**
     * Covers only the toolbar height, converted to pixels and truncated; the status bar is not
     * included. On a tablet at density 2 this is 128.
     */
    public static int getTotalTopOffsetInPx(){
        boolean isSmartphone = Utilities.isSmartphoneScreen();
        int toolbarHeightDip;
        if(isSmartphone){
            toolbarHeightDip = Utilities.isLandscape() ? TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE : TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT;
        }
        else
            toolbarHeightDip = TOOLBAR_DIP_HEIGHT_TABLET;

        return (int)convertToDensityBased(toolbarHeightDip);
    }

    /**
     * Looks up the system dimension status_bar_height and gives 0 when it is not found. The
     * conversion to units truncates toward zero.
     */
    private static int getStatusBarHeight(boolean inDp) {
        int result = 0;
        int resourceId = FlexNetApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = FlexNetApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        if(inDp)
            result = (int) DisplayTools.convertToUniversal(result);
        return result;
    }
}
