/*
 * Holds the string constants for server paths, web-service method names and request or result
 * field names, and builds server urls from them. Every url starts with getServerUrl, or its
 * overload taking an explicit host, which joins the protocol chosen by the SSL setting with the
 * host and a '/'. The rest of the path depends on the api version: from 1.2 the 'Fenmevio'
 * prefixes are used, and from 1.3 the sign-in and validate calls switch to their Post method
 * names. Nothing is kept between calls; each url is built from ApplicationSettings and ApiVersion
 * at the time of the call.
 */
package com.fenmevio.flexnet.bussinesslogic;

/**
 * Contains all application setup related constants and the helper methods for building the server urls
 */
public class Settings {
    /**
     * getProtocolPrefix picks one of these from the SSL setting, and
     * Utilities.getFullURLFromString searches for the current one to tell an absolute url from a
     * relative one.
     */
    public static final String HTTPS_PROTOCOL_PREFIX = "https://";
    public static final String HTTP_PROTOCOL_PREFIX = "http://";
    /**
     * Website prefixes go before the .aspx pages, and webservice prefixes go before
     * WEBSERVICE_PATH; the NEW ones apply from api 1.2. With the empty old webservice prefix, the
     * service path comes right after the host.
     */
    public static final String NEW_API_WEBSITE_PREFIX = "Fenmevio/Portal";
    public static final String OLD_API_WEBSITE_PREFIX = "FlexNet";
    public static final String NEW_API_WEBSERVICE_PREFIX = "Fenmevio";
    public static final String OLD_API_WEBSERVICE_PREFIX = "";
    /**
     * Page names and the service path are relative and are joined after a prefix that already ends
     * in '/'.
     */
    public static final String EXECUTE_OPERATION = "ExecuteOperation.aspx";
    public static final String INTERPRET_OPERATION = "InterpretOperation.aspx";
    public static final String UI_SERVICE = "UIService.aspx";
    public static final String WEBSERVICE_PATH = "WebServices/ios/OperationService.svc/";
    /**
     * Method names are appended directly to the web-service url. The *_POST names replace their
     * plain counterparts from api 1.3, while the passport sign-in has only a Post name.
     */
    public static final String SIGN_IN_WITH_CODE_METHOD_NAME = "SignInWithCode";
    public static final String SIGN_IN_METHOD_NAME = "SignIn";
    public static final String GET_OPERATIONS_METHOD_NAME = "GetOperations";
    public static final String GET_FLEXPARTS_METHOD_NAME = "GetFlexParts";
    public static final String IS_SESSION_STILL_ACTIVE_METHOD_NAME = "IsSessionStillActive";
    public static final String VALIDATE_USER_METHOD_NAME = "ValidateUser";
    public static final String GET_SERVER_INFO_METHOD_NAME = "GetServerInfo";
    public static final String VALIDATE_USER_CODE_METHOD_NAME = "ValidateUserCode";
    public static final String END_USER_SESSION_METHOD_NAME = "EndUserSession";
    public static final String SIGN_IN_WITH_CODE_METHOD_NAME_POST = "SignInWithCodePost";
    public static final String SIGN_IN_METHOD_NAME_POST = "SignInPost";
    public static final String SIGN_IN_WITH_PASSPORT_METHOD_NAME_POST = "SignIn3DPassportPost";
    /**
     * This path always uses the new-api website prefix, whatever the api version:
     * "Fenmevio/Portal/Kiosk/ThreeDSPassportLogin.aspx".
     */
    public static final String PASSPORT_LOGIN_PATH = NEW_API_WEBSITE_PREFIX + "/"+"Kiosk/ThreeDSPassportLogin.aspx";
    public static final String VALIDATE_USER_CODE_METHOD_NAME_POST = "ValidateUserCodePost";
    public static final String VALIDATE_USER_METHOD_NAME_POST = "ValidateUserPost";
    /**
     * The Kiosk pages are joined after the website prefix, except LOGOUT, which
     * getEndUserSessionUrl always puts under the new-api website prefix.
     */
    public static final String QUERY_LOGIN = "Kiosk/QueryLogin.aspx";
    public static final String KEEP_ALIVE = "Kiosk/KeepAlive.aspx";
    public static final String LOGOUT = "Kiosk/DelmiaFenmevioLogout.aspx";
    /**
     * Names of request and result fields. Some constants share a value: NAME_PARAM and
     * FLEXPART_NAME_PARAM are both 'Name', and ALIAS_PARAM and FLEXPART_ALIAS_PARAM are both
     * 'Alias', so either constant of a pair matches the same key.
     */
    public static final String CODE_PARAM = "Code";
    public static final String REVISION_PARAM = "Revision";
    public static final String OPERATIONS_PARAM = "Operations";
    public static final String IS_SUCCESS_PARAM = "IsSuccess";
    public static final String ERROR_MESSAGE_PARAM = "ErrorMessage";
    public static final String NAME_PARAM = "Name";
    public static final String FLEXPART_NAME_PARAM = "Name";
    public static final String FLEXPART_ALIAS_PARAM = "Alias";
    public static final String FLEXPART_IMAGE_URL_PARAM = "ImageUrl";
    public static final String FLEXPART_TYPE_PARAM = "Type";
    public static final String FLEXPART_IS_OFFLINE_PARAM = "IsOffline";
    public static final String FLEXPARTS_PARAM = "FlexParts";
    public static final String IMAGE_URL_PARAM = "ImageUrl";
    /**
     * The session names come in two spellings that differ only in the case of the first letter:
     * lower-case for the *_INPUT_PARAM constants and capitalized for the *_RESULT_PARAM constants.
     */
    public static final String SESSION_ID_GUID_INPUT_PARAM = "sessionIdGuid";
    public static final String SESSION_TOKEN_INPUT_PARAM = "sessionToken";
    public static final String SESSION_ID_GUID_RESULT_PARAM = "SessionIdGuid";
    public static final String SESSION_TOKEN_RESULT_PARAM = "SessionToken";
    public static final String ALIAS_PARAM = "Alias";
    public static final String LANGUAGE_ID_PARAM = "languageId";
    public static final String EMPLOYEE_NO = "EmployeeNo";
    public static final String UI_LANGUAGE_ID_PARAM = "UILanguageId";
    public static final String EMPLOYEE_DISPLAYED_NAME_PARAM = "EmployeeDisplayedName";
    public static final String EMPLOYEE_IMAGE_URL_PARAM = "EmployeeImageUrl";
    public static final String EMPLOYEE_TITLE_PARAM = "EmployeeTitle";
    public static final String EMPLOYEE_LAST_SIGN_ON_DATE_PARAM = "EmployeeLastSignOnDate";
    public static final String IS_VALID_PARAM = "IsValid";
    public static final String OPERATION_CODE_PARAM = "OperationCode";
    public static final String OPERATION_REVISION_PARAM = "OperationRevision";
    public static final String CONTEXT_PARAM = "InvocationContextName";
    public static final String API_VERSION_PARAM = "ApiVersion";
    public static final String LOGIN_NAME_PARAM = "loginName";
    public static final String LOGIN_CODE_PARAM = "loginCode";

