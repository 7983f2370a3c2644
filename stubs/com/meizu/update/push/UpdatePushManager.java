// Stand-in for the phone's app-store update component: UpdatePushManager's preference store (check times,
// push registrations).
package com.meizu.update.push;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdatePushManager {

    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences("mz_update_component", Context.MODE_PRIVATE);
    }
}
