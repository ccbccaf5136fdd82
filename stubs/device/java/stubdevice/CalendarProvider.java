/*
 * Keeps calendars and events in a SQLite database seeded with one primary calendar; unlike
 * Android's calendar provider, update and delete ignore the selection and act only on the id
 * ending the URI, and query ignores that id.
 */
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.TimeZone;

/**
 * The stand-in phone's calendar (CalendarContract's "calendars" and "events"): one visible primary
 * calendar, and the events apps insert, query and update, kept in a database in the phone's storage.
 */
public class CalendarProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "stand-in-calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_timezone TEXT, visible INTEGER, isPrimary INTEGER)");
				db.execSQL("INSERT INTO calendars VALUES (1, 'Phone', ?, 1, 1)", new Object[] {TimeZone.getDefault().getID()});
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, eventTimezone TEXT, dtstart INTEGER NOT NULL,"
						+ " dtend INTEGER, allDay INTEGER DEFAULT 0, title TEXT, description TEXT, eventLocation TEXT, availability INTEGER, deleted INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(uri.getPathSegments().get(0), "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
