// Stand-in for the account sign-in SDK (sdk.meizu.auth): the sign-in service a client (a quick app's
// package) asks for an authorization code or an access token. Plain stand-in, not the service: the
// user is taken as signed in and agreeing, each grant is a new random code or token, and a request
// the service can't take (no client, redirect uri or scope) is refused with an OAuth error. The answer
// comes later on the activity's main thread, as after a sign-in screen.
package sdk.meizu.auth;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import java.security.SecureRandom;

import sdk.meizu.auth.callback.CodeCallback;
import sdk.meizu.auth.callback.ImplictCallback;

public class OAuthClient {

    private static final String ERROR_INVALID_CLIENT = "invalid_client";
    private static final String ERROR_INVALID_REQUEST = "invalid_request";
    private static final String ERROR_INVALID_SCOPE = "invalid_scope";

    private static final String TOKEN_TYPE = "bearer";
    private static final long TOKEN_EXPIRE_IN = 30L * 24 * 60 * 60;
    private static final SecureRandom sRandom = new SecureRandom();

    private final String mClientId;
    private final String mRedirectUri;

    public OAuthClient(String clientId, String redirectUri) {
        mClientId = clientId;
        mRedirectUri = redirectUri;
    }

    public void requestCode(Activity activity, String scope, final CodeCallback callback) {
        final String error = checkRequest(scope);
        final String code = error == null ? newSecret(16) : null;
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new OAuthError(error));
                } else {
                    callback.onGetCode(code);
                }
            }
        });
    }

    public void requestToken(Activity activity, String scope, final ImplictCallback callback) {
        final String error = checkRequest(scope);
        final OAuthToken token = error == null ? new OAuthToken(newSecret(32), TOKEN_TYPE, TOKEN_EXPIRE_IN) : null;
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new OAuthError(error));
                } else {
                    callback.onGetToken(token);
                }
            }
        });
    }

    private String checkRequest(String scope) {
        if (TextUtils.isEmpty(mClientId)) {
            return ERROR_INVALID_CLIENT;
        }
        if (TextUtils.isEmpty(mRedirectUri)) {
            return ERROR_INVALID_REQUEST;
        }
        if (TextUtils.isEmpty(scope)) {
            return ERROR_INVALID_SCOPE;
        }
        return null;
    }

    private static String newSecret(int bytes) {
        byte[] buffer = new byte[bytes];
        sRandom.nextBytes(buffer);
        StringBuilder builder = new StringBuilder(bytes * 2);
        for (byte b : buffer) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
