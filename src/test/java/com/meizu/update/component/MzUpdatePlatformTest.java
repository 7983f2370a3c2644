/*
 * Drives the MzUpdatePlatform facade against versions published through PlatformImpl. setUp
 * publishes a version one above the installed app, with a local three-byte file as its URL, and
 * unpublish removes that entry after each test. Listener results collect in mResults, and the
 * assertions rely on their order; checkManual takes the newest UpdateInfo from it. The tests cover
 * the once-a-day automatic check, update dialogs, download and install with state listeners, push
 * registration and messages, and plugin, multi-package and CDN checks.
 */
package com.meizu.update.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.meizu.update.PlatformImpl;
import com.meizu.update.UcDisplayDialog;
import com.meizu.update.UpdateInfo;
import com.meizu.update.util.PluginUpdateConfig;
import com.meizu.update.util.PluginUpdateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The update SDK facade's purposes, against published versions. */
@RunWith(RobolectricTestRunner.class)
public class MzUpdatePlatformTest {

    private static final String PLUGIN = "org.example.plugin";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Object> mResults = new ArrayList<>();
    private String mPkg;
    private String mUrl;
    private int mInstalled;

    @Before
    public void setUp() throws Exception {
        mPkg = mApp.getPackageName();
        // The published version is derived from this, so the app itself sees an update unless a
        // test publishes again.
        mInstalled = mApp.getPackageManager().getPackageInfo(mPkg, 0).versionCode;
        File apk = new File(mApp.getFilesDir(), "published.apk");
        // These three bytes are later compared with the downloaded copy.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        mUrl = Uri.fromFile(apk).toString();
        PlatformImpl.publish(mPkg, mInstalled + 1, "2.0", "fixes", mUrl);
    }

    @After
    public void unpublish() {
        // Version -1 and a null URL clear the published entry for the app.
        PlatformImpl.publish(mPkg, -1, "", "", null);
    }

    private UpdateInfo checkManual() {
        MzUpdatePlatform.checkUpdateManual(mApp, (code, info) -> mResults.add(info));
        // Relies on the listener having run before checkUpdateManual returned, and takes the info
        // it added.
        return (UpdateInfo) mResults.remove(mResults.size() - 1);
    }

    private static PackageInfo packageInfo(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        return info;
    }

    @Test
    public void checkAutomaticOncePerDayManualAlways() {
        // The expected order is: the first automatic check reports an update with code 0, the
        // second on the same day gives code 1 without an update, and the manual check ignores the
        // throttle.
        CheckListener listener = (code, info) -> mResults.add(code + ":" + (info != null && info.mExistsUpdate));
        MzUpdatePlatform.checkUpdate(mApp, listener);
        MzUpdatePlatform.checkUpdate(mApp, listener, 1000);
        MzUpdatePlatform.checkUpdateManual(mApp, listener);
        assertEquals(Arrays.asList("0:true", "1:false", "0:true"), mResults);
    }