    public static final String PASSWORD_PARAM = "password";
    public static final String PASSPORT_LOGIN_SUCCEEDED = "passport_auto_login";
    public static final String PASSPORT_SERVICE = "serviceName";
    public static final String PASSPORT_TICKET = "ticket";
    public static final String PASSPORT_ENABLED = "ThreeDPassportEnabled";

    public static final String OPERATION_LOGIN_NAME_PARAM = "LoginName";

    /**
     * THEME is the value sent with THEME_PARAM; User.getQueryLoginUrl sends it together with
     * Decrypt, LogoutOnFinish and LogonInfo.
     */
    public static final String THEME_PARAM = "Theme";
    public static final String THEME = "iOS";
    public static final String DECRYPT_PARAM = "Decrypt";

    public static final String LOGOUT_ON_FINISH_PARAM = "LogoutOnFinish";

    public static final String DEFAULT_OPERATION_CODE = "DefaultOperationCode";
    public static final String DEFAULT_OPERATION_REVISION = "DefaultOperationRevision";
    public static final String LOGON_INFO_PARAM = "LogonInfo";

    /**
     * getPortalImagesUrl joins this after the website prefix and adds the trailing '/'.
     */
    public static final String PORTAL_IMAGES_URL = "Images";
    

    /**
     * Get the current protocol prefix (http:// or https://)
     * @return  the prefix as string
     */
    public static String getProtocolPrefix() {
        // The SSL flag is read on every call, so a changed setting affects the next url that is
        // built.
        return ApplicationSettings.getInstance().isSslEnabled() ? HTTPS_PROTOCOL_PREFIX : HTTP_PROTOCOL_PREFIX;
    }

