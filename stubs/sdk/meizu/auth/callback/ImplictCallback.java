// Stand-in for the account sign-in SDK (sdk.meizu.auth): the answer to an implicit (token) request.
package sdk.meizu.auth.callback;

import sdk.meizu.auth.OAuthError;
import sdk.meizu.auth.OAuthToken;

public interface ImplictCallback {

    void onGetToken(OAuthToken token);

    void onError(OAuthError error);
}
