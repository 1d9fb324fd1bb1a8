/*
 * Resolves a contact from the extras of the intent that started it and opens that contact in the
 * system viewer, trying the stored ID first, then a phone lookup, then a mail lookup. If all three
 * fail, it shows a not-found screen and stays open until its close button is tapped; otherwise it
 * finishes right after starting the viewer.
 */
package mofo22.tools.contactsondesktop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ContactOpener extends Activity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();		
		ContentResolver cr = getContentResolver();
		
		String _ContactID = intent.getStringExtra(IconCreator.KEY_CONTACT_ID);
		
		if(Functions.IsContactExists(cr, _ContactID)) {
			Functions.OpenContact(ContactOpener.this, _ContactID);
		}
		else {
			String _Phone = intent.getStringExtra(IconCreator.KEY_CONTACT_PHONE);
			_ContactID = Functions.GetContactIDByPhone(cr, _Phone);

			// GetContactIDByPhone returns an empty string rather than null for a missing or
			// unmatched phone, so both cases count as not found.
			if(_ContactID == null || _ContactID.equals("")) {
				String _Mail = intent.getStringExtra(IconCreator.KEY_CONTACT_MAIL);
				_ContactID = Functions.GetContactIDByMail(cr, _Mail);
				
				if(_ContactID == null || _ContactID.equals("")) {
					ShowNotFoundActivity();
					// Returning here skips finish(), so the not-found layout stays visible until
					// the close button finishes the activity.
					return;
				}
				else
					Functions.OpenContact(ContactOpener.this, _ContactID);
			}
			else
				Functions.OpenContact(ContactOpener.this, _ContactID);
		}
		
		this.finish();
	}

	private void ShowNotFoundActivity() {
		// requestWindowFeature has to run before setContentView, or Android rejects the window
		// feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.not_found);
		Button btn = findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactOpener.this.finish();
				}
			});
	}
}
