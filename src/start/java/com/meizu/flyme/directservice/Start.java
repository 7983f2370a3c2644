/*
 * Drives a one-off launch of the app under Robolectric and reports to standard output. An optional
 * catalog entry is published first. MainActivity is then set up with the built intent, and the
 * main looper is idled so posted work finishes before the permission request, latest dialog and
 * toast are read. It then drains the activities the app started, skipping permission requests, and
 * builds MzLauncherActivity when one targets it. An optional feature call then runs against
 * whichever activity ran last.
 */
package com.meizu.flyme.directservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.meizu.flyme.directservice.features.launcher.MainActivity;
import com.meizu.flyme.directservice.features.launcher.MzLauncherActivity;
import com.meizu.update.PlatformImpl;

import org.brivirel.bridge.AbstractHybridFeature;
import org.brivirel.bridge.NativeInterface;
import org.brivirel.bridge.Request;
import org.brivirel.bridge.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on its host here, Robolectric: the real Application and MainActivity, started with an
 * intent made from the system properties below, then what the app did is printed. Run by the README's start
 * command, not by the tests.
 * start.app, start.path, start.url, start.entry, start.version: EXTRA_APP, EXTRA_PATH, EXTRA_URL,
 * EXTRA_LAUNCH_ENTRY, EXTRA_VERSION; start.data: the intent's data uri (file://...rpk);
 * start.publish: a version code of this app published in the update component's catalog;
 * start.feature, start.action, start.params: one quick-app feature call (class name, action, JSON params).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Publishing comes before MainActivity is built so its start sees the entry. The property
        // serves as both version code and name, so "5" publishes code 5 named "5", and a
        // non-number throws NumberFormatException.
        if (System.getProperty("start.publish") != null) {
            String version = System.getProperty("start.publish");
            PlatformImpl.publish(app.getPackageName(), Integer.parseInt(version), version,
                    "published by the start", null);
        }
        Intent intent = new Intent(app, MainActivity.class);
        putExtra(intent, "EXTRA_APP", "start.app");
        putExtra(intent, "EXTRA_PATH", "start.path");
        putExtra(intent, "EXTRA_URL", "start.url");
        putExtra(intent, "EXTRA_LAUNCH_ENTRY", "start.entry");
        // EXTRA_VERSION goes in as an int, unlike the string extras above.
        if (System.getProperty("start.version") != null) {
            intent.putExtra("EXTRA_VERSION", Integer.parseInt(System.getProperty("start.version")));
        }
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }

        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks the activity posted to the main looper during setup, so their dialogs,
        // toasts and started activities exist before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] MainActivity opened, finishing: " + main.isFinishing());
        // Null when nothing was requested; several permissions print comma-joined.
        String permission = shadowOf(main).getLastRequestedPermission() == null ? null
                : String.join(",", shadowOf(main).getLastRequestedPermission().requestedPermissions);
        System.out.println("[start] permission asked: " + permission);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("[start] dialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
        }

        Activity running = main;
        Intent started;
        // Each call removes one intent from the started queue, so the loop ends once all are read.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue;
            }
            ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
            // Unresolvable intents print their explicit component, or "null" when there is none.
            String name = target == null ? String.valueOf(started.getComponent()) : target.activityInfo.name;
            System.out.println("[start] started activity: " + name + " (action " + started.getAction() + ")");
            // APP_STATUS prints "none" when the extra is absent, so it can't be confused with a
            // real 0.
            System.out.println("[start]   EXTRA_APP=" + started.getStringExtra("EXTRA_APP")
                    + " EXTRA_PATH=" + started.getStringExtra("EXTRA_PATH")
                    + " EXTRA_SOURCE=" + started.getStringExtra("EXTRA_SOURCE")
                    + " APP_STATUS=" + (started.hasExtra("APP_STATUS") ? started.getIntExtra("APP_STATUS", 0) : "none"));
            // Only a launcher target is built, and it becomes the activity the feature call uses.
            if (MzLauncherActivity.class.getName().equals(name)) {
                running = Robolectric.buildActivity(MzLauncherActivity.class, started).setup().get();
            }
        }

        String feature = System.getProperty("start.feature");
        if (feature != null) {
            callFeature(feature, running);
        }
    }

    private static void putExtra(Intent intent, String extra, String property) {
        if (System.getProperty(property) != null) {
            intent.putExtra(extra, System.getProperty(property));
        }
    }

    private static void callFeature(String className, Activity activity) {
        try {
            // The class needs a public no-argument constructor; a missing class or failed creation
            // lands in the catch below.
            AbstractHybridFeature feature = (AbstractHybridFeature) Class.forName(className).newInstance();
            Request request = new Request();
            request.setAction(System.getProperty("start.action"));
            request.setRawParams(System.getProperty("start.params"));
            // The feature acts for the package in the running activity's EXTRA_APP extra, which
            // may be null.
            request.setPackage(activity.getIntent().getStringExtra("EXTRA_APP"));
            request.setNativeInterface(new NativeInterface(activity));
            request.setCallback(response -> System.out.println("[start] " + feature.getName() + " callback: " + response));
            Response response = feature.invoke(request);
            System.out.println("[start] " + feature.getName() + " returned: " + response);
            // Idling after invoke lets work the feature posted to the main looper run, including
            // the callbacks printed above.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            System.out.println("[start] no such feature: " + className);
        }
    }
}
