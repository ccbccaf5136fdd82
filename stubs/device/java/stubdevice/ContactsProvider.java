/*
 * Unlike Android's contacts provider, query ignores the URI, selection, arguments and sort order
 * and always returns the same four e-mail rows, and writes change nothing: insert gives null,
 * update and delete give 0.
 */
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in phone's address book: answers the app's query of ContactsContract.Data (e-mail
 * rows, in alternative sort-key order) with a few fixed contacts. Nothing can be written.
 */
public class ContactsProvider extends ContentProvider {
	private static final Object[][] EMAILS = {
			{1L, "Alex Brown", "alex.brown@example.com", ContactsContract.CommonDataKinds.Email.TYPE_HOME},
			{2L, "Chris Green", "chris@example.com", ContactsContract.CommonDataKinds.Email.TYPE_HOME},
			{2L, "Chris Green", "chris.green@work.example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK},
			{3L, "Sam Sharer", "sam@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK}};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] e : EMAILS) {
			Map<String, Object> row = new HashMap<>();
			row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			row.put(ContactsContract.Data.CONTACT_ID, e[0]);
			row.put(ContactsContract.Data.DISPLAY_NAME, e[1]);
			row.put(ContactsContract.CommonDataKinds.Email.DATA, e[2]);
			row.put(ContactsContract.CommonDataKinds.Email.TYPE, e[3]);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
