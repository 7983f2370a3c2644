// Stand-in for the account sign-in SDK (sdk.meizu.auth): the answer to an authorization code request.
package sdk.meizu.auth.callback;

import sdk.meizu.auth.OAuthError;

public interface CodeCallback {

    void onGetCode(String code);

    void onError(OAuthError error);
}