    /**
     * Server Url is: [protocol prefix]{current server host}/
     * Example: "http://server.example/"
     * @return  the server Url as string
     */
    public static String getServerUrl() {
        return getProtocolPrefix() + getServerHost() + "/";
    }

    /**
     * The server host is the server name in the application settings
     * @return  the server host as string
     */
    private static String getServerHost() {
        return ApplicationSettings.getInstance().getServerName();
    }

    /**
     * @return  for the new api - Fenmevio/, otherwise - ""
     */
    public static String getWebServicePrefix(boolean isNewApi){
        return appendSlash(isNewApi ? NEW_API_WEBSERVICE_PREFIX : OLD_API_WEBSERVICE_PREFIX);
    }

    private static String appendSlash(String prefix){
        // A non-empty prefix gets a trailing "/", e.g. "Fenmevio" becomes "Fenmevio/"; the empty
        // old-api prefix stays "".
        return prefix != "" ? prefix + "/" : prefix;
    }

    /**
     * @return  [ServerUrl][WebServicePrefix]WebServices/ios/OperationService.svc/
     */
    public static String getWebServiceUrl() {
        return getServerUrl() + getWebServicePrefix(ApiVersion.higherOrEqual(1, 2)) + WEBSERVICE_PATH;
    }

    /**
     * @return  [WebServiceUrl]ValidateUser[Post]
     */
    public static String getValidateUserUrl() {
        // From api 1.3 the Post variant is chosen, so with api 1.3 the url above ends in
        // '.../OperationService.svc/ValidateUserPost'. The next three methods use the same switch
        // for the code-validate and sign-in calls.
        return getWebServiceUrl() + (ApiVersion.higherOrEqual(1, 3) ? VALIDATE_USER_METHOD_NAME_POST : VALIDATE_USER_METHOD_NAME);
    }

    /**
     * @return  [WebServiceUrl]ValidateUserCode[Post]
     */
    public static String getValidateUserCodeUrl() {
        return getWebServiceUrl() + (ApiVersion.higherOrEqual(1, 3) ? VALIDATE_USER_CODE_METHOD_NAME_POST : VALIDATE_USER_CODE_METHOD_NAME);
    }

    /**
     * @return  [WebServiceUrl]SignIn[Post]
     */
    public static String getSignInUrl() {
        return getWebServiceUrl() + (ApiVersion.higherOrEqual(1, 3) ? SIGN_IN_METHOD_NAME_POST : SIGN_IN_METHOD_NAME);
    }

    /**
     * @return  [WebServiceUrl]SignInWithCode[Post]
     */
    public static String getSignInCodeUrl() {
        return getWebServiceUrl() + (ApiVersion.higherOrEqual(1, 3) ? SIGN_IN_WITH_CODE_METHOD_NAME_POST : SIGN_IN_WITH_CODE_METHOD_NAME);
    }

    /**
     * @return  [WebServiceUrl]SignIn3DPassportPost
     */
    public static String getSingInPassportUrl() {
        // Unlike the other sign-in urls, this one uses the Post name whatever the api version.
        return getWebServiceUrl() + SIGN_IN_WITH_PASSPORT_METHOD_NAME_POST;
    }


