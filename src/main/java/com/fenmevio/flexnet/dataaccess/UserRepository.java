/*
 * Sends user and session requests to the server and turns their JSON replies into callbacks on the
 * listener passed to the constructor. Each public request method builds a call on an
 * HttpRequestHelper and names the handler method of this class that receives the reply. The
 * handlers parse the JSON through translateToJSON and isCommunicationSuccessful, then report a
 * result or onConnectionError. Sign-in and validation branch on the logon method, and a validation
 * of a passport logon always goes straight to sign-in. Flex parts fall back to the copy kept
 * through FlexNetRepository when their download fails or their reply cannot be parsed.
 */
package com.fenmevio.flexnet.dataaccess;

import android.webkit.CookieManager;

import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.LoginData;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;
import com.fenmevio.flexnet.interfaces.IUserRepository;
import com.fenmevio.flexnet.interfaces.OnUserRepositoryResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IUserRepository interface from the repository layer
 */
public class UserRepository extends BaseRepository<OnUserRepositoryResultListener> implements IUserRepository {

    public static Employee waitingEmployee;

    /**
     * Flex part type codes that onGetFlexPartsResponse filters out when the server API is older
     * than 1.5; from 1.5 on they are kept.
     */
    private final int MMScreenFlexPartType = 2;
    private final int FlexViewFlexPartType = 4;

    /**
     * Shared by every request method except getFlexParts, and each use follows the same order:
     * newRequest, then addParameter calls, then executeWithContext.
     */
    private HttpRequestHelper requestHelper;
    private FlexNetRepository flexNetRepository = new FlexNetRepository();

    public UserRepository(OnUserRepositoryResultListener context) {
        super(context);
        // The second argument names this class's handler for connection failures, and reply
        // handlers are also named by string, so renaming any handler method must be matched in
        // these strings.
        requestHelper = new HttpRequestHelper(this, "onNoConnectionWithServerResponse");
    }

    @Override
    public void endUserSession(String sessionIdGuid) {
        // The local session is cleared before the server call, so it is gone even if the
        // end-session request fails; cookies are removed only when the reply arrives.
        SessionGuard.clearSession();
        requestHelper.newRequest(Settings.getEndUserSessionUrl(ApplicationSettings.getInstance().getServerName()), "onEndUserSessionResponse");
        requestHelper.addParameter("sessionIdGuid", sessionIdGuid);
        requestHelper.executeWithContext();
    }

    @Override
    public void isSessionStillActive(String sessionIdGuid) {
        requestHelper.newRequest(Settings.getIsSessionStillActiveUrl(), "onIsSessionStillActiveResponse");
        requestHelper.addParameter("sessionIdGuid", sessionIdGuid);
        requestHelper.executeWithContext();
    }

    @Override
    public void getOperations(String languageId, String sessionToken) {
        requestHelper.newRequest(Settings.getOperationsUrl(), "onGetOperationsResponse");
        requestHelper.addParameter("languageId", languageId);
        requestHelper.addParameter("sessionToken", sessionToken);
        requestHelper.executeWithContext();
    }

    @Override
    public void getFlexParts(String languageId, String sessionToken) {
        // A helper of its own, so that a failed download goes to onFlexpartDownloadError and falls
        // back to stored flex parts instead of the shared no-connection handler.
        HttpRequestHelper onFlexpartDownloadErrorHelper = new HttpRequestHelper(this, "onFlexpartDownloadError");
        onFlexpartDownloadErrorHelper.newRequest(Settings.getFlexpartsUrl(), "onGetFlexPartsResponse");
        onFlexpartDownloadErrorHelper.addParameter("languageId", languageId);
        onFlexpartDownloadErrorHelper.addParameter("sessionToken", sessionToken);
        onFlexpartDownloadErrorHelper.executeWithContext();
    }

    @SuppressWarnings("unused")
    public void onFlexpartDownloadError(String response) {
        getFlexPartsFromRealm();
    }

    public void getFlexPartsFromRealm() {
        // Loads the flex parts kept for the current user's uuid and reports them with the second
        // flag true, while a fresh download in onGetFlexPartsResponse reports false.
        List<FlexPart> offlineFlexParts = flexNetRepository.getFlexPartsForEmployee(ApplicationSettings.getInstance().getUserUuid());
        _context.onGetFlexPartsResult(offlineFlexParts, true);
    }