    @Test
    public void displayOnActivityOrAsSystemAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateInfo info = checkManual();
        // Shown on an activity, the custom dialog uses the title passed in.
        assertTrue(MzUpdatePlatform.displayCustomUpdateInfo(activity, info, "New", "Tips"));
        assertEquals("New", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        UcDisplayDialog alert = MzUpdatePlatform.displayUpdateInfoSystemAlert(mApp, info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The system-alert variant gets only the application context, so its window must be of
        // type TYPE_SYSTEM_ALERT.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        alert.dismiss();
        assertFalse(dialog.isShowing());
        info.mExistsUpdate = false;
        // Once the info says there is no update, the manual display returns false.
        assertFalse(MzUpdatePlatform.displayUpdateInfoManual(activity, info));
    }

    @Test
    public void downloadInstallAndStateListeners() throws Exception {
        StateListener states = (pkg, state) -> mResults.add(state);
        MzUpdatePlatform.registerStateListener(mApp, states);
        UpdateInfo info = checkManual();
        MzUpdatePlatform.downloadByUpdateInfo(mApp, info, (code, path) -> mResults.add(path));
        // Index 2 comes after the two state entries, downloading and downloaded, that were added
        // before the download callback ran.
        String path = (String) mResults.get(2);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        MzUpdatePlatform.installByUpdateInfo(mApp, info, path, code -> mResults.add("installed " + code));
        // Installing starts an activity whose data is the downloaded file's URI.
        assertEquals(Uri.fromFile(new File(path)), shadowOf(mApp).getNextStartedActivity().getData());
        // After unregistering, the failed download of a missing file adds only its code 2 and no
        // further states.
        MzUpdatePlatform.unRegisterStateListener(mApp, states);
        info.mUpdateUrl = "file:///missing.apk";
        MzUpdatePlatform.downloadByUpdateInfoBase(mApp, info, path + "2", (code, file) -> mResults.add(code));
        assertEquals(Arrays.asList(StateListener.STATE_DOWNLOADING, StateListener.STATE_DOWNLOADED, path,
                StateListener.STATE_INSTALLING, "installed 0", 2), mResults);
    }

    @Test
    public void pushRegistersAndPublishesUpdates() {
        // Republishing the installed version means there is no update until a push names a higher
        // one.
        PlatformImpl.publish(mPkg, mInstalled, "1.0", "", mUrl);
        String msg = "{\"package\":\"" + mPkg + "\",\"versionCode\":" + (mInstalled + 5) + ",\"url\":\"" + mUrl + "\"}";
        // A push message is not handled before registration.
        assertFalse(MzUpdatePlatform.handlePushMsg(mApp, msg));
        MzUpdatePlatform.checkAndRegisterPush(mApp);
        // After registering, a push carried in the intent's message extra is accepted, and its
        // version is what the manual check then reports.
        assertTrue(MzUpdatePlatform.handlePushMsg(mApp, new Intent().putExtra("message", msg)));
        assertEquals(mInstalled + 5, checkManual().mVersionCode);

        // Registering a plugin package lets a push for that plugin be handled too.
        assertTrue(MzUpdatePlatform.registerPushMulti(mApp, new HashMap<>(Collections.singletonMap(
                packageInfo(PLUGIN, 1), "id-1"))));
        assertTrue(MzUpdatePlatform.handlePushMsg(mApp, msg.replace(mPkg, PLUGIN)));
    }

    @Test
    public void pluginMultiAndCdnChecks() {
        // Plugin version 3 is published, while the configs below give 2 as the installed version.
        PlatformImpl.publish(PLUGIN, 3, "3.0", "", mUrl);
        PluginCheckListener listener = (code, info) -> mResults.add(info);
        MzUpdatePlatform.checkUpdateForPlugin(mApp, listener, new PluginUpdateConfig(PLUGIN, 2));
        MzUpdatePlatform.checkUpdateForPlugin(mApp, listener, new PluginUpdateConfig(PLUGIN, 2));
        // The second identical plugin check answers with null info, so the results are [info,
        // null] and index 1 is removed first.
        assertEquals(null, mResults.remove(1));
        PluginUpdateInfo plugin = (PluginUpdateInfo) mResults.remove(0);
        assertTrue(plugin.mExistsUpdate);
        MzUpdatePlatform.downloadByPluginUpdateInfo(mApp, plugin, (c, path) -> mResults.add(c));
        // Downloading the plugin update reports code 0.
        assertEquals(0, mResults.get(0));

        List<UpdateInfo> multi = MzUpdatePlatform.checkUpdateMulti(mApp, Arrays.asList(mPkg, PLUGIN));
        assertTrue(multi.get(0).mExistsUpdate && !multi.get(1).mExistsUpdate);
        // Only the plugin, at version 2 below its published 3, gets a CDN URL; the app entry at
        // version 99 gets none.
        assertEquals(Collections.singletonMap(PLUGIN, mUrl),
                MzUpdatePlatform.checkCdn(mApp, Arrays.asList(packageInfo(PLUGIN, 2), packageInfo(mPkg, 99))).mCdnUrls);
    }
}
