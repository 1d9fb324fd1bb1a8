/*
 * Drives the whole app flow once and prints, rather than asserts, what the phone would show at
 * each step. It fills a fresh contacts store and launches the app. It grants the permission and
 * hands back Ann's URI as the picker's result. It then reads the shortcut that result pinned from
 * ShortcutManager and starts that shortcut's intent as a new launch. Phone records the app's
 * System.exit instead of ending the JVM, which is how the exit can be printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import phone.ContactsProvider;
import phone.Phone;

/**
 * Plays the phone's part, with Robolectric as the phone: the user launches the app, allows it to
 * read contacts, picks a contact, then taps the shortcut that the app pinned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneExample {
    @Test
    public void run() throws Exception {
        // A 100x100 opaque red bitmap compressed to PNG becomes Ann's photo; NATIVE graphics mode
        // makes its pixels and PNG bytes real.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, photo);
        ContactsProvider contacts = ContactsProvider.install();
        // The store is new, so Ann gets id 1 and her URI ends in /1; Bob has no mail and Cy has no
        // phone.
        Uri ann = contacts.add("Ann Example", photo.toByteArray(),
                               new String[]{ "+1 555 0100", "+1 555 0101" }, new String[]{ "ann@example.com" });
        contacts.add("Bob Example", null, new String[]{ "+1 555 0200" }, new String[0]);
        contacts.add("Cy Example", null, new String[0], new String[]{ "cy@example.com" });

        Activity main = Phone.launchApp().get();
        System.out.println("Launched " + main.getClass().getSimpleName() + ", it asks for "
                           + String.join(", ", shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // answerPermissions also consumes the permission-dialog intent, so the next
        // started-for-result intent read below is the picker.
        Phone.answerPermissions(main, true);

        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("Picker request: " + picker.intent.getAction() + " on " + picker.intent.getData()
                           + ", request code " + picker.requestCode);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("The user picks " + ann);
        // Handing the result to the picker's own intent ties it to the pending request, as if the
        // user had chosen Ann.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ann));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        ShortcutInfo shortcut = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
            .getPinnedShortcuts().get(0);
        Bitmap icon = shortcut.getIcon().getBitmap();
        System.out.println("Pinned shortcut \"" + shortcut.getShortLabel() + "\" (id " + shortcut.getId() + "), intent "
                           + shortcut.getIntent() + " " + shortcut.getIntent().getExtras()
                           + ", icon " + icon.getWidth() + "x" + icon.getHeight());
        // Waits up to 3 seconds; null is printed if the app has not called System.exit by then.
        System.out.println("Process exit after the toast, from thread " + Phone.awaitExit(3000));

        System.out.println("The user taps the shortcut");
        // Phone.start clears the recorded exits and process threads, so this tap acts as a new
        // process.
        Activity opener = Phone.start(shortcut.getIntent()).get();
        System.out.println(opener.getClass().getSimpleName() + " opened "
                           + shadowOf(opener).getNextStartedActivity().getData()
                           + (opener.isFinishing() ? " and finished" : " and stays open"));
    }
}
