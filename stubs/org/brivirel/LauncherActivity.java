// Stand-in for the quick app engine's screen of a running quick app: shows which app runs, and the
// launcher client type that hosts register with the engine (org.brivirel.d.c).
package org.brivirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getPackage());
        setContentView(view);
    }

    public String getPackage() {
        return getIntent().getStringExtra("EXTRA_APP");
    }

    public static abstract class b implements org.brivirel.d.c.a {

        public b(Context context) {
        }

        @Override
        public abstract boolean respond(Intent intent);

        @Override
        public abstract void launch(Context context, Intent intent);
    }
}
