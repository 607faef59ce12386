/*
 * Names the session table, its columns and its content URI, and offers static helpers that insert
 * and query sessions through the content resolver, which routes them to BelvaViaProvider. Both
 * finders request the same six columns, so SessionCursorWrapper can read every field.
 */
package com.belvavia.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class SessionColumns implements BaseColumns {
	public static final String TABLE_NAME = "session";
	
	public static final Uri CONTENT_URI = Uri.parse(BelvaViaProvider.CONTENT_URI_BASE + "/session");

	/**
	 * Alias form of the id column; the helpers here use COLUMN__ID instead.
	 */
	public static final String _ID = "_id as _id";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_FILENAME = "filename";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_HORSE = "horse";
	public static final String COLUMN_CONTENT = "content";

	public static void insert(Context context, String filename, String date, String location, String content, String horse) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_FILENAME, filename);
		contentValues.put(COLUMN_DATE, date);
		contentValues.put(COLUMN_HORSE, horse);
		contentValues.put(COLUMN_LOCATION, location);
		contentValues.put(COLUMN_CONTENT, content);

		// CONTENT_URI ends in "session", which the provider takes as the table name for the
		// insert.
		context.getContentResolver().insert(CONTENT_URI, contentValues);
	
	}

	public static Cursor findAll(Context context) {
		String[] projection = { COLUMN__ID, COLUMN_FILENAME, COLUMN_DATE, COLUMN_LOCATION, COLUMN_HORSE, COLUMN_CONTENT };
		return context.getContentResolver().query(CONTENT_URI, projection, null, null, null);
	}
	
	public static Cursor findById(Context context, int id) {
		String[] projection = { COLUMN__ID, COLUMN_FILENAME, COLUMN_DATE, COLUMN_LOCATION, COLUMN_HORSE, COLUMN_CONTENT };
		String[] selectionArgs = null;
		selectionArgs = new String[] {"" + id};
		// The id is sent as a bound argument rather than in the URI path; for example, id 7 gives
		// the selection "_id=?" with the argument "7".
		String selection = COLUMN__ID + "=?";
		return context.getContentResolver().query(CONTENT_URI, projection, selection , selectionArgs, null);
	}
}
