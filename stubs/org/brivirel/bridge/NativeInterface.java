// Stand-in for the quick app engine's bridge: the running activity as features see it; the host forwards
// the activity's results to the listeners.
package org.brivirel.bridge;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class NativeInterface {

    private final Activity mActivity;
    private final List<LifecycleListener> mListeners = new ArrayList<>();

    public NativeInterface(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public synchronized void addLifecycleListener(LifecycleListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeLifecycleListener(LifecycleListener listener) {
        mListeners.remove(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<LifecycleListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (LifecycleListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
