/*
 * Declares remote account endpoints for ApiServiceFactory to proxy. Each method's API annotation
 * supplies the URL, the map argument becomes the request parameters, and the Observable's type
 * argument, a BaseBean wrapper, is the JSON parse target.
 */
package com.meizu.flyme.dsextension.features.account;

import com.meizu.flyme.dsextension.data.model.AuthUserInfoBean;
import com.meizu.flyme.dsextension.data.model.BaseBean;
import com.meizu.flyme.dsextension.data.model.ClientInfoBean;
import com.meizu.flyme.dsextension.data.net.http.API;

import io.reactivex.Observable;

import java.util.Map;

public interface OAuthApiService {

    /**
     * Parameter names for the request maps passed to the methods below.
     */
    String KEY_ACCESS_TOKEN = "access_token";
    String KEY_PACKAGE_NAME = "packageName";
    String KEY_TS = "ts";
    String KEY_SIGN = "sign";

    @API(url = "https://open-api.flyme.cn/v2/me")
    Observable<BaseBean<AuthUserInfoBean>> getUserInfo(Map<String, String> params);

    @API(url = "https://open-api.flyme.cn/open/api/getClientInfo")
    Observable<BaseBean<ClientInfoBean>> getClientInfo(Map<String, String> params);
}
