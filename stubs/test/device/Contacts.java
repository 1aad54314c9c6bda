/*
 * Stand-in for the phone's address book: a "com.android.contacts" provider answering queries of
 * the phone numbers with the contacts the host added.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public final class Contacts extends ContentProvider {
	private static final List<String[]> ROWS = new ArrayList<>();

	/** Adds a contact with one phone number to the device's address book. */
	public static synchronized void add(String name, String number) {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ROWS.add(new String[]{name, number});
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String[] columns = projection != null ? projection
				: new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		MatrixCursor c = new MatrixCursor(columns);
		if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) return c;
		synchronized (Contacts.class) {
			// All added rows come back in the order added: selection, its arguments and sort are
			// ignored, unlike Android's contacts provider, which applies them.
			for (String[] row : ROWS) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					if (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(columns[i])) values[i] = row[0];
					else if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(columns[i])) values[i] = row[1];
				}
				c.addRow(values);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes change nothing here, unlike on Android's provider.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
