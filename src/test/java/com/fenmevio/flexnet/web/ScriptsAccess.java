package com.fenmevio.flexnet.web;

/** The page scripts of Scripts that only its package sees, for the tests that play the page. */
public final class ScriptsAccess {
    public static final String FOCUS_FIRST_FIELD = Scripts.FOCUS_FIRST_FIELD;
    public static final String DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD = Scripts.DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD;
}
