// Stand-in for the appcompat-v7 library's AppCompatActivity (not served): the support-v4 FragmentActivity
// under that name.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No AppCompat delegate or theme check, unlike the library.
 */
public class AppCompatActivity extends FragmentActivity {
}
