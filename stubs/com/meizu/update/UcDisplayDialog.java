// Stand-in for the phone's app-store update component: UcDisplayDialog, the shown update dialog, which its
// owner dismisses.
package com.meizu.update;

import android.app.Dialog;

public class UcDisplayDialog {

    private final Dialog mDialog;

    UcDisplayDialog(Dialog dialog) {
        mDialog = dialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
