/*
 * Wraps a session cursor with typed getters that read each column of the current row by name and
 * return it as a string.
 */
package com.belvavia.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SessionCursorWrapper extends CursorWrapper {

	public SessionCursorWrapper(Cursor cursor) {
		super(cursor);
	}
	
	public String getId() {
		// getColumnIndex returns -1 for a column missing from the projection; both SessionColumns
		// finders request all six columns.
		return getString(getColumnIndex(SessionColumns.COLUMN__ID));
	}
	
	public String getFilename() {
		return getString(getColumnIndex(SessionColumns.COLUMN_FILENAME));
	}
	
	public String getDate() {
		return getString(getColumnIndex(SessionColumns.COLUMN_DATE));
	}
	
	public String getLocation() {
		return getString(getColumnIndex(SessionColumns.COLUMN_LOCATION));
	}
	
	public String getHorse() {
		return getString(getColumnIndex(SessionColumns.COLUMN_HORSE));
	}

	public String getContent() {
		return getString(getColumnIndex(SessionColumns.COLUMN_CONTENT));
	}

}
