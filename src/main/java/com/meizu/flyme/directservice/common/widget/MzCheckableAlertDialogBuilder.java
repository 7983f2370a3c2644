/*
 * Builds a Flyme alert dialog that can show a checkbox with a line of description text, inflated
 * from a custom layout and set as the dialog's content view. Afterwards, isChecked reports the
 * checkbox state. Callers must call setCheckBox before isChecked can return anything but false.
 */
package com.meizu.flyme.directservice.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meizu.flyme.directservice.common.R;

import flyme.support.v7.app.AlertDialog;

/**
 * 可选择的协议了的模拟dialog, 基于flyme {@link AlertDialog.Builder} 添加一个checkable方法
 */

public class MzCheckableAlertDialogBuilder extends AlertDialog.Builder {

    private CheckBox mCheckBox;
    private TextView mCheckBoxDescribe;
    private View mRootView;

    public MzCheckableAlertDialogBuilder(Context context) {
        super(context, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
    }

    /**
     * Each call inflates a fresh layout and replaces the dialog's view, so the fields always refer
     * to the most recently inflated checkbox.
     */
    public void setCheckBox(boolean checked, CharSequence content) {
        mRootView = LayoutInflater.from(getContext())
                .inflate(R.layout.mz_alert_dialog, null);
        mCheckBox = mRootView.findViewById(android.R.id.checkbox);
        mCheckBoxDescribe = mRootView.findViewById(R.id.describe);

        setView(mRootView);
        mRootView.setVisibility(View.VISIBLE);
        mCheckBox.setChecked(checked);
        mCheckBoxDescribe.setText(content);
    }

    public void setCheckBox(boolean checked, int contentId) {
        setCheckBox(checked, getContext().getString(contentId));
    }

    /**
     * Returns false until setCheckBox has run, and also whenever the root view is not visible.
     */
    public boolean isChecked() {
        return  (mRootView != null) && (mCheckBox != null) && (mRootView.getVisibility() == View.VISIBLE)
                && mCheckBox.isChecked();
    }

}
