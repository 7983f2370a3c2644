/*
 * Exposes an account feature to the hybrid bridge: invokeInner dispatches each request by action
 * name, answers getProvider at once, and runs authorize and getProfile asynchronously. Both async
 * actions parse the request's raw JSON parameters, start work through OpenAccountManager, return
 * Response.ASYNC at once, and later deliver the real result through request.getCallback().
 * Authorization chooses an authorization-code or implicit-token flow from the "type" parameter,
 * and each flow's callback turns the code, token or error into a JSON response. Profile lookup
 * subscribes to a token-based request on the IO scheduler and maps the returned user info into
 * openId, nickname and avatar.
 */
package com.meizu.flyme.dsextension.features.account;

import android.app.Activity;
import android.text.TextUtils;

import com.meizu.flyme.dsextension.data.model.AuthUserInfoBean;
import com.meizu.flyme.dsextension.support.rx.DefaultObserver;

import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import org.brivirel.bridge.AbstractHybridFeature;
import org.brivirel.bridge.Extension;
import org.brivirel.bridge.Request;
import org.brivirel.bridge.Response;
import org.brivirel.bridge.annotation.ActionAnnotation;
import org.brivirel.bridge.annotation.FeatureAnnotation;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.meizu.auth.OAuthError;
import sdk.meizu.auth.OAuthToken;
import sdk.meizu.auth.callback.CodeCallback;
import sdk.meizu.auth.callback.ImplictCallback;

/**
 * The annotation gives the feature name and each action's mode; getProvider is SYNC and answers
 * directly, while the ASYNC actions finish through the request callback.
 */
@FeatureAnnotation(name = Account.FEATURE_NAME,
        actions = {
                @ActionAnnotation(name = Account.ACTION_GET_PROVIDER, mode = Extension.Mode.SYNC),
                @ActionAnnotation(name = Account.ACTION_AUTHORIZE, mode = Extension.Mode.ASYNC),
                @ActionAnnotation(name = Account.ACTION_GET_PROFILE, mode = Extension.Mode.ASYNC)
        })
public class Account extends AbstractHybridFeature {

    // The annotation and getName both use this constant, so the registered name and the reported
    // name stay the same.
    protected static final String FEATURE_NAME = "service.account";

    protected static final String ACTION_GET_PROVIDER = "getProvider";
    protected static final String ACTION_AUTHORIZE = "authorize";
    protected static final String ACTION_GET_PROFILE = "getProfile";

    // Scope name accepted from callers; the switch in authorize translates it to the basic-info
    // scope.
    private static final String SCOPE_PARA_BASIC_INFO = "scope.baseProfile";
    private static final String SCOPE_MZ_BASIC_INFO = "uc_basic_info";
    private static final String SCOPE_MZ_TRUST = "uc_trust";
    private static final String SCOPE_MZ_HIGH_TRUST = "uc_high_trust";

    private static final String TYPE_CODE = "code";
    private static final String TYPE_TOKEN = "token";

    private static final String KEY_TYPE = "type";
    private static final String KEY_REDIRECT_URI = "redirectUri";
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_STATE = "state";
    private static final String KEY_TOKEN = "token";

    // Keys of the JSON object returned on a successful implicit grant; expiresIn carries
    // OAuthToken.getExpireIn as given.
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_TOKEN_TYPE = "tokenType";
    private static final String KEY_EXPIRES_IN = "expiresIn";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERROR_CODE = "code";

    // Profile response keys; avatar is filled from the user info's icon field.
    private static final String KEY_OPEN_ID = "openId";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";

    private static final String TAG = "Account";


    @Override
    public String getName() {
        return FEATURE_NAME;
    }

