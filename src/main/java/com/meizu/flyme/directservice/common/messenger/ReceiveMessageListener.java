/*
 * Callback interface that receives a single Message from elsewhere in the app.
 */
package com.meizu.flyme.directservice.common.messenger;

import android.os.Message;

public interface ReceiveMessageListener {

    void onReceiveMessage(Message msg);
}
