package com.fenmevio.flexnet.bussinesslogic;

/**
 * The ways a user can sign in. ApplicationSettings stores their ordinals, so the order stays.
 */
public enum LogonMethod {
    STANDARD,
    AUTHENTICATION_CODE,
    PASSPORT;

    private static final LogonMethod[] cachedValues = values();

    /**
     * values() without a new array on every call.
     */
    public static LogonMethod[] cachedValues() {
        return cachedValues;
    }
}
