/*
 * Checks how ServiceChooserManager, through processCommand, either keeps the push channel in this
 * app or passes commands to another app's MzPushService. Each test gets a fresh chooser whose
 * status listener appends "start" or "stop" to calls, so the asserted list shows which decisions
 * fired and in what order. The first test makes another package resolvable for the push service
 * action and marks it as the current one, then expects the register command to be forwarded there.
 * The second test swaps encrypted request and response tokens.
 */
package com.meizu.cloud.pushsdk.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Which app's push service runs the channel when several apps carry one. */
@RunWith(RobolectricTestRunner.class)
public class ServiceChooserManagerTest {
    static final String OTHER = "com.example.otherpush";

    Application app;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     */
    final List<String> calls = new ArrayList<>();
    ServiceChooserManager chooser;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the app's own start already asked for its push service
        shadowOf(app).clearStartedServices();
        chooser = new ServiceChooserManager(app, new ServiceChooserManager.PushStatusListener() {
            @Override
            public void onPushStart() {
                calls.add("start");
            }

            @Override
            public void onPushStop() {
                calls.add("stop");
            }
        });
    }

    /**
     * The forwarded intent must keep this extra, so the other app knows which package registered.
     */
    Intent register() {
        return new Intent(PushManager.ACTION_REGISTER).putExtra(PushManager.EXTRA_PACKAGE, app.getPackageName());
    }

    @Test
    public void anotherAppChosenBeforeGetsTheCommandAndThisOneStops() {
        // The resolve entry is scoped to OTHER, so only OTHER appears to carry an exported
        // MzPushService; setCurrentPackageName then makes OTHER the chosen runner.
        Intent filter = new Intent("com.meizu.cloud.pushservice.action.PUSH_SERVICE").setPackage(OTHER);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = OTHER;
        info.serviceInfo.name = MzPushService.class.getName();
        info.serviceInfo.exported = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(filter, info);
        SystemUtils.setCurrentPackageName(app, OTHER);

        chooser.processCommand(register());
        // Because setUp cleared earlier starts, the first start here is the command the chooser
        // forwarded.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(OTHER, MzPushService.class.getName()), forwarded.getComponent());
        assertEquals(app.getPackageName(), forwarded.getStringExtra(PushManager.EXTRA_PACKAGE));
        assertEquals("[stop]", calls.toString());
    }

    @Test
    public void answeringAnotherAppsTokenAndStoppingOnTheAnswerToOurs() {
        // another app asks who runs push: it gets an encrypted answer naming it, and this app runs it
        chooser.processCommand(new Intent("com.meizu.flyme.push.request.token").putExtra("request_token", OTHER));
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals(OTHER, answer.getComponent().getPackageName());
        // Only the prefix of the decrypted token is checked, so whatever follows the colon may
        // vary.
        assertTrue(SystemUtils.decrypt(answer.getStringExtra("response_token")).startsWith(OTHER + ":"));
        assertEquals("[start]", calls.toString());

        // the answer to our own request makes this app stop
        chooser.processCommand(new Intent("com.meizu.flyme.push.response.token")
                .putExtra("response_token", SystemUtils.encrypt(app.getPackageName() + ":1")));
        assertEquals("[start, stop]", calls.toString());
    }
}
