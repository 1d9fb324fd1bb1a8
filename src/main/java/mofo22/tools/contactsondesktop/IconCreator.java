/*
 * Builds a launcher shortcut for a picked contact. It reads the contact's ID, name, mail and
 * phone, packs the ID, mail and phone as extras on an intent with a custom action, and turns the
 * contact photo into an icon scaled to the launcher size, clipped by a mask when one matches that
 * size. On API 24 and above it pins the shortcut through ShortcutManagerCompat; below that it
 * broadcasts the legacy install-shortcut intent. setContext and setResources must be called before
 * addDesktopIcon, because the static fields they set are read throughout.
 */
package mofo22.tools.contactsondesktop;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import java.io.InputStream;

public class IconCreator
{
	/**
	 * Extra names that ContactOpener reads back; renaming them leaves shortcuts already on the
	 * launcher carrying keys it no longer looks for.
	 */
	public static String KEY_CONTACT_ID;
	public static String KEY_CONTACT_MAIL;
	public static String KEY_CONTACT_PHONE;

	/**
	 * Static, so it holds whatever context was set last; MainActivity sets it before each
	 * addDesktopIcon call.
	 */
	private static Context _context;
	private static Resources _res;

	static {
		KEY_CONTACT_ID = "Contact_ID";
		KEY_CONTACT_MAIL = "Contact_MAIL";
		KEY_CONTACT_PHONE = "Contact_PHONE";
	}

	public static void setContext(Context ctx) {
		_context = ctx;
	}

	public static void setResources(Resources res) {
		_res = res;
	}

