package com.fenmevio.flexnet.interfaces;

import com.fenmevio.flexnet.bussinesslogic.LoginData;

/**
 * The user's web service calls. Each request's answer arrives at its on...Response method, which
 * passes the result to the repository's OnUserRepositoryResultListener.
 */
public interface IUserRepository extends IBaseRepository {
    void endUserSession(String sessionIdGuid);

    void isSessionStillActive(String sessionIdGuid);

    void getOperations(String languageId, String sessionToken);

    void getFlexParts(String languageId, String sessionToken);

    void signIn(LoginData data);

    void validateUser(LoginData data);

    void onEndUserSessionResponse(String response);

    void onIsSessionStillActiveResponse(String response);

    void onGetOperationsResponse(String response);

    void onGetFlexPartsResponse(String response);

    void onSignInResponse(String response);

    void onSignInResponsePassport(String response);

    void onValidateUserResponse(String response);

    void onNoConnectionWithServerResponse(String response);
}
