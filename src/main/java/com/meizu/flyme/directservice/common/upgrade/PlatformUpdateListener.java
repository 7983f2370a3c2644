/*
 * Callbacks for a platform update check: cancelled, failed, update found, or none found.
 */
package com.meizu.flyme.directservice.common.upgrade;

import com.meizu.update.UpdateInfo;

public interface PlatformUpdateListener {

    void onCancel();

    void onFail();

    void onExistsUpdate(UpdateInfo info);

    void onNoUpdate(UpdateInfo info);

}
