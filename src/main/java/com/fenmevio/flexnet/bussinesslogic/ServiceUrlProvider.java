package com.fenmevio.flexnet.bussinesslogic;

import android.util.Pair;

import java.util.Vector;

/**
 * Builds the web site URLs that run an operation or a flex part.
 */
public class ServiceUrlProvider {

    /**
     * [ExecuteOperationUrl]?OperationCode=..&OperationRevision=..&Theme=iOS&LoginName=..
     */
    public static String prepareOperationUrl(Operation operation) {
        Vector<Pair<String, String>> parameters = new Vector<Pair<String, String>>();
        parameters.add(parameter(Settings.OPERATION_CODE_PARAM, operation.getCode()));
        parameters.add(parameter(Settings.OPERATION_REVISION_PARAM, operation.getRevision()));
        parameters.add(parameter(Settings.THEME_PARAM, Settings.THEME));
        parameters.add(parameter(Settings.OPERATION_LOGIN_NAME_PARAM, ApplicationSettings.getInstance().getLoginName()));
        return Settings.getExecuteOperationUrl() + Utilities.createUrlParamsString(parameters);
    }

    /**
     * [UiServiceUrl]?Alias=..&Theme=iOS
     */
    public static String prepareUiServiceUrl(FlexPart flexPart) {
        Vector<Pair<String, String>> parameters = new Vector<Pair<String, String>>();
        parameters.add(parameter(Settings.ALIAS_PARAM, flexPart.getAlias()));
        parameters.add(parameter(Settings.THEME_PARAM, Settings.THEME));
        return Settings.getUiServiceUrl() + Utilities.createUrlParamsString(parameters);
    }

    /**
     * createUrlParamsString encodes every value, so a missing one, such as the revision of a
     * default operation, is sent empty.
     */
    private static Pair<String, String> parameter(String name, String value) {
        return new Pair<String, String>(name, value == null ? "" : value);
    }
}
