/*
 * Checks what the activity behind a pinned shortcut does when tapped. Each test first pins Ann
 * through the real launch, permission and pick flow and keeps the shortcut's intent. It then
 * starts that intent as the launcher would, with the contacts store holding the same contact, a
 * replacement linked only by phone or only by mail, or nothing.
 */
package mofo22.tools.contactsondesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.ContactsProvider;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ContactOpenerTest {
    private ContactsProvider contacts;
    private Uri ann;
    private Intent shortcut;

    @Before
    public void pinAnn() throws Exception {
        // ContactSelecting is static and outlives a test, so it is cleared before the app starts.
        ContactsOnDesktopApp.ContactSelecting = false;
        contacts = ContactsProvider.install();
        ann = contacts.add("Ann", null, new String[]{ "+1 555 0100" }, new String[]{ "ann@home.org" });
        Activity main = Phone.launchApp().get();
        Phone.answerPermissions(main, true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                                     Activity.RESULT_OK, new Intent().setData(ann));
        shortcut = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
            .getPinnedShortcuts().get(0).getIntent();
    }

    /**
     * The mask requires NEW_TASK and CLEAR_TASK but lets other flags through; the opener must also
     * be finishing once it has handed off.
     */
    private static void assertOpened(Uri contact, Activity opener) {
        Intent view = shadowOf(opener).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contact, view.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, view.getFlags() & flags);
        assertTrue(opener.isFinishing());
    }

    @Test
    public void tapOpensTheContactById() throws Exception {
        Activity opener = Phone.start(shortcut).get();

        assertTrue(opener instanceof ContactOpener);
        assertOpened(ann, opener);
    }

    @Test
    public void goneContactIsFoundByItsPhoneElseByItsMail() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().delete(ann, null, null);
        // Ann, id 1, is gone, so this contact gets id 2. Its number differs only in separators,
        // which PhoneNumberUtils.compare treats as equal, and it is its only link to the shortcut.
        Uri byPhone = contacts.add("Ann", null, new String[]{ "+1-555-0100" }, new String[0]);
        assertOpened(byPhone, Phone.start(shortcut).get());

        RuntimeEnvironment.getApplication().getContentResolver().delete(byPhone, null, null);
        // With the phone match deleted too, only the stored mail leads to this contact, id 3.
        Uri byMail = contacts.add("Ann", null, new String[0], new String[]{ "ann@home.org" });
        assertOpened(byMail, Phone.start(shortcut).get());
    }

    @Test
    public void nothingFoundShowsNotFoundUntilClose() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().delete(ann, null, null);
        // Both the pinned intent and a bare OPEN_CONTACT intent with no extras find nothing. The
        // opener must then stay open without a title bar until its close button is clicked.
        for (Intent intent : new Intent[]{ shortcut, new Intent("mofo22.tools.contactsondesktop.OPEN_CONTACT") }) {
            Activity opener = Phone.start(intent).get();
            assertTrue(opener.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
            assertFalse(opener.isFinishing());

            opener.findViewById(R.id.btn_close).performClick();
            assertTrue(opener.isFinishing());
        }
    }
}
