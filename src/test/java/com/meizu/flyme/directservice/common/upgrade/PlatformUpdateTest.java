/*
 * Each test publishes a version relative to the installed versionCode, then watches the dialog the
 * app shows. The dialog comes either from MainActivity's start for a newer version, or from an
 * MzPlatformUpdateView placed in an activity whose update intent is bound to a MessengerService
 * binder. unpublish resets the catalog after each test so a published version does not carry into
 * the next one. The helpers idle the main looper after each step, since the dialogs and their
 * replies run through posted work.
 */
package com.meizu.flyme.directservice.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.meizu.flyme.directservice.common.messenger.MessengerService;
import com.meizu.flyme.directservice.common.widget.MzPlatformUpdateView;
import com.meizu.flyme.directservice.features.launcher.MainActivity;
import com.meizu.update.PlatformImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The update check on start and the update over the messenger, against published versions. */
@RunWith(RobolectricTestRunner.class)
public class PlatformUpdateTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private MzPlatformUpdateView mView;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The offset is added to the installed code: with installed 10, newer 1 publishes 11 named
     * "v11", while 0 publishes 10, which is not newer.
     */
    private void publish(int newer, String url) throws Exception {
        int installed = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
        PlatformImpl.publish(mApp.getPackageName(), installed + newer, "v" + (installed + newer), "fixes", url);
    }

    @After
    public void unpublish() {
        // Version -1 sits below the installed code, so later tests start with nothing newer
        // published.
        PlatformImpl.publish(mApp.getPackageName(), -1, "", "", null);
    }

    /** An activity for the view, the messenger service bound for the view's intent as the system would. */
    private Activity host() {
        // The view's bind for this update action reaches this binder as the system would route it.
        Intent bind = new Intent("com.meizu.flyme.directservice.update.EVENT").setPackage(mApp.getPackageName());
        IBinder binder = Robolectric.buildService(MessengerService.class).create().get().onBind(bind);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApp, MessengerService.class), binder);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling after setContentView lets the view bind and show its dialog before the test reads
     * latest().
     */
    private Activity attach(Activity activity) {
        mView = new MzPlatformUpdateView(activity);
        activity.setContentView(mView);
        idle();
        return activity;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void checkOnStartShowsNewerVersionAsSystemAlert() throws Exception {
        publish(1, "file:///none");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        // The start check shows its dialog as a system alert window, not inside the activity.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("v"));
    }

    @Test
    public void checkOnStartWithoutNewerVersionShowsNothing() throws Exception {
        publish(0, "file:///none");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateOverMessengerDownloadsAndInstalls() throws Exception {
        File apk = new File(mApp.getFilesDir(), "published.apk");
        // A one-byte file holding 42 lets the test match the installer's file to the published
        // one.
        Files.write(apk.toPath(), new byte[] {42});
        publish(1, Uri.fromFile(apk).toString());
        Activity activity = attach(host());
        // For a newer version the dialog can't be dismissed by cancelling.
        assertFalse(shadowOf(latest()).isCancelable());
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        // Accepting starts a package installer intent whose file holds the same byte, and the host
        // finishes.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(42, Files.readAllBytes(new File(installer.getData().getPath()).toPath())[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateOverMessengerDeclinedNoUpdateHiddenAndFailed() throws Exception {
        publish(1, "file:///none");
        Activity activity = attach(host());
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        // Declining a newer version also finishes the host activity.
        assertTrue(activity.isFinishing());

        publish(0, "file:///none");
        activity = attach(host());
        AlertDialog dialog = latest();
        // With nothing newer the dialog is cancelable, and its negative button finishes the host.
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = attach(host());
        dialog = latest();
        assertTrue(dialog.isShowing());
        // Hiding the view hides its dialog without finishing the host; showing the view again
        // brings back the same dialog.
        mView.setVisibility(View.GONE);
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        mView.setVisibility(View.VISIBLE);
        idle();
        assertTrue(dialog.isShowing());

        // the installed version can't be read: the check fails, the dialog's button replies -1
        publish(1, "file:///none");
        activity = host();
        // Removing the package makes the installed versionCode unreadable when the view attaches.
        shadowOf(mApp.getPackageManager()).removePackage(mApp.getPackageName());
        attach(activity);
        // A new, cancelable dialog appears rather than the earlier one.
        assertTrue(latest() != dialog && shadowOf(latest()).isCancelable());
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
