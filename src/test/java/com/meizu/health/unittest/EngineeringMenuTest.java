/*
 * Signs in against the local backend, binds ProxyService, starts MainActivity and opens its hidden
 * debug menu by menu item id. It then clicks entries by position and checks the activity each one
 * starts. Item 21 leads to SmallTestActivity, where, once Small.setUp has finished, the first
 * row's button shows a check mark and opens the band plug-in's page. Item 32 runs the pay flow
 * with a preset device id and serial until the menu dialog is replaced, then checks that one store
 * order was added and what pay type is offered second. Positions are fixed list indexes, so
 * reordering the menu breaks these checks.
 */
package com.meizu.health.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meizu.health.R;
import com.meizu.health.main.sport.TempoChartActivity;
import com.meizu.health.main.ui.blog.BlogMainActivity;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.main.ui.more.MoreActivity;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.HPerfSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.Backend;
import standin.server.StandIns;

/** The engineering menu (and the pay entry), hidden on the main screen, opened as a shortcut would select it; its items reach their jobs. */
@RunWith(RobolectricTestRunner.class)
public class EngineeringMenuTest {

    /**
     * Opens the debug menu, clicks the item at the given position in its list view and runs
     * pending main-looper work. Returns the next activity MainActivity started, or null if it
     * started none.
     */
    private static Intent pick(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(R.id.action_debug);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.content_list);
        // performItemClick needs a row view; getting it from the adapter gives the listener the
        // row the list would show.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        StandIns.startAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HPerfSet.get().init(RuntimeEnvironment.getApplication());
        String token = Backend.get().signIn("engineer" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", Backend.get().uidOfToken(token));
        // the system binds the app's device proxy
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().get();
        // MainActivity's bind to ProxyService receives the binder of the instance built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ProxyService.class),
                proxy.onBind(new Intent(RuntimeEnvironment.getApplication(), ProxyService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // Positions 10, 11 and 12 open the blog, tempo chart and More screens.
        assertEquals(BlogMainActivity.class.getName(), pick(main, 10).getComponent().getClassName());
        assertEquals(TempoChartActivity.class.getName(), pick(main, 11).getComponent().getClassName());
        assertEquals(MoreActivity.class.getName(), pick(main, 12).getComponent().getClassName());
        Intent small = pick(main, 21);
        assertEquals(SmallTestActivity.class.getName(), small.getComponent().getClassName());

        // the plug-in check lists the bundles; once the framework is set up as the launch screen does, the
        // band's bundled plug-in is there and opens its page
        boolean[] setUp = {false};
        // setUp's callback sets the flag. The loop polls for up to 200 × 25 ms = 5 s, idling the
        // main looper each time in case the callback is posted there.
        net.jaltador.small.Small.setUp(main, () -> setUp[0] = true);
        for (int i = 0; i < 200 && !setUp[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SmallTestActivity check = Robolectric.buildActivity(SmallTestActivity.class, small).setup().get();
        // The first child of the check screen's content is a LinearLayout of rows, and the first
        // row is the band bundle.
        LinearLayout rows = (LinearLayout) ((ViewGroup) check.findViewById(android.R.id.content)).getChildAt(0);
        Button band = (Button) rows.getChildAt(0);
        // The button text doubles as the failure message; the trailing "✓" marks the bundle as
        // present.
        assertTrue(band.getText().toString(), band.getText().toString().endsWith("✓"));
        band.performClick();
        Intent bandPage = shadowOf(check).getNextStartedActivity();
        assertTrue(String.valueOf(bandPage), bandPage != null);

        // the pay item: the store order is made and the pay types are offered (the pay job goes on from there)
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The phone-state permission, device id and serial are set before the pay item is picked.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000032");
        org.robolectric.shadows.ShadowBuild.setSerial("SN0032");
        int orders = standin.server.PayRoutes.orders().size();
        pick(main, 32);
        Dialog menu = ShadowDialog.getLatestDialog();
        // Polls for up to 5 s until a new dialog, the pay type chooser, replaces the menu.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == menu; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(orders + 1, standin.server.PayRoutes.orders().size());
        ListView payTypes = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // The chooser must offer this label at index 1.
        assertEquals("支付宝", payTypes.getAdapter().getItem(1));
        controller.pause().stop().destroy();
    }
}
