/*
 * Drives MainActivity and MzLauncherActivity under Robolectric and inspects the launch intents
 * they start. The rpk helper writes minimal package files, so tests can move a package between
 * unknown, first seen and updated, and read the APP_STATUS reported for each. The statuses are 2
 * for an absent package launched by name, 6 for a first local file, 3 for a higher version of the
 * same package, and 4 for a package already handled earlier in the test. Robolectric's
 * started-activity queue is read in order, one intent per call.
 */
package com.meizu.flyme.directservice.features.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.meizu.flyme.directservice.R;
import com.meizu.flyme.directservice.features.app.AppItemFragment;

import org.brivirel.c_2;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launch jobs: by package, from a local .rpk, the quick app's screen, the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The archive holds only manifest.json: pkg "org.example.local" with version 3 writes
     * {"package":"org.example.local","versionCode":3}.
     */
    private static File rpk(File dir, String name, String pkg, int version) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"package\":\"" + pkg + "\",\"versionCode\":" + version + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Removes and returns the oldest started intent not yet read, or null when none remain.
     */
    private static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts MainActivity with the intent; returns the quick app launch it made. */
    private static Intent launch(Intent intent) {
        // The launch counts only if MainActivity finished itself; the intent it started is then
        // the next one in the queue.
        assertTrue(start(intent).isFinishing());
        return nextStarted();
    }

    @Test
    public void launchByPackage() throws Exception {
        Intent launched = launch(new Intent().putExtra("EXTRA_APP", "org.example.remote")
                .putExtra("EXTRA_PATH", "/detail").putExtra("EXTRA_URL", "https://localhost/remote.rpk")
                .putExtra("EXTRA_LAUNCH_ENTRY", "shortcut"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launch action is the app's own package name plus ".action.LAUNCH".
        assertEquals(pkg + ".action.LAUNCH", launched.getAction());
        assertEquals("org.example.remote", launched.getStringExtra("EXTRA_APP"));
        assertEquals("/detail", launched.getStringExtra("EXTRA_PATH"));
        JSONObject source = new JSONObject(launched.getStringExtra("EXTRA_SOURCE"));
        assertEquals("org.example.remote", source.getString("packageName"));
        assertEquals("3rd_part", source.getString("type"));
        JSONObject extra = source.getJSONObject("extra");
        // launch_url is stored URL-encoded inside the JSON, so it is decoded before comparing.
        assertEquals("https://localhost/remote.rpk", URLDecoder.decode(extra.getString("launch_url"), "UTF-8"));
        assertEquals("shortcut", extra.getString("launch_entry"));
        // A package that was not given to the app reports 2.
        assertEquals(2, launched.getIntExtra("APP_STATUS", -1));

        org.brivirel.distribution.a.a().a(rpk(mFolder.getRoot(), "ready.rpk", "org.example.ready", 1));
        launched = launch(new Intent().putExtra("EXTRA_APP", "org.example.ready"));
        // After the call above with ready.rpk, launching the same package by name reports 4.
        assertEquals(4, launched.getIntExtra("APP_STATUS", -1));
    }

    @Test
    public void launchFromLocalRpk() throws Exception {
        Uri uri = Uri.fromFile(rpk(mFolder.getRoot(), "local.rpk", "org.example.local", 3));
        Intent launched = launch(new Intent().setData(uri));
        assertEquals("org.example.local", launched.getStringExtra("EXTRA_APP"));
        // Package and version come from the file's manifest, and a first local file reports 6.
        assertEquals(3, launched.getIntExtra("EXTRA_VERSION", -1));
        assertEquals(6, launched.getIntExtra("APP_STATUS", -1));
        launched = launch(new Intent().putExtra("EXTRA_URL", uri.toString()));
        // The same file, passed the second time as EXTRA_URL, reports 4.
        assertEquals(4, launched.getIntExtra("APP_STATUS", -1));

        File broken = mFolder.newFile("broken.rpk");
        // An empty file has no manifest, so MainActivity stays open and no launch carrying
        // EXTRA_APP is started.
        MainActivity activity = start(new Intent().setData(Uri.fromFile(broken)));
        assertFalse(activity.isFinishing());
        assertFalse(nextStarted().hasExtra("EXTRA_APP"));
    }

    @Test
    public void quickAppScreen() {
        Intent intent = new Intent().putExtra("EXTRA_APP", "org.example.screen");
        // The screen is taken through setup, stop and destroy. Entries prefixed d, e and f with
        // the package must then all be among the records.
        Robolectric.buildActivity(MzLauncherActivity.class, intent).setup().stop().destroy();
        assertTrue(c_2.a().records().containsAll(Arrays.asList(
                "d:org.example.screen", "e:org.example.screen", "f:org.example.screen")));
    }

    @Test
    public void storagePermission() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Two rpks and a text file go into external storage; only the rpks should be listed.
        rpk(storage, "one.rpk", "org.example.one", 1);
        rpk(storage, "two.rpk", "org.example.two", 1);
        new File(storage, "notes.txt").createNewFile();
        MainActivity activity = start(new Intent());
        // Starting with no extras asks for storage permission with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial only shows the failure toast.
        assertEquals(activity.getString(R.string.toast_permission_fail), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting lists the files once the main looper has run the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        AppItemFragment fragment = (AppItemFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content);
        assertEquals(2, fragment.getListAdapter().getCount());
        // Position 1 is the second row, org.example.two. The click starts MainActivity again,
        // which then launches it.
        fragment.onListItemClick(fragment.getListView(), null, 1, 1);
        Intent launched = launch(nextStarted());
        assertEquals("org.example.two", launched.getStringExtra("EXTRA_APP"));
    }

    /** Rules: MzClient.launch's APP_STATUS branches and its caller source; respond() for the two actions. */
    @Test
    public void launcherClientRules() throws Exception {
        Uri v1 = Uri.fromFile(rpk(mFolder.getRoot(), "v1.rpk", "org.example.update", 1));
        // For one package, the first file reports 6 and a higher versionCode reports 3; an unknown
        // package by name reports 2.
        assertEquals(6, launch(new Intent().setData(v1)).getIntExtra("APP_STATUS", -1));
        Uri v2 = Uri.fromFile(rpk(mFolder.getRoot(), "v2.rpk", "org.example.update", 2));
        assertEquals(3, launch(new Intent().setData(v2)).getIntExtra("APP_STATUS", -1));
        Intent fromStore = launch(new Intent().putExtra("EXTRA_APP", "org.example.store"));
        assertEquals(2, fromStore.getIntExtra("APP_STATUS", -1));

        Application app = RuntimeEnvironment.getApplication();
        org.brivirel.d.c.a client = MzLauncherActivity.getLauncherClient(app);
        // The client answers for the app's own launch action and the org.sodajs one, but not for
        // another action.
        assertTrue(client.respond(new Intent(app.getPackageName() + ".action.LAUNCH")));
        assertTrue(client.respond(new Intent("org.sodajs.action.LAUNCH")));
        assertFalse(client.respond(new Intent("com.meizu.flyme.directservice.action.LAUNCH_APP")));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(caller).setCallingPackage("org.example.caller");
        // Launched from an activity with a calling package, the caller becomes the source's
        // packageName and FLAG_ACTIVITY_NEW_TASK is left off.
        client.launch(caller, new Intent("org.sodajs.action.LAUNCH").putExtra("EXTRA_APP", "org.example.update"));
        Intent launched = nextStarted();
        // The package known from the earlier files reports 4.
        assertEquals(4, launched.getIntExtra("APP_STATUS", -1));
        assertEquals(0, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("org.example.caller", new JSONObject(launched.getStringExtra("EXTRA_SOURCE"))
                .getString("packageName"));
    }
}
