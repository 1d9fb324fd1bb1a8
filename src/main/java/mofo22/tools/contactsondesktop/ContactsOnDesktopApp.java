/*
 * Holds one process-wide flag that MainActivity raises while its contact picker is open.
 */
package mofo22.tools.contactsondesktop;

import android.app.Application;

public class ContactsOnDesktopApp extends Application
{
    public static Boolean ContactSelecting = false;
}
