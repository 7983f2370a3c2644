// Stand-in for the phone's app-store update component: the check callback (code 0 answered, 1 check skipped,
// 2 the check could not be made).
package com.meizu.update.component;

import com.meizu.update.UpdateInfo;

public interface CheckListener {

    void onCheckEnd(int code, UpdateInfo info);
}
