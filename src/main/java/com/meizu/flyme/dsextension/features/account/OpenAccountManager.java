package com.meizu.flyme.dsextension.features.account;

import android.app.Activity;

import com.meizu.flyme.dsextension.data.model.AuthUserInfoBean;
import com.meizu.flyme.dsextension.data.model.BaseBean;
import com.meizu.flyme.dsextension.data.net.ApiServiceFactory;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sdk.meizu.auth.OAuthClient;
import sdk.meizu.auth.callback.CodeCallback;
import sdk.meizu.auth.callback.ImplictCallback;

/**
 * The account requests of quick apps: sign-in grants through the sign-in SDK, the user's profile
 * from the open API.
 */
public class OpenAccountManager {
    // The open API's code for an answer that carries its value.
    private static final int CODE_SUCCESS = 200;

    /**
     * volatile for the double-checked creation in getInstance.
     */
    private static volatile OpenAccountManager sInstance;

    public static OpenAccountManager getInstance() {
        if (sInstance == null) {
            synchronized (OpenAccountManager.class) {
                if (sInstance == null) {
                    sInstance = new OpenAccountManager();
                }
            }
        }

        return sInstance;
    }

    private OpenAccountManager() {
    }

    /**
     * Emits the profile of the user the token belongs to; a server answer without it is an error.
     */
    public Observable<AuthUserInfoBean> getProfile(String token) {
        // The token travels as a request parameter under the service's key.
        Map<String, String> params = new HashMap<>();
        params.put(OAuthApiService.KEY_ACCESS_TOKEN, token);
        return ApiServiceFactory.get(OAuthApiService.class)
                .getUserInfo(params)
                .map(new Function<BaseBean<AuthUserInfoBean>, AuthUserInfoBean>() {
                    @Override
                    public AuthUserInfoBean apply(@NonNull BaseBean<AuthUserInfoBean> bean) throws Exception {
                        // Both checks are needed: a success code can still carry no value, and
                        // RxJava's map does not accept a null result.
                        if (bean.getCode() != CODE_SUCCESS || bean.getValue() == null) {
                            // The code and message go into the error so a failed answer can be
                            // told apart in the log.
                            throw new IOException("User info failed: " + bean.getCode() + " " + bean.getMessage());
                        }
                        return bean.getValue();
                    }
                });
    }

    /**
     * Asks the sign-in service for an authorization code for the quick app packageName.
     */
    public void makeAuthCodeGrant(Activity activity, String redirectUri, String scope, String packageName,
                                  CodeCallback callback) {
        // A new client per request, so each grant names its own package and redirect URI.
        new OAuthClient(packageName, redirectUri).requestCode(activity, scope, callback);
    }

    /**
     * Asks the sign-in service for an access token for the quick app packageName.
     */
    public void makeImplicitGrant(Activity activity, String redirectUri, String scope, String packageName,
                                  ImplictCallback callback) {
        // A new client per request, as for the code grant.
        new OAuthClient(packageName, redirectUri).requestToken(activity, scope, callback);
    }
}
