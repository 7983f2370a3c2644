/*
 * Checks that setCheckBox both sets the builder's checked state and shows its text in the dialog.
 * It also checks that clicking the shown checkbox flips the state the builder reports.
 */
package com.meizu.flyme.directservice.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.meizu.flyme.directservice.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MzCheckableAlertDialogBuilderTest {

    @Test
    public void checkBoxShowsTextAndFollowsTheBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MzCheckableAlertDialogBuilder builder = new MzCheckableAlertDialogBuilder(activity);
        // A new builder starts unchecked.
        assertFalse(builder.isChecked());
        builder.setCheckBox(true, "agree to the terms");
        Dialog dialog = builder.show();
        assertEquals("agree to the terms", ((TextView) dialog.findViewById(R.id.describe)).getText().toString());
        assertTrue(builder.isChecked());
        // A click on the dialog's checkbox turns true back to false, so isChecked follows the
        // view.
        dialog.findViewById(android.R.id.checkbox).performClick();
        assertFalse(builder.isChecked());
    }
}