	/**
	 * Returns false and shows a toast ending in the exception message when any step throws.
	 * Otherwise it returns true, even when the cursor has no rows and nothing is created. True
	 * means only that the request was sent, not that the launcher accepted it.
	 */
	public static Boolean addDesktopIcon(Uri contactData) {
		Cursor cursor = null;

		try {
			ContentResolver contentResolver = _context.getContentResolver();

			cursor = contentResolver.query(contactData, null, null, null, null);

			if (cursor.moveToFirst()) {
				String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String content_mail = Functions.GetContactMail(contentResolver, contactID);

				String content_phone = "";
				// HAS_PHONE_NUMBER comes back as a "0" or "1" string; checking it skips the phone
				// query for contacts without a number.
				String has_phone_number = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if(Integer.parseInt(has_phone_number) > 0)
					content_phone = Functions.GetContactPhone(contentResolver, contactID);

				Intent shortcutIntent = new Intent();
				shortcutIntent.setAction("mofo22.tools.contactsondesktop.OPEN_CONTACT");

				shortcutIntent.putExtra(KEY_CONTACT_ID, contactID);
				shortcutIntent.putExtra(KEY_CONTACT_PHONE, content_phone);
				shortcutIntent.putExtra(KEY_CONTACT_MAIL, content_mail);

				Bitmap bmp = null;

				// A null stream, from a contact without a photo or a failed lookup, leaves bmp
				// null, and the default launcher icon is used.
				InputStream photo = openDisplayPhoto(contactID);

				if (photo != null) {
					// GetIcon casts the result to BitmapDrawable, so this drawable must be
					// bitmap-backed.
					Drawable photoDrawable = Drawable.createFromStream(photo, null);
					photo.close();

					int size = IconCreator.GetLauncherSize();
					bmp = IconCreator.GetIcon(IconCreator._context, photoDrawable, size);
				}

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Use new methods
					// The contact ID doubles as shortcut ID, so pinning the same contact again
					// reuses that ID.
					ShortcutInfoCompat.Builder pinShortcutInfo = new ShortcutInfoCompat.Builder(_context, contactID);
					pinShortcutInfo.setShortLabel(displayName);
					pinShortcutInfo.setLongLabel(displayName);
					pinShortcutInfo.setIntent(shortcutIntent);

					if(bmp != null)
						pinShortcutInfo.setIcon(IconCompat.createWithBitmap(bmp));
					else
						pinShortcutInfo.setIcon(IconCompat.createWithResource(_context, R.mipmap.ic_launcher));
						
					// The boolean result is not checked, so a launcher that can't pin still lets
					// the method return true.
					ShortcutManagerCompat.requestPinShortcut(_context, pinShortcutInfo.build(), null);					
				}
				else {
					// Use old methods
					Intent finalIntent = new Intent();
					finalIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					finalIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, displayName);
					// Asks launchers that honour this extra not to add a second shortcut with the
					// same name.
					finalIntent.putExtra("duplicate", false);

					if(bmp != null)
						finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
					else {
						Intent.ShortcutIconResource without_content = 
							Intent.ShortcutIconResource.fromContext(_context, R.mipmap.ic_launcher);
						finalIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, without_content);
					}

					finalIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					_context.sendBroadcast(finalIntent);
				}

			}
		}
		catch (Exception e) {
			Functions.ShowMessage(_context, _res.getString(R.string.error_occurred) + e.getMessage());
			return false;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return true;
	}

    /**
     * Returns the larger of the platform app icon size and, on API 11 and above, the launcher's
     * large icon size, in pixels. Example: a 48 dp app icon at density 3 is 144 px, and a launcher
     * large size of 192 raises it to 192.
     */
    private static int GetLauncherSize() {
		int size = (int) _context.getResources().getDimension(android.R.dimen.app_icon_size);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActivityManager am = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
			int shortcut_size = am.getLauncherLargeIconSize();

			if (shortcut_size > size)
				size = shortcut_size;
		}
		
		return size;
    }

	/**
	 * Maps an exact pixel size to its mask drawable. Any size not listed, such as 150, returns
	 * null, and GetIcon then skips masking.
	 */
	private static Bitmap GetMask(Resources res, int size) {
		switch(size) {
			case 36: return BitmapFactory.decodeResource(res, R.drawable.im_36);
			case 45: return BitmapFactory.decodeResource(res, R.drawable.im_45);
			case 48: return BitmapFactory.decodeResource(res, R.drawable.im_48);
			case 60: return BitmapFactory.decodeResource(res, R.drawable.im_60);
			case 72: return BitmapFactory.decodeResource(res, R.drawable.im_72);
			case 90: return BitmapFactory.decodeResource(res, R.drawable.im_90);
			case 96: return BitmapFactory.decodeResource(res, R.drawable.im_96);
			case 120: return BitmapFactory.decodeResource(res, R.drawable.im_120);
			case 126: return BitmapFactory.decodeResource(res, R.drawable.im_126);
			case 144: return BitmapFactory.decodeResource(res, R.drawable.im_144);
			case 180: return BitmapFactory.decodeResource(res, R.drawable.im_180);
			case 192: return BitmapFactory.decodeResource(res, R.drawable.im_192);
			case 240: return BitmapFactory.decodeResource(res, R.drawable.im_240);
		}

		return null;
	}

	/**
	 * Scales the photo to size by size, ignoring its aspect ratio. When a mask exists, it draws
	 * the photo first and then the mask with DST_IN, so the result keeps the photo only where the
	 * mask is opaque, with its alpha multiplied by the mask's alpha.
	 */
	private static Bitmap GetIcon(Context ctx, Drawable _drawable, int size) {
		Resources res = ctx.getResources();

		Bitmap bmp = ((BitmapDrawable)_drawable).getBitmap();
        Bitmap mask = GetMask(res, size);

        bmp = Bitmap.createScaledBitmap(bmp, size, size, true);

        if(mask != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			// ARGB_8888 keeps an alpha channel, so the parts cut away by the mask stay
			// transparent.
			Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			
			canvas.drawBitmap(bmp, 0, 0, null);
			canvas.drawBitmap(mask, 0, 0, paint);

			return result;
		}

		return bmp;
	}

	/**
	 * The two-argument openContactPhotoInputStream returns the contact's thumbnail photo, or null
	 * when the contact has none; exceptions also become null. The caller closes the stream.
	 */
	private static InputStream openDisplayPhoto(String contactId) {
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

		try {
			return ContactsContract.Contacts.openContactPhotoInputStream(
				_context.getContentResolver(), contactUri);
		}
		catch (Exception e) {
			return null;
		}
	}


}
