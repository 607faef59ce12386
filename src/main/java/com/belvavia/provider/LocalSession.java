/*
 * Holds an in-memory copy of one row of the session table, built from a SessionCursorWrapper
 * positioned on that row. The static finders query through SessionColumns and the content
 * resolver, then close the cursor before returning. insert writes the fields as a new row, and
 * mapToContentValues maps them, id included, to column values.
 */
package com.belvavia.provider;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalSession extends BaseEntity {
	private String id;
	private String filename;
	private String date;
	private String location;
	private String horse;
	private String content;

	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a
	 * valid row.
	 */
	public LocalSession(SessionCursorWrapper c) {
		this.id = c.getId();
		this.filename = c.getFilename();
		this.date = c.getDate();
		this.location = c.getLocation();
		this.horse = c.getHorse();
		this.content = c.getContent();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLocation() {
		return location;
	}

	public String getHorse() {
		return horse;
	}

	public void setHorse(String horse) {
		this.horse = horse;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void insert(Context context) {
		// Leaves out id, so the database assigns a new autoincrement key; the resulting URI is
		// discarded.
		SessionColumns.insert(context, filename, date, location, content, horse);
	}

	@Override
	public ContentValues mapToContentValues() {
		ContentValues values = new ContentValues();
		// Carries _id, so inserting these values through the provider, which replaces on conflict,
		// overwrites the row with that id.
		values.put(SessionColumns.COLUMN__ID, id);
		values.put(SessionColumns.COLUMN_FILENAME, filename);
		values.put(SessionColumns.COLUMN_DATE, date);
		values.put(SessionColumns.COLUMN_LOCATION, location);
		values.put(SessionColumns.COLUMN_HORSE, horse);
		values.put(SessionColumns.COLUMN_CONTENT, content);
		return values;

	}

	/**
	 * Returns an empty list when the table has no rows, since moveToFirst is then false.
	 */
	public static List<LocalSession> finAll(Context context) {
		List<LocalSession> result = new ArrayList<LocalSession>();
		SessionCursorWrapper c = new SessionCursorWrapper(
				SessionColumns.findAll(context));
		if (c.moveToFirst()) {
			do {
				result.add(new LocalSession(c));
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric id; the method returns null
	 * when no row matches.
	 */
	public static LocalSession findById(Context context, String id) {
		SessionCursorWrapper c = new SessionCursorWrapper(
				SessionColumns.findById(context, Integer.parseInt(id)));
		if (c.moveToFirst()) {
			LocalSession result = new LocalSession(c);
			c.close();
			return result;
		}
		c.close();
		return null;
	}
}