    @Override
    protected Response invokeInner(final Request request) throws Exception {
        Response response;

        // Unknown action names fall through to Response.NO_ACTION rather than throwing.
        String action = request.getAction();
        switch (action) {
            case ACTION_GET_PROVIDER:
                // getProvider needs no parameters and answers synchronously with a fixed provider
                // string.
                response = new Response("MeiZu");
                break;
            case ACTION_AUTHORIZE:
                response = authorize(request);
                break;
            case ACTION_GET_PROFILE:
                response = getProfile(request);
                break;
            default:
                response = Response.NO_ACTION;
                break;
        }
        return response;

    }

    // Returns ERROR for missing parameters or an unknown type, an exception response for malformed
    // JSON, and otherwise ASYNC after starting a grant flow whose callback later carries the
    // result.
    private Response authorize(final Request request) {
        String params = request.getRawParams();
        JSONObject paramsObj = null;
        // Null or empty raw params leave paramsObj null, which the next check turns into
        // Response.ERROR.
        if (params != null && !params.isEmpty()) {
            try {
                paramsObj = new JSONObject(params);
            } catch (JSONException e) {
                return getExceptionResponse(ACTION_AUTHORIZE, e);
            }
        }

        if (paramsObj == null) {
            return Response.ERROR;
        }

        // optString returns an empty string for absent keys, so redirectUri, state and type are
        // never null below.
        String redirectUri = paramsObj.optString(KEY_REDIRECT_URI);

        // An absent or empty scope falls back to basic info; for example {"type":"code"} alone
        // still requests uc_basic_info.
        String requestScope = paramsObj.optString(KEY_SCOPE);
        if (TextUtils.isEmpty(requestScope))
            requestScope = SCOPE_MZ_BASIC_INFO;

        // Every requested scope is currently mapped to the basic info scope
        String scope;
        switch (requestScope) {
            case SCOPE_PARA_BASIC_INFO:
                scope = SCOPE_MZ_BASIC_INFO;
                break;

            default:
                scope = SCOPE_MZ_BASIC_INFO;
                break;
        }

        String state = paramsObj.optString(KEY_STATE);
        String type = paramsObj.optString(KEY_TYPE);

        // Matching is exact and case-sensitive: "code" starts the authorization-code flow, "token"
        // the implicit flow, and any other value, including a missing type, returns ERROR without
        // starting a flow.
        if (TYPE_CODE.equals(type)) {
            makeAuthCodeGrant(redirectUri, scope, state, request);
        } else if (TYPE_TOKEN.equals(type)) {
            makeImplicitGrant(redirectUri, scope, state, request);
        } else {
            return Response.ERROR;
        }

        // Only the flows started above reach this point; their callbacks send the real response
        // later.
        return Response.ASYNC;
    }

    // Parses parameters the same way as authorize; an absent token key passes an empty string to
    // getProfile.
    private Response getProfile(final Request request) {
        String params = request.getRawParams();
        JSONObject paramsObj = null;
        if (params != null && !params.isEmpty()) {
            try {
                paramsObj = new JSONObject(params);
            } catch (JSONException e) {
                return getExceptionResponse(ACTION_GET_PROFILE, e);
            }
        }

        if (paramsObj == null) {
            return Response.ERROR;
        }

        String token = paramsObj.optString(KEY_TOKEN);
        // subscribeOn moves the subscription onto the IO scheduler, and no observeOn is applied,
        // so the callbacks below run on whatever thread the profile observable emits from.
        OpenAccountManager.getInstance()
                .getProfile(token)
                .subscribeOn(Schedulers.io())
                .subscribe(new DefaultObserver<AuthUserInfoBean>() {
                    @Override
                    public void onNext(@NonNull AuthUserInfoBean infoBean) {
                        // The base DefaultObserver handler runs first, then the mapped response is
                        // forwarded to the bridge callback.
                        super.onNext(infoBean);
                        Response response = makeProfileResponse(infoBean);
                        request.getCallback().callback(response);
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        super.onError(throwable);
                        // Any failure reaches the caller only as the generic Response.ERROR; the
                        // throwable itself is not passed on.
                        request.getCallback().callback(Response.ERROR);
                    }
                });

        return Response.ASYNC;
    }

