/*
 * Receives the results that IUserRepository's response methods pass on, with one callback per kind
 * of request. Connection errors and an unreachable server each arrive through a callback of their
 * own.
 */
package com.fenmevio.flexnet.interfaces;

import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.User;

import java.util.List;

/**
 * Receives the results of the user's web service calls.
 */
public interface OnUserRepositoryResultListener {
    void onSignInResult(User user);

    void onConnectionError(String errorMessage, boolean serverAvailable);

    void onGetOperationsResult(List<Operation> operations);

    void onGetFlexPartsResult(List<FlexPart> flexParts, boolean isFromCache);

    void onValidateUserResult(boolean isValid, String errorMessage);

    void onNoConnectionWithServer(String errorMessage);

    void onIsSessionStillActiveResult(boolean isSessionStillActive);
}
