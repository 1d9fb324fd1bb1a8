/*
 * Static helpers over the Android contacts provider and the UI: checking that a contact ID still
 * exists, finding a contact ID from a phone number or mail address, reading a contact's phone or
 * mail, opening a contact in the system viewer, showing a short toast, and ending the process
 * after a delay. The lookups return an empty string, or false, when their input is null or empty
 * or nothing matches. ContactOpener chains the existence check and the two ID lookups, and
 * IconCreator reads the mail and phone to store in shortcut extras.
 */
package mofo22.tools.contactsondesktop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

public class Functions {
    public static void ShowMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns at once and ends the whole process from a background thread 2000 ms later, so a
     * toast shown just before still has time to appear.
     */
    public static void ExitAfter2Seconds() {
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(2000);
                    System.exit(0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
    }

    /**
     * Queries the contact URI with the ID appended, asking only for the _ID column, and reports
     * whether any row came back. A null or empty ID, zero rows or any exception gives false; for
     * example, a null cursor makes getCount throw, and that is caught here.
     */
    public static Boolean IsContactExists(ContentResolver cr, String contactID) {
        Cursor contact = null;
        Boolean ret = false;

        if(contactID != null && !contactID.equals("")) {
            try {
                // Uri.encode escapes the ID, so characters such as '/' can't add extra path
                // segments.
                Uri _contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                                       Uri.encode(contactID));

                contact = cr.query(_contactUri,
                                   new String[]{ ContactsContract.Contacts._ID },
                                   null, null, null);

                int _rowCount = contact.getCount();
                contact.close(); contact = null;

                ret = _rowCount > 0;
            }
            catch (Exception e) {
                // Any lookup failure means the contact is treated as missing
            }
        }
        
        return ret;
    }

    /**
     * Appends the address to Email.CONTENT_FILTER_URI and returns the CONTACT_ID of the first
     * matching row, or "" for a null or empty address or no match. Query exceptions are not caught
     * here and reach the caller, but the finally block still closes the cursor.
     */
    public static String GetContactIDByMail(ContentResolver cr, String _Mail) {
        String contactID = "";

        if(_Mail != null && !_Mail.equals("")) {
            Cursor cursor = null;
            
            try {
                Uri email_URI = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;
                String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,  };
                
                Uri uri = Uri.withAppendedPath(email_URI, Uri.encode(_Mail));

                cursor = cr.query(uri, projection, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    // The cursor starts before the first row, so moveToNext lands on row one,
                    // which getCount > 0 guarantees.
                    cursor.moveToNext();
                    
                    contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactID;
	}

    /**
     * Works like GetContactIDByMail, but through PhoneLookup.CONTENT_FILTER_URI, and returns the
     * _ID column of the first matching row, or "" for a null or empty phone or no match.
     */
    public static String GetContactIDByPhone(ContentResolver cr, String _Phone) {
        String contactID = "";

        if(_Phone != null && !_Phone.equals("")) {
            Cursor cursor = null;

            try {
                Uri phones_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
                String[] projection = new String[] {
                    ContactsContract.PhoneLookup._ID };
                
                Uri uri = Uri.withAppendedPath(phones_URI, Uri.encode(_Phone));

                cursor = cr.query(uri, projection, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    
                    contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        return contactID;
    }
    
    /**
     * Selects the contact's email rows with the ID bound to the "?" placeholder, so the ID is
     * never spliced into the SQL. With no sort order, "last" means the last row in the provider's
     * order; no rows, or an empty ID, gives "".
     */
    public static String GetContactMail(ContentResolver cr, String contactID) {
        if(contactID != null && !contactID.equals("")) {
            String ret = "";
            Cursor cursor = null;

            try {
                cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                  new String[]{ contactID }, null);

                // The last address of the contact wins
                while (cursor.moveToNext()) {
                    ret = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return ret;
        }

        return "";
    }

    /**
     * Same shape as GetContactMail over the Phone table, returning the NUMBER column of the last
     * row, or "" when there are no rows or the ID is empty.
     */
    public static String GetContactPhone(ContentResolver cr, String contactID) {
        if(contactID != null && !contactID.equals("")) {
            String ret = "";
            Cursor pCur = null;

            try {
                pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{ contactID }, null);

                // The last number of the contact wins
                while (pCur.moveToNext()) {
                    ret = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }

                pCur.close();
            }
            finally {
                if(pCur != null) {
                    pCur.close();
                }
            }
            
            return ret;
        }

        return "";
    }

    /**
     * Unlike IsContactExists, the ID is appended without Uri.encode. Any failure to start the
     * viewer, such as no app handling the URI, is swallowed, so the caller carries on as if the
     * contact had opened.
     */
    public static void OpenContact(Context ctx, String contactID) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets a non-activity context start the viewer, and CLEAR_TASK (which only
            // works together with NEW_TASK) clears that task before the viewer starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                                contactID));
            ctx.startActivity(intent);
        }
        catch (Exception e) { }  
    }
}
