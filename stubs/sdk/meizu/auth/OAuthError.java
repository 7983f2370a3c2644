// Stand-in for the account sign-in SDK (sdk.meizu.auth): why a sign-in request was refused.
package sdk.meizu.auth;

public class OAuthError {

    private final String mError;

    public OAuthError(String error) {
        mError = error;
    }

    public String getError() {
        return mError;
    }
}
