/*
 * Calls PermissionCheck and RegexHelper directly and checks their answers on concrete inputs. The
 * permission check runs twice on one activity, before and after the app is granted the permission,
 * so the callback list records both answers in order.
 */
package com.meizu.health.main.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.meizu.health.main.ui.permission.PermissionCheck;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The public helpers that no screen calls yet, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void permissionCheckAnswersAndAsksOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // Without the permission, the callback gets false and the request goes to the activity
        // with request code 100.
        PermissionCheck.checkPermission(activity, PermissionCheck.PermissionType.READ_PHONE_STATE, true, answers::add);
        assertEquals(List.of(false), answers);
        assertEquals(PermissionCheck.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting through the application's shadow changes what the next check sees, so the same
        // call now appends true.
        shadowOf(activity.getApplication()).grantPermissions(PermissionCheck.READ_PHONE_STATE);
        PermissionCheck.checkPermission(activity, PermissionCheck.PermissionType.READ_PHONE_STATE, true, answers::add);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void regexHelperFindsPhoneNumbersAndChecksText() {
        // Dashes are dropped, and the extension comes back prefixed with the preceding number's
        // leading 010, giving 010888.
        assertArrayEquals(new String[] {"0101234567", "010888"},
                RegexHelper.parsePhoneNumbers("office 010-1234567, ext 888"));
        assertArrayEquals(new String[] {"13800000000"}, RegexHelper.parsePhoneNumbers("call 13800000000"));
        // Text with no number gives null, not an empty array.
        assertNull(RegexHelper.parsePhoneNumbers("no digits"));
        assertTrue(RegexHelper.isEmailFormat("user@example.com"));
        assertFalse(RegexHelper.isEmailFormat("user@"));
        assertTrue(RegexHelper.containsChinese("健康abc"));
        // Hangul and full-width Latin letters do not count as Chinese.
        assertFalse(RegexHelper.containsChinese("한국어 ＡＢＣ"));
        assertFalse(RegexHelper.isInteger("12.5"));
        assertTrue(RegexHelper.isDouble("12.5"));
        // no word list to read: no sensitive word found
        assertNull(RegexHelper.containSensitiveWord("/no/such/words.txt", "hello"));
    }
}
