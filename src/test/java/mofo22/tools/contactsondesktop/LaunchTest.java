/*
 * Checks the first launch. The app must ask for READ_CONTACTS with request code 100. On consent it
 * must open the system contact picker and show the select_contact toast. On refusal it must show a
 * toast, finish, and end its process about 2 seconds later.
 */
package mofo22.tools.contactsondesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void noPickInProgress() {
        // The flag is static, so a value left by an earlier test would carry over; each test
        // starts the app with it false.
        ContactsOnDesktopApp.ContactSelecting = false;
    }

    @Test
    public void launchAsksToReadContactsThenOpensThePicker() throws Exception {
        Activity main = Phone.launchApp().get();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.READ_CONTACTS }, request.requestedPermissions);
        // peek leaves the permission-dialog intent queued for answerPermissions to consume.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                     shadowOf(main).peekNextStartedActivityForResult().intent.getAction());

        Phone.answerPermissions(main, true);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        assertEquals(main.getString(R.string.select_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedShowsNoPermissionsFinishesAndExitsAfter2Seconds() throws Exception {
        Activity main = Phone.launchApp().get();
        Phone.answerPermissions(main, false);

        // answerPermissions took the dialog intent, so null here means no picker was opened after
        // the refusal.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // Across the two waits, the exit must land after 1.5 s but within 3 s of the refusal.
        assertNull(Phone.awaitExit(1500));
        assertNotNull(Phone.awaitExit(1500));
    }
}
