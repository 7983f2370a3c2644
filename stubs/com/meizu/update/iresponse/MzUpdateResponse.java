// Stand-in for the phone's app-store update component: MzUpdateResponse, which forwards the component's
// results to an IMzUpdateResponse.
package com.meizu.update.iresponse;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public class MzUpdateResponse {

    private static final String TAG = "MzUpdateResponse";
    private final IMzUpdateResponse mResponse;

    public MzUpdateResponse(IMzUpdateResponse response) {
        mResponse = response;
    }

    public void onDownloadResult(int code, Bundle info) {
        try {
            mResponse.onDownloadResult(code, info);
        } catch (RemoteException e) {
            Log.e(TAG, "onDownloadResult", e);
        }
    }

    public void onInstallResult(int code, Bundle info) {
        try {
            mResponse.onInstallResult(code, info);
        } catch (RemoteException e) {
            Log.e(TAG, "onInstallResult", e);
        }
    }
}