    @Override
    public void signIn(LoginData data) {
        // Each logon method picks its own URL, reply handler and parameters, and the shared helper
        // runs once after the branch.
        if (data.getMethod() == LogonMethod.STANDARD) {
            requestHelper.newRequest(Settings.getSignInUrl(), "onSignInResponse", ApiVersion.higherOrEqual(1, 3));
            requestHelper.addParameter("loginName", data.getLoginName());
            requestHelper.addParameter("password", data.getPassword());
        }
        else if (data.getMethod() == LogonMethod.PASSPORT) {
            // Passport replies go to a separate handler so that the employee number is read; the
            // third argument is fixed at true here, while the other branches pass the API 1.3
            // check.
            requestHelper.newRequest(Settings.getSingInPassportUrl(), "onSignInResponsePassport", true);
            requestHelper.addParameter("ticket", data.getTicket());
            requestHelper.addParameter("serviceName", data.getService());
        }
        else {
            // Any method other than STANDARD and PASSPORT is treated as a login code.
            requestHelper.newRequest(Settings.getSignInCodeUrl(), "onSignInResponse", ApiVersion.higherOrEqual(1, 3));
            requestHelper.addParameter("loginCode", data.getLoginCode());
        }
        requestHelper.executeWithContext();
    }

    @Override
    public void validateUser(LoginData data) {
        // Passport logons skip validation and sign in at once, so their result comes back through
        // onSignInResult rather than onValidateUserResult.
        if (data.getMethod() == LogonMethod.PASSPORT) {
            signIn(data);
            return;
        }

        if (data.getMethod() == LogonMethod.STANDARD) {
            requestHelper.newRequest(Settings.getValidateUserUrl(), "onValidateUserResponse", ApiVersion.higherOrEqual(1, 3));
            requestHelper.addParameter("loginName", data.getLoginName());
            requestHelper.addParameter("password", data.getPassword());
        }
        else {
            requestHelper.newRequest(Settings.getValidateUserCodeUrl(), "onValidateUserResponse", ApiVersion.higherOrEqual(1, 3));
            requestHelper.addParameter("loginCode", data.getLoginCode());
        }
        requestHelper.executeWithContext();
    }

    @Override
    public void onEndUserSessionResponse(String response) {
        // Runs only once the end-session reply arrives; the response body is not read.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onIsSessionStillActiveResponse(String response) {
        // Any reply containing true in any letter case counts as active, so True or TRUE both give
        // true; a null response throws, since nothing here catches it.
        Boolean result = response.toLowerCase().contains("true");
        _context.onIsSessionStillActiveResult(result);
    }

    @Override
    public void onGetOperationsResponse(String response) {
        try {
            // A null array means the server reported a failure and getJsonArray has already sent
            // onConnectionError, so nothing more is reported.
            JSONArray operationsJson = getJsonArray(response, "Operations");
            if(operationsJson != null) {
                List<Operation> operations = new ArrayList<>();
                for (int i = 0; i < operationsJson.length(); i++) {
                    JSONObject operationJson = operationsJson.getJSONObject(i);
                    // All four fields are required. A missing one throws, and the whole list is
                    // dropped and reported as a connection error.
                    Operation operation = new Operation(operationJson.getString("Code"),
                            operationJson.getString("ImageUrl"),
                            operationJson.getString("Name"),
                            operationJson.getString("Revision"), null);

                    operations.add(operation);
                }

                _context.onGetOperationsResult(operations);
            }
        } catch (Exception e) {
            log.error("Error in onGetOperationsResponse", e);
            _context.onConnectionError(String.valueOf(e.getLocalizedMessage()), false);
        }
    }

