/*
 * Builds its layout in code: a vertical list of buttons, one for each package name in PLUGINS,
 * each labelled with whether Small currently returns a bundle for it. A tap asks Small for the
 * bundle's URI and opens it, with a toast naming the package when there is no URI or opening
 * fails.
 */
package com.meizu.health.unittest;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meizu.health.log.HLog;
import com.meizu.health.widget.alert.HToast;

import net.jaltador.small.Small;

/**
 * Engineering check of the plug-in framework: one row a device plug-in, saying whether its bundle is there;
 * a tap opens the bundle's page through Small.
 */
public class SmallTestActivity extends Activity {
    private static final String TAG = SmallTestActivity.class.getSimpleName();
    /**
     * The plug-in package names checked; adding a name here adds a row for it.
     */
    private static final String[] PLUGINS = {"com.meizu.health.app.mband", "com.meizu.health.app.fenvatia",
            "com.meizu.health.app.ryfit"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final String pkg : PLUGINS) {
            Button row = new Button(this);
            row.setText(pkg + (Small.getBundle(pkg) != null ? " ✓" : " ✗"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Small.findBundleUri(pkg);
                    HLog.d(TAG, "open " + pkg + ": " + uri);
                    // openUri is only tried when a URI was found.
                    if (uri == null || !Small.openUri(uri, SmallTestActivity.this)) {
                        HToast.show(SmallTestActivity.this, pkg + " 未加载");
                    }
                }
            });
            layout.addView(row);
        }
        setContentView(layout);
    }
}
