/*
 * Entry activity: it asks for READ_CONTACTS if needed, opens the system contact picker and hands
 * the picked contact to IconCreator to create a shortcut, then finishes and ends the process. The
 * app-wide ContactSelecting flag stops a recreated activity from launching a second picker while
 * one is open; the flag is cleared when the picker returns. The process exits at once when nothing
 * was picked, and two seconds after a pick so the result toast can show.
 */
package mofo22.tools.contactsondesktop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

public class MainActivity extends Activity
{
	/**
	 * Request code that onRequestPermissionsResult matches to recognise this permission request.
	 */
	private final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	private final int PICK_CONTACT = 0;

	private Resources _res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		_res = getResources();
		
		// The flag is raised only after OpenContact, so the first creation always starts the flow.
		if(!ContactsOnDesktopApp.ContactSelecting) {
			OpenContact();
			ContactsOnDesktopApp.ContactSelecting = true;
		}
    }

	public void OpenContact() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
			(checkSelfPermission(Manifest.permission.READ_CONTACTS) != 
			 PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS },
							   PERMISSIONS_REQUEST_READ_CONTACTS);
		}
		else
			OpenContact_Common();
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSIONS_REQUEST_READ_CONTACTS:
				{
					// An empty grantResults means the request was interrupted, and it is treated
					// like a denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						OpenContact_Common();
					else {
						// Uses the application context because the activity finishes right after
						// this call.
						Functions.ShowMessage(getApplicationContext(), _res.getString(R.string.no_permissions));				
						finish();

						Functions.ExitAfter2Seconds();
					}
					
					break;
				}
		}
	}
	
	public void OpenContact_Common() {
		// Pick Contact
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, 
												ContactsContract.Contacts.CONTENT_URI);
		contactPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivityForResult(contactPickerIntent, PICK_CONTACT);
		// The toast shows while the picker opens, prompting the user to choose.
		Functions.ShowMessage(MainActivity.this, 
							  _res.getString(R.string.select_contact));
	}

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
		// Decides whether the process exits at once: it stays true when the picker was cancelled
		// and becomes false after a pick, when the delayed exit is used instead.
		Boolean finished = true;

        switch (reqCode) {
			case PICK_CONTACT:
				{
                    if (resultCode == Activity.RESULT_OK)
                    {
						Uri contactData = data.getData();	
						IconCreator.setContext(MainActivity.this);
						IconCreator.setResources(_res);

						if(IconCreator.addDesktopIcon(contactData))
							Functions.ShowMessage(getApplicationContext(),
												  _res.getString(R.string.contact_added));

						Functions.ExitAfter2Seconds();
						finished = false;
                    }

					// Cleared before finishing, so a later launch in the same process opens the
					// picker again.
					ContactsOnDesktopApp.ContactSelecting = false;
					
					finish();

					if(finished)
						System.exit(0);
				}

				break;
        }
    }  
}
