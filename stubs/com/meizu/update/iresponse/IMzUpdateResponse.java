// Stand-in for the phone's app-store update component: IMzUpdateResponse, its aidl callback written as the
// plain Java that aidl makes for a caller in the same process.
package com.meizu.update.iresponse;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMzUpdateResponse extends IInterface {

    void onDownloadResult(int code, Bundle info) throws RemoteException;

    void onInstallResult(int code, Bundle info) throws RemoteException;

    /**
     * Lacks aidl's onTransact; remote calls never reach it.
     */
    abstract class Stub extends Binder implements IMzUpdateResponse {

        private static final String DESCRIPTOR = "com.meizu.update.iresponse.IMzUpdateResponse";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
