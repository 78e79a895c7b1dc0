/*
 * Robolectric tests of PayPlatformImpl.extPay that record each listener call as a {code, order
 * info, message} triple. The first test registers a service for the pay action and package so that
 * bindService connects to it. It then checks the reported result and the request Bundle the
 * service recorded. The second checks that an empty order throws before any callback, and that
 * with nothing registered for the bind the listener gets the service-exception code.
 */
package com.meizu.account.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.meizu.account.pay.service.SystemPayConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pay.SystemPayStandInService;

@RunWith(RobolectricTestRunner.class)
public class SystemPayTest {

    private final List<Object[]> results = new ArrayList<>();
    /**
     * Each call is appended, so the list's size counts how many times the listener fired.
     */
    private final ExtPayListener listener = (code, orderInfo, message) -> results.add(new Object[] {code, orderInfo, message});

    /** The system binds the pay app's service for the pay action: here its stand-in. */
    private static void installPayService() {
        Intent intent = new Intent(SystemPayConstants.PAY_SERVICE_ACTION);
        intent.setPackage(SystemPayConstants.PAY_SERVICE_PACKAGE_NAME);
        // Creates the service and takes the binder from its onBind. The shadow application then
        // returns that binder to any bindService for a matching intent.
        IBinder binder = Robolectric.buildService(SystemPayStandInService.class, intent).create().get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(SystemPayConstants.PAY_SERVICE_PACKAGE_NAME, SystemPayStandInService.class.getName()),
                binder);
    }

    @Test
    public void extPayReportsTheServicesUnpaidAnswer() {
        installPayService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PayPlatformImpl.extPay(activity, "partner=1&out_trade_no=A100&total_fee=9.90", listener);
        // Runs the work extPay queued on the main looper. The assertions expect exactly one
        // callback once this returns.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(PayResultCode.CODE_ERROR_UNPAID, results.get(0)[0]);
        // The order info is handed back unchanged.
        assertEquals("partner=1&out_trade_no=A100&total_fee=9.90", results.get(0)[1]);
        assertEquals("unpaid", results.get(0)[2]);
        List<Bundle> requests = SystemPayStandInService.requests();
        // The latest recorded request is the one this call sent.
        Bundle sent = requests.get(requests.size() - 1);
        assertEquals("com.meizu.health", sent.getString(SystemPayConstants.REQUEST_PACKAGE_NAME));
        assertEquals(SystemPayConstants.ACTION_EXT_PAY, sent.getString(SystemPayConstants.REQUEST_KEY_ACTION));
    }

    @Test
    public void emptyOrderIsRefusedAndAMissingServiceGivesTheExceptionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            PayPlatformImpl.extPay(activity, "", listener);
            fail("empty order accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The argument check threw before any callback could fire.
        assertEquals(0, results.size());

        // No pay app: the bind gives no service.
        PayPlatformImpl.extPay(activity, "out_trade_no=A101", listener);
        // Nothing was registered for the bind in this test, so the expected result is the
        // service-exception code and message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(PayResultCode.CODE_ERROR_SERVICE_EXCEPTION, results.get(0)[0]);
        assertEquals("pay service exception.", results.get(0)[2]);
    }
}
