// Stand-in for the account sign-in SDK (sdk.meizu.auth): the access token a sign-in grants.
package sdk.meizu.auth;

public class OAuthToken {

    private final String mAccessToken;
    private final String mTokenType;
    private final long mExpireIn;

    public OAuthToken(String accessToken, String tokenType, long expireIn) {
        mAccessToken = accessToken;
        mTokenType = tokenType;
        mExpireIn = expireIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    /**
     * Seconds the token stays valid.
     */
    public long getExpireIn() {
        return mExpireIn;
    }
}
