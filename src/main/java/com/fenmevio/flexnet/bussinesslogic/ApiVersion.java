/*
 * Parses a dotted version string into major and minor integers and keeps one process-wide
 * application version in a static instance, which reads 0.0 until setAplicationApiVersion replaces
 * it. The static getters and higherOrEqual read that stored version so callers can branch on it.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Keeps api version of the app and provides utilities to switch behavior based on api version
 */
public class ApiVersion implements Serializable {
    private static ApiVersion instance = new ApiVersion("0.0");
    private int major = 0;
    private int minor = 0;

    /**
     * Only the first two dot-separated parts are read: "1.2.3" gives 1 and 2, "5" gives 5 and 0,
     * and an empty or null string leaves 0.0. A non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    private ApiVersion(String apiVersion){
        if(!TextUtils.isEmpty(apiVersion)){
            String[] apiVersionParts = apiVersion.split("\\.");
            if(apiVersionParts.length > 0)
                major = Integer.parseInt(apiVersionParts[0]);

            if(apiVersionParts.length > 1)
                minor = Integer.parseInt(apiVersionParts[1]);
        }
    }

    public static int getAppMinor(){
        return instance.minor;
    }

    public static int getAppMajor(){
        return instance.major;
    }

    public int getMinorNumber(){
        return minor;
    }

    public int getMajorNumber(){
        return major;
    }

    public static void setAplicationApiVersion(String apiVersion){
        instance = getApiVersion(apiVersion);
    }

    public static ApiVersion getApiVersion(String apiVersion){
        return new ApiVersion(apiVersion);
    }

    /**
     * Major decides first, then minor: with app version 2.3, (2,1) and (1,9) give true, while
     * (2,4) and (3,0) give false.
     */
    public static boolean higherOrEqual(int major, int minor){
        return getAppMajor() > major ? true
                : getAppMajor() == major ? getAppMinor() >= minor
                : false;
    }
}
