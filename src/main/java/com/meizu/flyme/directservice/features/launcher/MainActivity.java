package com.meizu.flyme.directservice.features.launcher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.meizu.flyme.directservice.R;
import com.meizu.flyme.directservice.common.upgrade.PlatformUpdateManager;
import com.meizu.flyme.directservice.features.app.AppItemFragment;
import com.meizu.update.component.MzUpdateComponentTracker;

import java.io.File;
import java.net.URLEncoder;

import org.brivirel.b.a.b;
import org.brivirel.e.a;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.appbar).setVisibility(View.GONE);

        start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Matches the request made in start, which uses code 0 and a single storage permission. A
        // denial shows a toast and leaves the content empty.
        if (requestCode == 0
                && permissions.length == 1
                && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupFragment();
            } else {
                Toast.makeText(this, R.string.toast_permission_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The update tracker is told of each start and stop in pairs.
        MzUpdateComponentTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MzUpdateComponentTracker.onStop(this);
    }

    private void setupFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reuses a fragment already in R.id.content, for example after recreation, so a second
        // copy is not added.
        AppItemFragment fragment = (AppItemFragment) fragmentManager.findFragmentById(R.id.content);
        if (fragment == null) {
            fragment = new AppItemFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startLaunch(intent);
    }

    private void start() {
        PlatformUpdateManager.getInstance().checkUpdateOnStart(getApplication());
        startLaunch(getIntent());
        // Permission is requested only if startLaunch did not finish the activity, that is, when
        // no package was resolved.
        if (!isFinishing()) requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    private void startLaunch(Intent intent) {
        String urlStr = intent.getStringExtra("EXTRA_URL");
        String pkg = intent.getStringExtra("EXTRA_APP");
        String path = intent.getStringExtra("EXTRA_PATH");
        String launchEntry= intent.getStringExtra("EXTRA_LAUNCH_ENTRY");
        // The minimum version is 0 when the extra is absent.
        int minVersion = intent.getIntExtra("EXTRA_VERSION", 0);
        // 未指定 url 时，使用以 file:// 开头的 data uri
        String dataString = intent.getDataString();
        if (TextUtils.isEmpty(urlStr) && !TextUtils.isEmpty(dataString) && dataString.startsWith("file://")) {
            urlStr = dataString;
        }

        if (!TextUtils.isEmpty(urlStr) && urlStr.startsWith("file://")) {

                File srpkFile = new File(Uri.parse(urlStr).getPath());
                String srpkPath = srpkFile.getPath();
                a info = b.a(srpkPath);
                if (info == null) {
                    return;
                }
                pkg = info.b();
                minVersion = info.e();
        }

        if (!TextUtils.isEmpty(pkg)) {
            // Source info is tagged with the package and the "3rd_part" type.
            org.brivirel.i.b sourceInfo = new org.brivirel.i.b();
            sourceInfo.a(pkg);
            sourceInfo.b("3rd_part");

            if(!TextUtils.isEmpty(urlStr)){
                try{
                    // The URL is stored percent-encoded as UTF-8 under launch_url. If encoding
                    // fails, the error is only printed and the launch goes ahead without it.
                    sourceInfo.a("launch_url", URLEncoder.encode(urlStr,"UTF-8"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(!TextUtils.isEmpty(launchEntry)){
                sourceInfo.a("launch_entry", launchEntry);
            }

            MzLauncherActivity.launch(getBaseContext(), pkg, path, sourceInfo, urlStr, minVersion);
            // Finishes once the launch is handed off, which also stops start from requesting
            // permission.
            finish();
        }
    }
}