    @Override
    public void onGetFlexPartsResponse(String response) {
        try {
            JSONArray jsonArray = getJsonArray(response, "FlexParts");
            if (jsonArray != null) {
                List<FlexPart> results = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    // Because the type is 0 from API 1.6 on, the type test below can only drop
                    // items on servers below 1.5; IsOffline is false when the key is absent.
                    FlexPart flexPart = new FlexPart(
                            item.getString("Name"),
                            item.getString("Alias"),
                            item.getString("ImageUrl"),
                            ApiVersion.higherOrEqual(1, 6) ? 0 : item.getInt("Type"), // From API 1.6 on the type is not read from the response
                            null,
                            item.has("IsOffline") && item.getBoolean("IsOffline"));

                    // Verify if alias is not empty
                    if (flexPart.getAlias() != null &&
                            !flexPart.getAlias().isEmpty() &&
                            (ApiVersion.higherOrEqual(1, 5)
                                    || flexPart.getType() != MMScreenFlexPartType && flexPart.getType() != FlexViewFlexPartType)) {
                        // Kept when the alias is non-empty and either the API is 1.5 or newer or
                        // the type is neither 2 nor 4; for example, on API 1.4 an item of type 4
                        // is dropped, and on API 1.5 it is kept.
                        results.add(flexPart);
                    }
                }

                // Reported even when the list is empty, with the second flag false to mark a fresh
                // download.
                _context.onGetFlexPartsResult(results, false);
            }
        }
        catch (Exception e) {
            log.error("Error in onGetFlexPartsResponse", e);
            // An unreadable reply falls back to the stored flex parts, as a failed download does.
            getFlexPartsFromRealm();
        }
    }

    /**
     * Returns the named array on success. On a server-reported failure it sends onConnectionError
     * with false and returns null, so callers must check for null; a missing key throws
     * JSONException into the caller's catch.
     */
    private JSONArray getJsonArray(String response, String jsonArrayKey) throws JSONException {
        JSONObject responseJSON = translateToJSON(response);

        if (!isCommunicationSuccessful(responseJSON)) {
            String errorMessage = getErrorMessageFromJSon(responseJSON);
            _context.onConnectionError(errorMessage, false);
        }
        else {
            return responseJSON.getJSONArray(jsonArrayKey);
        }
        return null;
    }

    @Override
    public void onSignInResponse(String response) {
        onSignInResponse(response, false);
    }

    @Override
    public void onSignInResponsePassport(String response) {
        onSignInResponse(response, true);
    }

    /**
     * Server-reported failures go out with the second flag true and exceptions with false, the
     * same as in onValidateUserResponse.
     */
    private void onSignInResponse(String response, boolean isPassport) {
        try {
            JSONObject responseJSON = translateToJSON(response);

            if (!isCommunicationSuccessful(responseJSON)) {
                String errorMessage = getErrorMessageFromJSon(responseJSON);
                _context.onConnectionError(errorMessage, true);
            }
            else {
                // Every field is optional here: getProperty yields null for a missing key, so a
                // sparse reply still builds a User.
                String employeeDisplayedName = getProperty(responseJSON, "EmployeeDisplayedName");
                String employeeImageUrl = getProperty(responseJSON, "EmployeeImageUrl");
                String employeeLastSignOnDate = getProperty(responseJSON, "EmployeeLastSignOnDate");
                String employeeTitle = getProperty(responseJSON, "EmployeeTitle");
                String logonInfo = getProperty(responseJSON, "LogonInfo");
                String sessionIdGuid = getProperty(responseJSON, "SessionIdGuid");
                String sessionToken = getProperty(responseJSON, "SessionToken");
                String uiLanguageId = getProperty(responseJSON, "UILanguageId");
                String defaultOperationCode = getProperty(responseJSON, "DefaultOperationCode");
                String defaultOperationRevision = getProperty(responseJSON, "DefaultOperationRevision");
                // Only passport replies carry the employee number; the other logons pass null.
                String employeeNumber = isPassport
                        ? getProperty(responseJSON, "EmployeeNo")
                        : null;

                User user = new User(employeeDisplayedName,
                                     employeeImageUrl,
                                     employeeLastSignOnDate,
                                     employeeTitle,
                                     logonInfo,
                                     sessionIdGuid,
                                     sessionToken,
                                     uiLanguageId,
                                     defaultOperationCode,
                                     defaultOperationRevision,
                                     employeeNumber);

                _context.onSignInResult(user);
            }
        }
        catch (Exception e) {
            _context.onConnectionError(e.getLocalizedMessage(), false);
            log.error(e);
        }
    }

    /**
     * Returns null for an absent key instead of throwing, unlike JSONObject.getString.
     */
    private String getProperty(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getString(key);
        }
        return null;
    }

    @Override
    public void onValidateUserResponse(String response) {
        try {
            JSONObject responseJSON = translateToJSON(response);

            if (!isCommunicationSuccessful(responseJSON)) {
                String errorMessage = getErrorMessageFromJSon(responseJSON);
                _context.onConnectionError(errorMessage, true);
            }
            else {
                // Both keys are required; if either is missing, the JSONException is caught below
                // and reported as a connection error with false.
                Boolean isValid = responseJSON.getBoolean("IsValid");
                String errorMessage = responseJSON.getString("ErrorMessage");
                _context.onValidateUserResult(isValid, errorMessage);
            }
        }
        catch (Exception e) {
            log.error(e);
            _context.onConnectionError(e.getLocalizedMessage(), false);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onNoConnectionWithServerResponse(String response) {
        // Registered in the constructor as the shared helper's no-connection handler; the response
        // is passed on unchanged.
        _context.onNoConnectionWithServer(response);
    }
}
