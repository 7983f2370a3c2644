// Stand-in for the quick app engine's bridge: activity events a feature can listen to.
package org.brivirel.bridge;

import android.content.Intent;

public abstract class LifecycleListener {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