    // Echoes the mapped scope and the caller's state; a request with scope "scope.baseProfile"
    // gets "uc_basic_info" back in the scope field.
    private Response makeAuthorizeResponse(OAuthToken token, String scope, String state) {
        JSONObject authInfoObj = new JSONObject();
        Response response;

        try {
            authInfoObj.put(KEY_ACCESS_TOKEN, token.getAccessToken());
            authInfoObj.put(KEY_TOKEN_TYPE, token.getTokenType());
            authInfoObj.put(KEY_EXPIRES_IN, token.getExpireIn());
            authInfoObj.put(KEY_SCOPE, scope);
            authInfoObj.put(KEY_STATE, state);
            response = new Response(Response.CODE_SUCCESS, authInfoObj);
        } catch (JSONException e) {
            response = getExceptionResponse(ACTION_AUTHORIZE, e);
        }
        return response;
    }

    // The OAuth error string is placed under the "code" key with CODE_GENERIC_ERROR, so callers
    // read the error text from code.
    private Response makeAuthorizeErrorResponse(String action, String error) {
        JSONObject errorObj = new JSONObject();
        Response response;
        try {
            errorObj.put(KEY_ERROR_CODE, error);
            response = new Response(Response.CODE_GENERIC_ERROR, errorObj);
        } catch (JSONException e) {
            response = getExceptionResponse(action, e);
        }

        return response;
    }

    // A JSONException while filling the object becomes an exception response for getProfile
    // instead of escaping the subscriber.
    private Response makeProfileResponse(AuthUserInfoBean infoBean) {
        JSONObject authInfoObj = new JSONObject();
        Response response;

        try {
            authInfoObj.put(KEY_OPEN_ID, infoBean.getOpenId());
            authInfoObj.put(KEY_NICKNAME, infoBean.getNickname());
            authInfoObj.put(KEY_AVATAR, infoBean.getIcon());
            response = new Response(Response.CODE_SUCCESS, authInfoObj);
        } catch (JSONException e) {
            response = getExceptionResponse(ACTION_GET_PROFILE, e);
        }
        return response;
    }

    // Passes the hosting Activity from the request's native interface and the requesting package
    // name to OpenAccountManager; scope and state are captured for the callback's response.
    private void makeImplicitGrant(String redirectUri, final String scope, final String state, final Request request) {
        Activity activity = request.getNativeInterface().getActivity();
        String packageName = request.getPackage();
        OpenAccountManager.getInstance().makeImplicitGrant(activity, redirectUri, scope, packageName, new ImplictCallback() {
            @Override
            public void onGetToken(OAuthToken token) {
                Response response = makeAuthorizeResponse(token, scope, state);
                request.getCallback().callback(response);
            }

            @Override
            public void onError(OAuthError error) {
                Response response = makeAuthorizeErrorResponse(ACTION_AUTHORIZE, error.getError());
                request.getCallback().callback(response);
            }
        });
    }

    // On success this flow returns only state and the authorization code, without the scope or any
    // token fields.
    private void makeAuthCodeGrant(String redirectUri, final String scope, final String state, final Request request) {
        Activity activity = request.getNativeInterface().getActivity();
        String packageName = request.getPackage();
        OpenAccountManager.getInstance().makeAuthCodeGrant(activity, redirectUri, scope, packageName, new CodeCallback() {
            @Override
            public void onError(OAuthError error) {
                Response response = makeAuthorizeErrorResponse(ACTION_AUTHORIZE, error.getError());
                request.getCallback().callback(response);
            }

            @Override
            public void onGetCode(String code) {
                Response response;
                JSONObject authInfoObj = new JSONObject();
                try {
                    authInfoObj.put(KEY_STATE, state);
                    authInfoObj.put(KEY_CODE, code);
                    response = new Response(Response.CODE_SUCCESS, authInfoObj);
                } catch (JSONException e) {
                    response = getExceptionResponse(ACTION_AUTHORIZE, e);
                }

                request.getCallback().callback(response);
            }
        });
    }
}
