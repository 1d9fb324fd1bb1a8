/*
 * Checks what the app pins once the contact picker returns. Before each test the app is launched
 * with a fresh contacts store and permission granted, and the picker's intent is kept so pick can
 * answer it like the user. Tests then read the pinned shortcuts, the launcher broadcast on older
 * SDKs, toasts and the exits Phone records. The cases cover a photo, no photo or phone, SDK 23, a
 * bad URI, a cancel and a recreated activity.
 */
package mofo22.tools.contactsondesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

import phone.ContactsProvider;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinShortcutTest {
    private ContactsProvider contacts;
    /**
     * The controller, not just the activity, is kept so a test can recreate the activity.
     */
    private ActivityController<? extends Activity> main;
    private Intent picker;

    @Before
    public void openPicker() throws Exception {
        ContactsOnDesktopApp.ContactSelecting = false;
        contacts = ContactsProvider.install();
        main = Phone.launchApp();
        Phone.answerPermissions(main.get(), true);
        picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    private void pick(int resultCode, Uri contact) {
        // The picker intent identifies the pending request; the contact URI, possibly null,
        // becomes the result's data.
        shadowOf(main.get()).receiveResult(picker, resultCode, new Intent().setData(contact));
    }

    private static List<ShortcutInfo> pinned() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    /**
     * A 100x100 opaque red PNG; NATIVE graphics mode lets the later pixel checks see real pixels.
     */
    private static byte[] redPhoto() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void pickedContactIsPinnedWithItsPhotoCutToTheMask() throws Exception {
        pick(Activity.RESULT_OK, contacts.add("Ann", redPhoto(), new String[]{ "555 0100", "555 0101" },
                                              new String[]{ "ann@home.org", "ann@work.org" }));

        ShortcutInfo shortcut = pinned().get(0);
        // Ann is the only contact in a fresh store, so her id is 1; the extras hold her last phone
        // and last mail, not the first.
        assertEquals("1", shortcut.getId());
        assertEquals("Ann", shortcut.getShortLabel());
        assertEquals("Ann", shortcut.getLongLabel());
        Intent intent = shortcut.getIntent();
        assertEquals("mofo22.tools.contactsondesktop.OPEN_CONTACT", intent.getAction());
        assertEquals("1", intent.getStringExtra("Contact_ID"));
        assertEquals("555 0101", intent.getStringExtra("Contact_PHONE"));
        assertEquals("ann@work.org", intent.getStringExtra("Contact_MAIL"));

        Bitmap icon = shortcut.getIcon().getBitmap();
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());
        // A 48x48 icon with a transparent corner and a red centre shows the photo was cut to a
        // mask that leaves the corners empty.
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
        assertEquals(Color.RED, icon.getPixel(24, 24));

        assertEquals(main.get().getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().isFinishing());
        // The exit after the toast must come after 1.5 s and before 3 s.
        assertNull(Phone.awaitExit(1500));
        assertNotNull(Phone.awaitExit(1500));
    }

    @Test
    public void contactWithoutPhotoOrPhoneGetsTheAppIcon() {
        pick(Activity.RESULT_OK, contacts.add("Cy", null, new String[0], new String[]{ "cy@home.org" }));

        ShortcutInfo shortcut = pinned().get(0);
        // With no phone the extra is an empty string rather than missing, and with no photo the
        // icon is the launcher mipmap resource.
        assertEquals("", shortcut.getIntent().getStringExtra("Contact_PHONE"));
        assertEquals(Icon.TYPE_RESOURCE, shortcut.getIcon().getType());
        assertEquals(R.mipmap.ic_launcher, shortcut.getIcon().getResId());
    }

    @Test
    public void below24TheLauncherGetsTheInstallShortcutBroadcast() {
        Uri ann = contacts.add("Ann", redPhoto(), new String[]{ "555 0100" }, new String[0]);
        // The finally block puts SDK_INT back to 35 even if the call throws, so no later code in
        // the sandbox sees 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            // Robolectric's result dispatch needs the real SDK, so the result is handed over directly.
            ((MainActivity) main.get()).onActivityResult(0, Activity.RESULT_OK, new Intent().setData(ann));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        assertTrue(pinned().isEmpty());
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Ann", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The default of true makes this pass only if the app put duplicate=false in the
        // broadcast.
        assertFalse(broadcast.getBooleanExtra("duplicate", true));
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("555 0100", shortcut.getStringExtra("Contact_PHONE"));
        assertEquals(48, ((Bitmap) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
    }

    @Test
    public void failureShowsTheErrorAndPinsNothing() {
        // No provider is registered for that authority, so reading the contact fails; an error
        // toast is expected, with no success toast and no shortcut.
        pick(Activity.RESULT_OK, Uri.parse("content://nobody/contacts/1"));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.get().getString(R.string.error_occurred)));
        assertFalse(ShadowToast.showedToast(main.get().getString(R.string.contact_added)));
        assertTrue(pinned().isEmpty());
    }

    @Test
    public void cancelledPickFinishesAndExitsAtOnce() {
        // A cancel makes the app call System.exit on the test thread at once, and Phone's security
        // manager turns that into a SecurityException out of the result delivery.
        assertThrows(SecurityException.class, () -> pick(Activity.RESULT_CANCELED, null));
        assertTrue(main.get().isFinishing());
        assertTrue(pinned().isEmpty());
    }

    @Test
    public void recreatedWhilePickingOpensNoSecondPickerAndPinsThePick() {
        Uri ann = contacts.add("Ann", null, new String[0], new String[0]);
        // Recreating while the picker is open must not start a second picker, and the result
        // delivered to the new activity must still be pinned.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        pick(Activity.RESULT_OK, ann);

        assertEquals("Ann", pinned().get(0).getShortLabel());
    }
}
