/*
 * Runs UCenterMgr's web login through WebUCenterActivity against the local backend and checks the
 * stored token and uid. It then logs out through MoreActivity's exit button and confirmation
 * dialog. Login completes when the page's web view client is given a redirect carrying
 * access_token; the listener's result arrives asynchronously, so the test polls with waitFor. The
 * second test checks that backing out of the page gives error -1. Logout is expected to end the
 * backend session, close More and turn the NOTICE switch back on.
 */
package com.meizu.health.ucenter;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.meizu.health.R;
import com.meizu.health.main.ui.more.MoreActivity;
import com.meizu.health.main.ui.more.UserSettingMgr;
import com.meizu.health.utils.HPerfSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Backend;
import standin.server.StandIns;

/** Web login stores the token and uid; logout from More ends the session and closes the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Both tests need the local servers and HPerfSet ready before UCenterMgr is used.
        StandIns.startAll();
        HPerfSet.get().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void webLoginThenLogoutFromMore() throws Exception {
        // A plain activity is the caller; requestLogin starts the login page from it, and
        // getNextStartedActivity reads that intent back.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        UCenterMgr.get().requestLogin(caller, new UCenterMgr.UcenterAuthListener() {
            @Override
            public void onSuccess(String token, int uid) {
                results.add(token + "/" + uid);
            }

            @Override
            public void onError(int errcode, String error) {
                results.add("error " + errcode);
            }
        });
        Intent login = shadowOf(caller).getNextStartedActivity();
        WebUCenterActivity web = Robolectric.buildActivity(WebUCenterActivity.class, login).setup().get();
        // the login page's part: it redirects with the access token
        shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView,
                "http://community.example/user/authorize/done?access_token=alice");
        // After onSuccess, the page finishes, and the manager's token and uid match the backend's
        // record for that token.
        waitFor(() -> !results.isEmpty());
        assertTrue(web.isFinishing());
        assertTrue(UCenterMgr.get().hasLogined());
        String token = UCenterMgr.get().getToken();
        assertEquals(token + "/" + UCenterMgr.get().getUserId(), results.get(0));
        assertEquals(Integer.valueOf(UCenterMgr.get().getUserId()), Backend.get().uidOfToken(token));

        // NOTICE is turned off here so that finding it true after logout shows logout restores it.
        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.NOTICE, false);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        View exit = more.findViewById(R.id.btn_exitaccount);
        // The exit button must be visible while signed in.
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        // The confirm button id comes from the small library's resources, not the app's R.
        ShadowDialog.getLatestDialog().findViewById(net.jaltador.small.R.id.btn_sure).performClick();
        waitFor(more::isFinishing);
        assertTrue(more.isFinishing());
        assertFalse(UCenterMgr.get().hasLogined());
        // After logout the backend no longer maps the token to a uid.
        assertNull(Backend.get().uidOfToken(token));
        assertTrue(UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.NOTICE));
    }

    @Test
    public void leavingTheLoginPageWithoutTokenIsAnError() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> errors = new ArrayList<>();
        UCenterMgr.get().requestLogin(caller, new UCenterMgr.UcenterAuthListener() {
            @Override
            public void onSuccess(String token, int uid) {
            }

            @Override
            public void onError(int errcode, String error) {
                errors.add(errcode);
            }
        });
        WebUCenterActivity web = Robolectric.buildActivity(WebUCenterActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Going back without a token must report exactly one error, code -1, and leave no one
        // signed in.
        web.onBackPressed();
        assertEquals(List.of(-1), errors);
        assertFalse(UCenterMgr.get().hasLogined());
    }
}