    /**
     * @return  [WebServiceUrl]GetOperations
     */
    public static String getOperationsUrl() {
        // GetOperations, GetFlexParts and IsSessionStillActive keep the same name on every api
        // version; only the prefix inside the web-service url changes.
        return getWebServiceUrl() + GET_OPERATIONS_METHOD_NAME;
    }

    /**
     * @return  [WebServiceUrl]GetFlexParts
     */
    public static String getFlexpartsUrl() {
        return getWebServiceUrl() + GET_FLEXPARTS_METHOD_NAME;
    }

    /**
     * @return  [WebServiceUrl]IsSessionStillActive
     */
    public static String getIsSessionStillActiveUrl() {
        return getWebServiceUrl() + IS_SESSION_STILL_ACTIVE_METHOD_NAME;
    }

    /**
     * @return  [ServerUrl]Fenmevio/Portal/Kiosk/DelmiaFenmevioLogout.aspx
     */
    public static String getEndUserSessionUrl(String serverName) {
        // The host comes from the caller instead of the settings, and the new-api website prefix
        // is always used; only the protocol still follows the SSL setting.
        return getServerUrl(serverName) + NEW_API_WEBSITE_PREFIX + "/" + LOGOUT;
    }

    /**
     * @return  [ServerUrl][WebServicePrefix]WebServices/ios/OperationService.svc/GetServerInfo
     */
    public static String getServerInfo(String serverName, boolean isNewApi){
        return getWebServiceUrl(serverName, isNewApi) + GET_SERVER_INFO_METHOD_NAME;
    }

    private static String getWebServiceUrl(String serverName, boolean isNewApi) {
        return getServerUrl(serverName) + getWebServicePrefix(isNewApi) + WEBSERVICE_PATH;
    }
    /**
     * Same format as getServerUrl(), but the caller supplies the host.
     */
    public static String getServerUrl(String serverName){
        return getProtocolPrefix() + serverName + "/";
    }

    public static String getWebsitePrefix(){
        // Api 1.2 and higher gives "Fenmevio/Portal/", otherwise "FlexNet/".
        return getWebsitePrefix(ApiVersion.higherOrEqual(1, 2));
    }

    /**
     * @return  for the new api - Fenmevio/Portal/, otherwise - FlexNet/
     */
    public static String getWebsitePrefix(boolean isNewApi){
        return appendSlash(isNewApi ? NEW_API_WEBSITE_PREFIX : OLD_API_WEBSITE_PREFIX);
    }

    /**
     * Uses the same api 1.2 switch as getWebsitePrefix().
     */
    public static String getPortalImagesUrl() {
        return getPortalImagesUrl(ApiVersion.higherOrEqual(1, 2));
    }

    public static String getPortalImagesUrl(boolean isNewApi) {
        // Relative path with no server url, e.g. "Fenmevio/Portal/Images/" or "FlexNet/Images/".
        return appendSlash(getWebsitePrefix(isNewApi) + PORTAL_IMAGES_URL);
    }
    /**
     * @return  [ServerUrl][WebsitePrefix]ExecuteOperation.aspx
     */
    public static String getExecuteOperationUrl() {
        return getServerUrl() + getWebsitePrefix() + EXECUTE_OPERATION;
    }

    /**
     * Like ExecuteOperation, the UI service, query-login and keep-alive pages sit directly under
     * the version-dependent website prefix.
     */
    public static String getUiServiceUrl() {
        return getServerUrl() + getWebsitePrefix() + UI_SERVICE;
    }

    public static String getQueryLoginUrl() {
        return getServerUrl() + getWebsitePrefix() + QUERY_LOGIN;
    }

    public static String getKeepAliveUrl() {
        return getServerUrl() + getWebsitePrefix() + KEEP_ALIVE;
    }

    /**
     * Tells whether the url points to InterpretOperation.aspx or UIService.aspx (case insensitive).
     */
    public static boolean isOnOperationPage(String url) {
        // The names can match anywhere in the url, including the query string; a null url throws
        // NullPointerException.
        return  (url.toUpperCase().contains(INTERPRET_OPERATION.toUpperCase())) ||
            (url.toUpperCase().contains(UI_SERVICE.toUpperCase()));
    }
}
