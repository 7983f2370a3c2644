/*
 * Callback contract for authorization: success carries a token and scope, failure an error code,
 * message and detail.
 */
package com.meizu.flyme.dsextension.features.account;

public interface OnAuthListener {

    /**
     * success callback
     */
    void onSuccess(String authToken, String scope);

    /**
     * error callback
     */
    void onError(int errorCode, String errorMessage, String errorDetail);
}
